// Stand-in for the GreedyGame SDK X internal logger (no public real name; kept as InitHandler.kt
// names it): writes to android.util.Log.
package com.greedygame.commons.utils;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
