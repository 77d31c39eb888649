/*
 * Pages through the explore endpoint, using skip as the offset. loadNextPage asks for PAGE_SIZE
 * bots starting at skip. Each response moves skip forward and sets lastPage when fewer than
 * PAGE_SIZE bots come back. The loading flag allows one request at a time, shared by the first
 * load, scroll-to-end and pull to refresh. A page at offset 0 replaces the adapter's bots, later
 * pages are appended, and the empty view follows the adapter after every response or failure.
 */
package com.pridatec.android.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.BotListAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "Browse AI": every bot the explore endpoint offers (GET explore?q=&limit=&skip=), shown with
 * BotListAdapter and loaded page by page as the list is scrolled to its end. Pull to refresh
 * starts again from the first page.
 */
public class BotTabListFragment extends Fragment {

    private static final String TAG = "BotTabListFragment";

    /**
     * Both the request limit and the size below which a page counts as the last one.
     */
    static final int PAGE_SIZE = 20;

    private RecyclerView rvBots;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;

    private BotListAdapter adapter;
    private BotService apiService;

    /**
     * Offset of the next page, equal to the number of bots received so far. After two full pages
     * it is 40.
     */
    private int skip = 0;
    private boolean loading = false;
    private boolean lastPage = false;

    public BotTabListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so loadNextPage always has a service to call.
        apiService = RetrofitInstance
                .getRetrofitInstance(requireContext())
                .create(BotService.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bot_tab_list, container, false);
        rvBots = view.findViewById(R.id.rvBotTabList);
        progressBar = view.findViewById(R.id.botTabList_progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.botTabList_swipe_refresh);
        emptyView = view.findViewById(R.id.botTabList_empty);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new BotListAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        rvBots.setLayoutManager(layoutManager);
        rvBots.setAdapter(adapter);

        rvBots.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and only once the last row is on screen.
                // loadNextPage's own guards drop repeat calls while a page is loading.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    loadNextPage();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // skip is reset only when idle. A request in flight sets skip from its own
            // requestedSkip when it returns, so a reset made now would be overwritten.
            if (!loading) {
                skip = 0;
                lastPage = false;
            }
            loadNextPage();
        });

        loadNextPage();
    }

    /**
     * Requests the page starting at skip. Does nothing while a request is in flight or after a
     * short page said there is no more.
     */
    void loadNextPage() {
        // After the last page, a pull to refresh must still stop its spinner. While loading, the
        // running request's callback stops it instead.
        if (loading || lastPage) {
            if (!loading) swipeRefreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        // Captured because the callback computes the next skip, and chooses between replace and
        // append, from the offset this request actually used.
        final int requestedSkip = skip;
        // The centre progress bar is only for a first load. A pull to refresh already shows its
        // own spinner.
        if (requestedSkip == 0 && !swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        apiService.getBotsByQueryLimitOffset("", PAGE_SIZE, requestedSkip).enqueue(new Callback<List<Bot>>() {
            @Override
            public void onResponse(@NonNull Call<List<Bot>> call, @NonNull Response<List<Bot>> response) {
                // Cleared before the isAdded check, so a reply arriving after the fragment has
                // left cannot leave loading stuck.
                loading = false;
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                List<Bot> page = response.body();
                if (!response.isSuccessful() || page == null) {
                    LogUtils.e(getContext(), TAG, "explore failed, status code: " + response.code(), "error_in_fetching_explore_list");
                    Toast.makeText(requireContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                    showEmptyIfNeeded();
                    return;
                }

                // A short page, for example 7 of 20, marks the end. A last page that is exactly
                // full is only noticed by one more request that returns nothing.
                if (page.size() < PAGE_SIZE) lastPage = true;
                skip = requestedSkip + page.size();

                // Offset 0 means a first load or a refresh, so the earlier rows are replaced. The
                // adapter receives a copy of the page.
                if (requestedSkip == 0) adapter.setBots(new ArrayList<>(page));
                else adapter.addBots(new ArrayList<>(page));
                showEmptyIfNeeded();
            }

            @Override
            public void onFailure(@NonNull Call<List<Bot>> call, @NonNull Throwable t) {
                loading = false;
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                LogUtils.e(getContext(), TAG, "explore failed: " + t.getMessage(), "error_in_fetching_explore_list");
                Toast.makeText(requireContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                showEmptyIfNeeded();
            }
        });
    }

    private void showEmptyIfNeeded() {
        emptyView.setVisibility(adapter.areBotsPresentToShow() ? View.GONE : View.VISIBLE);
    }
}
