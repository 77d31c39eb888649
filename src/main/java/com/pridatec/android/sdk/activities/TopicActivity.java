/*
 * Shows a FeedFragment for one topic under a custom toolbar with an up button. onCreate reads the
 * tag and botToken extras into fields, places the fragment in flTopic, and sets the toolbar title
 * to the tag; getBotToken and getTag expose those fields.
 */
package com.pridatec.android.sdk.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.FeedFragment;

public class TopicActivity extends BaseActivity {

    private static final String TAG = "TopicActivity";
    public Toolbar toolbar;
    public String botToken;
    private String tag;

    /**
     * The toolbar and its title view are looked up together only while toolbar is null, as on the
     * single call from onCreate. The action bar setup is posted to the toolbar's queue and uses
     * that title view.
     */
    private void setupToolbar(String title) {

        TextView mTitle = null;
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbarA);
            mTitle = toolbar.findViewById(R.id.toolbar_title);
        }

        TextView finalMTitle = mTitle;
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null) {
                    if (getSupportActionBar() == null) {
                        setSupportActionBar(toolbar);
                    }
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                        finalMTitle.setText(title);

                        ActionBar actionBar = getSupportActionBar();

                        if (actionBar != null) {
                            actionBar.setDisplayHomeAsUpEnabled(true);
                            actionBar.setDisplayShowHomeEnabled(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Bundle extras = getIntent().getExtras();
        // The extras must be present. A missing tag gives null rather than the text "null", and
        // that null becomes the toolbar title.
        tag = java.util.Objects.toString(extras.getCharSequence("tag"), null);
        botToken = extras.getString("botToken");

        // The fragment gets no arguments; the token and tag stay on the activity behind the
        // getters.
        Fragment fr = new FeedFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.flTopic, fr).commit();

        setupToolbar(tag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle onClick for home button here
        if (item.getItemId() == android.R.id.home) {
            // handle close button click here
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Overrides BaseActivity's getter with the token taken from this activity's extras.
     */
    @Override
    public String getBotToken() {
        return botToken;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
