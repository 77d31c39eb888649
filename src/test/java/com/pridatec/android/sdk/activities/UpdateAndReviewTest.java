/*
 * Covers two prompts that go through Play: the splash activity's update check and the review
 * request made inside a chat. Each test writes the shared-preference flags involved, clears
 * Firebase Analytics' logged events, opens the screen and counts named events with
 * SdkTestSupport.events. The review test opens the same chat several times and replaces the bot's
 * stored messages in between, moving the count across the threshold.
 */
package com.pridatec.android.sdk.activities;

import static com.pridatec.android.sdk.SdkTestSupport.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Message;

import java.time.Duration;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J33: the splash screen's update check (Play's stand-in knows no update) and the review prompt
 * a bot chat asks for once it holds more than four messages (Play's stand-in fails the request).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndReviewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashChecksForAnUpdateAndFindsNone() throws Exception {
        // Waits out the app's own init first, then writes the preferences the splash reads.
        SdkTestSupport.awaitInit();
        // Sets a user id and the Play-services flag next to the init flag; the update check runs
        // under this state.
        Pridatec.getSharedPreferences(app).edit()
                .putBoolean("initialized", true)
                .putString("user_id", "user-update-check")
                .putBoolean("has_play_services", true)
                .commit();
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // 800 ms lets the splash finish, the same span that ends the splash in the initialized
        // case of LoadingActivityTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        // No requested_update event was logged, so the check found no update to ask for.
        assertEquals(0, SdkTestSupport.events(app, "requested_update"));
        assertTrue(splash.isFinishing());
    }

    /**
     * Replaces the bot's stored messages with exactly count new ones. Removing every message with
     * the bot token first keeps counts from adding up across calls; for a count of 5 the chat
     * holds review-0 through review-4.
     */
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
        SdkTestSupport.prepare(app);
        // The chat is opened once before the flags are written, so the later openings start with
        // has_reviewed and skip_review both false.
        SdkTestSupport.openChat(app);
        Pridatec.getSharedPreferences(app).edit()
                .putString("user_id", "user-review")
                .putBoolean("has_reviewed", false)
                .putBoolean("skip_review", false)
                .commit();
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();

        // the chat's onResume asks (or not) before openChat returns
        storeMessages(4);
        SdkTestSupport.openChat(app);
        // Four messages are not more than four: no request is made, and skipReview stays false.
        assertEquals(0, SdkTestSupport.events(app, "review_requested"));
        assertEquals(false, Pridatec.skipReview());

        storeMessages(5);
        SdkTestSupport.openChat(app);
        // Five messages cross the threshold and produce exactly one review_requested event.
        assertEquals(1, SdkTestSupport.events(app, "review_requested"));
        // Play could not show the sheet: the prompt is not offered again.
        SdkTestSupport.waitFor("review refused", Pridatec::skipReview);
        // The failed request is shown to the user as this toast.
        assertEquals("Oops, an error occurred while requesting a review from Google", ShadowToast.getTextOfLatestToast());

        SdkTestSupport.openChat(app);
        // A third opening with the same five messages logs no second event, because skipReview is
        // now true.
        assertEquals(1, SdkTestSupport.events(app, "review_requested"));
    }
}
