package com.pridatec.android.sdk.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.FaqListFragment;

/**
 * FAQ screen. AboutUsFragment names the asset file in the "FaqFileKey" extra; FaqListFragment
 * reads it from its "FaqFileDataKey" argument, so the key is bridged here.
 */
public class FaqListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = findViewById(R.id.host_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.lists_title_faq);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.host_fragment_frame, faqFragment())
                    .commit();
        }
    }

    private Fragment faqFragment() {
        Bundle args = new Bundle();
        args.putString("FaqFileDataKey", getIntent().getStringExtra("FaqFileKey"));
        Fragment fragment = new FaqListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
