package com.pridatec.android.sdk.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.views.BotGrid;
import com.nex3z.notificationbadge.NotificationBadge;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class HorizontalBotListAdapter extends RecyclerView.Adapter<HorizontalBotListAdapter.ViewHolder> {

    private static final String TAG = "HorizontalBotListAdapter";
    private ArrayList<Bot> bots;

    private ObjectRepository<Message> messageRepository;

    private ObjectRepository<Bot> botRepository;

    private boolean botExists(Bot bot) {
        if (botRepository != null) {
            Bot model = botRepository.find(ObjectFilters.eq("token", bot.getToken())).firstOrDefault();
            if (model != null) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return (bots == null) ? 0: bots.size();
    }

    public void setBots(ArrayList<Bot> bots) {
        this.bots = bots;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        if (messageRepository == null) {
            messageRepository = Pridatec.getMessageRepository(holder.botNameView.getContext());
        }
        botRepository = Pridatec.getBotRepository(holder.botNameView.getContext());

        // the last position holds the "add bots" entry
        if (position != getItemCount() -1) {
            Bot bot = bots.get(position);
            holder.botNameView.setText(bot.getDisplayName());
            GlideApp.with(holder.botImageView.getContext())
                    .load(bot.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.botImageView);

            int count = 0;
            if (messageRepository != null) {
                count = messageRepository.find(ObjectFilters
                        .and(ObjectFilters.eq("botToken", bot.getToken()),
                                ObjectFilters.eq("unread", true)))
                        .size();
            }

            if (count > 0) {
                holder.badgeView.setNumber(count);
            } else {
                holder.badgeView
                        .setNumber(0);
            }
        } else {
            holder.botImageView.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
            holder.botNameView.setText(R.string.add_bots);
            holder.badgeView
                    .setNumber(0);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.singlebot_item_horizontal_view, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public final ImageView botImageView;
        public final TextView botNameView;
        public final NotificationBadge badgeView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            botImageView = itemView.findViewById(R.id.bot_image);
            botNameView = itemView.findViewById(R.id.bot_name);
            badgeView = itemView.findViewById(R.id.badge);

            botImageView.setOnClickListener(this);
            botImageView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.bot_image) {
                int position = getAdapterPosition();

                if (position == getItemCount() - 1) {
                    LogUtils.d(TAG, "btn add clicked");
                    Intent intent = new Intent(ViewUtils.getBaseActivity(itemView), BotTabListActivity.class);
                    ViewUtils.getBaseActivity(itemView).startActivity(intent);
                } else {
                    Bot bot = bots.get(position);
                    LogUtils.d(TAG, "clicked - " + bot.getName());

                    Intent intent = new Intent(ViewUtils.getBaseActivity(itemView), SingleBotActivity.class);
                    intent.putExtra("botToken", bot.getToken());
                    ViewUtils.getBaseActivity(itemView).startActivity(intent);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.bot_image) {
                int position = getAdapterPosition();

                if (position != getItemCount() - 1) {
                    Bot bot = bots.get(position);

                    if (!botExists(bot)) {
                        return true;
                    }

                    String botToken = bot.getToken();
                    final String[] options = {"\uD83D\uDEAB Delete" };

                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext())
                            .setTitle(bot.getDisplayName())
                            .setCancelable(true);

                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtils.d(BotGrid.class.getSimpleName(),"which one - " + which);
                            if (which == 0){
                                Intent intent = new Intent("bot.delete");
                                intent.putExtra("bot_token", botToken);
                                LocalBroadcastManager.getInstance(itemView.getContext()).sendBroadcast(intent);
                            }
                        }
                    });
                    builder.show();
                }
            }
            return true;
        }
    }
}
