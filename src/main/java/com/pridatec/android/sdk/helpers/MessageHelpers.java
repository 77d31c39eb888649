/*
 * Turns an incoming message intent into a stored Message and notifies listeners; both public entry
 * points funnel into handle, the first without a service or adapter. handle drops sender actions,
 * intents without an id and ids already in the repository. If the intent carries the message JSON,
 * it is stored at once; otherwise it is fetched from the server asynchronously, unwrapped, and
 * stored from the callback. store maps the JSON onto Message with extras from the intent, inserts
 * it, may set the user id, broadcasts it locally by category and refreshes the adapter on the main
 * thread.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import java.util.Date;

import okhttp3.ResponseBody;

import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.dizitart.no2.util.StringUtils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores an incoming bot message given as a com.pridatec.message.received intent (from MQTT, a
 * push or a sync) when no screen is there to do it, then tells the category screens about it.
 */
public class MessageHelpers {

    private static final String TAG = "Pridatec.MessageHelpers";

    /**
     * Shared by every call, including ones from network callbacks; Jackson's ObjectMapper is safe
     * for concurrent reads once configured, and it is never reconfigured here.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public static void handleIncomingMessage(Intent intent, Context context, String recipient) {
        // With no service a fetch builds one from RetrofitInstance, and with no adapter no grid
        // refresh is posted.
        handle(null, intent, null, context, recipient);
    }

    /**
     * As handleIncomingMessage, and refreshes the grid on the main thread once the message is
     * stored, so the unread badges count it.
     */
    public static void handleIncomingRemoteMessage(BotService botService, Intent intent, BotAdapter botAdapter,
                                                   Context context, String userId) {
        handle(botService, intent, botAdapter, context, userId);
    }

