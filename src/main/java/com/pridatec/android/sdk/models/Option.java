/*
 * A title and payload pair that Nitrite stores by calling read and write through Mappable, which
 * map the object to and from a Document by hand. Both methods use the keys "title" and "payload",
 * so renaming one key means renaming it in both methods.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

public class Option implements Mappable, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String title;

    private String payload;

    public Option() {
        super();
    }

    @Override
    public void read(NitriteMapper context, Document source) {
        // A null source leaves both fields unchanged; each value is cast to String, so a stored
        // non-string value throws ClassCastException.
        if (source != null) {
            setTitle((String) source.get("title"));
            setPayload((String) source.get("payload"));
        }
    }

    @Override
    public Document write(NitriteMapper context) {

        Document nitritedoc = new Document();
        nitritedoc.put("title", getTitle());
        nitritedoc.put("payload", getPayload());

        return nitritedoc;
    }

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
