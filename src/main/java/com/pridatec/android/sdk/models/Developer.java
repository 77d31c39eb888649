/*
 * Holds a developer's name, url and avatar and maps them to and from a Nitrite Document; Bot
 * stores one under its developer key.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Developer implements Mappable, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String name;
    private String url;
    private String avatar;

    @Override
    public void read(NitriteMapper context, Document document) {
        // A null Document changes nothing. name is assigned without a key check, so a missing name
        // key sets it to null, while avatar and url keep their values when their keys are absent.
        if (document != null) {
            setName((String)document.get("name"));
            if (document.containsKey("avatar")) {
                setAvatar((String)document.get("avatar"));
            }

            if (document.containsKey("url")) {
                setUrl((String)document.get("url"));
            }
        }
    }

    @Override
    public Document write(NitriteMapper context) {
        Document document = new Document();
        document.put("name", getName());
        if (getAvatar() != null) {
            document.put("avatar", getAvatar());
        }
        document.put("url", getUrl());
        return document;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
