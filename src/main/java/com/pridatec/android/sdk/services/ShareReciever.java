package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Handles the "Share" action button of a custom tab: offers the page, with the bot link it was
 * opened from, to the system share sheet.
 */
public class ShareReciever extends BroadcastReceiver {

    private static final String TAG = ShareReciever.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The custom tab puts the page being shown in the data; the extra is the url that was
            // opened.
            String url = intent.getDataString();
            if (url == null || url.isEmpty()) {
                url = intent.getStringExtra("url");
            }
            if (url == null || url.isEmpty()) {
                LogUtils.d(TAG, "nothing to share");
                return;
            }
            String refUrl = intent.getStringExtra("ref_url");
            String text = (refUrl != null && !refUrl.isEmpty()) ? url + "\n\nvia https://" + refUrl : url;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(share, "Share via");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("url_share");
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_in_url_share");
        }
    }
}
