/*
 * Exercises the path a bot reply takes from the backend's MQTT broker into the app. With no screen
 * shown, the reply is stored in the message repository and a category broadcast goes out; with a
 * screen shown, it is broadcast under PRIDATEC_MESSAGE_RECEIVED; and an intent carrying only an id
 * and a bot token makes MessageHelpers fetch the body. Messages go out through the backend's HTTP
 * send endpoint with OkHttp, and replies are matched by the test's token. setUp points the SDK at
 * the broker before connect() subscribes; tearDown unsubscribes and marks screens hidden, so each
 * test starts from the same state.
 */
package com.pridatec.android.sdk.helpers;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * J15: a bot's reply reaches the app over the stand-in backend's MQTT broker; with no screen up it
 * is stored by MessageHelpers, with a screen up it is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttHelperTest {

    /**
     * Shared by all tests; it supplies the broker URL and the HTTP API base.
     */
    private static Backend backend;

    private Context context;
    private String token;
    private MqttHelper helper;

    @BeforeClass
    public static void startBackend() {
        backend = Backend.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.prepare(context);
        // The broker address is set before any test connects, so the helper's client reaches this
        // broker.
        Pridatec.setMqttServerUri(backend.mqttUrl());
        // The API token doubles as the bot token: it is sent as bot_token, subscribed to, and
        // expected as the reply's author id.
        token = Pridatec.getApiToken(context);
    }

    @After
    public void tearDown() {
        if (helper != null) {
            // helper is set only by connect(), so tests that never connected skip the unsubscribe.
            helper.unsubscribeBot(token);
        }
        // Reset so the screen visibility one test sets does not carry into the next.
        Pridatec.activityHidden(context);
    }

    private JSONObject send(String text) throws Exception {
        // The same token goes in the api_token header and the bot_token field, and clientId ties
        // the message to this app's sender id.
        JSONObject body = new JSONObject()
                .put("clientId", Pridatec.getSenderId())
                .put("bot_token", token)
                .put("text", text);
        Request request = new Request.Builder()
                .url(backend.apiBase() + "send")
                .header("api_token", token)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        // The response is closed by try-with-resources; a code other than 200 fails the test
        // before the body is parsed.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return new JSONObject(response.body().string());
        }
    }

    private void connect() throws Exception {
        // one helper per process, as Pridatec keeps it (a second client with the same id would
        // take the first one's session over)
        helper = Pridatec.getMqttHelper(context);
        // Connecting happens in the background, so isConnected is polled for up to 10 s.
        helper.connectAndSubscribe(token);
        assertTrue("connected to the broker", waitFor(helper::isConnected, 10_000));
        Thread.sleep(300); // the subscription is acknowledged asynchronously
    }

    private Message storedReplyWithText(String part) {
        // Scans every message stored under this bot token and returns the first whose text
        // contains the given part, or null.
        for (Message m : Pridatec.getMessageRepository(context)
                .find(ObjectFilters.eq("botToken", token)).toList()) {
            // a message another thread replaces while the cursor runs reads as null
            if (m != null && m.getText() != null && m.getText().contains(part)) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void replyIsStoredWhenNoScreenIsUp() throws Exception {
        // With screens marked hidden, the reply is expected in storage rather than as a message
        // broadcast.
        Pridatec.activityHidden(context);
        List<Intent> categoryBroadcasts = new CopyOnWriteArrayList<>();
        // message.chat.received is the category broadcast; its id extra must match the stored
        // reply's id.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                categoryBroadcasts.add(intent);
            }
        }, new IntentFilter("message.chat.received"));

        connect();
        // This text makes the backend answer with a reply containing Pick one and carrying two
        // buttons.
        send("show me buttons");

        assertTrue("reply stored", waitFor(() -> storedReplyWithText("Pick one") != null, 10_000));
        Message reply = storedReplyWithText("Pick one");
        assertEquals(token, reply.getAuthor().getId());
        assertEquals("chat", reply.getCategory());
        assertTrue(reply.isUnread());
        assertEquals(2, reply.getButtons().size());
        assertNotNull(reply.getCreatedAt());
        // The category broadcast can trail the write, so it gets its own shorter wait.
        assertTrue(waitFor(() -> !categoryBroadcasts.isEmpty(), 2_000));
        assertEquals(reply.getId(), categoryBroadcasts.get(0).getStringExtra("id"));
    }

    @Test
    public void replyIsBroadcastWhileAScreenIsUp() throws Exception {
        // With a screen marked as shown, replies are broadcast instead of stored.
        Pridatec.activityInitialized(context);
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(Pridatec.PRIDATEC_MESSAGE_RECEIVED));

        connect();
        send("hello there");

        assertTrue(waitFor(() -> received.stream().anyMatch(i -> i.hasExtra("id")), 10_000));
        // The typing indicator is told apart by its sender_action extra and the message by its id
        // extra; both go out under the same action.
        Intent typing = received.stream().filter(i -> i.hasExtra("sender_action")).findFirst().orElse(null);
        assertNotNull(typing);
        assertEquals("typing_on", typing.getStringExtra("sender_action"));
        Intent message = received.stream().filter(i -> i.hasExtra("id")).findFirst().get();
        assertEquals("mqtt", message.getStringExtra("source"));
        assertEquals(token, message.getStringExtra("bot_token"));
        assertEquals("chat", message.getStringExtra("category"));
        // The message extra carries the reply as JSON text, whose text here starts with Hi.
        assertTrue(new JSONObject(message.getStringExtra("message")).getString("text").startsWith("Hi"));
    }

    @Test
    public void aFetchRequestGetsTheBodyFromConversations() throws Exception {
        // a sync-style intent: id and bot token only, the body stays on the server
        JSONObject sent = send("alert me");
        assertNotNull(sent.getString("userId"));
        // The reply is expected to take the next id after the sent message, keeping the c prefix:
        // c41 would give c42.
        String replyId = "c" + (Integer.parseInt(sent.getString("id").substring(1)) + 1);

        Intent intent = new Intent(Pridatec.PRIDATEC_MESSAGE_RECEIVED);
        intent.putExtra("id", replyId);
        intent.putExtra("bot_token", token);
        intent.putExtra("unread", true);
        // The intent goes straight to MessageHelpers, without MQTT; it carries no body, so the
        // stored text and category can only come from the conversations fetch.
        MessageHelpers.handleIncomingMessage(intent, context, "");

        // The fetch stores the message when it returns, so the repository is polled by id for up
        // to 10 s.
        assertTrue(waitFor(() -> Pridatec.getMessageRepository(context)
                .find(ObjectFilters.eq("id", replyId)).firstOrDefault() != null, 10_000));
        Message stored = Pridatec.getMessageRepository(context).find(ObjectFilters.eq("id", replyId)).firstOrDefault();
        // An alert me reply is stored under notifications, not chat.
        assertEquals("notifications", stored.getCategory());
        assertTrue(stored.getText().startsWith("Alert from"));
        assertEquals(token, stored.getAuthor().getId());
    }
}
