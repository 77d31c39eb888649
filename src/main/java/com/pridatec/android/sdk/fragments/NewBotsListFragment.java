/*
 * Shows the user's bots in a RecyclerView, preferring bots stored locally and falling back to a
 * JSON list received by local broadcast. On resume and on swipe refresh, populateMyBots runs a
 * query on an IO thread for stored bots with status above 0, newest "updated" first. It then fills
 * each bot's last-message preview through fetchLastMessage and posts to the main thread to install
 * a new adapter. When that query finds nothing and BotListService is not running, it starts the
 * service and shows the progress bar. A "bot.list.received" broadcast is parsed by
 * mBotListReceiver and given to populateBotsFromList, which shows it only while local storage is
 * still empty, and a "message.sync.finished" broadcast with a positive count redraws whichever
 * adapter is current.
 */
package com.pridatec.android.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Constants;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.NewBotAdapter;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.BotListService;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.dizitart.no2.FindOptions;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class NewBotsListFragment extends Fragment{

    private static final String TAG = "NewBotsListFragment";
    private RecyclerView rvNewList;
    private ProgressBar progressBar;


    /**
     * Set in onCreate and read by fetchLastMessage on the IO thread, so populateMyBots must not
     * run before onCreate; onResume and the swipe listener both come later.
     */
    private ObjectRepository<Message> messageRepository;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds the fragment; populateMyBots uses it to move view updates off the IO scheduler.
     */
    private Handler mHandler = new Handler();
    /**
     * Turns the "bots" string extra into Bot objects and passes them to populateBotsFromList. Any
     * exception reaching the outer catch only prints a stack trace and discards the whole list, so
     * one malformed bot drops all of them.
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "bot list loaded intent");
            ArrayList<Bot> _botList = new ArrayList<>();
            if(intent.hasExtra("bots")){
                String result = intent.getStringExtra("bots");
                JSONArray arr = null;

                try {

                    // A missing, null or empty extra does nothing: no parse, no toast, no list
                    // change.
                    if(!StringUtils.isNullOrEmpty(result)){
                        LogUtils.d(TAG, "bots: " + result);
                        try {
                            // The payload is first read as an array; if that fails it is re-read
                            // as an object, and an object with a "message" key is treated as an
                            // error reply and shown as the internet error toast.
                            arr = new JSONArray(result);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                            try {
                                JSONObject obj = new JSONObject(result);
                                if(obj.has("message")){
                                    String msg = getString(R.string.internet_error);
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception e1){
                                LogUtils.e(context, TAG, e.getMessage(),  "error_bot_fragment_load");
                            }
                        }

                        // An error reply leaves arr null, so this block is skipped and the current
                        // list stays on screen.
                        if (arr != null && _botList.isEmpty()) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject jsonObject = arr.getJSONObject(i);
                                Bot bot = new Bot();

                                // These four keys are required: getString and getInt throw
                                // JSONException when a key is absent, which ends the whole parse
                                // at the outer catch. Keys read further down are optional and
                                // guarded by has().
                                String token = jsonObject.getString("token");
                                String displayName = jsonObject.getString("displayName");
                                String name = jsonObject.getString("name");
                                int status = jsonObject.getInt("status");

                                bot.setDisplayName(displayName);
                                bot.setToken(token);
                                bot.setName(name);
                                bot.setStatus(status);

                                if(jsonObject.has("image_url")){
                                    String image_url = jsonObject.getString("image_url");
                                    bot.setImageUrl(image_url);
                                }

                                if(jsonObject.has("description")){
                                    String description = jsonObject.getString("description");
                                    bot.setDescription(description);
                                }

                                // Developer fields are copied one by one, so a developer object
                                // with none of url, name or avatar still yields an empty Developer
                                // rather than null.
                                if(jsonObject.has("developer")){
                                    Developer developer = new Developer();
                                    JSONObject devJSONObj = jsonObject.getJSONObject("developer");
                                    if(devJSONObj.has("url")){
                                        developer.setUrl(devJSONObj.getString("url"));
                                    }

                                    if(devJSONObj.has("name")){
                                        developer.setName(devJSONObj.getString("name"));
                                    }

                                    if(devJSONObj.has("avatar")){
                                        developer.setAvatar(devJSONObj.getString("avatar"));
                                    }
                                    bot.setDeveloper(developer);
                                }

                                if(jsonObject.has("menu")){
                                    List<Menu> menuOptions = new ArrayList<>();
                                    JSONArray menuArray = jsonObject.getJSONArray("menu");

                                    for(int j = 0; j < menuArray.length(); j++){
                                        JSONObject mnuJSONObj = menuArray.getJSONObject(j);

                                        // Menu entries lacking either title or type are skipped
                                        // silently; url and payload are optional.
                                        if(mnuJSONObj.has("title") && mnuJSONObj.has("type")){
                                            Menu menu = new Menu();
                                            menu.setTitle(mnuJSONObj.getString("title"));
                                            menu.setType(mnuJSONObj.getString("type"));

                                            if(mnuJSONObj.has("url")){
                                                menu.setUrl(mnuJSONObj.getString("url"));
                                            }

                                            if(mnuJSONObj.has("payload")){
                                                menu.setPayload(mnuJSONObj.getString("payload"));
                                            }
                                            menuOptions.add(menu);
                                        }
                                    }
                                    bot.setMenuOptions(menuOptions);
                                }

                                // Keywords get their own try so a bad keywords value only leaves
                                // keywords unset instead of discarding the bot. If the loop throws
                                // partway, setKeywords is never reached.
                                try {

                                    if (jsonObject.has("keywords")) {
                                        List<String> keywordList = new ArrayList<>();
                                        JSONArray keywordsArray = jsonObject.getJSONArray("keywords");
                                        if (keywordsArray != null) {
                                            for (int j = 0; j < keywordsArray.length(); j++) {
                                                String keyword = keywordsArray.getString(j);
                                                // Duplicates are dropped while order is kept:
                                                // ["news", "tech", "news"] becomes ["news", "tech"].
                                                if (!keywordList.contains(keyword)) {
                                                    keywordList.add(keyword);
                                                }
                                            }
                                        }
                                        bot.setKeywords(keywordList);
                                    }
                                }
                                catch (Exception e){
                                    LogUtils.d(TAG, "error parsing keywords");
                                }

                                if(jsonObject.has("composer_disabled")){
                                    bot.setComposerDisabled(jsonObject.getBoolean("composer_disabled"));
                                }

                                if(jsonObject.has("featured")){
                                    bot.setFeatured(jsonObject.getBoolean("featured"));
                                }

                                // Only bots with status above 0 are kept, the same rule as the
                                // local query's ObjectFilters.gt("status", 0).
                                if(bot.getStatus() > 0){
                                    _botList.add(bot);
                                }
                            }

                            // Called even when every bot was filtered out, so an empty list is
                            // passed on as well.
                            populateBotsFromList(_botList);
                        }
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Runs in the broadcast callback and queries the local repository on that same thread, with
     * the same filter and sort as populateMyBots. Cloud bots replace the adapter only when that
     * query is empty, so stored bots always win. If the query or the view update throws, the error
     * is logged and the service is started again unless it is already running.
     */
    private void populateBotsFromList(ArrayList<Bot> _botList) {

        try {
            List<Bot> localBots = Pridatec.getBotRepository(getContext()).find(ObjectFilters.gt("status", 0), FindOptions.sort("updated", SortOrder.Descending)).toList();

            // the cloud list is only shown when no bots are stored locally
            if(localBots.isEmpty()){

                LogUtils.d(TAG, "loading " + _botList.size() + " bots from cloud");

                progressBar.setVisibility(View.GONE);
                // toArray fills the presized array and returns it; the false flag marks the
                // adapter as built from the cloud list, while populateMyBots passes true.
                Bot[] botList = new Bot[_botList.size()];

                adapter = new NewBotAdapter(getContext(), _botList.toArray(botList), false);
                rvNewList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                preloaded = true;
                // The "bots_loaded" analytics event is sent only on this cloud path, not for local
                // loads.
                FirebaseAnalyticsHelper.getInstance(getActivity()).sendEvent("bots_loaded");
            }
        }
        catch (Exception e){
            LogUtils.e(getContext(), TAG, e.getMessage(), "error_in_populating_grid");
            // The isRunning check keeps a second service run from starting while one is in
            // progress.
            if(! BotListService.isRunning()){
                progressBar.setVisibility(View.VISIBLE);
                BotListService.execute(getContext(), true);
            }
        }
    }

    /**
     * Replaced by setUpRecyclerView, populateMyBots and populateBotsFromList; whichever runs last
     * is the one mSyncFinishedReceiver redraws.
     */
    private NewBotAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean preloaded = false;

    /**
     * Only redraws the current adapter's rows; it does not query storage again or rebuild the
     * list.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "finished sync intent");
            int msgs = 0;
            if(intent != null){
                // A null intent or a missing extra counts as 0 synced messages and is ignored
                // below.
                msgs = intent.getIntExtra("number_of_messages_synced", 0);
            }

            if(msgs > 0){
                if(adapter != null){
                    // Posted through mHandler, so the redraw runs on the handler's thread after
                    // the receiver returns.
                    mHandler.post(() -> adapter.notifyDataSetChanged());
                }
            }
            else {
                LogUtils.d(TAG, "ignoring as nothing to sync");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here so every later fetchLastMessage call reuses the same repository.
        messageRepository = Pridatec.getMessageRepository(requireContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are only looked up here; wiring waits for onViewCreated, where setUpRecyclerView
        // needs rvNewList to be set.
        View view = inflater.inflate(R.layout.fragment_new_bots_list, container, false);
        rvNewList = view.findViewById(R.id.rvNewList);

        progressBar = view.findViewById(R.id.newList_progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both receivers are registered in onViewCreated and removed here, with the view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBotListReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mSyncFinishedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until the SDK reports it is initialized, so the list may stay on the placeholder
        // adapter.
        if(Pridatec.isInitialized()){
            populateMyBots();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Installs an empty adapter first, so the RecyclerView has one before any async load or
        // broadcast replaces it.
        setUpRecyclerView();
        // The spinner is cleared right after scheduling the load, not when the IO task finishes.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            populateMyBots();
            swipeRefreshLayout.setRefreshing(false);
        });
        if(getActivity() != null) {
            // Clears every notification posted by the application whenever this view is created.
            NotificationManagerCompat.from(getActivity().getApplication()).cancelAll();
        }

        // Registering here and unregistering in onDestroyView means both receivers only fire while
        // rvNewList and progressBar are set.
        if(mSyncFinishedReceiver != null && getActivity() != null){
            LogUtils.d(TAG, "sync receiver registered");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
        }

        if(mBotListReceiver != null && getActivity() != null){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBotListReceiver, new IntentFilter("bot.list.received"));
        }

    }

    /**
     * Does nothing when the repository getter returns null. Otherwise the query and all
     * fetchLastMessage calls run on an IO thread, and only the view changes are posted back.
     */
    private void populateMyBots(){
        ObjectRepository<Bot> botObjectRepository = Pridatec.getBotRepository(getContext());
        if(botObjectRepository != null){
            Schedulers.io().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "populating bots from local");
                    List<Bot> _botList = botObjectRepository.find(ObjectFilters.gt("status", 0), FindOptions.sort("updated", SortOrder.Descending)).toList();
                    LogUtils.d(TAG, "found: " + _botList.size());
                    for(Bot bot : _botList){
                        // Each Bot is changed in place before the post, so the adapter gets the
                        // previews already filled in.
                        fetchLastMessage(bot);
                    }
                    // Checked again inside the runnable through getContext, because the fragment
                    // can detach between scheduling the post and running it.
                    if(getActivity() != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(getContext() == null)
                                    return;

                                if(_botList.size() > 0){
                                    progressBar.setProgress(100);
                                    progressBar.setVisibility(View.GONE);
                                    Bot[] botList = new Bot[_botList.size()];
                                    adapter = new NewBotAdapter(getContext(), _botList.toArray(botList), true);
                                    rvNewList.setAdapter(adapter);
                                    rvNewList.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                                else if(! BotListService.isRunning()){
                                    progressBar.setVisibility(View.VISIBLE);
                                    BotListService.execute(getContext(), true);
                                }
                            }
                        });

                   }

                }
            });

        }
    }

    private void setUpRecyclerView(){
        adapter = new NewBotAdapter(getContext(), new Bot[0], false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvNewList.setLayoutManager(layoutManager);
        rvNewList.setAdapter(adapter);
    }

    /**
     * Caps the message query at the 10 newest; fetchLastMessage only reads the first of them.
     */
    private static final int SCROLL_SIZE = 10;

    /**
     * Sets the bot's preview from its newest "chat" message. With no messages it uses the cleared
     * text and a null time. A newest message with elements, or with no elements but a non-empty
     * image URL, gets the attachment text. Any other message shows its own text, and every
     * non-empty case uses its createdAt as the time.
     */
    public void fetchLastMessage(Bot bot) {

        // Enum name() gives "CHAT", so the stored category compared against is "chat".
        String category = Constants.Category.CHAT.name().toLowerCase();

        // Filters by both bot token and category, sorts by createdAt descending, and takes offset
        // 0 with size SCROLL_SIZE.
        List<Message> messages = messageRepository.find(ObjectFilters.and(ObjectFilters.eq("botToken", bot.getToken()), ObjectFilters.eq("category", category)), FindOptions.sort("createdAt", SortOrder.Descending).thenLimit(0, SCROLL_SIZE)).toList();
        if(messages.size() > 0){
            if(messages.get(0).getElements().isEmpty()){
                bot.setLastSentMessage(messages.get(0).getText());
                bot.setLastSentMessageTime(messages.get(0).getCreatedAt());

                // An image URL overrides the text just set, so a text-plus-image message still
                // shows the attachment preview.
                if(messages.get(0) != null && messages.get(0).getImageUrl() != null && !messages.get(0).getImageUrl().isEmpty()) {
                    bot.setLastSentMessage("\uD83D\uDCCE sent an attachment");
                    bot.setLastSentMessageTime(messages.get(0).getCreatedAt());
                }
            }
            else {
                bot.setLastSentMessage("\uD83D\uDCCE sent an attachment");
                bot.setLastSentMessageTime(messages.get(0).getCreatedAt());
            }
        }
        else {
            bot.setLastSentMessage("All messages has been cleared. Tap to start a fresh conversation.");
            bot.setLastSentMessageTime(null);
        }
    }

    private String splitUrlForBotName(String url){
        return url.substring(url.lastIndexOf("/")+1);
    }

}
