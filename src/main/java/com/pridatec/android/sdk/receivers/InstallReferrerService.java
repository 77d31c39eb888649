package com.pridatec.android.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Receives the install referrer broadcast and reports its UTM parameters.
 */
@Deprecated
public class InstallReferrerService extends BroadcastReceiver {

    private static final String TAG = "InstallReferrerService";
    private static final String KEY_REFERRER = "referrer";

    public InstallReferrerService() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any failure is logged and swallowed, so a bad broadcast never crashes the receiver.
        try {
            String referrer = intent.getStringExtra(KEY_REFERRER);
            // An empty referrer is treated like a missing one and counts as a direct install.
            if (referrer != null && !referrer.isEmpty()) {
                // the referrer value is a query string or null if no referrer was found
                LogUtils.w(TAG, "referrer found: " + referrer);
                // The raw referrer is stored before parsing, so it is kept even if parsing fails.
                Pridatec.setReferrer(referrer);
                // Build a Uri from the query string on a placeholder host
                Uri uri = Uri.parse("https://a.com/?" + referrer);
                // now you can simply read the query parameters
                Bundle bundle = new Bundle();
                // A parameter missing from the referrer comes back null and is put into the bundle
                // as null.
                String source = uri.getQueryParameter("utm_source");
                String medium = uri.getQueryParameter("utm_medium");
                String campaign = uri.getQueryParameter("utm_campaign");
                bundle.putString("source", source);
                bundle.putString("medium", medium);
                bundle.putString("campaign", campaign);
                LogUtils.d(TAG, "referrer set - source: " + source + ", medium: " + medium + ", campaign: " + campaign);
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("referrer_set", bundle);
            } else {
                LogUtils.w(TAG, "no referrer / direct install");
            }
        } catch(Exception e) {
            // A null intent also ends up here, because reading its extra throws.
            LogUtils.e(context, TAG, e.getMessage(), "error_in_install_referrer");
        }
    }
}
