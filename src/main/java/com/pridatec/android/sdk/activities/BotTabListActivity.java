package com.pridatec.android.sdk.activities;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.BotTabListFragment;

/**
 * The "add bots" browser: BotTabListFragment on a screen of its own, opened from the grid's add tile.
 */
public class BotTabListActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lists_title_browse;
    }

    @Override
    protected Fragment createFragment() {
        return new BotTabListFragment();
    }
}
