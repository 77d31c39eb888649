package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A quick-reply button of a bot message; JSON keys title, payload, content_type and url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickReply implements Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String title;
    private String payload;
    private String content_type;
    private String url;

    public QuickReply() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The underscore keeps the bean property name equal to the JSON key "content_type".
     */
    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
