/*
 * Fills a grid or list cell with one bot from a fixed array, with the layout chosen by the
 * ViewType given to the constructor. The last position is never drawn as a bot. It becomes an "add
 * bots" cell whose icon is tinted with the accent colour, so the caller's array needs a final
 * entry reserved for that slot. getCount returns the full array length while that index never
 * reads bots[i]. Other cells show the bot's name and image. Layouts that include a badge view also
 * get the count of unread messages for that bot's token from the message repository.
 */
package com.pridatec.android.sdk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.dizitart.no2.util.StringUtils;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.models.Bot;
import com.nex3z.notificationbadge.NotificationBadge;

import de.hdodenhof.circleimageview.CircleImageView;

import org.dizitart.no2.objects.filters.ObjectFilters;

public class BotAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater inflater;

    private final Bot[] bots;

    public BotAdapter(Context context, Bot[] bots, ViewType viewType) {
        this.mContext = context;
        this.bots = bots;
        this.type = viewType;
    }

    public enum ViewType {
        GRID,
        LIST
    }

    private ViewType type;

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled views are reused as they are. A new one is inflated only when convertView is
        // null, using the grid or list layout that matches the type.
        if (view == null) {
            inflater = LayoutInflater.from(mContext);
            if (type == ViewType.GRID)
                view = inflater.inflate(R.layout.singlebot_item_grid_view, parent, false);
            else if (type == ViewType.LIST)
                view = inflater.inflate(R.layout.singlebot_item_list_view_layout, parent, false);
        }

        // Either image view may be absent depending on the layout, which is why every later use is
        // null-checked.
        ImageView imageView = view.findViewById(R.id.bot_image);

        CircleImageView circleImageView = view.findViewById(R.id.bot_image_circle);

        TextView botName = view.findViewById(R.id.bot_name);

        // For example, with 4 entries positions 0 to 2 show bots and position 3 shows the "add
        // bots" cell.
        if (i == (this.getCount() - 1)) {

            Drawable drawable = null;

            if (imageView != null)
                drawable = imageView.getDrawable();

            // When a layout has both image views, the circle view's drawable is the one tinted.
            if (circleImageView != null)
                drawable = circleImageView.getDrawable();

            if (drawable != null) {
                if (imageView != null)
                    DrawableCompat.setTintList(drawable,
                            ContextCompat.getColorStateList(imageView.getContext(), R.color.colorAccentButton));

                if (circleImageView != null)
                    DrawableCompat.setTintList(drawable,
                            ContextCompat.getColorStateList(circleImageView.getContext(), R.color.colorAccentButton));
            }

            botName.setText(R.string.add_bots);

        } else {
            Bot bot = bots[i];

            // Only layouts that contain the badge view reach this block. It first resets the image
            // to the launcher icon, so a recycled cell does not show the previous bot while the
            // new image loads.
            if (view.findViewById(R.id.badge) != null) {
                NotificationBadge badge = view.findViewById(R.id.badge);

                if (circleImageView != null)
                    circleImageView.setImageResource(R.mipmap.ic_launcher);

                if (imageView != null)
                    imageView.setImageResource(R.mipmap.ic_launcher);

                botName.setText(bot.getDisplayName());

                // Counts the stored messages whose botToken equals this bot's token and whose
                // unread flag is true; that count is the badge number.
                int count = Pridatec.getMessageRepository(view.getContext()).find(ObjectFilters.and(ObjectFilters.eq("botToken",
                        bot.getToken()),
                                ObjectFilters.eq("unread",
                                        true)))
                                        .size();

                // A count of zero is written explicitly, so a reused cell does not keep the
                // previous bot's badge number.
                if (count > 0)
                    badge.setNumber(count);
                else badge.setNumber(0);
            }

            // Remote images load only for a non-empty URL; otherwise the launcher icon is loaded,
            // so a reused view keeps no image of the bot it showed before.
            if (!StringUtils.isNullOrEmpty(bot.getImageUrl())) {
                if (imageView != null) {
                    GlideApp.with(view).load(bot.getImageUrl())
                            .error(R.mipmap.ic_launcher)
                            .into(imageView)
                            .clearOnDetach();
                }

                // The circle view uses a background colour as its error image, while the plain
                // image view falls back to the launcher icon.
                if (circleImageView != null)
                    GlideApp.with(view)
                            .load(bot.getImageUrl())
                            .error(R.color.colorBackground)
                            .fitCenter()
                            .into(circleImageView)
                            .clearOnDetach();
            } else {
                if (imageView != null)
                    GlideApp.with(view).load(R.mipmap.ic_launcher).into(imageView);

                if (circleImageView != null)
                    GlideApp.with(view).load(R.mipmap.ic_launcher).into(circleImageView);
            }

            // The name is set again outside the badge block, so layouts without a badge also get
            // it.
            botName.setText(bot.getDisplayName());
        }

        return view;
    }

    @Override
    public int getCount() {
        return bots.length;
    }

    @Override
    public Object getItem(int i) {
        return bots[i];
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change if the array order changes.
        return i;
    }
}
