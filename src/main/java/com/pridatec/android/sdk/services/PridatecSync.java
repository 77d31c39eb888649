/*
 * Pulls recent Conversation rows from Parse for the current sender and turns them into local
 * broadcasts. onHandleIntent, called directly or through execute on an IO thread, works out the
 * start date, builds a query and asks Parse for a count in the background. The count callback then
 * schedules process on an IO thread with the same query object. process caps the fetch by that
 * count, reads the rows oldest first, skips rows already stored, cleared or outgoing, and
 * broadcasts the rest. Shared state lives in Pridatec: the user id, last sync date, clear date,
 * syncing flag and connected flag.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.parse.CountCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

import io.reactivex.rxjava3.core.Single;

import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * Syncs Conversation rows from Parse for the current sender and rebroadcasts each new incoming one
 * as a local "com.pridatec.message.received" intent. Every path ends with a "message.sync.finished"
 * broadcast and clears the syncing flag.
 */
public class PridatecSync  {


    private static final String TAG = PridatecSync.class.getSimpleName();

    /**
     * Extra key that is set to false on every message broadcast this class sends.
     */
    public final static String INTENT_KEY_DELAY = "delay";

    /**
     * Seconds subtracted from the last sync date, so rows created shortly before the previous sync
     * are queried again; already stored ids are then filtered out in process.
     */
    private final static int LATENCY_CONSIDERATION_SECS = 60;

    /**
     * Upper bound on rows fetched per sync; with a count of 35 only the 20 newest rows are
     * requested.
     */
    private static final int MAX_FETCH_COUNT = 20;

    /**
     * Runs on an IO thread after the count query returns, with count and parseException taken from
     * that callback. count picks the path: 1 to 19 limits the query to exactly that many rows, 0
     * or less skips the fetch, and 20 or more limits it to MAX_FETCH_COUNT. The query is sorted
     * newest first, so the limit keeps the newest rows.
     */
    private void process(final Context context, ParseQuery query, final String tag, DateTime syncFrom,
                         final String senderId, int count,
                         ParseException parseException, String botToken, boolean unread) {

        boolean skipSync = false;
        // Analytics parameters shared by the sync_successful and sync_finished events.
        Bundle bundle = new Bundle();

        if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty())
            bundle.putString("userId", Pridatec.getUserId());

        bundle.putString("senderId", senderId);
        bundle.putString("context", context.toString());

        if (count > 0 && count < MAX_FETCH_COUNT) {
            LogUtils.d(TAG, "trying to sync for last " + count + " messages for " + senderId);
            query.setLimit(count);
        } else if (count <= 0) {
            LogUtils.d(TAG, "skipping, no new messages to sync for " + senderId);
            skipSync = true;
            // A zero count with no error counts as a completed sync, so the sync date moves to
            // now.
            if (parseException == null) {
                Pridatec.setLastSyncDate(new DateTime());
            }
        } else {
            LogUtils.d(TAG, "too many messages to sync, syncing last "+ MAX_FETCH_COUNT +" for "
                    + senderId +", count: " + count);
            query.setLimit(MAX_FETCH_COUNT);
        }

