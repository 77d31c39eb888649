/*
 * Binds a fixed array of bots to rows and starts a chat screen when a row is tapped. The local
 * flag, set at construction, decides the second line: either the last sent message with a relative
 * time, or the bot's description. Every bind queries the message store for that bot's unread
 * count. The ViewHolder's click handler reads the same array to pick the bot it passes to
 * launchBot.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.DateUtil;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.dizitart.no2.util.StringUtils;

/**
 * One row per bot: image, display name, and either the last-message preview with its time
 * (locally stored bots) or the description (cloud list), plus the unread count. A tap opens the
 * bot's chat.
 */
public class NewBotAdapter extends RecyclerView.Adapter<NewBotAdapter.ViewHolder> {

    private static final String TAG = "NewBotAdapter";

    private final Context context;

    /**
     * Kept as given. A null array gives an empty list through getItemCount.
     */
    private final Bot[] bots;

    /**
     * true shows the last-message preview and its time; false shows the description with an empty
     * time.
     */
    private final boolean local;

    public NewBotAdapter(Context context, Bot[] bots, boolean local) {
        this.context = context;
        this.bots = bots;
        this.local = local;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_bot, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Bot bot = bots[position];

        holder.name.setText(bot.getDisplayName());

        // A missing or empty image url shows the launcher icon. A url that fails to load falls
        // back to the same icon through error().
        if (!StringUtils.isNullOrEmpty(bot.getImageUrl())) {
            Glide.with(holder.image).load(bot.getImageUrl()).error(R.mipmap.ic_launcher).circleCrop().into(holder.image);
        } else {
            holder.image.setImageResource(R.mipmap.ic_launcher);
        }

        if (local) {
            holder.preview.setText(bot.getLastSentMessage());
            // A null send time gives an empty label rather than the text "null".
            String timeAgo = bot.getLastSentMessageTime() == null ? null
                    : DateUtil.getTimeAgo(bot.getLastSentMessageTime().getTime());
            holder.time.setText(timeAgo == null ? "" : timeAgo);
        } else {
            holder.preview.setText(bot.getDescription());
            holder.time.setText("");
        }

        // Counted as BotAdapter counts: stored messages of this bot still marked unread.
        int unread = 0;
        // If the store query fails, the count stays 0 and the badge is hidden, so the row still
        // binds.
        try {
            unread = Pridatec.getMessageRepository(holder.itemView.getContext())
                    .find(ObjectFilters.and(ObjectFilters.eq("botToken", bot.getToken()),
                            ObjectFilters.eq("unread", true)))
                    .size();
        } catch (Exception e) {
            LogUtils.d(TAG, "unread count failed: " + e.getMessage());
        }
        holder.unread.setText(String.valueOf(unread));
        // Visibility is set on every bind, so a recycled row never keeps the badge from its
        // previous bot.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return bots == null ? 0 : bots.length;
    }

    /**
     * A missing meta-data bundle or key, or an unknown class name, throws here. Each of these
     * cases falls back to SingleBotActivity.
     */
    private void launchBot(Bot bot) {
        Intent intent;
        try {
            // The host app's chat activity comes from the manifest meta-data; SingleBotActivity is
            // the fallback.
            String className = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.pridatec.android.sdk.single.activity.registered");
            intent = new Intent(context, Class.forName(className));
        } catch (Exception e) {
            LogUtils.w(TAG, e.getMessage());
            intent = new Intent(context, SingleBotActivity.class);
        }
        // With CLEAR_TOP and SINGLE_TOP, an instance of the chat activity already on the stack is
        // brought forward and receives the new botToken, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("botToken", bot.getToken());
        context.startActivity(intent);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ImageView image;
        public final TextView name;
        public final TextView preview;
        public final TextView time;
        public final TextView unread;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.new_bot_image);
            name = itemView.findViewById(R.id.new_bot_name);
            preview = itemView.findViewById(R.id.new_bot_preview);
            time = itemView.findViewById(R.id.new_bot_time);
            unread = itemView.findViewById(R.id.new_bot_unread);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION is returned while the row is being removed or the data has changed since
            // layout; such a tap is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                LogUtils.d(TAG, "clicked - " + bots[position].getName());
                launchBot(bots[position]);
            }
        }
    }
}
