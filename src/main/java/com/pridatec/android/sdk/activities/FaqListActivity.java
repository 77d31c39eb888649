package com.pridatec.android.sdk.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.FaqListFragment;

/**
 * FAQ screen. AboutUsFragment names the asset file in the "FaqFileKey" extra; FaqListFragment
 * reads it from its "FaqFileDataKey" argument, so the key is bridged here.
 */
public class FaqListActivity extends FragmentHostActivity {

    @Override
    protected int getTitleRes() {
        return R.string.lists_title_faq;
    }

    @Override
    protected Fragment createFragment() {
        Bundle args = new Bundle();
        args.putString("FaqFileDataKey", getIntent().getStringExtra("FaqFileKey"));
        Fragment fragment = new FaqListFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
