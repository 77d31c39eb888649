package com.pridatec.android.sdk.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.models.Bot;

import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * Grid of bot cells backed by a BotAdapter, whose last cell is the "add bots" tile. It measures
 * to its full height, because it sits inside scroll views, and handles the cell clicks itself: a
 * bot opens its chat, the last cell opens BotTabListActivity, and a long press on a stored bot
 * offers to delete it through the "bot.delete" local broadcast.
 */
public class BotGrid extends GridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "BotGrid";

    public BotGrid(Context context) {
        super(context);
        init();
    }

    public BotGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BotGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expanded: as tall as all rows, so an enclosing scroll view does the scrolling.
        int expandedSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedSpec);
    }

    private boolean isAddTile(int position) {
        return getAdapter() != null && position == getAdapter().getCount() - 1;
    }

    private Context launchContext() {
        Activity activity = ViewUtils.getBaseActivity(this);
        return activity != null ? activity : getContext();
    }

    private void start(Intent intent) {
        Context context = launchContext();
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isAddTile(position)) {
            LogUtils.d(TAG, "btn add clicked");
            start(new Intent(launchContext(), BotTabListActivity.class));
            return;
        }

        Bot bot = (Bot) getAdapter().getItem(position);
        LogUtils.d(TAG, "clicked - " + bot.getName());

        Intent intent;
        try {
            // The host app names its chat activity in the manifest meta-data; without it (or with
            // an unknown class) the SDK's own chat screen opens.
            String className = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.pridatec.android.sdk.single.activity.registered");
            intent = new Intent(launchContext(), Class.forName(className));
        } catch (Exception e) {
            LogUtils.w(TAG, e.getMessage());
            intent = new Intent(launchContext(), SingleBotActivity.class);
        }
        intent.putExtra("botToken", bot.getToken());
        start(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isAddTile(position)) {
            return true;
        }

        Bot bot = (Bot) getAdapter().getItem(position);

        // Only a stored bot can be deleted; cloud bots shown before the user has any are not.
        if (Pridatec.getBotRepository(getContext()).find(ObjectFilters.eq("token", bot.getToken())).firstOrDefault() == null) {
            return true;
        }

        final String botToken = bot.getToken();
        final String[] options = {"\uD83D\uDEAB Delete"};

        new AlertDialog.Builder(launchContext())
                .setTitle(bot.getDisplayName())
                .setCancelable(true)
                .setItems(options, (dialog, which) -> {
                    LogUtils.d(TAG, "which one - " + which);
                    if (which == 0) {
                        Intent intent = new Intent("bot.delete");
                        intent.putExtra("bot_token", botToken);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                })
                .show();
        return true;
    }
}
