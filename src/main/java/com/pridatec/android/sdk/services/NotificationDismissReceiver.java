/*
 * Handles the broadcast sent when a notification is dismissed. It reads an optional "id" extra,
 * marks the stored message with that id as no longer unread on an IO thread, and sends a
 * "notification_dismissed" analytics event with the user id and, when present, the message id. The
 * analytics event goes out whether or not an id was found. The read update runs asynchronously, so
 * onReceive returns before it finishes.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.dizitart.no2.Document;

import org.dizitart.no2.WriteResult;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class NotificationDismissReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationDismissReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {

            LogUtils.d(TAG,"received dismiss intent: " + intent);

            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());

            // Starts empty, so a null intent or a missing extra skips both the id parameter and
            // the read update below.
            String id = "";

            if (intent != null && intent.hasExtra("id")) {
                id = intent.getStringExtra("id");
            }

            if (!id.isEmpty()) {

                bundle.putString("id", id);

                //mark notification as read
                markAsRead(context, id);
            }

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_dismissed", bundle);

        } catch (Exception e) {

            // Any failure here is shown to the user as a short toast with the exception text and
            // is also logged under the "error_sharing" key.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

            LogUtils.e(context, TAG, e.getMessage(),
                    "error_sharing");

        }
    }

    /**
     * Looks up the message by id in the local object repository and updates it only if one exists.
     * Lookup errors are logged with the "error_notification_dismiss_read" key, while update errors
     * are only printed and logged locally.
     */
    private void markAsRead(final Context context, String id) {
        Schedulers.io().scheduleDirect(() -> {
            try {

                final ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(context);

                Message existingMessage = messageRepository
                        .find(ObjectFilters.eq("id", id))
                        .firstOrDefault();


                if (existingMessage != null) {

                    try {
                        // The update document carries just the unread field, set to false.
                        Document updateDocument = Document.createDocument("unread", Boolean.FALSE);

                        WriteResult result = messageRepository
                                .update(ObjectFilters.and(
                                        ObjectFilters.eq("id", id)
                                ), updateDocument);

                        LogUtils.d(TAG, "messages updated - " + result.getAffectedCount());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "couldn't mark the messages as read");
                    }
                }

            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(), "error_notification_dismiss_read");
            }
        });
    }
}
