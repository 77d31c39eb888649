/*
 * Holds one chat message in a form three libraries can use: Jackson builds it from JSON and skips
 * unknown fields, ChatKit renders it through IMessage and the image content type, and Nitrite
 * stores it keyed by id. getUser and getAuthor return the same author field, so ChatKit and other
 * code see one sender. Java serialization also lets a message travel whole, for example inside an
 * Intent or Bundle.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dizitart.no2.objects.Id;

/**
 * Because unknown properties are ignored, the server can add fields without breaking
 * deserialization of existing messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements IMessage, MessageContentType.Image, MessageContentType, Serializable {

    /**
     * Keeping this value fixed lets Java-serialized messages deserialize after the class changes;
     * Option uses the same number.
     */
    public static final long serialVersionUID = 1113799434508676095L;

    /**
     * Marks the Nitrite repository key; lookups such as ObjectFilters.eq("id", ...) in the
     * messaging service query this field.
     */
    @Id
    private String id;

    private String text;

    private String category;

    private Author author;

    private Date createdAt;

    private String imageUrl;

    /**
     * Starts as an empty list, so a message built by the no-arg constructor or parsed from JSON
     * without buttons yields an empty list rather than null; the setter can still replace it with
     * null.
     */
    private List<Button> buttons = new ArrayList<Button>();

    /**
     * The underscored name matches getQuick_replies and setQuick_replies, so the JSON property
     * binds as quick_replies.
     */
    private List<QuickReply> quick_replies = new ArrayList<QuickReply>();

    private List<Element> elements = new ArrayList<Element>();

    private String botToken;

    private String payload;

    private int status;

    private int credits;

    /**
     * A message counts as read until setUnread(true) is called.
     */
    private boolean unread = false;

    public Message() {
        super();
    }

    public Message(String id) {
        this.id = id;
    }

    @Override
    public Author getUser() {
        return author;
    }

    public Author getAuthor() {
        return author;
    }

    public String getBotToken() {
        return botToken;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public int getCredits() {
        return credits;
    }

    public List<Element> getElements() {
        return elements;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Fulfils MessageContentType.Image; returns null when the message carries no image.
     */
    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public String getPayload() {
        return payload;
    }

    public List<QuickReply> getQuick_replies() {
        return quick_replies;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getText() {
        return text;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setQuick_replies(List<QuickReply> quick_replies) {
        this.quick_replies = quick_replies;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
