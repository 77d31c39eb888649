package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.TopicActivity;
import com.pridatec.android.sdk.helpers.DateUtil;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int LOADING = 0;
    private static final int ITEM = 1;

    private final Context context;
    private List<FeedItem> feedItems;
    private static final String TAG = "FeedAdapter";
    private boolean isLoadingAdded = false;
    private final String botApiToken;

    public FeedAdapter(Context context, String botApiToken) {
        this.context = context;
        feedItems = new ArrayList<>();
        this.botApiToken = botApiToken;
    }

    private void setContent(final TextView textView, String content) {
        textView.setVisibility(View.VISIBLE);
        textView.setText(content);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.d(TAG, "Click detected on " + textView.getText());
                Intent intent = new Intent(v.getContext(), TopicActivity.class);
                intent.putExtra("tag", textView.getText());
                intent.putExtra("botToken", botApiToken);
                v.getContext().startActivity(intent);
            }
        });
    }

    private void shareContent(String title, String url) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String text = title + "\uD83D\uDC47\n" +
                url +
                "\nvia MessengerX.io";

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        this.context.startActivity(Intent.createChooser(sendIntent, "Share Via"));
    }

    public void addAll(List<FeedItem> items) {
        for (FeedItem item : items) {
            addFeed(item);
        }
    }

    public void addFeed(FeedItem item) {
        feedItems.add(item);
        notifyItemInserted(feedItems.size() - 1);
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        FeedItem progress = new FeedItem();
        addFeed(progress);
    }

    public void clear() {
        int size = this.feedItems.size();
        feedItems.clear();
        notifyItemRangeRemoved(0, size);
    }
    //This is called once per item in the list
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final FeedItem feedItem = feedItems.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM:
                final FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
                feedViewHolder.title.setText(feedItem.getTitle());

                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                circularProgressDrawable.setStrokeWidth(5f);
                circularProgressDrawable.setCenterRadius(30f);
                circularProgressDrawable.setColorFilter(ContextCompat.getColor(this.context, R.color.imageProgressBarColor), PorterDuff.Mode.SRC_IN);
                circularProgressDrawable.start();

                Glide.with(context).load(feedItem.getImage())
                        .placeholder(circularProgressDrawable)
                        .into(feedViewHolder.imageView);

                String timeAgo = DateUtil.getTimeAgo(feedItem.getDateLong());

                feedViewHolder.time.setText(timeAgo);
                List<String> tags = feedItem.getTags();
                feedViewHolder.tag1.setVisibility(View.GONE);
                feedViewHolder.tag2.setVisibility(View.GONE);
                feedViewHolder.tag3.setVisibility(View.GONE);
                if (tags.size() > 0 && !tags.get(0).isEmpty()) {
                    setContent(feedViewHolder.tag1, tags.get(0));
                }
                if (tags.size() > 1 && !tags.get(1).isEmpty()) {
                    setContent(feedViewHolder.tag2, tags.get(1));
                }
                if (tags.size() > 2 && !tags.get(2).isEmpty()) {
                    setContent(feedViewHolder.tag3, tags.get(2));
                }
                feedViewHolder.source.setText(feedItem.getAuthor());

                feedViewHolder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareContent(feedItem.getTitle(), feedItem.getUrl());
                    }
                });

                feedViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = feedItem.getUrl();
                        ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, false);
                    }
                });
                break;
            case LOADING:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }
    //returns viewHolder
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case LOADING:
                View progressView = inflater.inflate(R.layout.item_progressbar, parent, false);
                viewHolder = new LoadingViewHolder(progressView);
                break;
            case ITEM:
                View rowView = inflater.inflate(R.layout.item_row_feed, parent, false);
                viewHolder = new FeedViewHolder(rowView);
                break;
        }
        return viewHolder;
    }


    public void removeLoadingFooter() {
        if (!isLoadingAdded || feedItems == null || feedItems.isEmpty())
            return;
        isLoadingAdded = false;

        int position = feedItems.size() - 1;
        FeedItem feedItem = getItem(position);

        if (feedItem != null && "LOADING".equals(feedItem.getType())) {
            LogUtils.d(TAG, feedItem.getType());
            feedItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public FeedItem getItem(int position) {
        return feedItems.get(position);
    }


    @Override
    public int getItemCount() {
        return feedItems == null ? 0 : feedItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (position == feedItems.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }


    public void setFeeds(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }

    public static class FeedViewHolder extends RecyclerView.ViewHolder {

        private ShapeableImageView imageView;
        private TextView title;
        private TextView time;

        private TextView source;
        private TextView tag1;
        private TextView tag2;
        private TextView tag3;
        private ImageView share;
        private CardView cardView;

        public FeedViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.ivImage);
            title = itemView.findViewById(R.id.tvTitle);
            time = itemView.findViewById(R.id.tvTime);
            source = itemView.findViewById(R.id.tvSource);
            tag1 = itemView.findViewById(R.id.tvTag1);
            tag2 = itemView.findViewById(R.id.tvTag2);
            tag3 = itemView.findViewById(R.id.tvTag3);
            share = itemView.findViewById(R.id.ivShare);
            cardView = itemView.findViewById(R.id.cardviewFeed);
        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.load_more_progress);
        }
    }


}
