/*
 * Keeps one MQTT async client for the current server URI and sender id, remembers in a
 * synchronized set every bot token asked for, and subscribes those tokens whenever a connection
 * completes. connectAndSubscribe does one of four things: subscribes at once, leaves the token to
 * a connect already under way, skips when configuration is missing, or builds or reuses the client
 * and starts an asynchronous connect. The connect listener clears the connecting flag, and
 * Callback.connectComplete subscribes every remembered token. Each payload goes through
 * handleMessage, which parses it as JSON and either broadcasts it locally or hands it to
 * MessageHelpers when no activity is initialised.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dizitart.no2.util.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Live delivery of bot messages over MQTT. The client id is the sender id; a bot's messages come
 * on "<senderId>/<botToken>", and the empty token stands for all bots of this sender
 * ("<senderId>/#"). Every message becomes a com.pridatec.message.received intent.
 */
public class MqttHelper {

    private static final String TAG = "Pridatec.MqttHelper";

    /**
     * QoS 1 is at-least-once delivery, so the same message can reach handleMessage more than once.
     */
    private static final int QOS = 1;

    private final Context context;

    /**
     * Replaced only when the server URI or sender id differs from the client's own, and the old
     * client is closed first.
     */
    private MqttAsyncClient client;

    /**
     * Read and written under this helper's monitor; it is true from just before connect() until
     * the listener or the catch clears it, so calls in between only record their token.
     */
    private boolean connecting = false;

    /**
     * Tokens asked for by connectAndSubscribe and not yet unsubscribed; they are (re)subscribed
     * on every connect.
     */
    private final Set<String> tokens = Collections.synchronizedSet(new LinkedHashSet<>());

