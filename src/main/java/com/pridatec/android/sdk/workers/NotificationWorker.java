/*
 * Turns a Firebase data payload given to this WorkManager worker into an in-app broadcast, a
 * hand-off of a fetched message, or a system notification grouped per bot. doWork builds the
 * Retrofit client and BotService once per worker instance, then runs process on the RxJava I/O
 * scheduler. process filters by sender and sends sender actions out as a broadcast. For payloads
 * with a message id, it either fetches the message from the server through handle or shows a
 * notification from local data. sendNotification checks the bot in the local Nitrite repository,
 * prepares a per-bot channel and a launch PendingIntent, and then buildImageNotification and
 * finishProcessingNotification load images off the calling thread and post the message and summary
 * notifications.
 */
package com.pridatec.android.sdk.workers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.NotificationDismissReceiver;
import com.pridatec.android.sdk.BuildConfig;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import io.reactivex.rxjava3.schedulers.Schedulers;
import retrofit2.converter.gson.GsonConverterFactory;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * A WorkManager Worker whose input Data carries the push payload keys read in process, such as
 * from, token, id, title, body, sound, message and sender_action.
 */
public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    private static final long DELAY_IN_MS = 1000;

    private static final int DEFAULT_NOTIFICATION_ID = 1;

    /**
     * Built lazily in doWork and kept for the life of this worker instance, so repeated doWork
     * calls on the same instance reuse it.
     */
    private Retrofit retrofit;
    /**
     * Stays null until doWork runs; handle checks it and does not fetch from the server when it is
     * null.
     */
    private BotService botService;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * WorkManager gets success as soon as process has been scheduled, not when it finishes. It
     * gets failure only if building the client or service throws. The boolean from process is only
     * logged.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            // The OkHttp client comes from the SDK, and the base URL is the build-time
            // API_BASE_URL. Gson is registered as the converter, although getMessage is read as a
            // raw ResponseBody.
            if (retrofit == null) {
                retrofit = new Retrofit.Builder()
                        .client(Pridatec.getOkHttpMinClient(getApplicationContext()))
                        .baseUrl(BuildConfig.API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }
            if (botService == null) {
                botService = this.retrofit.create(BotService.class);
            }

            // process does blocking repository queries and network setup, so it is moved onto the
            // I/O scheduler rather than run inside doWork.
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    boolean processed = process();
                    LogUtils.d(TAG,"processed: " + processed);
                }
            });
            return Result.success();
        } catch (Exception ex) {
            LogUtils.e(getApplicationContext(), TAG,"error in processing notification - " + ex.getMessage(),"notification_process_error");
            return Result.failure();
        }
    }

    /**
     * Returns true when a notification was shown or a server fetch was enqueued, and false when
     * the payload was ignored or only broadcast. One analytics event, processed or ignored, is
     * sent for every payload that passes the sender and action checks.
     */
    private boolean process() {
        boolean processed = false;

        Data data = getInputData();

        // A missing or empty from value passes the check; only a non-empty value that differs,
        // ignoring case, from the SDK's Firebase sender id causes the payload to be dropped.
        String from = data.getString("from");

        // ignore if not for me
        if (from != null && !from.isEmpty()) {
            if (!from.equalsIgnoreCase(Pridatec.getFirebaseSenderId())) {
                LogUtils.d(TAG, "not for me, ignoring...");
                return false;
            }
        }

        String url = data.getString("url");
        String botToken = data.getString("token");

        String action = data.getString("sender_action");

        LogUtils.d(TAG, "incoming from firebase - token: " + botToken
                                + ", from: "
                                + from + ", data: " + data);


        // A non-empty sender_action short-circuits everything else: no notification, no analytics
        // event, and process reports false.
        if (action != null && !action.isEmpty()) {
            handleAction(data.getString("sender_action"), botToken);
            return false;
        }

        String title = data.getString("title");
        String body = data.getString("body");

        String sound = data.getString("sound");
        // Any non-empty sound value turns sound on; the value itself is never used, and the
        // channel sound always comes from the packaged raw resource.
        boolean playSound = false;
        if (sound != null && !sound.isEmpty()) {
            playSound = true;
        }

        String id = data.getString("id");
        String message = data.getString("message");

        // Stays false when there is no id, so a title-only payload is treated as a new message.
        boolean exists = false;

        // Only payloads with a message id reach the local lookup and the server fetch; without an
        // id, handle is skipped and processed stays false.
        if (id != null && !id.isEmpty()) {
            LogUtils.d(TAG, "processing for bot token: " + botToken + ", id: "+ id);

            exists = exists(id);
            LogUtils.d(TAG, "processing message with id: " + id + ", exists: "+ exists);

            processed = handle(id,title,body,botToken, message, exists, playSound);
        }

        // This fallback shows the notification with an empty category when handle reported false.
        // For example, an id of null with title "Hi" skips handle and comes straight here.
        if (!StringUtils.isNullOrEmpty(title) && !processed) {
            sendNotification(getApplicationContext(), title, body, botToken, id, exists,"", playSound);
            processed = true;
        } else {
            LogUtils.d(TAG, "ignoring - exists: "+ exists + ", processed: " + processed);
        }

        // The same bundle is reused for both outcomes, so the processed and notification_ignored
        // events carry identical keys; id is stored even when it is null.
        Bundle logData = new Bundle();
        logData.putString("id", id);
        logData.putBoolean("exists", exists);
        logData.putBoolean("processed", processed);

        if (processed) {
            FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent(
                    "notification_processed", logData);
        } else {
            if (url != null && !url.isEmpty()) {
                LogUtils.d(TAG, "url found: "+ url);
            }

            FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent(
                    "notification_ignored", logData);
        }

        return processed;
    }

    /**
     * Broadcasts the sender action locally so in-app listeners can react. With an empty action
     * nothing is sent, and bot_token is attached only when it is non-empty.
     */
    private void handleAction(String sender_action, String bot_token) {
        Context context = getApplicationContext();

        // This is the same action string that handle uses for full messages, so one receiver gets
        // both kinds of event and must check the extras to tell them apart.
        Intent m_intent = new Intent("com.pridatec.message.received");

        if (!StringUtils.isNullOrEmpty(sender_action)) {
            m_intent.putExtra("sender_action", sender_action);
            if (!StringUtils.isNullOrEmpty(bot_token)) {
                m_intent.putExtra("bot_token", bot_token);
            }
            m_intent.putExtra("unread", true);

            LocalBroadcastManager.getInstance(context).sendBroadcast(m_intent);
        }
    }

    /**
     * Returns true as soon as a server fetch has been enqueued, before any response arrives, so
     * the caller does not post its own notification for that path. The callback posts it later.
     */
    private boolean handle(String id, String title, String body, String bot_token, String message,
                           boolean exists, boolean playSound) {
        String category = "";
        boolean isProcessed = false;
        Context context = getApplicationContext();

        Intent m_intent = new Intent("com.pridatec.message.received");

        // New messages, not yet in the local repository, are fetched by id from the server.
        // Messages already stored are only notified about when the app's activity is not
        // initialised.
        if (botService != null && !exists) {

            // The callback runs after handle has returned, so everything inside it works only with
            // captured values and the shared intent created above.
            botService.getMessage(id)
                    .enqueue(new CallbackWithRetry<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.isSuccessful()) {
                                    if (response.body() != null) {
                                        // ResponseBody.string() consumes the body, so it is read
                                        // once and parsed from the string.
                                        String jsonStr = response.body().string();
                                        LogUtils.d(TAG,"message from remote - received with id: " + id);
                                        JSONObject jsonObject = new JSONObject(jsonStr);

                                        // The message field is itself JSON text and is parsed a
                                        // second time; a missing message or clientId key throws
                                        // and lands in the outer catch, which logs without
                                        // syncing.
                                        JSONObject messageObject = new JSONObject(jsonObject.getString("message"));
                                        String clientId = jsonObject.getString("clientId");
                                        String recipient = "";
                                        if (jsonObject.has("to")) {
                                            recipient = jsonObject.getString("to");
                                        }
                                        // This shadows the outer category variable, so a category
                                        // found here reaches only the intent and the notification
                                        // posted from this callback.
                                        String category = "";
                                        int credits = 0;
                                        if (jsonObject.has("credits")) {
                                            credits = jsonObject.getInt("credits");
                                        }
                                        String botToken = "";
                                        if (jsonObject.has("bot_token")) {
                                            botToken = jsonObject.getString("bot_token");
                                        }

                                        // The payload's message string is the fallback when the
                                        // server copy has no usable inner data. A parse failure
                                        // anywhere in the nested block keeps whatever messageBody
                                        // had reached by then.
                                        String messageBody = message;
                                        try {
                                            // Nesting expected here: message.message.data is a
                                            // JSON string whose message field is a JSON string
                                            // whose data.category is the category.
                                            JSONObject innerMessage = messageObject.getJSONObject("message");
                                            if (innerMessage.has("data")) {
                                                String dataForNotification = innerMessage.getString("data");
                                                JSONObject jsonData = new JSONObject(dataForNotification);
                                                if (jsonData.has("message")) {
                                                    messageBody = jsonData.getString("message");
                                                }

                                                // If messageBody is not JSON, the parse here throws
                                                // and the category stays empty, but messageBody
                                                // keeps the value already read.
                                                if (!StringUtils.isNullOrEmpty(messageBody)) {
                                                    JSONObject msgObject = new JSONObject(messageBody);
                                                    if (msgObject.has("data")) {
                                                        JSONObject data = msgObject.getJSONObject("data");
                                                        if (data.has("category")) {
                                                            category = data.getString("category");
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            LogUtils.e(context, TAG, ex.getMessage(),
                                                    "error_notification_worker_parse");
                                        }

                                        // The message is delivered only when it has a body and its
                                        // clientId matches the SDK sender id, ignoring case;
                                        // anything else counts as ignored for analytics.
                                        if (!id.isEmpty() && !StringUtils.isNullOrEmpty(messageBody) &&
                                                !clientId.isEmpty() && clientId.equalsIgnoreCase(Pridatec.getSenderId())) {

                                            m_intent.putExtra("message", messageBody);
                                            m_intent.putExtra("id", id);
                                            m_intent.putExtra("bot_token", botToken);
                                            m_intent.putExtra("unread", true);
                                            m_intent.putExtra("category", category);
                                            m_intent.putExtra("source", "notification");
                                            m_intent.putExtra("userId", recipient);
                                            // createdAt is the time of local receipt in epoch
                                            // milliseconds, not a server timestamp.
                                            m_intent.putExtra("createdAt", new Date().getTime());
                                            m_intent.putExtra("credits", credits);

                                            try {
                                                LogUtils.d(TAG,"sending intent for " + id +
                                                                        ", intent: "+ m_intent.toString() + ", category: " + category);

                                                // When the activity is initialised, a local
                                                // broadcast reaches it. Otherwise MessageHelpers
                                                // takes the same intent directly, with the recipient
                                                // as the user id.
                                                if (Pridatec.isActivityInitialized()) {
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(m_intent);
                                                } else {
                                                    // activity not running, hand the message over directly
                                                    MessageHelpers.handleIncomingMessage(m_intent, context, recipient);
                                                }

                                                // The notification is posted only when both title
                                                // and body came in the push. messageBody is passed
                                                // so the image URL can be read from it instead of
                                                // from the repository.
                                                if (title != null && body != null) {
                                                    sendNotification(getApplicationContext(), title, body,
                                                            bot_token, id, false, category, playSound, messageBody);
                                                }
                                            } catch (Exception ex) {
                                                LogUtils.e(context, TAG,
                                                        "issue with processing a notification intent from remote, exception: " + ex.getMessage());
                                            }
                                        } else {
                                            FirebaseAnalyticsHelper.getInstance(context).sendEvent(
                                                    "notification_ignored");
                                        }
                                    } else {
                                        LogUtils.e(context, TAG,
                                                "error while processing the message");
                                        // A successful response with no body, an unsuccessful
                                        // response and a transport failure all fall back to a
                                        // sync, so the message can still arrive through the normal
                                        // sync path.
                                        performSync(context);
                                    }
                                } else {
                                    LogUtils.e(context, TAG,
                                            response.toString(), "error_response_messaging_api_failure",
                                            true);
                                    performSync(context);
                                }

                            } catch (Exception e) {
                                LogUtils.e(context, TAG, e.getMessage(),
                                        "exception_message_processing_failure");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            LogUtils.e(context, TAG, t.getMessage(),
                                    "error_message_api_failure_notification", true);
                            performSync(context);
                        }
                    });
            isProcessed = true;
        } else if (exists && !Pridatec.isActivityInitialized()) {
            // For an already-stored message with the app in the background, the category is read
            // from the local copy and the notification is shown without fetching. This branch
            // reports false.
            LogUtils.d(TAG,"processing message as it exists and app is in background");
            category = getCategory(id);

            sendNotification(getApplicationContext(), title, body,
                    bot_token, id, true, category, playSound);
            return false;
        } else {
            // Also reached for an existing message while the activity is initialised, which is not
            // shown here.
            LogUtils.w(TAG,"ignoring message, bot service not initialized");
        }

        return isProcessed;
    }

    /**
     * A sync is requested only when the SDK has a non-empty sender id; otherwise the attempt is
     * only logged.
     */
    private void performSync(Context context) {
        if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
            LogUtils.d(TAG,"sending sync intent");

            Pridatec.performSync(context);
        } else {
            LogUtils.d(TAG,"no senderid, invalid sync attempt");
        }
    }

    /**
     * Convenience overload for callers without a message body: the empty message makes
     * buildImageNotification look the image up by id instead.
     */
    private void sendNotification(Context context, String title,
                                  String body, String botToken, String id, boolean exist, String category,
                                  boolean playSound) {
        sendNotification(context, title, body, botToken, id, exist, category, playSound, "");
    }

    /**
     * Drops the notification when the repository is missing, the bot token is unknown, or the bot
     * is inactive and its token differs from the configured API token. With the activity
     * initialised, it logs and syncs instead of posting.
     */
    private void sendNotification(Context context, String title,
                                  String body, String botToken, String id, boolean exist, String category,
                                  boolean playSound, String message) {

        ObjectRepository<Bot> botRepository = Pridatec.getBotRepository(getApplicationContext());
        if (botRepository == null) {
            LogUtils.e(context, TAG, "error in getting db", "notification_db_load_error");
            return;
        }
        // Only bots already stored locally may raise notifications; the lookup is an exact match
        // on the token field.
        Bot bot = botRepository.find(ObjectFilters.and(ObjectFilters.eq("token", botToken))).firstOrDefault();

        if (bot == null) {
            LogUtils.d(TAG,"ignoring message from non authorized bot with token:" + botToken);
            return;
        }

        // A status of zero or below is accepted only for the bot whose token equals the app's
        // configured API token.
        if (bot.getStatus() <= 0 &&
            !bot.getToken().equalsIgnoreCase(Pridatec.getApiToken(getApplicationContext()))) {
            LogUtils.d(TAG,"invalid config, ignoring message from non authorized - single bot with token:" + botToken);
            return;
        }

        // userId and id are added together, and only when a user id is set; the token is added
        // whenever it is non-empty.
        Bundle params = new Bundle();
        if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
            params.putString("userId", Pridatec.getUserId());
            params.putString("id", id);
        }

        if (botToken != null && !botToken.isEmpty()) {
            params.putString("token", botToken);
        }

        // Channel setup errors are logged but do not stop the notification, which then targets a
        // channel id that may not exist.
        try {
            boolean updated = createOrUpdateBotNotificationChannel(botToken, bot.getDisplayName(), params);
            if (updated) {
                LogUtils.d(TAG, "created / updated notification channels");
            } else {
                LogUtils.d(TAG, "not able to create or existing notification channels");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error while trying to create a channel, message: " + e.getMessage(),
                    "error_notification_channel_creation");
        }

        // Notifications are posted only when the activity is not initialised. While it is
        // initialised, the push just triggers a sync.
        if (!Pridatec.isActivityInitialized()) {
            int notificationId;
            try {
                // The bot-name hash is the base id and becomes the group summary id. For example,
                // a bot named "help" gives "help".hashCode() = 3198785. If the name is null, a
                // random id below 60000 is used.
                notificationId = bot.getName().hashCode();
            } catch (Exception ex) {
                Random random = new Random();
                notificationId = random.nextInt(60000);
            }

            int summaryId = notificationId;
            if (id != null && !id.isEmpty()) {
                // Each message gets its own id from the message id hash, for example "abc" gives
                // 96354. Messages of one bot then stack under one summary instead of replacing
                // each other.
                notificationId = id.hashCode();
            }

            try {
                // The activity to open is read from the app manifest meta-data key
                // com.pridatec.android.sdk.single.activity.registered. If that key or the class is
                // missing, the catch below logs and no notification is posted.
                ApplicationInfo ai = context.getApplicationContext().getPackageManager()
                        .getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                String clazz = bundle.getString("com.pridatec.android.sdk.single.activity.registered");
                Intent mainActivityIntent = new Intent(context.getApplicationContext(), Class.forName(clazz));
                // CLEAR_TASK and CLEAR_TOP together start the activity in a fresh task, while
                // SINGLE_TOP lets an existing instance receive the extras.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivityIntent.putExtra("botToken", botToken);
                mainActivityIntent.putExtra("id", id);
                mainActivityIntent.putExtra("notification", true);
                if (category != null && !category.isEmpty()) {
                    mainActivityIntent.putExtra("category", category);
                    LogUtils.d(TAG,"sending notification with id: " + id + ", token: " + botToken + ", category: " + category);
                } else {
                    LogUtils.d(TAG,"sending notification with id: " + id + ", token: " + botToken);
                }
                // TaskStackBuilder also adds the activity's declared parent stack, so Back from
                // the opened activity follows that hierarchy.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context.getApplicationContext());
                taskStackBuilder.addNextIntentWithParentStack(mainActivityIntent);
                PendingIntent notificationIntent;

                // API 23 and above
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // The notification id is the request code, so each notification keeps its
                    // own PendingIntent with its own token and id.
                    notificationIntent =
                            taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    // Before API 23 there is no immutability flag to set, so only
                    // FLAG_UPDATE_CURRENT is used, keyed by the same request code.
                    notificationIntent =
                            taskStackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Find default notification icon
                int defaultIcon = R.drawable.ic_notification;
                // The Firebase default notification icon from the manifest, if set to a positive
                // resource id, replaces the SDK's own ic_notification.
                int defaultNotificationIcon = bundle.getInt("com.google.firebase.messaging.default_notification_icon");
                if (defaultNotificationIcon > 0) {
                    defaultIcon = defaultNotificationIcon;
                }

                // Lambda captures must be effectively final, and notificationId and summaryId are
                // reassigned above, so they are copied first.
                int finalNotificationId = notificationId;
                int finalSummaryId = summaryId;
                String finalMessage = message;
                int finalDefaultIcon = defaultIcon;

                // Image download and Glide loading can block, so they run on the I/O scheduler and
                // sendNotification returns at once.
                Schedulers.io().scheduleDirect(
                        () -> NotificationWorker.this.buildImageNotification(finalMessage, context, id, params, context,
                                        bot, finalNotificationId, finalSummaryId,
                                        title, body, botToken, finalDefaultIcon, notificationIntent, playSound)
                );
            } catch (Exception e) {
                LogUtils.e(context, TAG, e.getMessage(),
                        "notification_exception");
                e.printStackTrace();
            }
        } else {
            FirebaseAnalyticsHelper.getInstance(context).sendEvent(
                    "notification_ignored_visible", params);

            LogUtils.d(TAG,"activity visible, ignoring notification -- performing sync");

            // if app is visible and notification from push - check if sync is needed
            Pridatec.performSync(getApplicationContext());
        }
    }

    /**
     * Builds the delete intent that tells NotificationDismissReceiver which notification and
     * message id were swiped away.
     */
    @SuppressLint("NewApi")
    private PendingIntent createOnDismissedIntent(Context context, int notificationId, String messageId) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("id", messageId);

        PendingIntent pi;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The notification id is the request code, so every notification has its own broadcast
            // PendingIntent whose extras are not overwritten by another one.
            pi = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
        }
        return pi;
    }

    /**
     * The channel id is the bot token, and its name and description are the bot display name.
     * Returns true when a channel was created or recreated, false when a matching channel already
     * exists or setup threw. Below API 26 it returns true without creating anything.
     */
    private boolean createOrUpdateBotNotificationChannel(String id, String botName, Bundle params) {
        boolean created = false;
        try {
            // The channel sound is the app's raw resource named notification, addressed through an
            // android.resource URI built from the package name.
            Uri sound = Uri.parse("android.resource://" +
                    getApplicationContext().getPackageName() + "/raw/notification");
            AudioAttributes audioAttr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManagerCompat NM = NotificationManagerCompat.from(getApplicationContext());

                // Starting at true means a token with no channel at all falls through the loop and
                // gets a new channel.
                created = true;

                // check old notification named channel
                List<NotificationChannel> notificationChannels = NM.getNotificationChannels();
                // A channel's name cannot be changed through recreate with the same settings, so
                // when the bot's display name differs the old channel is deleted first. For
                // example, channel "tok" named "Old" with bot name "New" is deleted and then
                // recreated as "New".
                for (NotificationChannel channel : notificationChannels) {
                    if (channel.getId().equalsIgnoreCase(id) &&
                        !channel.getName().toString().equalsIgnoreCase(botName)) {
                        // old named channel, delete and create new one
                        LogUtils.d(TAG,"notification channel already exists");
                        NM.deleteNotificationChannel(channel.getId());
                        created = true;
                        break;
                    } else if (channel.getId().equalsIgnoreCase(id) &&
                            channel.getName().toString().equalsIgnoreCase(botName)) {
                        LogUtils.d(TAG, "notification channel found, skip update...");
                        // Same id and same name means nothing to do. The method returns false, and
                        // no channel-created analytics event is sent.
                        created = false;
                        break;
                    }
                }

                if (!created) {
                    return false;
                }

                // create new channel
                NotificationChannel channel = new NotificationChannel(id,
                        botName, NotificationManager.IMPORTANCE_HIGH);
                // Importance, sound and lights take effect only on creation; later changes by this
                // code need the delete-and-recreate path above.
                channel.setShowBadge(true);
                channel.setDescription(botName);
                channel.setSound(sound, audioAttr);
                channel.enableLights(true);

                NM.createNotificationChannel(channel);
                if (params != null) {
                    // The bundle passed in is the caller's analytics params, so channel_name is
                    // added to the same bundle that later notification events use.
                    params.putString("channel_name", id);
                }

                FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_channel_created", params);

            } else {
                created = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return created;
    }

    /**
     * True when the local message repository already holds a message with this id; the caller uses
     * this to choose between fetching and notifying from local data.
     */
    private boolean exists(String id) {
        return Pridatec.getMessageRepository(getApplicationContext()).find(ObjectFilters.and(ObjectFilters.eq("id", id))).firstOrDefault() != null;
    }

    /**
     * Returns the stored message's category, or an empty string when no message with this id is
     * stored.
     */
    private String getCategory(String id) {
        Message message = Pridatec.getMessageRepository(getApplicationContext()).find(ObjectFilters.and(ObjectFilters.eq("id", id))).firstOrDefault();
        if (message != null) {
            return message.getCategory();
        }
        return "";
    }

    /**
     * Resolves an optional big picture, rounds its corners and passes it on. The notification is
     * still posted when the URL is empty or the download fails, just without the big picture.
     */
    private void buildImageNotification(String message, Context context, String id,
                                        Bundle params, Context finalContext, Bot bot,
                                        int notificationId, int summaryId,
                                        String title, String body, String botToken,
                                        int defaultIcon, PendingIntent pendingIntent,
                                        boolean playSound) {

        String imageUrl = "";
        // An empty message body means the caller had no server copy, so the URL comes from the
        // locally stored message instead.
        if (message.isEmpty()) {
            imageUrl = getImageUrlFromId(context, id);
        } else {
            imageUrl = getImageUrlFromMessageBody(context, message);
        }

        Bitmap bp = null;
        if (imageUrl != null && !imageUrl.isEmpty()) {
            try {
                URL url = new URL(imageUrl);
                // A plain blocking download through URL.openConnection, which is why this method
                // is run on the I/O scheduler.
                bp = BitmapFactory.decodeStream(url.openConnection().getInputStream());

                FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_image_fetched", params);

                // The rounded copy has the same size and config as the source; the shader paints
                // the source only inside the rounded rectangle drawn below.
                Bitmap out = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(), bp.getConfig());
                Canvas canvas = new Canvas(out);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(new BitmapShader(bp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

                // corner radius of the rounded image
                float roundPx = 30;
                RectF rect = new RectF(0, 0, bp.getWidth(), bp.getHeight());

                // Draws a rectangle the full size of the image with a 30-pixel corner radius on
                // both axes, so only the corners are cut away.
                canvas.drawRoundRect(rect, roundPx, roundPx, paint);
                bp = out;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(context, TAG, e.getMessage(),"error_in_network_fetch");
            }
        }

        finishProcessingNotification(finalContext, bot, id, notificationId, summaryId,
                title, body, botToken, defaultIcon, pendingIntent, playSound, bp, params);
    }

    /**
     * Returns the top-level image_url if present. Otherwise it returns
     * attachment.payload.elements[0].image_url, re-parsing attachment and payload from their
     * string form. Any parse error, missing key or empty elements array gives an empty string.
     */
    private String getImageUrlFromMessageBody(Context context, String message) {
        try {
            LogUtils.d(TAG, "getting image from message with body: " + message);
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("image_url")) {
                return jsonObject.getString("image_url");
            } else {
                if (jsonObject.has("attachment")) {
                    JSONObject attachment = new JSONObject(jsonObject.getString("attachment"));
                    JSONObject payload = new JSONObject(attachment.getString("payload"));
                    JSONArray elements = payload.getJSONArray("elements");
                    JSONObject first = elements.getJSONObject(0);
                    if (first.has("image_url")) {
                        return first.getString("image_url");
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e(context, TAG, ex.getMessage(),"error_notification_image_url_via_body");
        }
        return "";
    }

    /**
     * Uses the stored message's own image URL first and falls back to the first element's image
     * URL when it is null or empty. A missing message leaves the URL empty.
     */
    private String getImageUrlFromId(Context context, String messageId) {
        String url = "";
        try {
            LogUtils.d(TAG,"getting image from message with id: " + messageId);
            Message msg = Pridatec.getMessageRepository(getApplicationContext()).find(ObjectFilters.and(ObjectFilters.eq("id", messageId))).firstOrDefault();
            if (msg != null) {
                url = msg.getImageUrl();
                if ((url == null || url.isEmpty()) && msg.getElements() != null && !msg.getElements().isEmpty()) {
                    Element element = msg.getElements().get(0);
                    url = element.getImageUrl();
                }
            }
        } catch (Exception ex) {
            LogUtils.e(context, TAG, ex.getMessage(), "error_notification_image_url_via_id");
            return "";
        }
        return url;
    }

    /**
     * Loads the bot avatar with Glide and builds both the message notification and the group
     * summary only once that load succeeds. If the avatar fails to load, only an error is logged
     * and nothing is posted.
     */
    private void finishProcessingNotification(Context context, Bot bot, String id, int notificationId,
                                           int summaryId,
                                           String title, String body, String botToken, int defaultIcon,
                                              PendingIntent pendingIntent, boolean playSound,
                                              Bitmap bitmap, Bundle params) {

        // Disk caching is turned off, so the avatar is fetched anew for every notification.
        GlideApp.with(context).asBitmap().load(bot.getImageUrl()).timeout(30).diskCacheStrategy(DiskCacheStrategy.NONE).into(new CustomTarget<Bitmap>() {

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onResourceReady(@NonNull Bitmap botImage, @Nullable Transition<? super Bitmap> transition) {
                try {
                    Bitmap resource = botImage;

                    LogUtils.d(TAG,"displaying notification with id: " + notificationId);

                    // The title and body are joined with a newline when the body is non-empty; for
                    // example "Hi" and "Welcome" become "Hi\nWelcome", shown as the content text.
                    String info = title;
                    if (!StringUtils.isNullOrEmpty(body)) {
                        info += "\n" + body;
                    }

                    // Outside multi mode, the bot avatar is replaced by the app launcher icon,
                    // drawn onto a bitmap of the drawable's intrinsic size, so notifications carry
                    // the app's look.
                    Drawable d = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
                    if (d != null && !Pridatec.getMulti()) {
                        resource = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(resource);
                        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d.draw(canvas);
                    }

                    // The channel id and the group are both the bot token, matching the channel
                    // made in createOrUpdateBotNotificationChannel. setSilent follows the sound
                    // flag worked out in process.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context, botToken)
                                    .setLargeIcon(resource)
                                    .setSmallIcon(defaultIcon)
                                    .setTicker(bot.getDisplayName())
                                    .setContentText(info)
                                    .setGroup(botToken)
                                    .setNumber(1)
                                    .setChannelId(botToken)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                                    .setContentIntent(pendingIntent)
                                    .setWhen(System.currentTimeMillis())
                                    .setSilent(!playSound)
                                    .setDeleteIntent(createOnDismissedIntent(context, notificationId, id))
                                    .setPriority(NotificationCompat.PRIORITY_MAX);

                    LogUtils.d(TAG, "creating a summary notification for token: " + botToken);
                    // The summary shares the bot token as group and channel but stays silent, so
                    // only the message notification itself makes a sound.
                    NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, botToken)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setChannelId(botToken)
                            .setSmallIcon(defaultIcon).setGroup(botToken).setSilent(true).setGroupSummary(true)
                            .setContentIntent(pendingIntent);

                    // The big-picture style is used only when a picture was fetched; otherwise
                    // both notifications keep the default text layout.
                    if (bitmap != null) {
                        mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigLargeIcon(resource)
                                .bigPicture(bitmap));
                        summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                .bigLargeIcon(resource)
                                .bigPicture(bitmap));
                    }

                    // In multi mode the bot display name becomes the title, so notifications from
                    // different bots can be told apart.
                    if (Pridatec.getMulti()) {
                        mBuilder.setContentTitle(bot.getDisplayName());
                    }

                    Notification notification = mBuilder.build();
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
                    // The message notification is posted before the summary under its own id;
                    // posting the same id again replaces it.
                    notificationManager.notify(notificationId, notification);

                    Notification summaryNotification = summaryBuilder.build();
                    NotificationManagerCompat summaryNotificationManager = NotificationManagerCompat.from(context.getApplicationContext());
                    // The summary is posted under the bot-name id from sendNotification, so each
                    // new message of one bot replaces the same summary.
                    summaryNotificationManager.notify(summaryId, summaryNotification);

                    try {
                        FirebaseAnalyticsHelper.getInstance(context).sendEvent(
                                "notification_shown", params);
                    } catch (Exception ex) {
                        LogUtils.e(context, TAG, "error occurred while logging a push notification, message: " + ex.getMessage());
                    }
                } catch (Exception ex) {
                    LogUtils.e(getApplicationContext(), TAG, ex.getMessage(),"notification_error");
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // Only logged; no fallback notification is posted without the bot image.
                super.onLoadFailed(errorDrawable);
                LogUtils.e(context, TAG, "bot notification image load failed","notification_show_failed", true);
            }
        });
    }
}
