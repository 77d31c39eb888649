/*
 * Fetches a JSON abstract on a background thread and turns its suggestion list into cards; any
 * failure closes the screen with a toast. onCreate wires up the list, the scroll listener and the
 * two buttons, then calls load. load makes the network call off the main thread and hands either
 * the parsed data to show or a reason to showError, both on the UI thread. show, the adapter and
 * the comments button share the same items holder, so all three count against items.suggestions.
 */
package com.pridatec.android.sdk.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridatec.android.sdk.AbstractViewItems;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.AbstractViewAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.AbstractViewData;
import com.pridatec.android.sdk.models.AbstractViewSuggestion;

import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shows the summary cards of an article: the JSON abstract at the "url" extra is fetched, its
 * "suggest" entries become cards (AbstractViewAdapter), and a control bar offers the comments of
 * the card in view and closing. Tapping a card hides the control bar; scrolling brings it back.
 */
public class AbstractViewActivity extends BaseActivity {

    private static final String TAG = "AbstractViewActivity";

    /**
     * Shared with the adapter, which reads the same suggestions. show refills it in place, so
     * notifyDataSetChanged is enough to redraw.
     */
    private final AbstractViewItems items = new AbstractViewItems();

    private AbstractViewAdapter adapter;

    private RecyclerView recyclerView;

    private View controls;

    private View progress;

    private String url;

    private String botApiToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abstract_view);

        url = getIntent().getStringExtra("url");
        botApiToken = getIntent().getStringExtra("botApiToken");

        recyclerView = findViewById(R.id.abstractViewList);
        controls = findViewById(R.id.abstractViewControls);
        progress = findViewById(R.id.abstractViewProgress);

        adapter = new AbstractViewAdapter(items, this, botApiToken);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Any vertical movement, up or down, brings the controls back after a card tap has hidden
        // them. A purely horizontal scroll leaves them as they are.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (dy != 0) {
                    hideControlButtons(false);
                }
            }
        });

        findViewById(R.id.abstractViewComments).setOnClickListener(v -> {
            // The card used is the first one at least partly visible. Before the first layout the
            // manager reports NO_POSITION, which falls back to the first card.
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // Guards the empty case: with no suggestions, position 0 is out of range and no sheet
            // opens.
            if (position < items.suggestions.size()) {
                adapter.showBottomSheet(position);
            }
        });
        findViewById(R.id.abstractViewClose).setOnClickListener(v -> finish());

        load();
    }

    /**
     * Public so card views can call it. true hides the bar with GONE, so it takes no space; false
     * shows it again. The null check covers calls made before onCreate has found the view.
     */
    public void hideControlButtons(boolean hide) {
        if (controls != null) {
            controls.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    private void load() {
        if (url == null || url.isEmpty()) {
            showError("no url given");
            return;
        }
        // OkHttp's execute blocks, so it runs on the io scheduler. Every UI change goes back
        // through runOnUiThread.
        Schedulers.io().scheduleDirect(() -> {
            try {
                Request request = new Request.Builder().url(url).get().build();
                AbstractViewData data;
                // try-with-resources closes the response, and with it the body, on both the
                // success path and the early status return.
                try (Response response = Pridatec.getOkHttpClient(this).newCall(request).execute()) {
                    ResponseBody body = response.body();
                    // A non-2xx reply such as 404 ends here and is logged as "status 404" before
                    // the error toast.
                    if (!response.isSuccessful() || body == null) {
                        runOnUiThread(() -> showError("status " + response.code()));
                        return;
                    }
                    data = new Gson().fromJson(body.string(), AbstractViewData.class);
                }
                final AbstractViewData result = data;
                runOnUiThread(() -> show(result));
            } catch (Exception e) {
                // Gson parse errors land here as well as network errors. A null exception message
                // is logged as "null".
                runOnUiThread(() -> showError(e.getMessage()));
            }
        });
    }

    private void show(AbstractViewData data) {
        // The fetch can finish after the user has left the screen; views are not touched then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        progress.setVisibility(View.GONE);
        // reset runs before refilling, so a second show does not add the cards twice.
        items.reset();
        if (data != null && data.suggest != null) {
            for (AbstractViewSuggestion suggestion : data.suggest) {
                // Entries are unique by slug (or url when there is no slug).
                String key = suggestion == null ? null : (suggestion.slug != null ? suggestion.slug : suggestion.url);
                // Each key is added to items.items, and the entry is kept only when that add
                // returns true or the key is null. A suggestion with neither slug nor url
                // therefore always stays.
                if (suggestion != null && (key == null || items.items.add(key))) {
                    items.suggestions.add(suggestion);
                }
            }
        }
        LogUtils.d(TAG, "showing " + items.suggestions.size() + " cards from " + url);
        // A suggest list that is missing, empty or all null counts as a failure and closes the
        // screen.
        if (items.suggestions.isEmpty()) {
            showError("no cards");
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Every call ends the activity, so each failure path in load and show leaves the screen after
     * exactly one toast.
     */
    private void showError(String reason) {
        LogUtils.e(this, TAG, "abstract view not loaded: " + reason, "abstract_view_error");
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        Toast.makeText(this, R.string.abstract_view_load_error, Toast.LENGTH_SHORT).show();
        finish();
    }
}
