package com.pridatec.android.sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of content/search. A FeedItem made with the no-argument constructor is the feed's
 * loading footer: its type is "LOADING" until Gson or setType replaces it.
 */
public class FeedItem {

    @SerializedName("dateLong")
    @Expose
    private long dateLong;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("author")
    @Expose
    private String author;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("tags")
    @Expose
    private List<String> tags = new ArrayList<>();

    public FeedItem() {
        this.type = "LOADING";
    }

    public long getDateLong() {
        return dateLong;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Never null: a JSON null or missing "tags" gives an empty list.
     */
    public List<String> getTags() {
        return tags == null ? new ArrayList<>() : tags;
    }
}
