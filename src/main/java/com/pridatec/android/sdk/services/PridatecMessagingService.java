/*
 * Receives Firebase Cloud Messaging callbacks. A message with a data payload becomes a WorkManager
 * job for NotificationWorker. A refreshed token is stored and forwarded to the server. A report of
 * deleted messages schedules a sync one second later. Forwarding the token and running the sync
 * both need a sender id, which is read from the SDK's static state. Each data key the worker
 * expects is copied explicitly, and a missing key becomes an empty string, so the worker always
 * receives every key.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.dizitart.no2.util.StringUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.workers.NotificationWorker;

import retrofit2.Retrofit;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class PridatecMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PridatecMessagingService";
    private static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * The delay between onDeletedMessages and the sync it triggers.
     */
    private static final long DELAY_IN_MS = 1000L;

    private BotService botService;
    private Retrofit retrofit;

    /**
     * True when the message repository holds a message whose id equals id; the single-filter and()
     * matches the same as the eq filter alone.
     */
    private boolean exists(String id) {

        if (Pridatec.getMessageRepository(this).find(ObjectFilters.and(ObjectFilters.eq("id", id))).firstOrDefault() != null) {
            return true;
        } else {
            return false;
        }
    }

    private void performSync(Context context) {

        // Posts to the main looper, so the calling thread needs no looper of its own.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The sender id is checked when the task runs, not when it is posted, so one that
                // is set during the delay still lets the sync run.
                if (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty()) {
                    LogUtils.d(TAG, "no senderid, invalid sync attempt");
                } else {
                    LogUtils.d(TAG, "sending sync intent");
                    Pridatec.performSync(context);
                }
            }
        }, DELAY_IN_MS);
    }

    private void sendRegistrationToServer(String token) {

        // Without a sender id the token is only stored locally, by onNewToken, and an analytics
        // event records that it was skipped.
        if (!StringUtils.isNullOrEmpty(Pridatec.getSenderId())) {
            LogUtils.d(TAG, "update token - refreshed");
            new PridatecTokenUpdateService(token).execute(this.getApplicationContext());
        }
        else {
            LogUtils.w(TAG, "no sender id found for user");
            FirebaseAnalyticsHelper.getInstance(this.getApplicationContext()).sendEvent("token_ignored");
        }
    }

    @Override
    public void handleIntent(Intent intent) {

        if (intent != null) {
            LogUtils.d(TAG, "incoming intent: " + intent.toString());
            if (intent.getExtras() != null) {
                LogUtils.d(TAG, "intent extras: " + intent.getExtras().toString());
            }
        }
        // The superclass call must stay, because it dispatches the intent on to onMessageReceived
        // and the other callbacks; the logging above only inspects the intent.
        super.handleIntent(intent);
    }

    @Override
    public void onDeletedMessages() {

        try {
            LogUtils.d(TAG, "onDeletedMessages - called by FCM, initiating sync");
            // Any failure while scheduling is logged and not rethrown.
            performSync(this.getApplicationContext());
        } catch (Exception e) {

            LogUtils.w(TAG, "error in sync from onDeletedMessages, " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        LogUtils.d(TAG, "received an incoming notification");
        // This event is sent for every call, even when the message is null or has no data.
        FirebaseAnalyticsHelper.getInstance(this.getApplicationContext()).sendEvent("notification_received");
        try {
            if (remoteMessage != null) {

                // Check if the message contains data payload
                if (remoteMessage.getData() != null &&
                        !remoteMessage.getData().isEmpty()) {

                    LogUtils.d(TAG, "found data payload, processing notification if required");

                    // For example, data {"id":"7"} gives the worker id "7", with token, title,
                    // body, message, sound, url and sender_action all set to "".
                    Data.Builder data = new Data.Builder();
                    data.putString("from", remoteMessage.getFrom());
                    data.putString("token", remoteMessage.getData().containsKey("token") ? remoteMessage.getData().get("token") : "");
                    data.putString("id", remoteMessage.getData().containsKey("id") ? remoteMessage.getData().get("id") : "");
                    data.putString("sender_action", remoteMessage.getData().containsKey("sender_action") ?
                            remoteMessage.getData().get("sender_action"): "");
                    data.putString("title", remoteMessage.getData().containsKey("title") ?
                            remoteMessage.getData().get("title") : "");
                    data.putString("body", remoteMessage.getData().containsKey("body") ?
                            remoteMessage.getData().get("body") : "");
                    data.putString("message", remoteMessage.getData().containsKey("message") ?
                            remoteMessage.getData().get("message") : "");
                    data.putString("sound", remoteMessage.getData().containsKey("sound") ?
                            remoteMessage.getData().get("sound") : "");
                    data.putString("url", remoteMessage.getData().containsKey("url") ?
                            remoteMessage.getData().get("url") : "");

                    // The notification work runs in WorkManager rather than inside this
                    // short-lived callback.
                    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                            .setInputData(data.build()).build();

                    try {
                        WorkManager.getInstance(this.getApplicationContext()).enqueue(work);
                        LogUtils.d(TAG, "sent for processing via work manager");
                    } catch (IllegalStateException e) {
                        LogUtils.w(TAG, "illegal state exception in work manager");
                        // initialize a work manager with different configuration
                        Configuration config = new Configuration.Builder()
                                .setMinimumLoggingLevel(Log.ERROR)
                                .build();
                        WorkManager.initialize(this.getApplicationContext(), config);
                        WorkManager.getInstance(this.getApplicationContext()).enqueue(work);
                        LogUtils.d(TAG, "sent for processing via work manager");
                    }
                }
            }
        } catch (Exception e) {

            // Every processing error stops here, so the message is dropped with a log entry and
            // the superclass call below still runs.
            e.printStackTrace();
            LogUtils.e(getApplicationContext(), TAG, e.getMessage(), "exception_messaging_processing");
        } finally {

            // Runs on every path, including after an exception.
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token is stored before sendRegistrationToServer runs, so it is kept even when it
        // cannot yet be sent.
        super.onNewToken(token);

        // set the token
        Pridatec.setDeviceToken(this.getApplicationContext(), token);
        LogUtils.d(TAG, "setting device token");
        sendRegistrationToServer(token);
    }
}
