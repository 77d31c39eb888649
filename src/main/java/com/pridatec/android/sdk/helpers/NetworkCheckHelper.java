/*
 * Reports whether the active network is connected or connecting, and answers false when the
 * connectivity service is missing or the check throws.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheckHelper {

    private static final String TAG = "Pridatec.NetworkCheckHelper";

    /**
     * True when the active network is connected (or connecting). Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network gives false; a network that is still connecting counts as
            // connected.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (Exception e) {
            LogUtils.w(TAG, "network check failed: " + e.getMessage());
            return false;
        }
    }
}