        // Restricts the fetched fields to the ones the loop reads or the query filters on.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList("bot_token",
                "to",
                "createdAt", "clientId", "incoming", "message", "credits"));

        query.selectKeys(keys);

        if (!skipSync && parseException == null) {
            try {
                // Blocking fetch, kept off the main thread because process is only invoked through
                // Schedulers.io().
                List<ParseObject> conversations = query.find();

                int syncedCount = 0;

                if (conversations != null) {

                    // Getting a list back marks the SDK as connected.
                    Pridatec.setConnected(true);

                    LogUtils.d(TAG, "Retrieved " + conversations.size() + " conversations" +
                            ", condition: "+ Pridatec.getSenderId()
                            + ", syncDate: " + syncFrom.toString());

                    if (conversations.size() > 0) {
                        // Results arrive newest first, so reversing makes the broadcasts go out
                        // oldest first; for rows created at 10:00, 10:05 and 10:10, the 10:00 row
                        // is sent first.
                        Collections.reverse(conversations);
                    }

                    for (ParseObject con : conversations) {
                        String id = con.getObjectId();
                        // A row whose id is already in the local repository is not broadcast
                        // again, which keeps the overlap from the latency margin from producing
                        // duplicates.
                        Message existingMessage = Pridatec.getMessageRepository(context)
                                .find(ObjectFilters.eq("id", id)).firstOrDefault();


                     /*
                        When no userId is stored on the device yet, take it from the
                        messages that we are getting
                     */
                        if (StringUtils.isNullOrEmpty(Pridatec.getUserId())) {

                            String userId = con.has("to") ? con.getString("to") : "";

                            if (!StringUtils.isNullOrEmpty(userId)) {
                                LogUtils.d(TAG, "setting userId " + userId + " for sender: " + senderId);

                                Pridatec.setUserId(context, userId);
                            }
                        }

                        DateTime clearConvoDate = Pridatec.getClearConvoDate();

                        // Defaults to true, so rows are kept when no clear date is set or the row
                        // has no positive creation time.
                        boolean clearDateCheck = true;

                        if (con.getCreatedAt().getTime() > 0 && clearConvoDate != null) {
                            DateTime messageDate = new DateTime(con.getCreatedAt().getTime());
                            // isAfter is strict, so a row created exactly at the clear date, or
                            // earlier, fails this check and is ignored.
                            clearDateCheck = messageDate.isAfter(clearConvoDate);
                        }

                        // Any row that has an "incoming" field at all is treated as outgoing and
                        // skipped, whatever its value.
                        boolean isOutgoing = con.has("incoming");

                        if (existingMessage == null && clearDateCheck && !isOutgoing) {

                            String sentBotToken = con.getString("bot_token");
                            String text = "";

                            // Rows without a bot token are not broadcast and only produce a
                            // warning.
                            if (sentBotToken != null && !sentBotToken.isEmpty()) {

                                Intent intent = new Intent("com.pridatec.message.received");

                                // a failure on a single message is logged and the sync goes on
                                try {
                                    if (con.has("message")) {

                                        try {
                                            // The body is nested JSON: a "message" object whose
                                            // "data" field is itself a JSON string holding a
                                            // "message" text, so
                                            // {"message":{"data":"{\"message\":\"hi\"}"}} yields
                                            // hi. A parse failure leaves text empty, and the
                                            // broadcast still goes out.
                                            JSONObject messageObject = new JSONObject(con.getString("message"));

                                            JSONObject msg = messageObject.getJSONObject("message");

                                            if (msg.has("data")) {
                                                String data = msg.getString("data");

                                                JSONObject json = new JSONObject(data);

                                                if (json.has("message")) {
                                                    text = json.getString("message");
                                                }
                                            }
                                        } catch (Exception e) {
                                            LogUtils.e(context, TAG, "error parsing body for message id: " + id +
                                                    ", message: " + e.getMessage());
                                        }

                                    }

                                    String userId = con.has("to") ? con.getString("to") : "";

                                    intent.putExtra("userId", userId);

                                    //set extra credit data
                                    int credits = con.has("credits") ? con.getInt("credits") : 0;

                                    intent.putExtra("bot_token", sentBotToken);

                                    if (!text.isEmpty()) {
                                        LogUtils.d(TAG, "sending incoming message with body from sync for id: " + id);

                                        intent.putExtra("message", text);
                                    } else {
                                        // Without a parsed body the broadcast is sent without the
                                        // message extra.
                                        LogUtils.d(TAG, "requesting incoming message fetch from sync for id: " + id);
                                    }

                                    Date createdAt = con.getCreatedAt();

                                    // createdAt is attached only when it is a positive epoch
                                    // millisecond value.
                                    if (createdAt != null && con.getCreatedAt().getTime() > 0) {
                                        intent.putExtra("createdAt", con.getCreatedAt().getTime());
                                    }

                                    intent.putExtra("id", con.getObjectId());
                                    intent.putExtra(INTENT_KEY_DELAY, false);

                                    intent.putExtra("credits", credits);

                                    //the caller's unread flag only applies to messages of the requesting bot
                                    if (StringUtils.isNullOrEmpty(sentBotToken) || StringUtils.isNullOrEmpty(botToken) || !sentBotToken.equalsIgnoreCase(botToken))
                                        intent.putExtra("unread", true);
                                    else
                                        intent.putExtra("unread", unread);

                                    if (!StringUtils.isNullOrEmpty(tag)) {
                                        intent.putExtra("tag", tag);
                                    }

                                    // Sent through the application context's
                                    // LocalBroadcastManager, so only receivers registered in this
                                    // process see it.
                                    LocalBroadcastManager.getInstance(context.getApplicationContext())
                                            .sendBroadcast(intent);

                                    // syncedCount counts only messages actually broadcast. It feeds
                                    // number_of_messages_synced and the analytics event.
                                    syncedCount++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtils.e(context, TAG, "error in sync, message: " + e.getMessage(), "sync_error");
                                }

                            } else {
                                LogUtils.w(TAG, "invalid bot token for id: " + id);
                            }

                        } else
                            LogUtils.w(TAG, "ignoring invalid or existing message with " + id + ", outgoing: " + isOutgoing);
                    }
                } else {
                    LogUtils.d(TAG, "no new messages to sync");
                    LogUtils.w(TAG, parseException.getMessage());
                }

                // Built after the loop however many rows were broadcast, so listeners learn the
                // sync ended even when every row was skipped.
                Intent intent = new Intent("message.sync.finished");

                if (!StringUtils.isNullOrEmpty(tag)) {
                    intent.putExtra("tag", tag);
                }

                // The count extra and the sync_successful event are added only when at least one
                // message went out.
                if (syncedCount > 0) {
                    intent.putExtra("number_of_messages_synced", syncedCount);

                    bundle.putInt("number_of_messages", syncedCount);

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_successful", bundle);
                }

                // The sync date and syncing flag are updated before the finished broadcast, so a
                // listener reacting to it already sees syncing cleared.
                Pridatec.setLastSyncDate(new DateTime());
                Pridatec.setSyncing(false);

                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

                LogUtils.d(TAG, "finishing sync with intent - " + intent);
            } catch (Exception e) {
                // A failure in the fetch or the loop still sends the finished broadcast and clears
                // the syncing flag, while this path itself leaves the last sync date unchanged.
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId()
                                + ", message: " + e.getMessage(), "sync_error");

                Intent intent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

                Pridatec.setSyncing(false);
            }
        } else {

            // Reached when the fetch was skipped or the count query failed; no rows are read here.
            Intent intent = new Intent("message.sync.finished");


            // In this branch the sync date advances only with no error, a non-zero count and an
            // initialized activity. A zero count with no error already moved it above.
            if (parseException != null) {
                // The count error text goes both to listeners and to the sync_finished analytics
                // event.
                intent.putExtra("error", parseException.getMessage());
                bundle.putString("error", parseException.getMessage());
            } else if (!skipSync && Pridatec.isActivityInitialized()) {
                Pridatec.setLastSyncDate(new DateTime());
            }

            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

            // sync_finished is sent only from this branch, not after a real fetch.
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_finished", bundle);

            Pridatec.setSyncing(false);
        }

    }

    /**
     * Runs onHandleIntent through an Rx Single chain and logs its boolean result.
     */
    public void execute(final Context context, final Intent intent) {
        // Both subscribeOn and observeOn use IO, so neither onHandleIntent nor the result log runs
        // on the caller's thread.
        Single.fromCallable(() -> onHandleIntent(context, intent))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(s -> {
                    LogUtils.d(TAG, "finished sync call with result: " + s);
                });
    }

    /**
     * Checks the setup, works out the date to sync from and starts an asynchronous count query,
     * returning before any rows are fetched. A null intent is replaced with an empty one, so
     * unread defaults to true, bot_token to null and tag to an empty string.
     */
    public boolean onHandleIntent(final Context context, Intent intent) {

        Intent inputIntent = intent;
        if (intent == null)
            inputIntent = new Intent();

        boolean success = true;

        try {
            // Throws a RuntimeException when Parse has not been initialized; that case is caught
            // here and turned into a false result, and no query is made.
            Parse.checkInit();
        } catch (RuntimeException e) {
            success = false;
            LogUtils.w(TAG, "for some reason we hit this and parse isn't initialized, skipping sync");
        }

        LogUtils.d(TAG, "processing start sync intent: " + inputIntent.toString());

        final String senderId = Pridatec.getSenderId();
        final boolean unread = inputIntent.getBooleanExtra("unread", true);

        String botToken = inputIntent.getStringExtra("bot_token");
        String tag = "";
        try {
            if (inputIntent.hasExtra("tag"))
                tag = inputIntent.getStringExtra("tag");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean startOverSync = false;

        DateTime lastSyncDate = Pridatec.getLastSyncDate();

        // A clear date later than the last sync means the conversation was cleared since then, so
        // the sync restarts from the clear date.
        if (lastSyncDate != null && Pridatec.getClearConvoDate() != null)
            startOverSync = Pridatec.getClearConvoDate().isAfter(lastSyncDate);

        // With no previous sync, the start is now minus the latency margin; a last sync at
        // 12:00:00 gives a syncFrom of 11:59:00.
        DateTime syncDate = lastSyncDate == null ? new DateTime() : lastSyncDate;

        DateTime syncFrom = startOverSync ? Pridatec.getClearConvoDate() :
                syncDate.minusSeconds(LATENCY_CONSIDERATION_SECS);

        // senderId is dereferenced here, so Pridatec.getSenderId must not return null.
        if (!senderId.isEmpty() && success)
        {

            try {

                LogUtils.d(TAG, "sync intent received for " + senderId
                        + " with CLEAR FLAG: " + startOverSync
                        + ", syncFrom: " + syncFrom.toString());

                final ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
                query.addDescendingOrder("createdAt");
                query.whereEqualTo("clientId", senderId);
                // The same query object is later limited and fetched in process, so its filter and
                // descending order apply to both the count and the fetch.
                query.whereGreaterThanOrEqualTo("createdAt", syncFrom.toDate());

                // The copy is needed because tag is reassigned above, and the callback can only
                // capture an effectively final variable.
                final String finalTag = tag;

                query.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        // The count callback hands off to an IO thread, so the blocking find in
                        // process does not run on the thread that delivers the callback.
                        Schedulers.io()
                                .scheduleDirect(() -> process(context, query,
                                        finalTag, syncFrom, senderId, count, e,
                                        botToken, unread));
                    }
                });

            } catch (Exception e) {
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId()
                        + ", message: " + e.getMessage());

                // A failure while building the query ends the sync at once with the finished
                // broadcast.
                Intent sintent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(sintent);

                Pridatec.setSyncing(false);
            }
        }
        else
        {

            // Reached for an empty sender id or an uninitialized Parse; the finished broadcast
            // still goes out so listeners are not left waiting.
            Intent sintent = new Intent("message.sync.finished");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(sintent);

            LogUtils.d(TAG, "invalid sync request - no sender id found or is syncing or parse isn't initialized");

            Pridatec.setSyncing(false);
        }

        // Stays true even when the later fetch fails, since that outcome arrives asynchronously.
        return success;
    }

}
