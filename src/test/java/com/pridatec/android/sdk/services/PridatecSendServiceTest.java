/*
 * Drives PridatecSendService against a local backend and checks the outcome in two places: the
 * status broadcast the service sends and the message saved in the repository. setUp gives each
 * test a fresh random sender id and message id, points the send url at the backend, clears the
 * user id and stores the message with status 0. send() then runs the service and waits for the
 * broadcast. The tests cover a sent message, an unreachable server, a refused bot token and a
 * missing send url, and check the status each case yields.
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

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Message;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

/** J14: an outgoing message goes through PridatecSendService to the bot's send url. */
@RunWith(RobolectricTestRunner.class)
public class PridatecSendServiceTest {

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the status broadcast once it arrives; send() polls until it is set.
     */
    private final AtomicReference<Intent> status = new AtomicReference<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            status.set(intent);
        }
    };
    private Backend backend;
    private String senderId;
    private String messageId;

    @Before
    public void setUp() {
        // Called in every setUp and returns the running backend.
        backend = Backend.ensureStarted();
        senderId = "sender-" + UUID.randomUUID();
        // commit() writes synchronously, so the service sees these values. Removing user_id lets a
        // test check whether the server's answer stored a new one.
        Pridatec.getSharedPreferences(app).edit()
                .putString("sender_id", senderId)
                .putString("base_api_url", backend.apiBase() + "send")
                .remove("user_id")
                .commit();
        messageId = UUID.randomUUID().toString();
        Message message = new Message(messageId);
        message.setBotToken(TOKEN);
        message.setText("hello bot");
        message.setPayload("hello bot");
        message.setCategory("chat");
        message.setCreatedAt(new Date());
        // Inserted with status 0; storedStatus() reads back what the service wrote afterwards.
        message.setStatus(0);
        Pridatec.getMessageRepository(app).insert(message);
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver,
                new IntentFilter(PridatecSendService.ACTION_MESSAGE_STATUS));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
    }

    /**
     * Returns the broadcast's status extra, or 0 when the extra is missing.
     */
    private int send(String botToken) throws InterruptedException {
        // The five strings are passed in the order the service expects; only the third, the bot
        // token, varies between tests.
        new PridatecSendService(messageId).execute(
                new String[]{"hello bot", "true", botToken, "text", "hello bot"}, app);
        // Polls for up to 15 seconds and idles the main looper on each round, so broadcasts queued
        // on the main thread reach the receiver. If no broadcast arrives, the assertNotNull below
        // fails.
        long end = System.currentTimeMillis() + 15_000;
        while (status.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent intent = status.get();
        assertNotNull("a message.status broadcast", intent);
        // The broadcast must name this test's message id.
        assertEquals(messageId, intent.getStringExtra("id"));
        return intent.getIntExtra("status", 0);
    }

    /**
     * Reads the status the service saved for the message, apart from the broadcast.
     */
    private int storedStatus() {
        return Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", messageId))
                .firstOrDefault().getStatus();
    }

    @Test
    public void sentMessageIsMarkedSentAndTheNewUserIdKept() throws Exception {
        assertEquals(PridatecSendService.STATUS_SENT, send(TOKEN));

        assertEquals(PridatecSendService.STATUS_SENT, storedStatus());
        assertFalse("the answer's user id is stored", Pridatec.getUserId().isEmpty());
        assertFalse(Pridatec.isSending());
        assertNotNull(Pridatec.getLastSentDate());
        // The backend's state must contain both this sender id and this message id, showing that
        // the request reached it.
        String state = backend.stateJson();
        assertTrue(state, state.contains(senderId));
        assertTrue(state, state.contains(messageId));
    }

    @Test
    public void unreachableServerLeavesTheMessagePending() throws Exception {
        // Binding to port 0 lets the OS pick a free port. Closing the socket leaves nothing
        // listening there, so connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Pridatec.getSharedPreferences(app).edit()
                .putString("base_api_url", "http://127.0.0.1:" + closedPort + "/v1/send").commit();

        // A connection failure yields STATUS_PENDING, not STATUS_ERROR, both in the broadcast and
        // in storage.
        assertEquals(PridatecSendService.STATUS_PENDING, send(TOKEN));
        assertEquals(PridatecSendService.STATUS_PENDING, storedStatus());
        assertFalse(Pridatec.isSending());
    }

    @Test
    public void refusedSendIsAnError() throws Exception {
        // The backend refuses an unknown token; the test expects STATUS_ERROR and no stored user
        // id.
        assertEquals(PridatecSendService.STATUS_ERROR, send("no-such-bot-token"));

        assertEquals(PridatecSendService.STATUS_ERROR, storedStatus());
        assertTrue(Pridatec.getUserId().isEmpty());
    }

    @Test
    public void noSendUrlIsAnError() throws Exception {
        // With no send url at all, the expected status is STATUS_ERROR.
        Pridatec.getSharedPreferences(app).edit().remove("base_api_url").commit();

        assertEquals(PridatecSendService.STATUS_ERROR, send(TOKEN));
        assertEquals(PridatecSendService.STATUS_ERROR, storedStatus());
    }
}
