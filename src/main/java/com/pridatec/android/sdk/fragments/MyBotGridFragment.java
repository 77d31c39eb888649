/*
 * Shows the user's bots in a grid, filling it from the local bot repository first and, when that
 * holds no active bot, from a bot list that arrives as a JSON string in a local broadcast.
 * Lifecycle callbacks register the local-broadcast receivers: the bot-list receiver lives from
 * onCreate to onDestroy, the sync receiver from onStart to onStop, and the message and delete
 * receivers are tied to onCreateView, onResume and onPause. A delete broadcast removes the bot on
 * a background thread and then posts populateMyBots back to rebuild the grid, so botAdapter is
 * replaced rather than edited. onResume also reads the launching intent once, using a DONE extra
 * as the marker, and forwards a bot token or name to a single-bot activity.
 */
package com.pridatec.android.sdk.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.SortOrder;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.dizitart.no2.FindOptions;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class MyBotGridFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = "MyBotGridFragment";

    private BotGrid botGrid;

    private RelativeLayout noBotView;

    private FrameLayout botView;

    private ImageView bubbleLogo;

    private ImageView mLogo;

    private TextView messageTextView;

    private AppCompatButton btnAdd;

    private ProgressBar progressBar;

    /**
     * Each load path creates a new adapter here, and the receivers read it. It stays null until
     * one of those loads finishes, so the sync receiver checks for null before using it.
     */
    private BotAdapter botAdapter;

    private TextView title;

    /**
     * Bound to the looper of the thread that constructs the fragment. Background work posts
     * through it whenever it has to touch views or show dialogs.
     */
    private Handler mHandler = new Handler();

    /**
     * One listener serves the add button, the add FAB, the logo and the bubble icon, and it
     * branches on the clicked view's id. Both logo ids open the same website string through
     * ChromeTabUtils, while both add ids open the bot tab list.
     */
    private View.OnClickListener mBtnAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_fab || v.getId() == R.id.add_bot_from_grid) {
                LogUtils.d(TAG, "btn add clicked");
                showBotListActivity();
            } else if (v.getId() == R.id.clickable_logo) {
                Log.i(TAG, "mLogo clicked");
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).open(v, getString(R.string.website), true);
            } else if (v.getId() == R.id.bubble_icon) {
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).open(v, getString(R.string.website), true);
            }
        }
    };

    /**
     * Refreshes the current adapter only when the sync reports at least one message. For example,
     * an extra of 3 triggers a refresh, while a missing extra or a null intent counts as 0 and is
     * only logged.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "finished sync intent");

            int count = intent != null ? intent.getIntExtra("number_of_messages_synced", 0) : 0;

            if(count > 0) {
                if (botAdapter != null) {

                    // The refresh is posted through mHandler, so it runs later on the handler's
                    // looper rather than inline in onReceive.
                    mHandler.post(() -> botAdapter.notifyDataSetChanged());
                }
            } else {
                LogUtils.d(TAG, "ignoring as nothing to sync");
            }
        }

    };

    /**
     * Records whether mMessageReceiver is registered, so onResume does not register it a second
     * time after onCreateView has already done so. onPause clears it.
     */
    private boolean registered;
    /**
     * Set once in onViewCreated and never cleared, so only the first view the fragment creates
     * gets the layout listener.
     */
    private ViewTreeObserver observer;
    /**
     * Set to true once the grid has been filled from the broadcast list instead of from local
     * bots.
     */
    private boolean preloaded = false;
    /**
     * Parses the list broadcast as "bot.list.received". The "bots" extra is either a JSON array of
     * bot objects or a JSON object. An object with a "message" key only shows the internet-error
     * toast and builds nothing.
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "bot list loaded intent");

            ArrayList<Bot> botArrayList = new ArrayList<>();

            if (intent.hasExtra("bots")) {

                try {

                    String bots = intent.getStringExtra("bots");

                    if (!StringUtils.isNullOrEmpty(bots)) {

                        LogUtils.d(TAG, "bots: " + bots);

                        JSONArray jsonArray = null;

                        try {

                            // When the string is not an array, the catch tries to read it as an
                            // object. jsonArray then stays null, so the parse loop below is
                            // skipped.
                            jsonArray = new JSONArray(bots);
                        } catch (JSONException e) {
                            e.printStackTrace();

                            try {
                                JSONObject jsonObject = new JSONObject(bots);
                                if (jsonObject.has("message")) {
                                    Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e1) {
                                LogUtils.e(context, TAG, e1.getMessage(), "error_bot_fragment_load");
                            }

                        }

                        if (jsonArray != null && botArrayList.isEmpty()) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                // token, displayName, name and status are required. If any is
                                // missing the get call throws, and the outer catch drops the whole
                                // list, so no grid is built from this broadcast.
                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                Bot bot = new Bot();

                                String token = jsonObject1.getString("token");

                                bot.setDisplayName(jsonObject1.getString("displayName"));

                                bot.setToken(token);

                                bot.setName(jsonObject1.getString("name"));

                                bot.setStatus(jsonObject1.getInt("status"));

                                // Optional fields are copied only when their keys are present.
                                // Otherwise the fields keep whatever a new Bot starts with.
                                if (jsonObject1.has("image_url")) {
                                    bot.setImageUrl(jsonObject1.getString("image_url"));
                                }

                                if (jsonObject1.has("description")) {
                                    bot.setDescription(jsonObject1.getString("description"));
                                }

                                // The developer block is optional, and so is each of its url, name
                                // and avatar keys.
                                if (jsonObject1.has("developer")) {
                                    Developer developer = new Developer();
                                    JSONObject developerJson = jsonObject1.getJSONObject("developer");

                                    if (developerJson.has("url")) {
                                        developer.setUrl(developerJson.getString("url"));
                                    }

                                    if (developerJson.has("name")) {
                                        developer.setName(developerJson.getString("name"));
                                    }

                                    if (developerJson.has("avatar")) {
                                        developer.setAvatar(developerJson.getString("avatar"));
                                    }

                                    bot.setDeveloper(developer);
                                }

                                // Menu entries that lack either a title or a type are skipped. url
                                // and payload are optional for the entries that are kept.
                                if (jsonObject1.has("menu")) {

                                    List<Menu> menuOptions = new ArrayList<>();
                                    JSONArray menu = jsonObject1.getJSONArray("menu");

                                    for (int j = 0; j < menu.length(); j++) {

                                        JSONObject mnObj = menu.getJSONObject(j);

                                        if (mnObj.has("title") && mnObj.has("type")) {

                                            Menu mnOpt = new Menu();

                                            mnOpt.setTitle(mnObj.getString("title"));

                                            mnOpt.setType(mnObj.getString("type"));

                                            if (mnObj.has("url")) {
                                                mnOpt.setUrl(mnObj.getString("url"));
                                            }

                                            if (mnObj.has("payload")) {
                                                mnOpt.setPayload(mnObj.getString("payload"));
                                            }

                                            menuOptions.add(mnOpt);
                                        }
                                    }

                                    bot.setMenuOptions(menuOptions);
                                }

                                // Keyword errors are caught here, so a malformed keywords field
                                // loses only the keywords and not the bot.
                                try {

                                    if (jsonObject1.has("keywords")) {
                                        List<String> keywords = new ArrayList<>();
                                        JSONArray keyWordsJson = jsonObject1.getJSONArray("keywords");

                                        if (keyWordsJson != null) {
                                            for (int j = 0; j < keyWordsJson.length(); j++) {

                                                String keyword = keyWordsJson.getString(j);
                                                // Drops duplicate keywords and keeps first-seen
                                                // order. For example, ["a", "b", "a"] becomes ["a",
                                                // "b"].
                                                if (!keywords.contains(keyword)) {
                                                    keywords.add(keyword);
                                                }
                                            }
                                        }

                                        bot.setKeywords(keywords);
                                    }
                                } catch (Exception e) {
                                    LogUtils.d(TAG, "error parsing keywords");
                                }

                                if (jsonObject1.has("composer_disabled")) {
                                    bot.setComposerDisabled(jsonObject1.getBoolean("composer_disabled"));
                                }

                                if (jsonObject1.has("featured")) {
                                    bot.setFeatured(jsonObject1.getBoolean("featured"));
                                }

                                // Only bots with a positive status are kept. This matches the
                                // gt("status", 0) filter that the local repository queries use.
                                if (bot.getStatus() > 0) {
                                    botArrayList.add(bot);
                                }
                            }

                            populateBotsFromList(botArrayList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Needs a non-empty bot_token extra and a non-empty user id; without them it does nothing, not
     * even showing the progress bar. The work runs on AsyncTask's executor, so view changes go
     * back through botGrid.post or mHandler.
     */
    private void deleteBot(Intent intent ) {
        final String botToken = intent.getStringExtra("bot_token");
        LogUtils.d(TAG, "deleting bot with " + botToken + " for userId: " + Pridatec.getUserId());
        //proceed only if we have valid bot token and userId
        if (!StringUtils.isNullOrEmpty(botToken) &&
                !StringUtils.isNullOrEmpty(Pridatec.getUserId())) {

            progressBar.setVisibility(View.VISIBLE);

            progressBar.setProgress(0);

            LogUtils.d(TAG, "deleting bot with token: " + botToken + ", for userId: " + Pridatec.getUserId());

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {

                        // getActivity() is dereferenced on the background thread. If that throws,
                        // the outer catch only prints the stack trace, and no channel, repository
                        // record or message is removed.
                        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                        // Notification channels exist only from API 26, so the channel named after
                        // the bot token is deleted only on those versions.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            if(notificationManager != null) {

                                LogUtils.d(TAG, "deleting notification channel for bot: " + botToken);

                                notificationManager.deleteNotificationChannel(botToken);
                            }
                        }

                        try {
                            // The bot is read before it is removed, so its name is still available
                            // for the analytics bundle afterwards.
                            Bot botToDelete = Pridatec.getBotRepository(getContext())
                                    .find(ObjectFilters.eq("token", botToken)).firstOrDefault();

                            List<String> keywordArr = new ArrayList<>();

                            if (botToDelete != null) {

                                if (botToDelete.getKeywords() != null)
                                    keywordArr = botToDelete.getKeywords();
                            }

                            //check if user logged in or not
                            boolean userEmpty = Pridatec.getUserId() == null
                                    || Pridatec.getUserId().isEmpty();

                            if(!userEmpty) {
                                // Runs the remote delete synchronously on this thread. Only a
                                // successful response records a new clear-conversation date, and
                                // the local removal below runs either way. If the call throws, the
                                // catch shows the error dialog instead, and the local bot and its
                                // messages are kept.
                                if (botService.deleteBotForUser(Pridatec.getUserId(), botToken).execute().isSuccessful()) {
                                    Pridatec.setClearConvoDate(new DateTime());
                                }
                            }

                            LogUtils.d(TAG, "deleted bot with token: " + botToken);

                            LogUtils.d(TAG, "deleting from botRepo: " + botToken);

                            //delete record from bot repository
                            Pridatec.getBotRepository(getContext()).remove(ObjectFilters.eq("token", botToken));

                            LogUtils.d(TAG, "deleting from messageRepo: " + botToken);

                            //delete messages for this bot
                            Pridatec.getMessageRepository(getContext()).remove(ObjectFilters.eq("botToken", botToken));

                            Bundle bundle = new Bundle();
                            if(botToDelete != null)
                                bundle.putString("name", botToDelete.getName());

                            // The event always fires, but it carries the bot name only when the
                            // bot was found locally.
                            FirebaseAnalyticsHelper.getInstance(getActivity()).sendEvent("delete_bot", bundle);

                            // Posting to botGrid runs populateMyBots on the view's thread. It
                            // queries the repository again and replaces the adapter, so the
                            // deleted bot disappears from the grid.
                            if(botGrid != null) {
                                botGrid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateMyBots();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            showDeleteError();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });



        }
    }

    /**
     * Uses the broadcast list only when the repository holds no active bot. Otherwise it returns
     * without touching the grid, which leaves the local view from populateMyBots in place. A blank
     * Bot is appended, as populateMyBots also does, so 4 parsed bots give an adapter array of 5.
     */
    private void populateBotsFromList(ArrayList<Bot> botArrayList) {
        try {
            List<Bot> mybots = Pridatec.getBotRepository(getContext())
                    .find(ObjectFilters.gt("status", 0), FindOptions.sort("updated", SortOrder.Descending)).toList();

            if(mybots.isEmpty()) {
                LogUtils.d(TAG, "loading " + botArrayList.size() + " bots from cloud");

                setFeaturedTitle();

                botArrayList.add(new Bot());

                progressBar.setVisibility(View.GONE);

                Bot[] bots = new Bot[botArrayList.size()];

                botAdapter = new BotAdapter(getContext(), botArrayList.toArray(bots), BotAdapter.ViewType.GRID);

                botGrid.setAdapter(botAdapter);

                botAdapter.notifyDataSetChanged();

                preloaded = true;

                FirebaseAnalyticsHelper.getInstance(getActivity()).sendEvent("bots_loaded");
            }

        } catch (Exception e) {
            LogUtils.e(getContext(), TAG, e.getMessage(), "error_in_populating_grid");
            // If the repository query throws, a new fetch is started unless BotListService reports
            // that one is already running. The progress bar is shown while it runs.
            if(!BotListService.isRunning()) {
                progressBar.setVisibility(View.VISIBLE);
                BotListService.execute(getContext(), true);
            }
        }
    }

    /**
     * Passes each incoming message broadcast, together with the current adapter and user id, to
     * MessageHelpers. botAdapter can still be null if no load has finished yet.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "incoming message received: " + intent.toString());

            MessageHelpers.handleIncomingRemoteMessage(botService, intent, botAdapter, getContext(),
                    Pridatec.getUserId());
        }
    };

    private void checkAndSetMessageView(String title) {

    }



    /**
     * Registered in onResume and unregistered in onPause, so delete broadcasts sent while the
     * fragment is paused are not received. It also acts only after the SDK reports its activity as
     * initialized.
     */
    private BroadcastReceiver mDeleteBotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //check if activity is initialized
            if(Pridatec.isActivityInitialized()) {

                LogUtils.d(TAG, "incoming delete bot intent received...");

                deleteBot(intent);
            }
        }
    };

    /**
     * Queries active bots, most recently updated first, on an RxJava IO thread, then returns
     * through mHandler for the view work. With at least one bot it shows the grid and the "my
     * bots" title. With none it starts BotListService, unless that service is already running.
     */
    private void populateMyBots() {
        ObjectRepository<Bot> botObjectRepository = Pridatec.getBotRepository(getContext());
        // A null repository skips loading entirely and leaves the progress bar as it is.
        if(botObjectRepository != null)
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "populating bots from local");
                    LogUtils.d("Testingg", "populating bots from local");
                    final List<Bot> botList = botObjectRepository.find(ObjectFilters.gt("status", 0),
                            FindOptions.sort("updated", SortOrder.Descending)).toList();

                    LogUtils.d(TAG, "found: " + botList.size());

                    // The posted block is skipped when the fragment has no activity at check time,
                    // because it touches views and getContext().
                    if (getActivity() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(botList.size() > 0) {

                                    progressBar.setProgress(100);
                                    progressBar.setVisibility(View.GONE);
                                    showBotViews();
                                    // The trailing blank Bot gives the grid one cell beyond the
                                    // stored bots. For example, 3 stored bots give an adapter
                                    // array of 4.
                                    botList.add(new Bot());
                                    Bot[] botListArr = new Bot[botList.size()];
                                    botAdapter = new BotAdapter(getContext(), botList.toArray(botListArr), BotAdapter.ViewType.GRID);
                                    botGrid.setAdapter(botAdapter);
                                    botGrid.setVisibility(View.VISIBLE);
                                    botAdapter.notifyDataSetChanged();
                                }
                                else {
                                    if(!BotListService.isRunning()) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        LogUtils.d("Testingg", "fetching bots from net");
                                        BotListService.execute(getContext(), true);
                                    }
                                }
                            }
                        });
                    }
                }
            });
    }

    public MyBotGridFragment() {
        // Required empty public constructor
    }

    /**
     * Cancels all of the app's notifications when the fragment is created. It then registers the
     * bot-list receiver for the fragment's whole life, and onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null)
            NotificationManagerCompat.from(getActivity().getApplication()).cancelAll();

        if (mBotListReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBotListReceiver, new IntentFilter("bot.list.received"));
        }

    }

    /**
     * Looks up the views that the other methods use. progressBar, title and botGrid are later
     * dereferenced without null checks, so loads and deletes assume this view exists. It also
     * registers the message receiver and sets registered.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.multibot_grid_layout, container, false);

        botGrid = rootView.findViewById(R.id.bot_grid);

        noBotView = rootView.findViewById(R.id.no_bot_view);

        botView = rootView.findViewById(R.id.bot_view);

        mLogo = rootView.findViewById(R.id.clickable_logo);

        btnAdd = rootView.findViewById(R.id.add_bot_from_grid);

        progressBar = rootView.findViewById(R.id.progress_bar);

        bubbleLogo = rootView.findViewById(R.id.bubble_icon);

        title = rootView.findViewById(R.id.title);

        if(mMessageReceiver != null && getContext() != null) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
            registered = true;
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceiver);
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        LogUtils.d(TAG, "My bot fragment is now visible");

        observer.removeOnGlobalLayoutListener(this);
    }

    /**
     * Unregisters the delete and message receivers and clears registered, so the next onResume
     * registers the message receiver again. The add button also loses its listener until onResume
     * sets it back.
     */
    @Override
    public void onPause() {

        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receivers...");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDeleteBotReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            registered = false;
        }

        if (btnAdd != null)
            btnAdd.setOnClickListener(null);
        super.onPause();
    }

    /**
     * Registers the message receiver again only when registered is false, then handles the
     * launching intent at most once. After that it registers the delete receiver, reloads from the
     * repository if the SDK is initialized, and reattaches the click listeners.
     */
    @Override
    public void onResume() {

        if (mMessageReceiver != null && getContext() != null && !registered) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter("com.pridatec.message.received"));
        }

        //checking the launching intent for bot details
        Intent mIntent = null;

        if(getActivity() != null)
            mIntent = this.getActivity().getIntent();

        if (mIntent != null) {

            Uri data = mIntent.getData();

            // Empty strings stand for absent extras here, so a token or name extra takes priority
            // over the data URI.
            String botToken = "";

            if(mIntent.hasExtra("token")) {
                botToken = mIntent.getStringExtra("token");
            }

            String botName = "";

            if(mIntent.hasExtra("name")) {
                botName = mIntent.getStringExtra("name");
            }

            // The name comes from the URI's last path segment only when neither extra was given,
            // with any slash removed. For example, a segment "foo/" becomes "foo". A null segment
            // leaves botName null, and the isNullOrEmpty check below treats that as absent.
            if(botToken.isEmpty() && botName.isEmpty()) {
                if (data != null) {
                    String lastPathSegment = data.getLastPathSegment();
                    if (lastPathSegment != null && lastPathSegment.contains("/"))
                        botName = lastPathSegment.replace("/", "");
                    else
                        botName = lastPathSegment;

                    LogUtils.d(TAG, "trying to parse intent with name: " + botName);
                }
            }

            // DONE marks the intent as handled. It is put on the intent, and the intent is set
            // back on the activity, so a later onResume with the same intent launches nothing.
            boolean done = mIntent.getBooleanExtra("DONE", false);

            if (!done) {

                if(!StringUtils.isNullOrEmpty(botToken) || !StringUtils.isNullOrEmpty(botName))
                {
                    LogUtils.d(TAG, "got a new intent with token: " + botToken + ", name: " + botName);

                    //check if registered activity is defined
                    try {
                        // The host app can name its own activity class under this meta-data key of
                        // its application. Any failure here, such as missing meta-data or an
                        // unknown class, falls to the catch, which starts SingleBotActivity with
                        // the same extra and flags.
                        String activity = getActivity().getPackageManager().getApplicationInfo(getActivity().getApplication().getPackageName(), PackageManager.GET_META_DATA)
                                .metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                        Intent intent = new Intent(getActivity(), Class.forName(activity));

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // The token is sent as botToken when present; otherwise the name is sent
                        // under "name".
                        if(!botToken.isEmpty()) {
                            intent.putExtra("botToken", botToken);
                        } else {
                            intent.putExtra("name", botName);
                        }

                        startActivity(intent);

                    } catch (Exception e) {
                        LogUtils.w(TAG, e.getMessage());
                        Intent intent = new Intent(getActivity(), SingleBotActivity.class);

                        if(!botToken.isEmpty()) {
                            intent.putExtra("botToken", botToken);
                        } else {
                            intent.putExtra("name", botName);
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                mIntent.putExtra("DONE", true);
            }
        }

        if(getActivity() != null && mIntent != null)
            getActivity().setIntent(mIntent);

        if(mDeleteBotReceiver != null && getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDeleteBotReceiver, new IntentFilter("bot.delete"));
        }

        // The local load runs only when the SDK is initialized. Otherwise only a bot-list
        // broadcast can fill the grid.
        if(Pridatec.isInitialized()) {
            populateMyBots();
        }

        if (btnAdd != null)
            btnAdd.setOnClickListener(mBtnAddListener);
        // The FAB is looked up again on each resume instead of being kept in a field. It shares
        // mBtnAddListener with the other clickable views.
        View addFab = getView() != null ? getView().findViewById(R.id.add_fab) : null;
        if (addFab != null)
            addFab.setOnClickListener(mBtnAddListener);
        if (mLogo != null)
            mLogo.setOnClickListener(mBtnAddListener);
        if (bubbleLogo != null)
            bubbleLogo.setOnClickListener(mBtnAddListener);

        super.onResume();
    }


    private void showAddNewBotViews() {
    }

    /**
     * Called when the grid is built from local bots, as opposed to setFeaturedTitle for the
     * broadcast list.
     */
    private void showBotViews() {
        title.setText(R.string.mybots);
    }

    /**
     * Opens the bot tab list activity, which the add button, the add FAB and the logo ids route to
     * through mBtnAddListener.
     */
    private void showBotListActivity() {

        startActivity(new Intent(getActivity(), BotTabListActivity.class));
    }

    /**
     * The sync receiver is registered only while the fragment is started, so it does not receive
     * sync broadcasts sent after onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
    }

    /**
     * Unregisters the sync receiver. It also unregisters the message receiver, which onPause has
     * normally already unregistered before this point.
     */
    @Override
    public void onStop() {
        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receiver(s)");
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }

        super.onStop();
    }

    /**
     * Adds a layout listener that removes itself on its first callback. To remove itself it
     * fetches the current observer from getView() rather than reusing the saved field.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (observer == null && getView() != null) {
            observer = getView().getViewTreeObserver();

            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LogUtils.d(TAG, "My bot fragment is now visible");
                        if(getView() != null) {

                            ViewTreeObserver observer = getView().getViewTreeObserver();

                            observer.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Called from the background delete thread, so the dialog is posted through mHandler. It is
     * skipped if the fragment has lost its context by the time the post runs.
     */
    private void showDeleteError() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null)
                    return;
                new AlertDialog.Builder(getContext())
                        .setTitle("Error Occurred")
                        .setMessage("Check your internet connection and try again")
                        .setCancelable(true).show();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Used when the grid is filled from the broadcast list because no local bot with a positive
     * status exists.
     */
    private void setFeaturedTitle() {
        title.setText(R.string.featured_bots);
    }
}
