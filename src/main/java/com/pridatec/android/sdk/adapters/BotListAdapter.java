/*
 * Lists bots in a RecyclerView with their image, name, description and a rank label. Buttons
 * depend on whether a bot with the same token is already stored in the local bot repository.
 * Stored bots show a say-hi button. Other bots show an add button and a "try" badge, whose text
 * and shape depend on getCredits(). Taps on the row, the add button or the say-hi button all
 * launch one activity class, named by the app's manifest meta-data, with the bot's token as an
 * extra. setBots replaces the list and addBots appends to it, so setBots must have been called
 * first.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.dizitart.no2.util.StringUtils;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.NewBotsListActivity;
import com.pridatec.android.sdk.fragments.BotTabListFragment;
import com.pridatec.android.sdk.fragments.FeaturedBotsListFragment;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.views.BotList;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.dizitart.no2.objects.ObjectRepository;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class BotListAdapter extends RecyclerView.Adapter<BotListAdapter.ViewHolder> {

    private Context context;

    private ArrayList<Bot> bots;

    private ObjectRepository<Bot> botRepository;

    private final static String TAG = BotListAdapter.class.getSimpleName();

    public BotListAdapter (Context context) {
        this.context = context;

        // The repository is obtained with the application context rather than the passed context.
        botRepository = Pridatec.getBotRepository(context.getApplicationContext());
    }

    public void setBots(ArrayList<Bot> bots) {
        this.bots = bots;

        notifyDataSetChanged();
    }

    public void addBots(ArrayList<Bot> bots) {
        // Appends to the current list, so it needs a prior setBots with a non-null list. It
        // redraws every row rather than notifying only the inserted range.
        this.bots.addAll(bots);
        notifyDataSetChanged();
    }

    public boolean areBotsPresentToShow() {
        // False for both a null list and an empty one.
        if (bots != null && bots.size() > 0)
            return true;
        return false;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.singlebot_item_list_view, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Bot bot = bots.get(position);

        // If the image URL fails to load, the view shows the background colour instead.
        GlideApp.with(context).load(bot.getImageUrl()).error(R.color.colorBackground).fitCenter().into(holder.botImage);

        holder.botTitle.setText(bot.getDisplayName());

        // The rank is hidden when the host activity's current fragment is FeaturedBotsListFragment
        // or BotTabListFragment, compared by simple class name. Other hosts leave the rank view as
        // the layout or the previous bind set it.
        if (context instanceof NewBotsListActivity) {
            if (((NewBotsListActivity) context).getCurrentFragment().getClass().getSimpleName()
                    .equals(FeaturedBotsListFragment.class.getSimpleName())
                || ((NewBotsListActivity) context).getCurrentFragment().getClass().getSimpleName()
                        .equals(BotTabListFragment.class.getSimpleName()))

                        holder.tvRank.setVisibility(View.GONE);
            else holder.tvRank.setVisibility(View.VISIBLE);
        }

        // An empty or null description falls back to the "tap to explore" string.
        if (!StringUtils.isNullOrEmpty(bot.getDescription())) {
            holder.botDesc.setText(bot.getDescription());
        }

        else holder.botDesc.setText(context.getString(R.string.tap_to_explore));

        // The repository is queried on each bind, so a bot stored after the list loaded switches
        // to the say-hi button on its next bind.
        if (botExists(bot)) {
            holder.sayHiButton.setVisibility(View.VISIBLE);
            holder.addBotButton.setVisibility(View.GONE);
            holder.newBadge.setVisibility(View.GONE);
        }

        else {
            holder.sayHiButton.setVisibility(View.GONE);
            holder.addBotButton.setVisibility(View.VISIBLE);
            holder.newBadge.setVisibility(View.VISIBLE);

            // A bot with credits gets the "try with ads" text on try_shape. Others get the plain
            // "try" text on the green shape.
            if (bot.getCredits()) {
                holder.newBadge.setBackground(context.getResources().getDrawable(R.drawable.try_shape));
                holder.newBadge.setText(context.getResources().getString(R.string.string_try_with_Ads));
            }
            else {
                holder.newBadge.setText(context.getResources().getString(R.string.string_try));
                holder.newBadge.setBackground(context.getResources().getDrawable(R.drawable.try_shape_green));
                holder.newBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * check whether bot is stored in the local bot repository
     *
     * @param bot instance of bot
     * @return true if a bot with the same token is stored
     */
    private boolean botExists(Bot bot) {
        // Matches on token only, so any stored bot with the same token counts as present.
        return botRepository.find(ObjectFilters.eq("token", bot.getToken())).firstOrDefault() != null;
    }

    @Override
    public int getItemCount() {
        return bots == null ? 0 : bots.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CircleImageView botImage;

        public TextView newBadge;

        public TextView botTitle, botDesc, tvRank;

        private MaterialButton sayHiButton, addBotButton;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            this.botImage = itemView.findViewById(R.id.bot_image);

            this.newBadge = itemView.findViewById(R.id.new_badge);

            this.botTitle = itemView.findViewById(R.id.bot_name);

            this.botDesc = itemView.findViewById(R.id.bot_description);
            this.addBotButton = itemView.findViewById(R.id.add_bot_btn);

            this.sayHiButton = itemView.findViewById(R.id.sayhi_btn);

            this.tvRank = itemView.findViewById(R.id.tvRank);

            // One listener serves the row, the add button and the say-hi button. onClick filters
            // by view id, so the row's root view must carry the id bot_list_item for row taps to
            // do anything.
            itemView.setOnClickListener(this);

            addBotButton.setOnClickListener(this);
            sayHiButton.setOnClickListener(this);
        }

        private void launchBot(Bot model) {
            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                // The target activity's class name comes from this application meta-data key and
                // is loaded with Class.forName. Any failure is caught below and only logged under
                // "launch_sba_bot_list_error": missing meta-data, a null name or a class that
                // cannot be found.
                String className = appInfo.metaData.getString("com.pridatec.android.sdk.single.activity.registered");

                Intent intent = new Intent(context, Class.forName(className));

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                intent.putExtra("botToken", model.getToken());

                context.startActivity(intent);
            }
            catch (Exception ex) {
                LogUtils.e(context, TAG, ex.getMessage(), "launch_sba_bot_list_error");
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_bot_btn || v.getId() == R.id.bot_list_item ||
                    v.getId() == R.id.sayhi_btn) {
                // getAdapterPosition() gives the row's current position at click time rather than
                // the position it was bound at.
                Bot model = bots.get(getAdapterPosition());
                LogUtils.d(BotList.class.getSimpleName(),"clicked - "+model.getName());

                launchBot(model);
            }
        }
    }
}
