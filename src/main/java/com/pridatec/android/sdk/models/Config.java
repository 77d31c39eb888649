/*
 * Holds the connection and account settings that come with a bot: server addresses, Firebase,
 * Parse and billing maps, account flags, user id, bot token and send-message URL. The Jackson
 * annotations map the JSON keys, and read and write use the same keys for the Nitrite Document, so
 * Bot can keep its Config inside its own Document. write also adds an id entry holding the bot
 * token, which read does not consume.
 */
package com.pridatec.android.sdk.models;

import org.dizitart.no2.util.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Config implements Mappable, Serializable {

    public static final long serialVersionUID = 1113799434508676095L;

    @JsonProperty("mqtt_server_url")
    private String mqttServerUrl;

    @JsonProperty("wss_server")
    private String wssServer;

    @JsonProperty("firebase")
    private HashMap<String, String> firebaseConfig;

    @JsonProperty("parse")
    private HashMap<String, String> parseConfig;

    @JsonProperty("billing")
    private HashMap<String, Object> billingConfig;

    @JsonProperty("master")
    private boolean master;

    @JsonProperty("premium")
    private boolean premium;

    /**
     * enabled starts true, and read changes it only when the Document has an enabled key, so a
     * Document without that key yields an enabled config; master, premium and banned start false.
     */
    @JsonProperty("enabled")
    private boolean enabled = true;

    @JsonProperty("banned")
    private boolean banned;

    @JsonProperty("userId")
    private String userId;

    @JsonProperty("bot_token")
    private String botToken;

    @JsonProperty("send_message_url")
    private String sendMessageUrl;

    @Override
    public void read(NitriteMapper context, Document document) {
        // A null Document changes nothing. mqtt_server_url is assigned even when absent, giving
        // null, whereas wss_server, send_message_url, userId, bot_token and the optional maps and
        // flags keep their current value when their key is missing.
        if (document != null) {
            setMqttServerUrl((String)document.get("mqtt_server_url"));

            if (document.containsKey("firebase")) {
                // The firebase, parse and billing maps are taken by cast, so they must be stored
                // as HashMap instances; any other Map type throws ClassCastException out of read.
                setFirebaseConfig((HashMap<String, String>) document.get("firebase"));
            }

            if (document.containsKey("parse")) {
                setParseConfig((HashMap<String, String>) document.get("parse"));
            }

            if (document.containsKey("billing")) {
                setBillingConfig((HashMap<String, Object>) document.get("billing"));
            }

            // master is read without a key check, so read needs a Boolean stored under master;
            // write always stores one.
            setMaster((Boolean) document.get("master"));

            if (document.containsKey("premium")) {
                setPremium((Boolean) document.get("premium"));
            }
            if (document.containsKey("banned")) {
                setBanned((Boolean) document.get("banned"));
            }
            if (document.containsKey("enabled")) {
                setEnabled((Boolean) document.get("enabled"));
            }

            if (document.containsKey("wss_server")) {
                setWssServer((String)document.get("wss_server"));
            }

            if (document.containsKey("send_message_url")) {
                setSendMessageUrl((String)document.get("send_message_url"));
            }

            if (document.containsKey("userId")) {
                setUserId((String)document.get("userId"));
            }

            if (document.containsKey("bot_token")) {
                setBotToken((String)document.get("bot_token"));
            }
        }
    }

    @Override
    public Document write(NitriteMapper context) {
        Document document = new Document();
        document.put("mqtt_server_url", getMqttServerUrl());
        document.put("wss_server", getWssServer());
        document.put("firebase", getFirebaseConfig());
        document.put("parse", getParseConfig());
        document.put("master", isMaster());
        document.put("enabled", isEnabled());

        if (!StringUtils.isNullOrEmpty(getSendMessageUrl())) {
            document.put("send_message_url", getSendMessageUrl());
        }
        if (!StringUtils.isNullOrEmpty(getUserId())) {
            document.put("userId", getUserId());
        }
        if (!StringUtils.isNullOrEmpty(getBotToken())) {
            document.put("bot_token", getBotToken());
        }

        document.put("premium", isPremium());
        document.put("banned", isBanned());
        document.put("billing", getBillingConfig());
        // Stores the bot token again under id, null included when no token is set; read ignores
        // this key.
        document.put("id",getBotToken());
        return document;
    }

    public String getMqttServerUrl() {
        return mqttServerUrl;
    }

    public void setMqttServerUrl(String mqttServerUrl) {
        this.mqttServerUrl = mqttServerUrl;
    }

    public HashMap<String, String> getFirebaseConfig() {
        return firebaseConfig;
    }

    public void setFirebaseConfig(HashMap<String, String> firebaseConfig) {
        this.firebaseConfig = firebaseConfig;
    }

    public HashMap<String, String> getParseConfig() {
        return parseConfig;
    }

    public void setParseConfig(HashMap<String, String> parseConfig) {
        this.parseConfig = parseConfig;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }


    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HashMap<String, Object> getBillingConfig() {
        return billingConfig;
    }

    public void setBillingConfig(HashMap<String, Object> billingConfig) {
        this.billingConfig = billingConfig;
    }

    public String getWssServer() {
        return wssServer;
    }

    public void setWssServer(String wssServer) {
        this.wssServer = wssServer;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBotToken() {
        return botToken;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public String getSendMessageUrl() {
        return sendMessageUrl;
    }

    public void setSendMessageUrl(String sendMessageUrl) {
        this.sendMessageUrl = sendMessageUrl;
    }

}
