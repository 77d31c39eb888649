package com.pridatec.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers for the SDK's tests: waiting (the work under test runs on OkHttp, Rx and Paho threads and
 * reports through the main looper), the bot's chat and the analytics events logged.
 */
public final class SdkTestSupport {

    /** The manifest's bot, as the stand-in backend knows it. */
    public static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private SdkTestSupport() {
    }

    /**
     * Opens the chat of the manifest's bot and waits for the SDK's init and the bot; a bot not
     * stored yet is stored and its chat opened again (a stored bot is a started conversation,
     * which has the chat tab).
     */
    public static ActivityController<SingleBotActivity> openChat(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SingleBotActivity> chat = Robolectric.buildActivity(SingleBotActivity.class,
                new Intent(app, SingleBotActivity.class).putExtra("botToken", TOKEN)).setup();
        waitFor("sdk initialised with the bot", () -> Pridatec.isInitialized() && !Pridatec.isInitializing()
                && !Pridatec.getSenderId().isEmpty() && chat.get().getBot() != null);
        if (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).firstOrDefault() == null) {
            Pridatec.getBotRepository(app).insert(chat.get().getBot());
            return openChat(app);
        }
        return chat;
    }

    /** How many times the analytics event was logged since the log was last cleared. */
    public static int events(Context context, String name) {
        int n = 0;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(context).getLoggedEvents()) {
            if (event.name.equals(name)) {
                n++;
            }
        }
        return n;
    }

    /** The first logged analytics event of that name since the log was last cleared, or null. */
    public static FirebaseAnalytics.LoggedEvent event(Context context, String name) {
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(context).getLoggedEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Destroys the fragment's view and makes a new one while the fragment lives on, as a return
     * from the back stack does.
     */
    public static void recreateView(Fragment fragment) {
        FragmentManager manager = fragment.getParentFragmentManager();
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Idles the main looper for a while of its clock time, and real time, until the condition holds
     * (a condition that throws is not there yet); fails with "timed out waiting for <what>" after 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException ignored) {
                // not there yet
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Waits for the Application's initialisation, then makes sure of a sender id and a stored
     * config; without a stored config, initialises again.
     */
    public static void prepare(Context context) throws InterruptedException {
        Pridatec.getSharedPreferences(context);
        awaitInit();
        if (Pridatec.getSenderId().isEmpty()) {
            Pridatec.setSenderId(context, "sender-core-test");
        }
        if (Pridatec.getConfigRepository(context).find().size() == 0) {
            Pridatec.setInitialized(false);
            Pridatec.initAsync(context);
            awaitInit();
        }
    }

    /** Waits for the initialisation the Application started (or any earlier one) to finish. */
    public static void awaitInit() throws InterruptedException {
        waitFor(() -> !Pridatec.isInitializing(), 60_000);
    }
}