    public MqttHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Subscribes to the bot's topic, connecting first when needed; "" subscribes to all bots of
     * this sender. Does nothing but remember the token while no server or sender id is known.
     */
    public synchronized void connectAndSubscribe(String token) {
        // A null token becomes "", the all-bots subscription: connectAndSubscribe(null) with
        // sender "s1" ends up on topic "s1/#".
        final String botToken = token == null ? "" : token;
        // Added before every early return, so a token that arrives during a pending or skipped
        // connect is still subscribed by connectComplete on the next successful connect.
        tokens.add(botToken);

        if (isConnected()) {
            subscribe(botToken);
            return;
        }

        if (connecting) {
            LogUtils.d(TAG, "connect in progress, " + botToken + " is subscribed once connected");
            return;
        }

        final String serverUri = Pridatec.getMqttServerUri();
        final String senderId = Pridatec.getSenderId();

        // Without both values no client is built; the token stays in the set for a later call.
        if (StringUtils.isNullOrEmpty(serverUri) || StringUtils.isNullOrEmpty(senderId)) {
            LogUtils.w(TAG, "skipping mq connect, server: " + serverUri + ", sender id: " + senderId);
            return;
        }

        try {
            // Example: the sender id changes from "a" to "b", so the old client with id "a" is
            // closed and a new one is created with client id "b".
            if (client == null
                    || !serverUri.equals(client.getServerURI())
                    || !senderId.equals(client.getClientId())) {
                if (client != null) {
                    // Closed so the replaced client's resources are released before the field is
                    // overwritten.
                    client.close(true);
                }
                // MemoryPersistence keeps in-flight QoS 1 state only in memory, so it does not
                // survive the process.
                client = new MqttAsyncClient(serverUri, senderId, new MemoryPersistence());
                client.setCallback(new Callback());
            }

            MqttConnectOptions options = new MqttConnectOptions();
            // After a lost connection Paho reconnects on its own, and connectComplete runs again
            // with reconnect set to true.
            options.setAutomaticReconnect(true);
            // A clean session makes the broker drop subscriptions on disconnect, which is why
            // connectComplete subscribes everything again.
            options.setCleanSession(true);
            // The connect attempt fails after 10 seconds, and the keep-alive ping interval is 30
            // seconds.
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(30);

            // Set before connect() so that a second call made while this connect is pending
            // returns early instead of connecting twice.
            connecting = true;
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The listener runs on a Paho thread, so it takes the same monitor as
                    // connectAndSubscribe before touching the flag.
                    synchronized (MqttHelper.this) {
                        connecting = false;
                    }
                    LogUtils.d(TAG, "connected to " + serverUri);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    synchronized (MqttHelper.this) {
                        connecting = false;
                    }
                    LogUtils.e(context, TAG, "mq connect failed: " + exception.getMessage(), "error_mq_connect_failed");
                }
            });
        } catch (MqttException e) {
            // connect() threw before anything started, so the flag is reset here and the next call
            // can try again.
            connecting = false;
            LogUtils.e(context, TAG, "mq connect error: " + e.getMessage(), "error_mq_connect");
        }
    }

    public synchronized void unsubscribeBot(String botToken) {
        if (botToken == null) {
            return;
        }

        // The token is removed first, so the check below sees the set without it; an empty token
        // is only forgotten and no topic is unsubscribed for it.
        tokens.remove(botToken);

        // a bot covered by the all-bots subscription has no topic of its own
        if (isConnected() && !botToken.isEmpty() && !tokens.contains("")) {
            try {
                client.unsubscribe(topic(botToken));
            } catch (MqttException e) {
                LogUtils.e(context, TAG, "mq unsubscribe error: " + e.getMessage(), "error_mq_unsubscribe");
            }
        }
    }

    /**
     * Uses the sender id current at call time: sender "s1" with token "abc" gives "s1/abc", and ""
     * gives "s1/#".
     */
    private String topic(String botToken) {
        return Pridatec.getSenderId() + "/" + (botToken.isEmpty() ? "#" : botToken);
    }

    /**
     * Called from connectAndSubscribe, which already holds this monitor (re-entrant), and from
     * connectComplete on a Paho thread.
     */
    private synchronized void subscribe(String botToken) {
        // one bot is already covered by the all-bots subscription
        if (!botToken.isEmpty() && tokens.contains("")) {
            return;
        }

        try {
            client.subscribe(topic(botToken), QOS);
            LogUtils.d(TAG, "subscribed to " + topic(botToken));
        } catch (MqttException e) {
            LogUtils.e(context, TAG, "mq subscribe error: " + e.getMessage(), "error_mq_subscribe");
        }
    }

    /**
     * A payload that is not JSON throws here and is logged by messageArrived; payloads with
     * sender_action are events, and all others are messages.
     */
    private void handleMessage(String payload) throws Exception {
        JSONObject json = new JSONObject(payload);

        Intent intent = new Intent(Pridatec.PRIDATEC_MESSAGE_RECEIVED);
        String botToken = json.optString("bot_token", "");

        // A sender action is only broadcast, and it is dropped when no activity is initialised.
        if (json.has("sender_action")) {
            intent.putExtra("sender_action", json.getString("sender_action"));
            if (!botToken.isEmpty()) {
                intent.putExtra("bot_token", botToken);
            }
            intent.putExtra("unread", true);

            if (Pridatec.isActivityInitialized()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            return;
        }

        String userId = json.optString("to", "");

        intent.putExtra("id", json.optString("id", ""));
        // "message" may be any JSON value; toString gives its JSON text, so an object arrives as a
        // JSON string.
        intent.putExtra("message", json.has("message") ? json.get("message").toString() : "");
        intent.putExtra("bot_token", botToken);
        intent.putExtra("unread", true);
        intent.putExtra("category", json.optString("category", ""));
        // createdAt is the time of arrival on the device, not a value from the payload.
        intent.putExtra("createdAt", new Date().getTime());
        intent.putExtra("credits", json.optInt("credits", 0));
        intent.putExtra("userId", userId);
        intent.putExtra("source", "mqtt");

        // Without an initialised activity, the message goes to MessageHelpers together with the
        // user id taken from "to".
        if (Pridatec.isActivityInitialized()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            MessageHelpers.handleIncomingMessage(intent, context, userId);
        }
    }

    private class Callback implements MqttCallbackExtended {

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // a clean session forgets subscriptions, so every connect subscribes again
            List<String> current;
            // A synchronizedSet must be locked by hand while it is copied; subscribing after the
            // copy means the set's lock is never held while waiting for the helper's monitor, the
            // opposite order from connectAndSubscribe.
            synchronized (tokens) {
                current = new ArrayList<>(tokens);
            }
            for (String token : current) {
                subscribe(token);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Only logged here; reconnecting is left to the automatic reconnect option.
            LogUtils.w(TAG, "mq connection lost: " + (cause != null ? cause.getMessage() : ""));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // The payload bytes are decoded as UTF-8 before JSON parsing.
                handleMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Every failure is caught and logged, so no exception is thrown back into Paho's
                // callback thread.
                LogUtils.e(context, TAG, "error handling mq message on " + topic + ": " + e.getMessage(),
                        "error_mq_message");
            }
        }

        /**
         * No code in this class publishes, so there are no deliveries to track.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
