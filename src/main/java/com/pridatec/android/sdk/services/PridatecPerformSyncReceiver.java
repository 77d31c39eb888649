/*
 * Both the broadcast and performSync reach the same requestSync guard. When a sync starts, the
 * receiver sets the syncing flag and broadcasts "message.sync"; when a request is refused, it
 * broadcasts "message.sync.finished". The flag is never cleared here. The intent passed to the
 * sync run is new and carries over only bot_token, unread, tag and delay, and the analytics Bundle
 * records the same values together with the user and sender ids.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Starts a PridatecSync run when a sender id is set and no sync is in progress; otherwise it
 * reports the request as finished.
 */
public class PridatecPerformSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "PridatecPerformSyncReceiver";
    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {

        LogUtils.d(TAG, "onReceive - sync intent: " + intent.toString());
        requestSync(context, intent);
    }

    private void requestSync(Context context, Intent intent) {

        // isEmpty means no sender id; it stays true for both null and "".
        boolean isEmpty = true;

        if (Pridatec.getSenderId() != null &&
                !Pridatec.getSenderId().isEmpty()) {
            isEmpty = false;
        }

        // params goes only into the analytics events and does not change the sync.
        Bundle params = new Bundle();
        if (Pridatec.getUserId() != null &&
                !Pridatec.getUserId().isEmpty()) {
            params.putString("userId", Pridatec.getUserId());
        }
        if (Pridatec.getSenderId() != null &&
                !Pridatec.getSenderId().isEmpty()) {
            params.putString("senderId", Pridatec.getSenderId());
        }
        if (context != null) {
            params.putString("context", context.toString());
        }

        // The flag is set before anything else, so a second request that arrives while this sync
        // runs is refused and reported as finished.
        if (!isEmpty && !Pridatec.isSyncing()) {

            Pridatec.setSyncing(true);
            Intent statusIntent = new Intent("message.sync");
            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);

            if (intent != null) {
                LogUtils.d(TAG, "processing sync intent: " + intent);
            } else {
                LogUtils.w(TAG, "processing sync with blank intent, context: " + context);
            }

            // The intent is built fresh and addressed to this receiver; extras are copied only
            // when present, so the sync never sees other fields of the incoming intent.
            Intent syncIntent = new Intent(context, PridatecPerformSyncReceiver.class);
            if (intent != null && intent.hasExtra("bot_token")) {
                syncIntent.putExtra("bot_token", intent.getStringExtra("bot_token"));
                params.putString("bot_token", intent.getStringExtra("bot_token"));
            }
            if (intent != null && intent.hasExtra("unread")) {
                syncIntent.putExtra("unread", intent.getBooleanExtra("unread", true));
                params.putBoolean("unread", intent.getBooleanExtra("unread", true));
            }
            if (intent != null && intent.hasExtra("tag")) {
                syncIntent.putExtra("tag", intent.getStringExtra("tag"));
                params.putString("tag", intent.getStringExtra("tag"));
            }
            if (intent != null) {
                // syncIntent has no delay yet, so its lookup always falls back to the incoming
                // value: no delay extra gives 10, and delay 30 gives 30.
                syncIntent.putExtra("delay", syncIntent.getIntExtra("delay",
                        intent.getIntExtra("delay", 10)));
                params.putInt("delay", syncIntent.getIntExtra("delay",
                        intent.getIntExtra("delay", 10)));
            }

            // The sync runs with the filtered intent, not the incoming one.
            new PridatecSync().execute(context, syncIntent);
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_started", params);
        } else {
            LogUtils.w(TAG, "ignoring invalid sync intent - syncing: " + Pridatec.isSyncing() +
                    ", empty id: " + isEmpty + ", senderId: " + Pridatec.getSenderId() + ", context: " + context);
            Intent statusIntent = new Intent("message.sync.finished");
            // A refused request still broadcasts "finished", so anyone waiting on the request is
            // released.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(statusIntent);
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_ignored", params);
        }
    }

    /**
     * Lets code that holds a context request a sync directly, under the same sender id and syncing
     * checks as a broadcast.
     */
    public void performSync(Context context, Intent intent) {

        requestSync(context, intent);
    }
}
