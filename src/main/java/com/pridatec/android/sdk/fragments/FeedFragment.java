/*
 * Shows a paged, vertically scrolling feed of FeedItem objects fetched through
 * BotService.getBotContentByQuery, filtered by a bot token and a query string. onCreate resolves
 * the token and query either from the "botToken" argument set by getInstance or from the hosting
 * TopicActivity. onViewCreated then wires the RecyclerView, loads the first page and enables
 * swipe-to-refresh. Paging uses currentPage as an item offset advanced by LIMIT. prevFetched
 * records whether the last request returned items, while isFetching and isScrolling gate the
 * scroll listener so one drag to the bottom starts at most one request.
 */
package com.pridatec.android.sdk.fragments;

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

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.TopicActivity;
import com.pridatec.android.sdk.adapters.FeedAdapter;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.RecyclerViewItemDecorator;
import com.pridatec.android.sdk.models.FeedItem;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class FeedFragment extends Fragment {

    private static final String TAG = "FeedFragment";
    private RecyclerView feedRV;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private FeedAdapter adapter;
    private BotService apiService;
    /**
     * Page size sent with every request, and the threshold for showing the loading footer after
     * the first page.
     */
    private final int LIMIT = 10;
    private int currentItems;
    private int totalItems;
    private int scrollOutItems;
    private String botApiToken;
    private String query;
    /**
     * True when the last request returned at least one item; only then does loadNextPage move the
     * offset forward.
     */
    private boolean prevFetched = false;

    private Boolean isScrolling = false;
    private Boolean isFetching = false;
    private int currentPage = 0;

    public FeedFragment(){}

    /**
     * Stores the token under "botToken", which onCreate reads; without that argument the fragment
     * expects to be hosted by TopicActivity.
     */
    public static FeedFragment getInstance(String botApiToken) {
        FeedFragment feedFragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putString("botToken", botApiToken);
        feedFragment.setArguments(args);
        return feedFragment;
    }

    /**
     * The offset advances only after a non-empty page. Example: the first page at offset 0 returns
     * 10 items, so the next call asks for offset 10. If that returns nothing, prevFetched becomes
     * false and a later scroll repeats offset 10 instead of moving to 20.
     */
    private void loadNextPage(){
        isFetching = true;
        if(prevFetched)
            currentPage = currentPage + LIMIT;
        LogUtils.d("FeedFrag"  , "INSIDE LOADNEXT" + currentPage);
        apiService.getBotContentByQuery(query, LIMIT, currentPage, botApiToken).enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                if(response.isSuccessful()){
                    // The footer is removed before appending so it stays the last row. It is added
                    // back only when more items arrived, signalling there may be another page.
                    adapter.removeLoadingFooter();
                    prevFetched = false;
                    List<FeedItem> results = response.body();
                    LogUtils.d("FeedFrag", "results :"+results+" for current"+currentPage);
                    if(results != null && !results.isEmpty()){
                        adapter.addAll(results);
                        prevFetched = true;
                        adapter.addLoadingFooter();
                    }
                } else {
                    LogUtils.e(getContext(), TAG, "response: " + response.body() + ", status code: " + response.code(), "error_in_remote_get_content_by_query");
                }
                // Cleared on success and on error so that the next drag can start a new request.
                isFetching = false;
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                t.printStackTrace();
                // The footer exists only if the previous page was non-empty, so it is removed only
                // in that case.
                if(prevFetched)
                    adapter.removeLoadingFooter();
                prevFetched = false;
                LogUtils.d(TAG, "error loading next page");
                isFetching = false;
                LogUtils.e(getContext(), TAG, "error_in_remote_get_content_by_query [ error loading next page ] " + t.getMessage());
            }
        });
    }

    private void setUpRecyclerView(){
        adapter = new FeedAdapter(getContext(), botApiToken);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        feedRV.setLayoutManager(layoutManager);
        feedRV.addItemDecoration(new RecyclerViewItemDecorator(LIMIT));
        feedRV.setAdapter(adapter);
        feedRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A drag while a request is running does not arm the listener, which keeps
                // requests from overlapping.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                    if(!isFetching)
                        isScrolling = true;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                currentItems = layoutManager.getChildCount();
                totalItems = layoutManager.getItemCount();
                scrollOutItems = layoutManager.findFirstVisibleItemPosition();
                // The end is reached when the visible children plus the index of the first visible
                // one equal the item count. With 20 items, the first visible at 14 and 6 children
                // shown, 14 + 6 = 20 triggers a load. isScrolling is cleared first so further
                // scroll events in the same drag do not repeat the call.
                if(isScrolling && (currentItems + scrollOutItems) == totalItems) {
                        isScrolling = false;
                        loadNextPage();
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = RetrofitInstance.getRetrofitInstance(requireContext()).create(BotService.class);
        // With arguments, query is set to an empty string; if "botToken" holds null or empty, both
        // token and query stay null. Without arguments, the host activity is cast to TopicActivity
        // and supplies the token and the tag used as query.
        if(botApiToken == null || botApiToken.isEmpty()){
            if (getArguments() != null && getArguments().containsKey("botToken")) {
                LogUtils.d(TAG, "coming from singlebotactivity");
                final String apiToken = getArguments().getString("botToken");
                if(!StringUtils.isNullOrEmpty(apiToken)){
                    botApiToken = apiToken;
                    query = "";
                }
            } else {
                LogUtils.d(TAG, "coming from topicactivity");
                botApiToken = ((TopicActivity) getActivity()).getBotToken();
                query = ((TopicActivity) getActivity()).getTag();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feed, container, false);

        feedRV = v.findViewById(R.id.rvFeed);

        progressBar = v.findViewById(R.id.feed_progress_bar);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpRecyclerView();
        loadFirstPage();
        listenToSwipes();
    }


    private void listenToSwipes(){
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The offset and list are reset before reloading from offset 0; the refresh spinner is
            // dismissed right away rather than when the response arrives.
            currentPage = 0;
            adapter.clear();
            loadFirstPage();
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    private void loadFirstPage(){
        // Always requests offset 0, whatever currentPage holds. isAdded guards both callbacks
        // because the fragment may be detached when the reply arrives.
        apiService.getBotContentByQuery(query, LIMIT, 0, botApiToken).enqueue(new Callback<List<FeedItem>>() {
            @Override
            public void onResponse(Call<List<FeedItem>> call, Response<List<FeedItem>> response) {
                if(!isAdded())
                    return;
                if(response.isSuccessful()){
                    List<FeedItem> results = response.body();
                    LogUtils.d(TAG, results.toString());
                    progressBar.setVisibility(View.GONE);
                    adapter.addAll(results);
                    if(!results.isEmpty()){
                        prevFetched = true;
                        // A full page of LIMIT items suggests more may follow, so the footer and
                        // the analytics event appear only then. A short first page still sets
                        // prevFetched to true but shows no footer.
                        if(results.size() >= LIMIT) {
                            adapter.addLoadingFooter();
                            FirebaseAnalyticsHelper.getInstance(getActivity()).sendEvent("loaded_feed");
                        }
                    }
                } else {
                    LogUtils.e(getContext(), TAG, "response: " + response.body() + ", status code: " + response.code(), "error_in_remote_get_content_by_query");
                }
            }

            @Override
            public void onFailure(Call<List<FeedItem>> call, Throwable t) {
                if(!isAdded())
                    return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Some error occured", Toast.LENGTH_SHORT).show();
                LogUtils.d(TAG, "error loading first page " + t.getMessage());
                LogUtils.e(getContext(), TAG, "error_in_remote_get_content_by_query [ loading first page ] " + t.getMessage());
            }
        });
    }
}
