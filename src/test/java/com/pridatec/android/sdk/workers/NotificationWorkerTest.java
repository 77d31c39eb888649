/*
 * Follows a push from the backend through PridatecMessagingService and NotificationWorker into the
 * message store, the notification manager and, on tap, BotActivity. Before each test, the bot for
 * the test token is fetched from the backend and stored if the repository lacks it.
 * botAnswerOnTheServer makes the backend create a bot reply and returns its id. push hands
 * FCM-style data to the service and waits for the worker's WorkManager job to finish. One test
 * follows the stored message, its notification and the tap; the other checks that a push from a
 * foreign sender id is neither processed nor stored.
 */
package com.pridatec.android.sdk.workers;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.PridatecMessagingService;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import backend.Backend;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import messenger.x.chat.bot.messenger.BotActivity;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** J16: a push handed in as FCM does, with the chat closed, is stored and notified; a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The user has this bot (a stored bot), and the chat is closed. */
    @Before
    public void userHasTheBot() throws Exception {
        // The notification permission is granted so that posting notifications is allowed on
        // platform levels that require it.
        SdkTestSupport.prepare(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Fetched only when no bot with this token is stored yet.
        if (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).firstOrDefault() == null) {
            // Fetches the bot synchronously through Retrofit, using the SDK's OkHttp client and
            // Gson, and stores the response body as the bot.
            Pridatec.getBotRepository(app).insert(new Retrofit.Builder().baseUrl(Backend.ensureStarted().apiBase())
                    .client(Pridatec.getOkHttpMinClient(app)).addConverterFactory(GsonConverterFactory.create())
                    .build().create(BotService.class).getBot(TOKEN).execute().body());
        }
    }

    /** The bot answers what this user said; returns the id of the answer the backend holds. */
    private String botAnswerOnTheServer(String text) throws Exception {
        // Posts to the same send url the SDK uses, as the current sender.
        HttpURLConnection c = (HttpURLConnection) new URL(Pridatec.getBaseUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("api_token", TOKEN);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"id\":\"" + UUID.randomUUID() + "\",\"text\":\"" + text + "\",\"payload\":\"" + text
                    + "\",\"bot_token\":\"" + TOKEN + "\",\"clientId\":\"" + Pridatec.getSenderId() + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // Keeps the last non-incoming row for this sender in the state's order, or null if there
        // is none.
        String answer = null;
        for (JsonNode row : new ObjectMapper().readTree(Backend.ensureStarted().stateJson()).path("conversations")) {
            if (Pridatec.getSenderId().equals(row.path("clientId").asText()) && !row.path("incoming").asBoolean()) {
                answer = row.path("objectId").asText();
            }
        }
        return answer;
    }

    /**
     * FCM hands the push to the app's messaging service; waits until the app's work has finished,
     * with the worker's processing (handed to Rx's io threads) run within the work.
     */
    private void push(String from, String id) {
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        Bundle data = new Bundle();
        data.putString("from", from);
        data.putString("id", id);
        data.putString("token", TOKEN);
        data.putString("title", "Bot");
        data.putString("body", "a new message");
        // setupService takes the service through its creation lifecycle before the push is handed
        // to it.
        Robolectric.setupService(PridatecMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Looks only at the last WorkInfo tagged with the worker's class name; the wait ends once
        // that one is finished.
        waitFor("the push's work finished", () -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(app)
                        .getWorkInfosByTag(NotificationWorker.class.getName()).get();
                return !work.isEmpty() && work.get(work.size() - 1).getState().isFinished();
            } catch (Exception e) {
                // get() on the future throws checked exceptions, so they are wrapped to leave the
                // lambda.
                throw new IllegalStateException(e);
            }
        });
        RxJavaPlugins.reset();
    }

    private Message stored(String id) {
        return Pridatec.getMessageRepository(app).find(ObjectFilters.eq("id", id)).firstOrDefault();
    }

    @Test
    public void pushIsStoredNotifiedAndItsTapOpensTheChatOnTheMessagesTab() throws Exception {
        String id = botAnswerOnTheServer("alert");

        // Using the app's own Firebase sender id as "from" gets the push accepted.
        push(Pridatec.getFirebaseSenderId(), id);

        waitFor("the message stored", () -> stored(id) != null);
        // A pushed message is stored in the notifications category.
        assertEquals("notifications", stored(id).getCategory());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the message id's hashCode, so each message gets its own
        // notification.
        waitFor("the notification shown", () -> shadowOf(manager).getNotification(id.hashCode()) != null);
        Notification notification = shadowOf(manager).getNotification(id.hashCode());
        // Notifications are grouped by bot token.
        assertEquals(TOKEN, notification.getGroup());
        // a later message's notification leaves this one's tap as it was
        String later = botAnswerOnTheServer("hello");
        // The second push posts a second notification under its own id.
        push(Pridatec.getFirebaseSenderId(), later);
        waitFor("the later notification shown", () -> shadowOf(manager).getNotification(later.hashCode()) != null);

        // Sending the first notification's PendingIntent must open the chat for the first message,
        // not the later one.
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(TOKEN, tap.getStringExtra("botToken"));
        assertEquals(id, tap.getStringExtra("id"));
        // Builds the chat activity from the tapped intent, then waits until the last tab is the
        // selected one.
        BotActivity chat = Robolectric.buildActivity(BotActivity.class, tap).setup().get();
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        waitFor("the alerts tab selected", () -> tabs.getSelectedTabPosition() == tabs.getTabCount() - 1);
    }

    @Test
    public void pushFromAnotherFirebaseProjectIsIgnored() throws Exception {
        String id = botAnswerOnTheServer("hello");

        // A sender id that is not the app's own Firebase sender id.
        push("999999999999", id);

        // No notification_processed event may name this id, and no message with it may be stored.
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            assertFalse(event.name.equals("notification_processed") && id.equals(event.params.getString("id")));
        }
        assertNull(stored(id));
    }
}
