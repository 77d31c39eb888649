package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;

import java.time.Duration;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import messenger.x.chat.bot.messenger.TestMessengerApplication;

/**
 * J33: the splash screen's update check (Play's stand-in knows no update) and the review prompt
 * a bot chat asks for once it holds more than four messages (Play's stand-in fails the request).
 * The application is the one the lists tests use: backend first, a device id, no Chrome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMessengerApplication.class)
public class UpdateAndReviewTest {

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    private int events(String name) {
        int n = 0;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (event.name.equals(name)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void splashChecksForAnUpdateAndFindsNone() throws Exception {
        Backend.ensureStarted();
        SdkTestSupport.awaitInit();
        Pridatec.getSharedPreferences(app).edit()
                .putBoolean("initialized", true)
                .putString("user_id", "user-update-check")
                .putBoolean("has_play_services", true)
                .commit();
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        assertEquals(0, events("requested_update"));
        assertTrue(splash.isFinishing());
    }

    private SingleBotActivity openChat() {
        Intent intent = new Intent(app, SingleBotActivity.class).putExtra("botToken", TOKEN);
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class, intent);
        controller.setup();
        return controller.get();
    }

    private void storeMessages(int count) {
        Pridatec.getMessageRepository(app).remove(ObjectFilters.eq("botToken", TOKEN));
        for (int i = 0; i < count; i++) {
            Message message = new Message("review-" + i);
            message.setBotToken(TOKEN);
            Pridatec.getMessageRepository(app).insert(message);
        }
    }

    @Test
    public void reviewIsAskedAfterMoreThanFourMessagesOnlyOnce() throws Exception {
        Backend.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SdkTestSupport.prepare(app);
        SingleBotActivity chat = openChat();
        SdkTestSupport.waitFor(() -> Pridatec.isInitialized() && chat.getBot() != null, 30_000);
        assertTrue("initialized " + Pridatec.isInitialized() + ", bot " + chat.getBot(), Pridatec.isInitialized() && chat.getBot() != null);
        if (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).firstOrDefault() == null) {
            // A stored bot is a started conversation.
            Bot bot = chat.getBot();
            Pridatec.getBotRepository(app).insert(bot);
        }
        Pridatec.getSharedPreferences(app).edit()
                .putString("user_id", "user-review")
                .putBoolean("has_reviewed", false)
                .putBoolean("skip_review", false)
                .commit();
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();

        storeMessages(4);
        openChat();
        SdkTestSupport.waitFor(() -> false, 500);
        assertEquals(0, events("review_requested"));
        assertEquals(false, Pridatec.skipReview());

        storeMessages(5);
        openChat();
        SdkTestSupport.waitFor(() -> false, 500);
        assertEquals(1, events("review_requested"));
        // Play could not show the sheet: the prompt is not offered again.
        assertTrue(Pridatec.skipReview());
        assertEquals("Oops, an error occurred while requesting a review from Google", ShadowToast.getTextOfLatestToast());

        openChat();
        SdkTestSupport.waitFor(() -> false, 500);
        assertEquals(1, events("review_requested"));
    }
}
