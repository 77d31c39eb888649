/*
 * Calls FeedAdapter's list methods and its binding directly to check the paging footer and how
 * rows are reused. Each test builds its own adapter with a fixed bot token. The counts and view
 * types read back from the adapter show whether addLoadingFooter or removeLoadingFooter changed
 * the list.
 */
package com.pridatec.android.sdk.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.FeedItem;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J22 feed paging footer (M34): the footer comes and goes around a page, and removing it when none
 * was added (empty list, or a real item with no type last) changes nothing; a reused row shows
 * only its item's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void footerIsAddedAfterAPageAndRemovedBeforeTheNext() {
        FeedAdapter adapter = new FeedAdapter(context, "bot-token");
        FeedItem real = new FeedItem();
        // A real item whose type is null, so the footer at the end of the list must be told apart
        // from it.
        real.setType(null);
        adapter.addAll(Collections.singletonList(real));
        adapter.addLoadingFooter();
        assertEquals(2, adapter.getItemCount());
        // The footer added at position 1 reports view type 0.
        assertEquals(0, adapter.getItemViewType(1));

        adapter.removeLoadingFooter();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void aRowReusedForAnItemWithFewerTagsHidesTheOthers() {
        FeedAdapter adapter = new FeedAdapter(context, "bot-token");
        FeedItem three = new FeedItem();
        three.getTags().addAll(Arrays.asList("rain", "alert", "storm"));
        FeedItem one = new FeedItem();
        one.getTags().add("forecast");
        adapter.addAll(Arrays.asList(three, one));
        // Creates a row of view type 1 inside a parent built on a set-up AppCompatActivity, so the
        // row's views inflate with an activity context.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(
                new FrameLayout(Robolectric.buildActivity(AppCompatActivity.class).setup().get()), 1);
        // Binds the same holder twice, first to the item with three tags and then to the item with
        // one tag, as happens when a row is recycled.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);

        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tvTag1).getVisibility());
        // Tags two and three, shown for the first item, are GONE after the second bind.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.tvTag2).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.tvTag3).getVisibility());
    }

    @Test
    public void removingAFooterThatWasNeverAddedKeepsTheList() {
        FeedAdapter adapter = new FeedAdapter(context, "bot-token");
        // On an empty adapter the call leaves the count at 0 and does not throw.
        adapter.removeLoadingFooter();
        assertEquals(0, adapter.getItemCount());

        FeedItem real = new FeedItem();
        real.setType(null);
        adapter.addAll(Collections.singletonList(real));
        // With one real item that has no type, removal keeps it and the count stays 1.
        adapter.removeLoadingFooter();
        assertEquals(1, adapter.getItemCount());
    }
}
