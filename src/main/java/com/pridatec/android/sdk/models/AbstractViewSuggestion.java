/*
 * Models one suggestion nested under AbstractViewData.suggest, carrying a title, links, image,
 * author, a content field and tags that Gson maps from the JSON keys named in the annotations.
 * Unlike AbstractViewData, it has a constructor that sets all eleven fields. It also has no
 * Jackson unknown-property setting. Its toString prints every field in the same bracketed format,
 * so a parent's debug output shows the suggestions readably.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Every field is public and mutable, so values set by the constructor or by Gson can be changed
 * freely afterwards.
 */
public class AbstractViewSuggestion {

    @SerializedName("dateLong")
    @Expose
    public Long dateLong;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("sub_title")
    @Expose
    public String subTitle;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("author")
    @Expose
    public String author;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("content")
    @Expose
    public String content;
    @SerializedName("m_url")
    @Expose
    public String mUrl;
    @SerializedName("tags")
    @Expose
    public List<String> tags = null;

    /**
     * The arguments are stored as given, with no null checks. The tags list is kept by reference,
     * so later changes to the caller's list show up in this object.
     */
    public AbstractViewSuggestion(Long dateLong, String url, String title, String subTitle, String image, String author, String slug, String type, String content, String mUrl, List<String> tags) {
        this.dateLong = dateLong;
        this.url = url;
        this.title = title;
        this.subTitle = subTitle;
        this.image = image;
        this.author = author;
        this.slug = slug;
        this.type = type;
        this.content = content;
        this.mUrl = mUrl;
        this.tags = tags;
    }

    /**
     * Prints like
     * com.pridatec.android.sdk.models.AbstractViewSuggestion@2a139a55[dateLong=1500,url=...,tags=<null>].
     * Because AbstractViewData.toString appends its suggest list, each element appears in this
     * format inside the parent's output for the usual list types.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append(AbstractViewSuggestion.class.getName());
        result.append( '@' );
        result.append(Integer.toHexString(System.identityHashCode(this)));
        result.append( '[' );
        result.append("dateLong");
        result.append('=');
        result.append(dateLong == null ? "<null>" : dateLong);
        result.append(',');
        result.append("url");
        result.append('=');
        result.append(url == null ? "<null>" : url);
        result.append(',');
        result.append("title");
        result.append('=');
        result.append(title == null ? "<null>" : title);
        result.append(',');
        result.append("subTitle");
        result.append('=');
        result.append(subTitle == null ? "<null>" : subTitle);
        result.append(',');
        result.append("image");
        result.append('=');
        result.append(image == null ? "<null>" : image);
        result.append(',');
        result.append("author");
        result.append('=');
        result.append(author == null ? "<null>" : author);
        result.append(',');
        result.append("slug");
        result.append('=');
        result.append(slug == null ? "<null>" : slug);
        result.append(',');
        result.append("type");
        result.append('=');
        result.append(type == null ? "<null>" : type);
        result.append(',');
        result.append("content");
        result.append('=');
        result.append(content == null ? "<null>" : content);
        result.append(',');
        result.append("mUrl");
        result.append('=');
        result.append(mUrl == null ? "<null>" : mUrl);
        result.append(',');
        result.append("tags");
        result.append('=');
        result.append(tags == null ? "<null>" : tags);
        result.append(',');

        // The final field append always ends with a comma, so that comma is replaced in place by
        // the closing bracket.
        if (result.charAt( result.length() - 1 ) == ',') {
            result.setCharAt( result.length() - 1, ']' );
        } else {
            result.append( ']' );
        }

        return result.toString();
    }

}
