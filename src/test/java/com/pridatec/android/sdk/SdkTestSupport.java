package com.pridatec.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waiting helpers for the SDK's tests: the work under test runs on OkHttp, Rx and Paho threads and
 * reports through the main looper.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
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
     * Waits for the Application's initialisation, then makes sure of a device id (the store's file
     * name; SdkTestApplication gives the device its ANDROID_ID first), a sender id and a stored
     * config; without a stored config, initialises again.
     */
    public static void prepare(Context context) throws InterruptedException {
        Pridatec.getSharedPreferences(context);
        awaitInit();
        if (Pridatec.getDeviceId() == null || Pridatec.getDeviceId().isEmpty()) {
            Pridatec.setDeviceId("robolectric-device");
        }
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
