package com.pridatec.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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
     * Seeds what a device has and Robolectric lacks (ANDROID_ID, so the store's file name) and a
     * sender id, then waits for the Application's initialisation. If that one ran without a
     * device id (no store, so no stored config), initialises again.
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
        waitFor(() -> !Pridatec.isInitializing(), 20_000);
    }
}
