/*
 * Shows a list of trending items fetched from the network and opens the matching bot when an item
 * is tapped. Each time the view is created, onViewCreated builds a fresh adapter with this
 * fragment as its click callback, sets the swipe listener and loads the list with getTrendingBots;
 * a swipe clears the adapter and loads again. A tap takes the last path segment of the item URL as
 * a bot name and looks the bot up by that name through BotService. On success launchBot starts the
 * activity named in the application's manifest meta-data and passes the bot token.
 */
package com.pridatec.android.sdk.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.TrendingListAdapter;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.TrendingBotItem;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class TrendingBotsListFragment extends Fragment implements TrendingListAdapter.TrendingListAdapterItemClickCallback {

    private static final String TAG = "TrendingBotsListFragment";
    private RecyclerView trendingRV;

    private TrendingListAdapter adapter;
    /**
     * Built once in onCreate and used by getTrendingBots; fetchBotByName builds its own local
     * instance.
     */
    private BotService apiService;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * The Retrofit callbacks run after the call returns, when the fragment may already be
     * detached, so each one checks isAdded before calling requireContext, which would throw
     * otherwise. The outer catch only covers exceptions thrown while building the service or
     * enqueuing the call.
     */
    private void fetchBotByName(String botName){
        try {
            BotService apiService = RetrofitInstance
                    .getRetrofitInstance(requireContext())
                    .create(BotService.class);

            Call<Bot> findBotCall = apiService.getBotByName(botName);

            findBotCall.enqueue(new CallbackWithRetry<Bot>() {
                @Override
                public void onFailure(Call<Bot> call, Throwable t) {
                    if (!isAdded())
                        return;

                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    LogUtils.e(requireContext(), TAG, "failure finding bot by name " + t.getMessage(), "finding_bot_by_name_error");
                    Toast.makeText(new WeakReference<Context>(requireContext()).get(), "Failed to load the chat app, Check your network connection", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Call<Bot> call, final Response<Bot> response) {
                    if (!isAdded())
                        return;

                    LogUtils.d(TAG, "body: " + response.body());
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Success needs both a 2xx status and a non-null body. Anything else is logged
                    // and shown as an error toast, and launchBot is not called.
                    if(response.isSuccessful() && response.body() != null){
                        Bot bot = response.body();
                        if(bot != null){
                            launchBot(bot);
                        }
                    }
                    else {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                        LogUtils.e(requireContext(),TAG, "error finding bot by name: " + response.body(), "finding_bot_by_name_error");
                        Toast.makeText(new WeakReference<Context>(requireContext()).get(), "Error occurred loading the chat app - Contact support@chatapp.example", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }
        catch (Exception e){
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            LogUtils.e(requireContext(), TAG, "error finding bot by name: " + e.getMessage(), "error_api_exception");
            Toast.makeText(new WeakReference<Context>(requireContext()).get(), "failed to load the chat app - Contact support@chatapp.example", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the progress bar, then asks for the list with the stored API token. Results are
     * appended to the adapter, so callers that want a fresh list must clear it first, as the swipe
     * listener does.
     */
    private void getTrendingBots(){

        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Call<TrendingBotItem[]> call = apiService.getTrendingBotsList(Pridatec.getApiToken(requireContext()));
        call.enqueue(new Callback<TrendingBotItem[]>() {
            @Override
            public void onResponse(Call<TrendingBotItem[]> call, Response<TrendingBotItem[]> response) {

                if(response.isSuccessful()){

                    TrendingBotItem[] items = response.body();
                    if(items != null){
                        // The array is wrapped as a fixed-size list before being handed to the
                        // adapter.
                        List<TrendingBotItem> feeds = Arrays.asList(items);
                        // The second item's image URL is only logged when at least two items came
                        // back, so the get(1) cannot go out of range.
                        if (feeds.size() > 1) {
                            LogUtils.d(TAG, "Trending results -> " + feeds.get(1).getImageUrl());
                        }
                        LogUtils.d(TAG, "Response body ->  -> " + new Gson().toJson(response.body()));
                        adapter.addAll(feeds);
                        if(swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if(swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // Error statuses are logged with their code but show no toast to the user.
                    LogUtils.e(getContext(), TAG, "response: " + response.body() + ", status code: " + response.code(), "error_in_fetching_trending_bots_list");
                }
            }

            @Override
            public void onFailure(Call<TrendingBotItem[]> call, Throwable t) {

                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                t.printStackTrace();
                LogUtils.d(TAG, "Error fetching Trending Bots List " + t.getMessage());
                LogUtils.e(getContext(), TAG, "Failed fetching Trending Bots List " + t.getMessage());

                if(swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Reads the target activity's class name from the application's meta-data and starts it by
     * reflection with the bot token. A missing meta-data bundle or key, or a class that cannot be
     * found, ends in the catch and is only logged.
     */
    private void launchBot(Bot bot) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        try {
            // GET_META_DATA is required, otherwise ai.metaData comes back unfilled.
            ApplicationInfo ai = requireContext().getPackageManager().getApplicationInfo(requireContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String activityClassName = bundle.getString("com.pridatec.android.sdk.single.activity.registered");

            Intent intent = new Intent(requireContext(), Class.forName(activityClassName));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The launched activity finds the bot through the "botToken" extra.
            intent.putExtra("botToken", bot.getToken());
            requireContext().startActivity(intent);
        }
        catch (Exception e){
            LogUtils.e(requireContext(), TAG, e.getMessage(), "launch_trending_bot_list_error");
        }
    }

    private void setUpRecyclerView(){
        // Passing this makes the adapter's item taps arrive in onClicked.
        adapter = new TrendingListAdapter(getContext(), this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        trendingRV.setLayoutManager(layoutManager);
        trendingRV.setAdapter(adapter);
    }

    /**
     * Shows the progress bar for the lookup; fetchBotByName's callbacks or launchBot hide it
     * again.
     */
    @Override
    public void onClicked(TrendingBotItem trendingBotItem){

        if(progressBar.getVisibility() == View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }
        fetchBotByName(splitUrlForBotName(trendingBotItem.getUrl()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the views exist so getTrendingBots can use it as soon as onViewCreated
        // runs.
        apiService = RetrofitInstance
                .getRetrofitInstance(requireContext())
                .create(BotService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trending_bots_list, container, false);
        trendingRV = view.findViewById(R.id.rvTrendingList);
        progressBar = view.findViewById(R.id.trendingList_progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        progressBar = view.findViewById(R.id.trendingList_progress_bar);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpRecyclerView();
        listenToSwipes();
        // Runs on every view creation, for example when the fragment comes back from the back
        // stack, and fills the new adapter from an empty start.
        getTrendingBots();
    }

    private void listenToSwipes(){
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing first makes a refresh replace the list instead of appending a second copy
            // of the same items.
            adapter.clear();
            getTrendingBots();
        });
    }

    /**
     * Returns everything after the last slash: "bots/weather" gives "weather". With no slash,
     * lastIndexOf returns -1, so the start index is 0 and the whole string is returned.
     */
    private String splitUrlForBotName(String url){
        return url.substring(url.lastIndexOf("/")+1);
    }

}
