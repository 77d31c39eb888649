package com.pridatec.android.sdk.activities;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.FeaturedBotsListFragment;

/**
 * The featured bots (FeaturedBotsListFragment) on a screen of their own, opened from the drawer.
 */
public class FeaturedBotsListActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lists_title_featured;
    }

    @Override
    protected Fragment createFragment() {
        return new FeaturedBotsListFragment();
    }
}
