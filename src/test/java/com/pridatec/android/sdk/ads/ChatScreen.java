package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens the bot chat against the stand-in backend and waits on what runs on other threads. */
final class ChatScreen {

    static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    static final String USER_ID = "ads-test-user";

    private ChatScreen() {
    }

    /** The chat of the manifest's bot, once the SDK is initialised and the user has an id. */
    static SingleBotActivity open(Application app, boolean installedByPlay) {
        backend.Backend.ensureStarted();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (installedByPlay) {
            app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        }
        markEvents();
        Pridatec.getSharedPreferences(app);
        Pridatec.getSharedPreferences(app).edit().putBoolean("rooted", false).commit();
        Intent intent = new Intent(app, SingleBotActivity.class).putExtra("botToken", TOKEN);
        SingleBotActivity activity = Robolectric.buildActivity(SingleBotActivity.class, intent).setup().get();
        waitFor("sdk initialised", () -> Pridatec.isInitialized() && !Pridatec.isInitializing()
                && !Pridatec.getSenderId().isEmpty());
        if (Pridatec.getUserId().isEmpty()) {
            // the backend gives the user id with the first sent message
            Pridatec.setUserId(app, USER_ID);
        }
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    /** Analytics events before this mark (earlier tests of the class) are not counted. */
    private static int mark;

    static void markEvents() {
        mark = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().size();
    }

    /** How many times the event was logged since the mark. */
    static int count(Application app, String event) {
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        int n = 0;
        for (FirebaseAnalytics.LoggedEvent e : events.subList(Math.min(mark, events.size()), events.size())) {
            if (e.name.equals(event)) {
                n++;
            }
        }
        return n;
    }

    static boolean logged(Application app, String event) {
        return count(app, event) > 0;
    }
}
