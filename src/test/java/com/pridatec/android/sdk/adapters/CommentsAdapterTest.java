/*
 * Binds CommentsAdapter rows by hand, without a RecyclerView, to check when the delete control
 * shows and what it reports. The adapter's delete callback appends the comment id to the deleted
 * list. Before each test the stored first and last names are cleared, so whether a comment counts
 * as the user's own depends only on the display name each Comment is given.
 */
package com.pridatec.android.sdk.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.Comment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J23 comment rows: delete is offered on the user's own comments, also when the user has no first
 * name and BottomSheetComment wrote the comment as "Anonymous" (M29); a comment reading "LOADING"
 * is no paging footer.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects, in order, the ids the adapter passes to its delete callback.
     */
    private final List<String> deleted = new ArrayList<>();

    @Before
    public void names() {
        // The returned preferences are not used; the call comes before the two name setters run.
        Pridatec.getSharedPreferences(context);
        Pridatec.setFirstName("");
        Pridatec.setLastName("");
    }

    /**
     * Creates a holder for the position's view type inside a throwaway FrameLayout, then binds it,
     * the same two steps a RecyclerView takes. It returns the row view.
     */
    private View bind(CommentsAdapter adapter, int position) {
        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private Comment comment(String name, String id) {
        // Only the name and the id vary between comments; the text and the slug are the same in
        // each.
        return new Comment(name, "nice read", id, "some-slug");
    }

    @Test
    public void anonymousUserCanDeleteOwnCommentOnly() {
        // deleted::add makes each click on delete record that comment's id.
        CommentsAdapter adapter = new CommentsAdapter(context, deleted::add);
        adapter.addFeed(comment("Anonymous", "mine"));
        adapter.addFeed(comment("Somebody Else", "theirs"));

        View own = bind(adapter, 0);
        // With both names empty, a comment named Anonymous counts as the user's own, so its delete
        // control is visible.
        assertEquals(View.VISIBLE, own.findViewById(R.id.tvDelete).getVisibility());
        own.findViewById(R.id.tvDelete).performClick();
        assertEquals("mine", deleted.get(0));

        View other = bind(adapter, 1);
        // A comment by someone else hides the control as INVISIBLE, not GONE, so the row keeps its
        // space.
        assertEquals(View.INVISIBLE, other.findViewById(R.id.tvDelete).getVisibility());
    }

    @Test
    public void aCommentReadingLoadingIsShownAndKept() {
        CommentsAdapter adapter = new CommentsAdapter(context, deleted::add);
        adapter.addFeed(new Comment("Somebody Else", "LOADING", "theirs", "some-slug"));

        View row = bind(adapter, 0);
        assertEquals("LOADING", ((TextView) row.findViewById(R.id.tvCommentText)).getText().toString());
        // The text reads LOADING but the item is a real comment, so removing the footer leaves it
        // and the count stays 1.
        adapter.removeLoadingFooter();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void namedUserWithLastNameMatchesWhatTheSheetWrites() {
        Pridatec.setFirstName("Ann");
        Pridatec.setLastName("Lee");
        CommentsAdapter adapter = new CommentsAdapter(context, deleted::add);
        adapter.addFeed(comment("Ann Lee", "mine"));
        // With both names set, a comment named "Ann Lee", first and last name joined by one space,
        // counts as the user's own.
        assertEquals(View.VISIBLE, bind(adapter, 0).findViewById(R.id.tvDelete).getVisibility());
    }
}
