package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.stfalcon.chatkit.commons.models.IUser;

import java.io.Serializable;

/**
 * The sender of a Message: the bot token for a bot's message, the sender id for the user's own.
 * Messages are queried on "author.id".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Author implements IUser, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    private String id;
    private String name;
    private String avatar;

    public Author() {
    }

    public Author(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
