/*
 * Fetches the bot list with a blocking OkHttp GET on the RxJava io scheduler, then, on the main
 * thread, sends the raw response text in a local broadcast named "bot.list.received" with the
 * extra "bots". A static counter tracks fetches: each execute increments it and only a non-empty
 * result decrements it. isRunning reports whether the counter is at least one, and stop sets it
 * back to zero. The OkHttp client is taken from the SDK once and kept in a static field for later
 * fetches.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class BotListService {

    private static String TAG = "BotListService";
    private static final AtomicInteger count = new AtomicInteger();
    private static OkHttpClient client;

    public static void execute(Context context) {
        execute(context, false);
    }

    /**
     * Returns the body text, or "" when there is no body; any exception is caught and turned into
     * a fixed JSON message string, which the subscriber then broadcasts like a list.
     */
    private static String get(String url) {
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            // This is a blocking call, valid only off the main thread, and it needs client to be
            // set first; execute ensures both before calling get.
            Response serverResp = client.newCall(request).execute();
            ResponseBody body = serverResp.body();
            String ret = "";
            if (body != null) {
                ret = body.string();
                LogUtils.d(TAG, "ret value:" + ret);
                body.close();
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return "{\"message\":\"Error occured while connecting to the network...\"}";
        }
    }


    private static void handleBotListReceived(String botList, Context context) {

        Intent intent = new Intent("bot.list.received");
        intent.putExtra("bots", botList);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the field's value, or null when the object lacks that field.
     */
    private static Object tryToGet(JSONObject response, String field) {

        if (response.has(field)) {
            return response.opt(field);
        }

        return null;
    }

    public static void execute(Context context, boolean featuredOnly) {

        io.reactivex.rxjava3.core.Single.fromCallable(() -> {

            String metaUrl;
            String stream;

            count.incrementAndGet();

            // Without a user id the base list URL is used; with one, the id is appended as a path
            // segment, for example base + "/u42".
            if (StringUtils.isNullOrEmpty(Pridatec.getUserId())) {
                metaUrl = BuildConfig.BOT_LIST_URL;
            } else {
                metaUrl = BuildConfig.BOT_LIST_URL + "/" + Pridatec.getUserId();
            }

            // The client is cached on the first execute, so every later fetch reuses it.
            if (client == null) {
                client = Pridatec.getOkHttpClient(context);
            }

            // Only true adds a query, giving "?featured=true"; false leaves the URL unchanged.
            if (featuredOnly) {
                metaUrl += "?featured=" + featuredOnly;
            }
            try {
                stream = get(metaUrl);
            } catch (Exception e) {
                e.printStackTrace();
                stream = null;
            }
            // A null here goes to the error callback, because fromCallable does not accept a null
            // result.
            return stream;

        }).subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(botList -> {

            // An empty result is neither broadcast nor counted down.
            if (!botList.isEmpty()) {
                count.decrementAndGet();
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("got_bots_remote");
                handleBotListReceived(botList, context);
            }

        }, e -> {
            // Errors are only logged, and the counter is not decremented.
            LogUtils.d(TAG, "error occurred while receiving bot list...");
        });
    }

    public static boolean isRunning() {
        return count.get() >= 1;
    }

    public static void stop() {
        count.set(0);
    }
}
