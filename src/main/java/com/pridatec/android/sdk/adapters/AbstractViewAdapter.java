/*
 * Shows the suggestions held in an AbstractViewItems as cards, with an image loaded by Glide, the
 * title, an optional description, up to three tags and the author. Each tap does one thing. A tag
 * tap opens TopicActivity with the tag text and the bot token given to the constructor. A "read
 * more" tap opens the item's URL through ChromeTabUtils. A card tap asks the hosting
 * AbstractViewActivity to hide its control buttons. showBottomSheet hands one suggestion's slug,
 * title, image and URL to a BottomSheetComment. Every method reads the same
 * abstractViewItems.suggestions list by adapter position.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.AbstractViewItems;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.AbstractViewActivity;
import com.pridatec.android.sdk.activities.TopicActivity;
import com.pridatec.android.sdk.fragments.BottomSheetComment;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;

import java.util.List;

public class AbstractViewAdapter extends RecyclerView.Adapter {

    private static final String TAG = AbstractViewAdapter.class.getSimpleName();

    private AbstractViewItems abstractViewItems;

    private Context context;

    private final String botToken;

    private LayoutInflater layoutInflater;

    public AbstractViewAdapter(AbstractViewItems items, Context context, String botToken) {
        this.abstractViewItems = items;
        this.context = context;
        this.botToken = botToken;
    }

    /**
     * The context must be an AbstractViewActivity, because its fragment manager is used to show
     * the sheet; any other context fails the cast. The position indexes
     * abstractViewItems.suggestions, so it must be below getItemCount().
     */
    public void showBottomSheet(int position) {
        BottomSheetComment bottomSheetComment = new BottomSheetComment();
        Bundle arguments = new Bundle();
        arguments.putString("content_slug", abstractViewItems.suggestions.get(position).slug);
        arguments.putString("content_title", abstractViewItems.suggestions.get(position).title);
        arguments.putString("content_image", abstractViewItems.suggestions.get(position).image);
        arguments.putString("content_url", abstractViewItems.suggestions.get(position).mUrl);
        bottomSheetComment.setArguments(arguments);
        bottomSheetComment.show(((AbstractViewActivity) context).getSupportFragmentManager(), "");
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.abstract_view_item, parent, false);
        CardView cardView = view.findViewById(R.id.rootView);
        // The listener is set once per created holder, not per bind, because it reads no item
        // data. It only acts when the adapter was built with an AbstractViewActivity context and
        // logs otherwise.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof AbstractViewActivity) {
                    ((AbstractViewActivity) context).hideControlButtons(true);
                } else {
                    LogUtils.d(TAG, "invalid call");
                }
            }
        });

        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is used. No view
        // references are cached in it, which is why onBindViewHolder looks each view up again by
        // id.
        return new RecyclerView.ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ImageView viewImage = holder.itemView.findViewById(R.id.image);

        TextView viewOneLineSummary = holder.itemView.findViewById(R.id.oneLineSummary);

        TextView viewTitle = holder.itemView.findViewById(R.id.title);

        TextView viewDesc = holder.itemView.findViewById(R.id.desc);

        TextView viewCredits = holder.itemView.findViewById(R.id.credits);

        TextView viewTag01 = holder.itemView.findViewById(R.id.tvTag1);

        TextView viewTag02 = holder.itemView.findViewById(R.id.tvTag2);

        TextView viewTag03 = holder.itemView.findViewById(R.id.tvTag3);

        TextView viewAuthor = holder.itemView.findViewById(R.id.author);

        Button btnReadMore = holder.itemView.findViewById(R.id.read_more_button);

        Glide.with(holder.itemView)
                .load(abstractViewItems.suggestions.get(position).image)
                .into(viewImage);

        viewOneLineSummary.setText(abstractViewItems.suggestions.get(position).title);

        String description = abstractViewItems.suggestions.get(position).content;

        // The description and the credits line are shown or hidden together. A null or empty
        // content string hides both, and the else branch resets both views when a holder that
        // showed text is reused.
        if (description != null && !description.isEmpty()) {
            viewCredits.setVisibility(View.VISIBLE);
            viewDesc.setVisibility(View.VISIBLE);
            viewDesc.setText(description);
        } else {
            //hide View Desc
            viewCredits.setVisibility(View.GONE);
            viewDesc.setVisibility(View.GONE);
        }

        List<String> tags = abstractViewItems.suggestions.get(position).tags;

        // Up to three tags are shown, one per slot. Empty strings and slots beyond the list size
        // stay hidden, and the tags list itself must be non-null.
        viewTag01.setVisibility(View.GONE);
        viewTag02.setVisibility(View.GONE);
        viewTag03.setVisibility(View.GONE);
        if (tags.size() > 0 && !tags.get(0).isEmpty()) {
            setContent(viewTag01, tags.get(0));
        }

        if (tags.size() > 1 && !tags.get(1).isEmpty()) {
            setContent(viewTag02, tags.get(1));
        }

        if (tags.size() > 2 && !tags.get(2).isEmpty()) {
            setContent(viewTag03, tags.get(2));
        }

        // Java string concatenation is used here, so a null author appears as the text "null"
        // after the prefix.
        viewAuthor.setText("Courtesy: " + abstractViewItems.suggestions.get(position).author);

        // The lambda captures the position of this bind. Every rebind replaces the listener, so
        // the index stays matched to what the holder currently shows.
        btnReadMore.setOnClickListener(v -> {
            try {
                // The checks guard against a null container, list or entry. Any other failure
                // inside the block is caught below, including an index no longer in the list. That
                // failure shows a short toast and is logged under "error_in_read_more".
                if (abstractViewItems != null
                        && abstractViewItems.suggestions != null
                            && abstractViewItems.suggestions.get(position) != null) {
                    ChromeTabUtils.getInstance(context).open(v
                                        , abstractViewItems.suggestions.get(position).mUrl, false);
                }
            }
            catch (Exception ex) {
                Toast.makeText(context, "Ooops error processing this link",
                        Toast.LENGTH_SHORT).show();
                LogUtils.e(context, TAG, ex.getMessage(), "error_in_read_more");
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null suggestions list counts as zero rows, so the RecyclerView asks for no binds.
        return abstractViewItems.suggestions == null ? 0 : abstractViewItems.suggestions.size();
    }

    /**
     * Makes the tag slot visible and sets its text. The click handler reads the text back from the
     * view at click time, so it sends whatever the slot shows, together with the adapter's
     * botToken. The activity is started from the clicked view's own context, not from the stored
     * one.
     */
    private void setContent(TextView view, String tag) {
        view.setVisibility(View.VISIBLE);
        view.setText(tag);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "Click detected on tag " + view.getText());
                Intent topicIntent = new Intent(v.getContext(), TopicActivity.class);
                topicIntent.putExtra("tag", view.getText());
                topicIntent.putExtra("botToken", botToken);
                v.getContext().startActivity(topicIntent);
            }
        });
    }
}
