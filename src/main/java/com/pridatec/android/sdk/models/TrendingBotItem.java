/*
 * A plain holder that Gson fills from one JSON object, mapping each key named in @SerializedName
 * onto a private field that is exposed only through its getter.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One row of bots/trending. The bot's name is the last path segment of url.
 */
public class TrendingBotItem {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The JSON key image_url is stored as imageUrl.
     */
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * rank and count are primitives, so a missing key leaves them at 0 rather than null.
     */
    @SerializedName("rank")
    @Expose
    private int rank;
    @SerializedName("count")
    @Expose
    private long count;

    /**
     * A no-argument constructor lets Gson build the object and then set only the keys present.
     */
    public TrendingBotItem() {
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getRank() {
        return rank;
    }

    public long getCount() {
        return count;
    }
}
