/*
 * Keeps a growing list of comments for a RecyclerView and supports paging through a trailing
 * placeholder row. addLoadingFooter appends the placeholder and raises isLoadingAdded; while the
 * flag is set, getItemViewType reports the last position as LOADING. removeLoadingFooter clears
 * the flag and drops the last row only if it is the placeholder. Real comments show the commenter
 * name, the text and a relative time. A delete control appears only when the comment's name equals
 * the name built from the stored user names, and tapping it passes the comment's content id to the
 * AdapterItemClickCallback.
 */
package com.pridatec.android.sdk.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.AdapterItemClickCallback;
import com.pridatec.android.sdk.helpers.DateUtilUTC;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Comment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Paged comment list with a trailing progress row. The footer is a placeholder Comment whose text
 * is "LOADING" and whose content id is empty (a real comment has one), and it is drawn as a
 * progress bar while isLoadingAdded is true.
 */
public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;

    private List<Comment> commentItems;

    private final static String TAG = CommentsAdapter.class.getSimpleName();

    private boolean isLoadingAdded = false;

    private AdapterItemClickCallback callback;

    /**
     * These two ids are the only values getItemViewType returns, so they are the only cases
     * onCreateViewHolder handles.
     */
    private static final int ITEM = 1;

    private static final int LOADING = 0;

    public CommentsAdapter(Context context, AdapterItemClickCallback callback) {
        this.context = context;
        commentItems = new ArrayList<>();
        this.callback = callback;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case ITEM:
                View rowView = inflater.inflate(R.layout.item_row_comment, parent, false);
                viewHolder = new CommentsViewHolder(rowView);
                break;
            case LOADING:
                View progressView = inflater.inflate(R.layout.item_progressbar, parent, false);
                viewHolder = new LoadingViewHolder(progressView);
                break;
        }

        return viewHolder;
    }

    public void addAll(List<Comment> items) {
        // Each item is added one at a time, so the RecyclerView receives one insertion notice per
        // comment.
        for (Comment item : items)
            addFeed(item);
    }

    public void addFeed(Comment item) {
        commentItems.add(item);
        notifyItemInserted(commentItems.size() - 1);
    }

    public void addFeedToFront(Comment item) {
        // Inserts at index 0 and notifies that single position, so rows already shown shift down
        // by one.
        commentItems.add(0, item);
        notifyItemInserted(0);
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;

        // The list must be non-empty here: with no items the position is -1 and getItem throws.
        // The flag is cleared first, so the last row binds as ITEM even if it is not removed.
        int position = commentItems.size() - 1;
        Comment item = getItem(position);

        // Only a row with the text "LOADING" and an empty content id is removed, so a real last
        // comment is left in place.
        if (item != null && item.getCommentText().equals("LOADING") && "".equals(item.getContentId())) {
            LogUtils.d("FeedAdapter", item.getCommentText());
            commentItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        addFeed(new Comment("", "LOADING", "", ""));
    }

    public void clear() {
        // The size is read before clearing, so the removal notice covers all rows that were shown.
        int size = commentItems.size();
        commentItems.clear();
        notifyItemRangeRemoved(0, size);
    }

    public int findPositionUsingContentId(String contentId) {
        for (int i = 0; i < commentItems.size(); i++) {
            final Comment comment = commentItems.get(i);
            // The first comment with an equal content id is removed from the list and its former
            // index returned; -1 means no match. The method removes it without notifying the
            // adapter.
            if (Objects.equals(comment.getContentId(), contentId)) {
                commentItems.remove(comment);
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The item is fetched before the switch, so the position must be valid for both view
        // types.
        Comment item = commentItems.get(position);

        switch (getItemViewType(position)) {
            case ITEM:
                CommentsViewHolder commentsViewHolder = (CommentsViewHolder)holder;

                // A placeholder that binds as an ITEM row is dropped from the list instead of
                // being drawn. This happens after isLoadingAdded was cleared.
                if ("LOADING".equals(item.getCommentText()) && "".equals(item.getContentId()))
                    commentItems.remove(position);
                else {
                    commentsViewHolder.commenterName.setText(item.getName());
                    commentsViewHolder.comment.setText(item.getCommentText());

                    // For example, with first name "Ana" and last name "Ray", only comments whose
                    // name is exactly "Ana Ray" show the delete control.
                    if (item.getName().equals(getName())) {
                        commentsViewHolder.btnDelete.setVisibility(View.VISIBLE);

                        commentsViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.onClicked(item.getContentId());
                            }
                        });
                    }

                    else commentsViewHolder.btnDelete.setVisibility(View.INVISIBLE);

                    // The created-at timestamp is turned into milliseconds for the relative-time
                    // text; a null or empty result is shown as "Unknown".
                    String timeElapsed = DateUtilUTC
                            .getTimeAgo(item.getCreatedAt().toDate().getTime());

                    if (timeElapsed != null && !timeElapsed.isEmpty())
                        commentsViewHolder.timeElapsed.setText(timeElapsed);
                    else commentsViewHolder.timeElapsed.setText("Unknown");
                }

                break;
            case LOADING:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder)holder;
                loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds "First Last" from the stored user names, e.g. "Ana" and "Ray" give "Ana Ray". Without
     * a first name it falls back to "Anonymous", as BottomSheetComment writes it ("Anonymous Ray").
     */
    private String getName() {
        String name = "";

        if (!Pridatec.getFirstName().isEmpty()) {
            name += Pridatec.getFirstName();
        } else {
            name += "Anonymous";
        }

        if (!Pridatec.getLastName().isEmpty()) {
            name += " ";
            name += Pridatec.getLastName();
        }

        return name;
    }

    public Comment getItem(int position) {
        return commentItems.get(position);
    }

    @Override
    public int getItemCount() {
        return commentItems == null ? 0 : commentItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 rows and the flag set, only position 4 is LOADING; positions 0 to 3 are ITEM.
        return (position == commentItems.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void setFeeds(List<Comment> items) {
        // The given list replaces the current one as the same object, so later adds change the
        // caller's list. No change notice is sent.
        commentItems = items;
    }

    private void shareContent(String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        String shareBody = title + "\uD83D\uDC47" + "\n" + content + "\n" + "via MessengerX App";

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        context.startActivity(Intent.createChooser(intent, "Share Via"));
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.load_more_progress);
        }
    }
    
    public static class CommentsViewHolder extends RecyclerView.ViewHolder {
        /**
         * The profile image and layout references are looked up but not used in binding.
         */
        private TextView timeElapsed, commenterName, comment, btnDelete;
        private ShapeableImageView imageView;
        private ConstraintLayout commentLayout;
        
        public CommentsViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.civCommenterProfile);
            commenterName = v.findViewById(R.id.tvCommenterName);
            comment = v.findViewById(R.id.tvCommentText);
            commentLayout = v.findViewById(R.id.layoutComment);
            btnDelete = v.findViewById(R.id.tvDelete);
            timeElapsed = v.findViewById(R.id.tvCommentTime);
        }
    }
}
