/*
 * Logs messages to Logcat and reports errors to Firebase Analytics as pridatec_sdk_error events.
 * Warnings go straight to Log.w. Each e overload ends in asyncLog, which builds the event on the
 * RxJava io scheduler so the caller is not blocked.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pridatec.android.sdk.Pridatec;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String tag, String info) {
    }

    /**
     * Logs nothing when either argument is null.
     */
    public static void w(String tag, String info) {
        if (tag != null && info != null) {
            Log.w(tag, info);
        }
    }

    /**
     * Uses unknown_error as the info field and skips the DNS check.
     */
    public static void e(Context context, String tag, String message) {
        e(context, tag, message, "unknown_error");
    }

    static private void asyncLog(final Context context, final String tag, final String message, final String info, final boolean check) {
        // The bundle is built and sent inside the scheduled lambda. Any exception in it is
        // caught and logged there.
        Schedulers.io().scheduleDirect(() -> {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("class", tag);

                if (Pridatec.getUserId() != null) {
                    bundle.putString("userId", Pridatec.getUserId());
                }

                if (info != null && !info.isEmpty()) {
                    // Info of 100 characters or more is cut to its first 99 and lowercased;
                    // shorter info is only lowercased.
                    bundle.putString("info", (info.length() >= 100) ? info.substring(0, 99).toLowerCase() : info.toLowerCase());
                }

                if (message != null && !message.isEmpty()) {
                    // Long messages keep 97 characters plus three dots, 100 characters in all.
                    bundle.putString("message", (message.length() >= 100) ? message.substring(0, 97) + "..." : message);
                }

                boolean dnsEnabled = true;

                // With check set, the event is sent only when Pridatec.dnsCheck succeeds;
                // otherwise it goes to Logcat alone.
                if (check) {
                    dnsEnabled = Pridatec.dnsCheck();
                    bundle.putString("dns_reachable", (dnsEnabled) ? "true" : "false");
                }

                if (dnsEnabled) {
                    bundle.putLong("sdk", 1387L);
                    bundle.putString("tag", tag);
                    // sendEvent adds the user, sender and language fields and turns sdk into a
                    // string.
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("pridatec_sdk_error", bundle);
                } else {
                    Log.e(TAG, "error connecting to the internet");
                }
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            } finally {
                // Runs on every path, so each error also reaches Logcat.
                Log.e(TAG, "error occurred, err message: " + message + ", tag: " + tag + ", info: " + info);
            }
        });
    }

    /**
     * Returns at once; the work happens later on the io scheduler.
     */
    public static void e(Context context, String tag, String message, String info, boolean check) {
        asyncLog(context, tag, message, info, check);
    }

    public static void e(Context context, String tag, String message, String info) {
        e(context, tag, message, info, false);
    }
}
