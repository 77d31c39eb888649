/*
 * Base for screens that host a single fragment. Subclasses supply the title resource and build the
 * fragment. onCreate sets up the toolbar and places the fragment in host_fragment_frame on first
 * creation only.
 */
package com.pridatec.android.sdk.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;

/**
 * A screen that shows one fragment under a toolbar with a title and a back arrow.
 */
public abstract class FragmentHostActivity extends BaseActivity {

    /**
     * A string resource id, used as the action bar title.
     */
    protected abstract int getTitleRes();

    /**
     * Called only when there is no saved state, so it should return a freshly built fragment with
     * its arguments each time.
     */
    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);

        Toolbar toolbar = findViewById(R.id.host_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getTitleRes());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.host_fragment_frame, createFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home; it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
