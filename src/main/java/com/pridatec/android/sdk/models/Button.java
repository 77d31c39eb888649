/*
 * Holds one button, with its title, payload, type, url and optional options list, and maps it to
 * and from a Nitrite Document using matching keys. Element.read builds Button instances from
 * nested Documents by calling read.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Button implements Mappable, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    /**
     * The four strings start empty, but read assigns each one from the Document without a key
     * check, so a Document without title leaves title null, not "".
     */
    private String title = "";
    private String payload = "";
    private String type = "";
    private String url = "";
    private List<Option> options;

    public Button() {
    }

    @Override
    public void read(NitriteMapper context, Document document)  {
        if (document != null) {
            setTitle((String)document.get("title"));
            setPayload((String)document.get("payload"));
            setUrl((String)document.get("url"));
            setType((String)document.get("type"));

            // options is taken only when present; a failing cast is printed and leaves options
            // unchanged.
            if (document.containsKey("options")) {
                try {
                    setOptions((List<Option>) document.get("options"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Document write(NitriteMapper context) {
        Document document = new Document();
        document.put("title", getTitle());
        document.put("payload", getPayload());
        document.put("url", getUrl());
        document.put("type", getType());
        if (getOptions() != null) {
            document.put("options", getOptions());
        }
        return document;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }
}
