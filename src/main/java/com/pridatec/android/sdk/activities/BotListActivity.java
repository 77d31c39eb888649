package com.pridatec.android.sdk.activities;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.BotTabListFragment;

/**
 * The explore list (BotTabListFragment), opened from the drawer's explore item.
 */
public class BotListActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lists_title_explore;
    }

    @Override
    protected Fragment createFragment() {
        return new BotTabListFragment();
    }
}
