/*
 * Shows a vertical list of bots parsed from a JSON array. When the view is ready, the fragment
 * sets up the adapter, shows the progress bar and calls BotListService. The list itself is filled
 * only when a local "bot.list.received" broadcast carrying a "bots" string reaches
 * mBotListReceivers, which is registered in onCreate and unregistered in onDestroy. The receiver
 * turns each array entry into a Bot with optional developer, menu and keyword data and keeps those
 * with a positive status. It then hands them to the adapter, which also hides the progress bar.
 * The receiver uses adapter and progressBar, so it relies on onViewCreated having already set them
 * up.
 */
package com.pridatec.android.sdk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.services.BotListService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedBotsListFragment extends Fragment{

    private static final String TAG = "FeaturedBotsListFragment";
    private RecyclerView featuredRV;
    private BotListAdapter adapter;
    private ProgressBar progressBar;

    public FeaturedBotsListFragment(){
    }

    /**
     * Makes the spinner visible before starting the load. Only populateBotsFromList hides it
     * again, so on any path that never reaches that method (empty string, non-array reply, parse
     * error) the spinner stays shown.
     */
    private void getFeaturedBotList() {
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Nothing is returned here; the list is filled only from the broadcast handled by
        // mBotListReceivers.
        BotListService.execute(getContext(), true);
    }

    /**
     * Replaces the adapter's content with the given bots and hides the spinner; the visibility
     * checks make repeated calls harmless.
     */
    private void populateBotsFromList(ArrayList<Bot> list) {
        adapter.setBots(list);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The "bots" extra is expected to hold a JSON array of bot objects. A JSON object with a
     * "message" key instead is treated as a network error and shows a toast. Any exception while
     * mapping rows, such as a missing required key, aborts the whole list, so nothing is shown
     * rather than a partial list.
     */
    private BroadcastReceiver mBotListReceivers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Bot> featuredApps = new ArrayList<>();
            try {
                if(intent.hasExtra("bots")){
                    String bots = intent.getStringExtra("bots");

                    // A null or empty payload exits without touching the UI, leaving the spinner
                    // visible.
                    if (StringUtils.isNullOrEmpty(bots))
                        return;

                    LogUtils.d(TAG, "bots: " + bots);

                    JSONArray jsonArray = null;
                    try {
                        // The expected array form is tried first; on failure jsonArray stays null
                        // and the mapping block after the catch is skipped.
                        jsonArray = new JSONArray(bots);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            // Non-array payloads are reparsed as an object only to detect an error
                            // reply; any other shape is just logged.
                            JSONObject jsonObject = new JSONObject(bots);
                            if(jsonObject.has("message")){
                                Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception k){
                            LogUtils.e(context, TAG, k.getMessage(), "error_bot_fragment_load");
                        }

                    }

                    if(jsonArray != null) {
                        // featuredApps was created at the top of onReceive, so this is true on
                        // every call.
                        if(featuredApps.isEmpty()) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject row = jsonArray.getJSONObject(i);

                                Bot bot = new Bot();

                                // token, displayName, name and status are required: getString and
                                // getInt throw JSONException when the key is absent, which ends
                                // the whole receive in the outer catch.
                                final String apiToken = row.getString("token");

                                bot.setDisplayName(row.getString("displayName"));
                                bot.setToken(apiToken);
                                bot.setName(row.getString("name"));
                                bot.setStatus(row.getInt("status"));

                                if (row.has("image_url"))
                                    bot.setImageUrl(row.getString("image_url"));

                                if (row.has("description"))
                                    bot.setDescription(row.getString("description"));

                                // Developer fields are each optional; a "developer" object with
                                // none of them still yields an empty Developer on the bot.
                                if (row.has("developer")) {
                                    Developer developer = new Developer();
                                    JSONObject dev = row.getJSONObject("developer");
                                    if (dev.has("url"))
                                        developer.setUrl(dev.getString("url"));
                                    if (dev.has("name"))
                                        developer.setName(dev.getString("name"));
                                    if (dev.has("avatar"))
                                        developer.setAvatar(dev.getString("avatar"));
                                    bot.setDeveloper(developer);
                                }

                                // Only menu entries that have both "title" and "type" are kept,
                                // and others are dropped silently; "url" and "payload" stay unset
                                // when absent.
                                if (row.has("menu")) {

                                    List<Menu> menuOptions = new ArrayList<>();
                                    JSONArray menu = row.getJSONArray("menu");
                                    for (int j = 0; j < menu.length(); j++) {
                                        JSONObject row2 = menu.getJSONObject(j);

                                        if(row2.has("title") && row2.has("type")){
                                            Menu menuOption = new Menu();
                                            menuOption.setTitle(row2.getString("title"));
                                            menuOption.setType(row2.getString("type"));

                                            if (row2.has("url"))
                                                menuOption.setUrl(row2.getString("url"));

                                            if (row2.has("payload"))
                                                menuOption.setPayload(row2.getString("payload"));

                                            menuOptions.add(menuOption);
                                        }

                                    }
                                    bot.setMenuOptions(menuOptions);
                                }

                                // Keyword parsing has its own catch, so a malformed "keywords"
                                // value loses only this bot's keywords and does not drop the row.
                                // Duplicates are skipped, e.g. ["news","sport","news"] becomes
                                // ["news","sport"].
                                try {
                                    if (row.has("keywords")) {
                                        List<String> keywordList = new ArrayList<>();
                                        JSONArray keywordsJA = row.getJSONArray("keywords");
                                        if (keywordsJA != null) {
                                            for (int k = 0; k< keywordsJA.length(); k++) {
                                                String keyword = keywordsJA.getString(k);
                                                if(!keywordList.contains(keyword))
                                                    keywordList.add(keyword);
                                            }
                                        }
                                        bot.setKeywords(keywordList);
                                    }
                                } catch (Exception e){
                                    LogUtils.d(TAG, "error parsing keywords");
                                }

                                if(row.has("composer_disabled"))
                                    bot.setComposerDisabled(row.getBoolean("composer_disabled"));

                                if(row.has("featured"))
                                    bot.setFeatured(row.getBoolean("featured"));

                                // Only bots with status above zero are listed; a status of 0 or
                                // below is parsed but discarded.
                                if (bot.getStatus() > 0) {
                                    featuredApps.add(bot);
                                    LogUtils.d(TAG, "adding: " + bot.getName());
                                }
                            }

                            // The cast holds because featuredApps is created as an ArrayList. This
                            // is called once after all rows, so the adapter receives the full list
                            // in one step.
                            populateBotsFromList((ArrayList<Bot>) featuredApps);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(context, TAG, "error_in_populating_featured_apps_list");
            }
        }
    };

    private void setUpRecyclerView(){
        adapter = new BotListAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        featuredRV.setLayoutManager(layoutManager);
        featuredRV.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here ties the receiver to the fragment's lifetime rather than its view's; it
        // is removed in onDestroy. If getActivity() is null, registration is skipped and no
        // broadcast can fill the list.
        if(mBotListReceivers != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBotListReceivers,
                    new IntentFilter("bot.list.received"));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_featured_bots_list, container, false);

        featuredRV = v.findViewById(R.id.rvFeaturedList);

        progressBar = v.findViewById(R.id.featuredList_progress_bar);

        return v;
    }

    @Override
    public void onDestroy() {
        if(getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceivers);

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before getFeaturedBotList runs, since the broadcast handler
        // writes into it.
        setUpRecyclerView();

        getFeaturedBotList();
    }
}
