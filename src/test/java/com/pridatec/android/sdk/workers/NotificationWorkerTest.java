package com.pridatec.android.sdk.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.TopicActivity;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.ScreensTestApplication;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

/** J16: a push (as PridatecMessagingService hands it to WorkManager) stores the bot's message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreensTestApplication.class)
public class NotificationWorkerTest {

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String FIREBASE_SENDER = "100000000001";

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String senderId;

    @Before
    public void setUp() {
        backend = Backend.ensureStarted();
        senderId = "sender-" + UUID.randomUUID();
        Pridatec.getSharedPreferences(app).edit()
                .putString("sender_id", senderId)
                .putString("firebase_sender_id", FIREBASE_SENDER)
                .remove("user_id")
                .commit();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** The bot answers something this sender said; returns the id of the answer. */
    private String botReplyOnTheServer() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.apiBase() + "send").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("api_token", TOKEN);
        c.setRequestProperty("Content-Type", "application/json");
        String body = "{\"id\":\"" + UUID.randomUUID() + "\",\"text\":\"hello\",\"payload\":\"hello\","
                + "\"bot_token\":\"" + TOKEN + "\",\"clientId\":\"" + senderId + "\"}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            in.readAllBytes();
        }
        for (JsonNode row : new ObjectMapper().readTree(backend.stateJson()).path("conversations")) {
            if (senderId.equals(row.path("clientId").asText()) && !row.path("incoming").asBoolean(false)) {
                return row.path("objectId").asText();
            }
        }
        throw new AssertionError("no bot reply stored");
    }

    private void push(String from, String id, String senderAction) throws Exception {
        Data data = new Data.Builder()
                .putString("from", from)
                .putString("token", TOKEN)
                .putString("id", id)
                .putString("sender_action", senderAction)
                .putString("title", "")
                .putString("body", "")
                .putString("message", "")
                .putString("sound", "")
                .putString("url", "")
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInputData(data).build();
        WorkManager.getInstance(app).enqueue(work).getResult().get();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
    }

    private Message stored(String id) {
        return Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", id)).firstOrDefault();
    }

    private Message awaitStored(String id, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Message message = stored(id);
        while (message == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            message = stored(id);
        }
        return message;
    }

    @Test
    public void pushedMessageIsFetchedAndStored() throws Exception {
        String id = botReplyOnTheServer();

        push(FIREBASE_SENDER, id, "");

        Message message = awaitStored(id, 15_000);
        assertNotNull("the pushed message is stored", message);
        assertEquals(TOKEN, message.getBotToken());
        assertEquals("chat", message.getCategory());
    }

    @Test
    public void pushWhileAnotherScreenIsInFrontIsStoredToo() throws Exception {
        String id = botReplyOnTheServer();
        Intent topic = new Intent(app, TopicActivity.class)
                .putExtra("tag", "news")
                .putExtra("botToken", TOKEN);
        ActivityController<TopicActivity> screen = Robolectric.buildActivity(TopicActivity.class, topic).setup();
        try {
            push(FIREBASE_SENDER, id, "");

            Message message = awaitStored(id, 15_000);
            assertNotNull("stored by the screen in front", message);
            assertEquals(TOKEN, message.getBotToken());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pushFromAnotherFirebaseProjectIsIgnored() throws Exception {
        String id = botReplyOnTheServer();

        push("999999999999", id, "");

        assertNull(awaitStored(id, 1_000));
    }

    @Test
    public void typingPushIsForwardedToTheScreens() throws Exception {
        AtomicReference<Intent> typing = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                typing.set(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.pridatec.message.received"));
        try {
            push(FIREBASE_SENDER, "", "typing_on");
            long end = System.currentTimeMillis() + 5_000;
            while (typing.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull(typing.get());
            assertEquals("typing_on", typing.get().getStringExtra("sender_action"));
            assertEquals(TOKEN, typing.get().getStringExtra("bot_token"));
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }
}