    private static void handle(BotService botService, final Intent intent, final BotAdapter botAdapter,
                               Context ctx, final String recipient) {
        if (intent == null || ctx == null) {
            return;
        }

        // The asynchronous callback below keeps this context after handle returns, so the
        // application context is used rather than whatever short-lived context the caller passed.
        final Context context = ctx.getApplicationContext();

        // typing indicators and other sender actions carry no message to store
        if (!StringUtils.isNullOrEmpty(intent.getStringExtra("sender_action"))) {
            LogUtils.d(TAG, "ignoring sender action: " + intent.getStringExtra("sender_action"));
            return;
        }

        final String id = intent.getStringExtra("id");
        // The id is the key for both the duplicate check and the stored record, so nothing without
        // one can be handled.
        if (StringUtils.isNullOrEmpty(id)) {
            LogUtils.w(TAG, "ignoring incoming message without id");
            return;
        }

        try {
            // Deduplicates before any parsing or network work, so a message delivered more than
            // once is stored only once.
            if (isStored(context, id)) {
                LogUtils.d(TAG, "message already stored: " + id);
                return;
            }

            String message = intent.getStringExtra("message");
            // Inline message: stored straight away under the intent's category, which store
            // replaces with "chat" if empty.
            if (!StringUtils.isNullOrEmpty(message)) {
                store(intent, message, intent.getStringExtra("category"), botAdapter, context, recipient);
                return;
            }

            // a fetch request: only the id came along, the body is on the server
            BotService service = botService != null ? botService :
                    RetrofitInstance.getRetrofitInstance(context).create(BotService.class);

            // Asynchronous: handle returns before the message is stored, and the outer catch does
            // not cover the callbacks, so each of them logs its own errors.
            service.getMessage(id).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (!response.isSuccessful() || response.body() == null) {
                            LogUtils.e(context, TAG, "could not fetch message " + id + ", code: " + response.code(),
                                    "error_fetch_incoming_message");
                            return;
                        }

                        // The body stream can be read only once, so it is parsed here a single
                        // time and reused below.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        // "message" is JSON text whose message.data is JSON text holding the bot
                        // message (again JSON text) under "message"
                        JSONObject messageObject = new JSONObject(jsonObject.getString("message"));
                        JSONObject innerMessage = messageObject.getJSONObject("message");
                        // Stays empty if data or its inner message key is missing, in which case
                        // the fetch is logged and dropped.
                        String body = "";
                        if (innerMessage.has("data")) {
                            JSONObject jsonData = new JSONObject(innerMessage.getString("data"));
                            if (jsonData.has("message")) {
                                body = jsonData.getString("message");
                            }
                        }

                        if (StringUtils.isNullOrEmpty(body)) {
                            LogUtils.w(TAG, "fetched message " + id + " has no body");
                            return;
                        }

                        // The intent's category is only a fallback; for example intent "news" with
                        // a body of {"data":{"category":"offers"}} gives "offers".
                        String category = intent.getStringExtra("category");
                        JSONObject msgObject = new JSONObject(body);
                        if (msgObject.has("data")) {
                            JSONObject data = msgObject.getJSONObject("data");
                            if (data.has("category")) {
                                category = data.getString("category");
                            }
                        }

                        // store and the broadcast read these values from the intent, so server
                        // values are copied in only where the intent lacks them.
                        if (StringUtils.isNullOrEmpty(intent.getStringExtra("bot_token"))
                                && jsonObject.has("bot_token")) {
                            intent.putExtra("bot_token", jsonObject.getString("bot_token"));
                        }
                        if (!intent.hasExtra("credits") && jsonObject.has("credits")) {
                            intent.putExtra("credits", jsonObject.getInt("credits"));
                        }

                        // The recipient passed by the caller wins; the server's "to" is used only
                        // when that is empty.
                        String to = recipient;
                        if (StringUtils.isNullOrEmpty(to) && jsonObject.has("to")) {
                            to = jsonObject.getString("to");
                        }

                        // Checked again because another delivery of the same id may have been
                        // stored while the request was in flight.
                        if (!isStored(context, id)) {
                            store(intent, body, category, botAdapter, context, to);
                        }
                    } catch (Exception e) {
                        LogUtils.e(context, TAG, "error reading fetched message " + id + ": " + e.getMessage(),
                                "error_fetch_incoming_message");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    LogUtils.e(context, TAG, "could not fetch message " + id + ": " + t.getMessage(),
                            "error_fetch_incoming_message");
                }
            });
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error handling incoming message " + id + ": " + e.getMessage(),
                    "error_handle_incoming_message");
        }
    }

    private static boolean isStored(Context context, String id) {
        ObjectRepository<Message> repository = Pridatec.getMessageRepository(context);
        // Matches on the Message "id" field, not the repository's internal key.
        return repository.find(ObjectFilters.eq("id", id)).firstOrDefault() != null;
    }

    private static void store(Intent intent, String messageJson, String category, final BotAdapter botAdapter,
                              Context context, String recipient) throws Exception {

        String id = intent.getStringExtra("id");
        String botToken = intent.getStringExtra("bot_token");

        // Throws on malformed JSON; callers catch it and log it, so nothing is inserted.
        Message message = mapper.readValue(messageJson, Message.class);
        message.setId(id);
        message.setBotToken(botToken);
        message.setAuthor(new Author(botToken));

        // Also decides the broadcast action below, so an empty category never yields
        // "message..received".
        if (StringUtils.isNullOrEmpty(category)) {
            category = "chat";
        }
        message.setCategory(category);

        // A missing or non-positive timestamp falls back to the current time; credits default to 0
        // and unread to true.
        long createdAt = intent.getLongExtra("createdAt", 0);
        message.setCreatedAt(createdAt > 0 ? new Date(createdAt) : new Date());
        message.setCredits(intent.getIntExtra("credits", 0));
        message.setUnread(intent.getBooleanExtra("unread", true));

        Pridatec.getMessageRepository(context).insert(message);
        LogUtils.d(TAG, "stored incoming message " + id + " for bot " + botToken);

        // Only fills in a user id that is not set yet; an existing one is never overwritten.
        if (StringUtils.isNullOrEmpty(Pridatec.getUserId()) && !StringUtils.isNullOrEmpty(recipient)) {
            Pridatec.setUserId(context, recipient);
        }

        // For example, category "News" gives the action "message.news.received"; all original
        // extras are copied, then "category" is overwritten with the resolved value.
        Intent categoryIntent = new Intent("message." + category.toLowerCase() + ".received");
        categoryIntent.putExtras(intent);
        categoryIntent.putExtra("category", category);
        LocalBroadcastManager.getInstance(context).sendBroadcast(categoryIntent);

        if (botAdapter != null) {
            // Adapters must be notified on the UI thread, and store runs on whichever thread
            // called handle or delivered the callback.
            new Handler(Looper.getMainLooper()).post(botAdapter::notifyDataSetChanged);
        }
    }
}
