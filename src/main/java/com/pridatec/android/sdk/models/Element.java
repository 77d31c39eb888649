/*
 * Holds one entry with title, subtitle, image URL, action URL, a list of buttons and an expanded
 * flag, and fills it from a Nitrite Document, building a Button from each nested Document.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Element implements Mappable, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String actionUrl;
    private String title;
    private String subtitle;
    /**
     * Starts as an empty list so read can append without a null check; read adds parsed buttons to
     * it rather than replacing it.
     */
    private List<Button> buttons = new ArrayList<>();
    private String imageUrl;
    private boolean isExpanded;

    public Element() {

    }

    @Override
    public void read(NitriteMapper context, Document document)  {
        if (document != null) {
            // These four strings are assigned without a key check, so any missing key sets its
            // field to null.
            setActionUrl((String)document.get("actionUrl"));
            setTitle((String)document.get("title"));
            setSubtitle((String)document.get("subtitle"));
            setImageUrl((String)document.get("imageUrl"));

            if (document.containsKey("buttons")) {
                // Each stored button must be a Document, which Button.read turns into a Button, in
                // stored order. Buttons are added to the current list, so reading the same
                // Document twice leaves each of its buttons in the list twice.
                List<Document> buttonDocuments = (List<Document>) document.get("buttons");

                for (int i = 0; i < buttonDocuments.size(); i++) {
                    Button button = new Button();
                    button.read(context, buttonDocuments.get(i));
                    getButtons().add(button);
                }
            }

            // The stored value, a Boolean or its text form, sets the flag; a missing key leaves
            // the flag as it was.
            if (document.containsKey("expanded")) {
                setExpanded(Boolean.parseBoolean(String.valueOf(document.get("expanded"))));
            }
        }
    }

    @Override
    public Document write(NitriteMapper context) {
        return null;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Sets the flag that read fills from the expanded key.
     */
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }
}
