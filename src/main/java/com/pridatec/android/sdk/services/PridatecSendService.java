/*
 * execute records the send time, gets an OkHttpClient on first use, and then runs send on an
 * RxJava io thread. The int that send returns, or STATUS_ERROR when it throws, goes to
 * updateStatus, which stores the status and broadcasts it. send builds a JSON body from the
 * positional params and the Pridatec profile values, then posts it synchronously with the bot
 * token as the api_token header.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.dizitart.no2.Document;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.dizitart.no2.util.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Posts one outgoing message to the bot's send url (config "send_message_url") and records the
 * outcome on the stored message: 1 sent, -1 pending (the server could not be reached), -2 error.
 * Every outcome is announced as a local "message.status" broadcast with extras "id", "status" and
 * "bot_token".
 */
public class PridatecSendService {

    private static final String TAG = PridatecSendService.class.getSimpleName();

    public static final String ACTION_MESSAGE_STATUS = "message.status";

    public static final int STATUS_SENT = 1;
    public static final int STATUS_PENDING = -1;
    public static final int STATUS_ERROR = -2;

    /**
     * When this is null or empty, the store update is skipped but the broadcast is still sent.
     */
    private final String messageId;
    /**
     * Fetched on the first execute and reused by later calls on the same instance.
     */
    private OkHttpClient client;

    public PridatecSendService(String messageId) {
        this.messageId = messageId;
    }

    /**
     * params by position: 0 payload, 1 flag, 2 bot token, 3 action type, 4 message text.
     */
    public void execute(final String[] params, final Context context) {
        final Context appContext = context.getApplicationContext();
        // Read once here so that both the success handler and the error handler report the same
        // token.
        final String botToken = param(params, 2);

        // The throttle in BaseActivity.sendOutgoing reads this date, so it is set before the
        // request is queued.
        Pridatec.setLastSentDate(new DateTime());

        if (client == null) {
            client = Pridatec.getOkHttpClient(appContext);
        }

        // There is no observeOn, so updateStatus runs on the same io thread that ran send.
        Single.fromCallable(() -> send(params, appContext))
                .subscribeOn(Schedulers.io())
                .subscribe(status -> updateStatus(appContext, botToken, status),
                        throwable -> {
                            LogUtils.e(appContext, TAG, "error sending message " + messageId + ": "
                                    + throwable.getMessage(), "send_message_failed");
                            updateStatus(appContext, botToken, STATUS_ERROR);
                        });
    }

    /**
     * Exceptions other than IOException, for example a JSON parse error on the answer, leave this
     * method and reach the error handler in execute.
     */
    private int send(String[] params, Context context) throws Exception {
        String url = Pridatec.getBaseUrl();
        if (StringUtils.isNullOrEmpty(url)) {
            LogUtils.e(context, TAG, "no send url configured", "send_message_no_url");
            return STATUS_ERROR;
        }
        String botToken = param(params, 2);

        JSONObject body = new JSONObject();
        // nonNull keeps every key present in the body, because org.json removes a key when it is
        // put with a null value.
        body.put("id", nonNull(messageId));
        body.put("text", param(params, 4));
        body.put("payload", param(params, 0));
        body.put("action_type", param(params, 3));
        body.put("bot_token", botToken);
        body.put("clientId", nonNull(Pridatec.getSenderId()));
        body.put("userId", nonNull(Pridatec.getUserId()));
        body.put("lang", nonNull(Pridatec.getLanguage()));
        body.put("device_token", nonNull(Pridatec.getDeviceToken()));
        body.put("first_name", nonNull(Pridatec.getFirstName()));
        body.put("last_name", nonNull(Pridatec.getLastName()));
        body.put("email", nonNull(Pridatec.getEmail()));
        body.put("picture", nonNull(Pridatec.getProfilePicUrl()));
        body.put("latitude", Pridatec.getLatitude());
        body.put("longitude", Pridatec.getLongitude());
        body.put("referrer", nonNull(Pridatec.getReferrer()));
        body.put("flag", param(params, 1));

        // The bot token travels both in the body and in the api_token header, and is "" when
        // params has no third entry.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(Pridatec.JSON, body.toString()))
                .addHeader("api_token", botToken)
                .build();

        // Banner ads pause while this flag is set.
        Pridatec.setSending(true);
        // try-with-resources closes the response on every path; the blocking execute() is fine
        // because this runs on the io scheduler.
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx code means the server was reached but refused the message, so the result
            // is an error, not pending.
            if (!response.isSuccessful()) {
                LogUtils.e(context, TAG, "send refused with code " + response.code()
                        + " for " + messageId, "send_message_refused");
                return STATUS_ERROR;
            }
            ResponseBody responseBody = response.body();
            String text = responseBody != null ? responseBody.string() : "";
            // An empty body counts as {}, so its status defaults to "sent": a 200 with no body
            // gives STATUS_SENT.
            JSONObject answer = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String status = answer.optString("status", "sent");
            // The comparison ignores case, so "SENT" passes, while {"status":"queued"} gives
            // STATUS_ERROR.
            if (!"sent".equalsIgnoreCase(status)) {
                LogUtils.e(context, TAG, "send answered " + status + " for " + messageId,
                        "send_message_refused");
                return STATUS_ERROR;
            }
            // The server assigns a user id to a sender that has none yet.
            String userId = answer.optString("userId", "");
            // The user id is taken from the answer only when none is stored, so an existing user
            // id is never overwritten.
            if (!userId.isEmpty() && StringUtils.isNullOrEmpty(Pridatec.getUserId())) {
                LogUtils.d(TAG, "setting userId " + userId + " from the send answer");
                Pridatec.setUserId(context, userId);
            }
            return STATUS_SENT;
        } catch (IOException e) {
            LogUtils.w(TAG, "send url not reachable, message " + messageId + " pending: " + e.getMessage());
            return STATUS_PENDING;
        } finally {
            // Runs on every path, including exceptions, so the sending flag never stays set.
            Pridatec.setSending(false);
        }
    }

    /**
     * A failure while storing the status is logged, and the broadcast below still goes out.
     */
    private void updateStatus(Context context, String botToken, int status) {
        try {
            if (!StringUtils.isNullOrEmpty(messageId)) {
                // Sets the status field of every stored document whose id equals messageId.
                Pridatec.getMessageRepository(context).update(ObjectFilters.eq("id", messageId),
                        Document.createDocument("status", status));
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error storing status " + status + " of " + messageId + ": "
                    + e.getMessage(), "send_message_status_error");
        }
        Intent intent = new Intent(ACTION_MESSAGE_STATUS);
        intent.putExtra("id", messageId);
        intent.putExtra("status", status);
        intent.putExtra("bot_token", botToken);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String param(String[] params, int index) {
        // Example: with three params, param(params, 4) returns "", so a short array never throws.
        return params != null && params.length > index ? nonNull(params[index]) : "";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
