package com.pridatec.android.sdk.activities;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.TrendingBotsListFragment;

/**
 * The trending bots (TrendingBotsListFragment) on a screen of their own, opened from the drawer.
 */
public class TrendingBotsListActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lists_title_trending;
    }

    @Override
    protected Fragment createFragment() {
        return new TrendingBotsListFragment();
    }
}
