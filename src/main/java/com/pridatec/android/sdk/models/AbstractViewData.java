/*
 * Maps one JSON object, such as a content item with a title, links, image, author, summary and
 * tags, onto public fields that both Gson and Jackson can fill. Gson uses the SerializedName keys,
 * which differ from the Java names for subTitle, botUrl and mUrl. Jackson skips any JSON key this
 * class does not declare. Nested suggest entries become AbstractViewSuggestion objects, and
 * toString prints every field for debugging.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Without this annotation, Jackson would fail on any JSON key that has no matching field here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AbstractViewData {

    /**
     * Expose only takes effect when Gson is built with excludeFieldsWithoutExposeAnnotation; every
     * field carries it, so all of them are serialized and deserialized either way.
     */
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
    @SerializedName("summary")
    @Expose
    public String summary;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("bot_url")
    @Expose
    public String botUrl;
    @SerializedName("displayName")
    @Expose
    public String displayName;
    @SerializedName("m_url")
    @Expose
    public String mUrl;
    /**
     * Starts as null and stays null when the JSON has no suggest key, so callers must check for
     * null before iterating; the same holds for tags.
     */
    @SerializedName("suggest")
    @Expose
    public List<AbstractViewSuggestion> suggest = null;
    @SerializedName("tags")
    @Expose
    public List<String> tags = null;

    /**
     * Produces output like
     * com.pridatec.android.sdk.models.AbstractViewData@1b6d3586[dateLong=<null>,url=...,tags=[a,
     * b]], writing <null> for each missing field. The hex part comes from the identity hash, so
     * two instances with equal data still print differently.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append(AbstractViewData.class.getName());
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
        result.append("summary");
        result.append('=');
        result.append(summary == null ? "<null>" : summary);
        result.append(',');
        result.append("slug");
        result.append('=');
        result.append(slug == null ? "<null>" : slug);
        result.append(',');
        result.append("type");
        result.append('=');
        result.append(type == null ? "<null>" : type);
        result.append(',');
        result.append("token");
        result.append('=');
        result.append(token == null ? "<null>" : token);
        result.append(',');
        result.append("name");
        result.append('=');
        result.append(name == null ? "<null>" : name);
        result.append(',');
        result.append("botUrl");
        result.append('=');
        result.append(botUrl == null ? "<null>" : botUrl);
        result.append(',');
        result.append("displayName");
        result.append('=');
        result.append(displayName == null ? "<null>" : displayName);
        result.append(',');
        result.append("mUrl");
        result.append('=');
        result.append(mUrl == null ? "<null>" : mUrl);
        result.append(',');
        result.append("suggest");
        result.append('=');
        result.append(suggest == null ? "<null>" : suggest);
        result.append(',');
        result.append("tags");
        result.append('=');
        result.append(tags == null ? "<null>" : tags);
        result.append(',');

        // Every field is followed by a comma, so the last character is a comma and is overwritten
        // with the closing bracket instead of having one appended.
        if (result.charAt( result.length() - 1 ) == ',') {
            result.setCharAt( result.length() - 1, ']' );
        } else {
            result.append( ']' );
        }

        return result.toString();
    }


}
