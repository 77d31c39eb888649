/*
 * Holds one bot's profile and chat state and converts it to and from a Nitrite Document for local
 * storage, while the Jackson and Gson annotations map the JSON field names. read copies each key
 * it finds into the matching setter, and write produces the keys read expects, so most fields
 * survive a write followed by a read. credits, lastSentMessageTime and lastSentMessage are never
 * put by write, so they are lost on that round trip.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.pridatec.android.sdk.helpers.LogUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

/**
 * Jackson skips unknown JSON properties instead of failing the parse, so extra server fields don't
 * break it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Bot implements Serializable, Mappable {

    /**
     * Button, Config, Credits, Developer and Element declare the same value; changing it here
     * makes previously serialized Bot instances unreadable by Java serialization.
     */
    public static final long serialVersionUID = 1113799434508676095L;

    private String displayName;
    private String token;
    private String url;

    /**
     * The JSON key image_url is mapped for both Jackson and Gson, and read and write use the same
     * name as the Document key.
     */
    @JsonProperty("image_url")
    @SerializedName("image_url")
    private String imageUrl;

    private int status;
    private Developer developer;
    private String name;

    @JsonProperty("type")
    private String type;

    private String description;
    private boolean anonymous;

    /**
     * Named menu in JSON and in the Document, although the field is menuOptions.
     */
    @JsonProperty("menu")
    @SerializedName("menu")
    private List<Menu> menuOptions;

    @JsonProperty("keywords")
    private List<String> keywords;

    private boolean featured;
    private Config config;
    private long created;
    private long updated;

    /**
     * Boxed Boolean starting at false, so its setter accepts null; neither read nor write touches
     * it.
     */
    @JsonProperty("credits")
    private Boolean credits = false;

    @JsonProperty("composer_disabled")
    @SerializedName("composer_disabled")
    private boolean composerDisabled = false;

    /**
     * Unlike most fields, which keep their value when their key is missing, read sets this to 0
     * whenever the Document has no unread key.
     */
    private int numberOfUnreadMessages = 0;

    /**
     * Held only in memory, like lastSentMessage: write stores neither value.
     */
    private Date lastSentMessageTime;

    private String lastSentMessage;

    public Bot() {
    }

    @Override
    public void read(NitriteMapper context, Document document) {

        if (document != null) {
            setDisplayName((String) document.get("displayName"));
            setToken((String) document.get("token"));

            if (document.containsKey("url")) {
                setUrl((String) document.get("url"));
            }

            if (document.containsKey("image_url")) {
                setImageUrl((String) document.get("image_url"));
            }

            if (document.containsKey("status")) {
                setStatus((Integer) document.get("status"));
            }

            if (document.containsKey("unread")) {
                setNumberOfUnreadMessages((Integer) document.get("unread"));
            } else {
                //reset count to 0.
                setNumberOfUnreadMessages(0);
            }
            // The value is cast directly to Developer, so it must be stored as a Developer object,
            // which is what write puts.
            if (document.containsKey("developer")) {
                setDeveloper((Developer) document.get("developer"));
            }

            if (document.containsKey("keywords")) {
                // A failure here is printed and leaves keywords unchanged, and reading continues
                // with the next key; the same holds for menu below.
                try {
                    setKeywords((List<String>) document.get("keywords"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (document.containsKey("menu")) {
                try {
                    setMenuOptions((List<Menu>) document.get("menu"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (document.containsKey("description")) {
                setDescription((String) document.get("description"));
            }

            if (document.containsKey("composer_disabled")) {
                // Going through the text form accepts a Boolean true or the string "true" in any
                // letter case; any other value, including null, gives false.
                setComposerDisabled(Boolean.parseBoolean(String.valueOf(document.get("composer_disabled"))));
            }

            if (document.containsKey("config")) {
                setConfig((Config) document.get("config"));
            }

            if (document.containsKey("featured")) {
                setFeatured(Boolean.parseBoolean(String.valueOf(document.get("featured"))));
            }

            if (document.containsKey("anonymous")) {
                setAnonymous(Boolean.parseBoolean(String.valueOf(document.get("anonymous"))));
            }

            if (document.containsKey("name")) {
                setName((String) document.get("name"));
            }

            // The outer catch covers created, updated and type together: numeric text that fails
            // Long.parseLong throws NumberFormatException, which the inner catches don't take, so
            // the later keys are skipped and a warning is logged.
            try {
                if (document.containsKey("created")) {
                    try {
                        // String.valueOf lets a stored Long, Integer or numeric text all work: an
                        // Integer 1700 becomes "1700" and then 1700L.
                        setCreated(Long.parseLong(String.valueOf(document.get("created"))));
                    } catch (ClassCastException e) {
                        LogUtils.w("Bot", e.getMessage());
                    }
                }

                if (document.containsKey("updated")) {
                    try {
                        setUpdated(Long.parseLong(String.valueOf(document.get("updated"))));
                    } catch (ClassCastException e) {
                        LogUtils.w("Bot", e.getMessage());
                    }
                }

                if (document.containsKey("type")) {
                    setType((String) document.get("type"));
                }
            } catch (Exception e) {
                LogUtils.w("Bot", e.getMessage());
            }
        }
    }

    @Override
    public Document write(NitriteMapper context) {
        Document document = new Document();
        document.put("token", getToken());
        document.put("displayName", getDisplayName());
        document.put("url", getUrl());
        document.put("image_url", getImageUrl());
        document.put("name", getName());
        document.put("status", getStatus());
        document.put("unread", getNumberOfUnreadMessages());
        document.put("description", getDescription());
        if (getKeywords() != null) {
            document.put("keywords", getKeywords());
        }

        if (getMenuOptions() != null) {
            document.put("menu", getMenuOptions());
        }

        if (getConfig() != null) {
            document.put("config", getConfig());
        }

        if (getDeveloper() != null) {
            document.put("developer", getDeveloper());
        }

        document.put("composer_disabled", isComposerDisabled());
        document.put("featured", isFeatured());
        document.put("anonymous", isAnonymous());
        document.put("created", getCreated());
        document.put("updated", getUpdated());
        document.put("type", getType());
        return document;
    }

    public Date getLastSentMessageTime() {
        return lastSentMessageTime;
    }

    public void setLastSentMessageTime(Date lastSentMessageTime) {
        this.lastSentMessageTime = lastSentMessageTime;
    }

    public String getLastSentMessage() {
        return lastSentMessage;
    }

    public void setLastSentMessage(String lastSentMessage) {
        this.lastSentMessage = lastSentMessage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    public Developer getDeveloper() {
        return developer;
    }

    public void setDeveloper(Developer developer) {
        this.developer = developer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getCredits() {
        return credits;
    }

    public void setCredits(Boolean credits) {
        this.credits = credits;
    }

    public List<Menu> getMenuOptions() {
        return menuOptions;
    }

    public void setMenuOptions(List<Menu> menuOptions) {
        this.menuOptions = menuOptions;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public boolean isComposerDisabled() {
        return composerDisabled;
    }

    public void setComposerDisabled(boolean composerDisabled) {
        this.composerDisabled = composerDisabled;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}
