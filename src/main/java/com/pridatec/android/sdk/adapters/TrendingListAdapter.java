/*
 * Keeps its own list of trending items; addAll fills it, clear empties it, and each redraws the
 * whole list. Every row shows a rank, name, description and image. The ViewHolder hands the tapped
 * row's item to the callback given at construction.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.models.TrendingBotItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Trending bots in server order: rank (as sent, else position + 1), image, name and description. A tap is
 * passed to the callback.
 */
public class TrendingListAdapter extends RecyclerView.Adapter<TrendingListAdapter.ViewHolder> {

    public interface TrendingListAdapterItemClickCallback {
        void onClicked(TrendingBotItem item);
    }

    private final Context context;

    private final TrendingListAdapterItemClickCallback callback;

    /**
     * Items are appended in call order, so a second addAll lists its batch after the first.
     * Duplicates are kept.
     */
    private final List<TrendingBotItem> items = new ArrayList<>();

    public TrendingListAdapter(Context context, TrendingListAdapterItemClickCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * newItems must not be null, because ArrayList.addAll throws on a null collection.
     */
    public void addAll(List<TrendingBotItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trending_bot, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrendingBotItem item = items.get(position);
        // A rank of 0 or below counts as unset. For example, the third row without a rank shows
        // "3".
        holder.rank.setText(String.valueOf(item.getRank() > 0 ? item.getRank() : position + 1));
        // A null or empty display name falls back to the plain name.
        holder.name.setText(item.getDisplayName() != null && !item.getDisplayName().isEmpty() ? item.getDisplayName() : item.getName());
        holder.description.setText(item.getDescription());
        Glide.with(holder.image).load(item.getImageUrl()).error(R.mipmap.ic_launcher).circleCrop().into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView rank;
        public final ImageView image;
        public final TextView name;
        public final TextView description;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rank = itemView.findViewById(R.id.trending_rank);
            image = itemView.findViewById(R.id.trending_image);
            name = itemView.findViewById(R.id.trending_name);
            description = itemView.findViewById(R.id.trending_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // With a null callback, taps do nothing.
            if (position != RecyclerView.NO_POSITION && callback != null) {
                callback.onClicked(items.get(position));
            }
        }
    }
}
