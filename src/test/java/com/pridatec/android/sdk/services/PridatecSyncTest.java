/*
 * Exercises Pridatec.performSync against a local backend that also serves a Parse endpoint, and
 * watches the two local broadcasts a sync produces: com.pridatec.message.received for each message
 * and a final message.sync.finished. setUp clears the sync state in preferences, stores a random
 * sender id, points Parse at the backend and registers both receivers; tearDown unregisters them.
 * conversationOnTheServer creates a conversation from outside the SDK, and botMessageIds reads the
 * backend state to find the replies the sync should deliver.
 */
package com.pridatec.android.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parse.Parse;
import com.pridatec.android.sdk.Pridatec;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

/** J17: a sync fetches the bot messages the device has missed from the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class PridatecSyncTest {

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each received-message broadcast in arrival order; missedBotRepliesAreBroadcastOnce
     * expects exactly one.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the finished broadcast; awaitFinished polls it.
     */
    private final AtomicReference<Intent> finished = new AtomicReference<>();
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finished.set(intent);
        }
    };
    private Backend backend;
    private String senderId;

    @Before
    public void setUp() {
        backend = Backend.ensureStarted();
        senderId = "sender-" + UUID.randomUUID();
        // Removing user_id, last_sync and last_clear_convo and setting syncing to false means no
        // state from an earlier test carries over.
        Pridatec.getSharedPreferences(app).edit()
                .putString("sender_id", senderId)
                .remove("user_id")
                .remove("last_sync")
                .remove("last_clear_convo")
                .putBoolean("syncing", false)
                .commit();
        // Points Parse at the backend's /parse/ path under this application id;
        // aFailedCountKeepsTheLastSyncDate initializes it again with a different id.
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId("pridatec-local-parse")
                .server("http://127.0.0.1:" + backend.httpPort() + "/parse/")
                .build());
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(messageReceiver, new IntentFilter("com.pridatec.message.received"));
        manager.registerReceiver(finishedReceiver, new IntentFilter("message.sync.finished"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.unregisterReceiver(messageReceiver);
        manager.unregisterReceiver(finishedReceiver);
    }

    /** The user says something to the bot from another device: the server stores both sides. */
    private void conversationOnTheServer(String text) throws Exception {
        // Posts straight to the backend's send endpoint with the api_token header instead of going
        // through the SDK, so the conversation exists on the server but not on the device.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiBase() + "send").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("api_token", TOKEN);
        c.setRequestProperty("Content-Type", "application/json");
        // The JSON is built by concatenation, so text must not contain quotes or backslashes.
        String body = "{\"id\":\"" + UUID.randomUUID() + "\",\"text\":\"" + text + "\",\"payload\":\"" + text
                + "\",\"bot_token\":\"" + TOKEN + "\",\"clientId\":\"" + senderId + "\"}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only a 200 response is accepted; the body is then read to the end so the exchange
        // completes.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
    }

    /**
     * Returns the objectIds of this sender's conversation rows that are not incoming, which are
     * the bot's replies. asBoolean(false) counts a row with no incoming field as a reply.
     */
    private List<String> botMessageIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (JsonNode row : new ObjectMapper().readTree(backend.stateJson()).path("conversations")) {
            if (senderId.equals(row.path("clientId").asText()) && !row.path("incoming").asBoolean(false)) {
                ids.add(row.path("objectId").asText());
            }
        }
        return ids;
    }

    /**
     * Polls for up to 15 seconds and idles the main looper on each round, so broadcasts posted
     * there are delivered; fails if the finished broadcast never comes.
     */
    private Intent awaitFinished() throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (finished.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("message.sync.finished", finished.get());
        return finished.get();
    }

    @Test
    public void missedBotRepliesAreBroadcastOnce() throws Exception {
        conversationOnTheServer("hello");
        List<String> botIds = botMessageIds();
        // One user message yields exactly one bot reply on the server.
        assertEquals(1, botIds.size());

        Pridatec.performSync(app);
        Intent done = awaitFinished();

        // The finished broadcast's count, the message broadcasts and the server row must all agree
        // on a single message.
        assertEquals(1, done.getIntExtra("number_of_messages_synced", 0));
        assertEquals(1, received.size());
        Intent message = received.get(0);
        assertEquals(botIds.get(0), message.getStringExtra("id"));
        assertEquals(TOKEN, message.getStringExtra("bot_token"));
        // Finds the server row for the reply and checks that its body was passed on as the message
        // extra.
        for (JsonNode row : new ObjectMapper().readTree(backend.stateJson()).path("conversations")) {
            if (botIds.get(0).equals(row.path("objectId").asText())) {
                assertEquals(row.path("body").asText(), message.getStringExtra("message"));
            }
        }
        // The default is true, so this passes only if delay is explicitly false.
        assertFalse(message.getBooleanExtra("delay", true));
        // the server's user id for this sender is taken over
        assertFalse(Pridatec.getUserId().isEmpty());
        assertFalse(Pridatec.isSyncing());
        assertNotNull(Pridatec.getLastSyncDate());
    }

    @Test
    public void nothingNewMeansNoMessages() throws Exception {
        Pridatec.performSync(app);
        Intent done = awaitFinished();

        assertEquals(0, done.getIntExtra("number_of_messages_synced", 0));
        assertTrue(received.isEmpty());
        assertFalse(Pridatec.isSyncing());
    }

    @Test
    public void aFailedCountKeepsTheLastSyncDate() throws Exception {
        // One hour before now.
        long lastSync = System.currentTimeMillis() - 3_600_000;
        Pridatec.setLastSyncDate(new DateTime(lastSync));
        // An application id the backend is expected to reject, so the sync's count request fails.
        Parse.initialize(new Parse.Configuration.Builder(app)
                .applicationId("not-a-parse-app")
                .server("http://127.0.0.1:" + backend.httpPort() + "/parse/")
                .build());

        Pridatec.performSync(app);

        // The finished broadcast still arrives, now with an error extra, and the earlier last sync
        // date is kept.
        assertNotNull(awaitFinished().getStringExtra("error"));
        assertEquals(lastSync, Pridatec.getLastSyncDate().getMillis());
    }

    @Test
    public void withoutASenderIdNothingIsSynced() throws Exception {
        conversationOnTheServer("hello");
        // Removed after posting, so the server has a conversation but the device has no sender to
        // sync for.
        Pridatec.getSharedPreferences(app).edit().remove("sender_id").commit();

        Pridatec.performSync(app);
        awaitFinished();

        assertTrue(received.isEmpty());
        assertFalse(Pridatec.isSyncing());
    }
}
