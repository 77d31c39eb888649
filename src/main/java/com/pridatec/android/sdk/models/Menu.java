package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One entry of a bot's persistent menu. Bot.write puts the list into the stored document as is, so
 * the store serializes it and Bot.read gets Menu objects back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Menu implements Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String title;
    private String type;
    private String url;
    private String payload;

    public Menu() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
