/*
 * Hosts the bot list tabs. A bottom navigation bar swaps fragments into one frame through
 * loadFragment, which also records the current fragment, and the toolbar is shown only on the
 * browse tab. Across recreation, onSaveInstanceState stores a flag and the current fragment's
 * simple class name, and onCreate uses them to skip loading the first tab again and to rebuild the
 * currFrag reference. onResume also routes deep links: it reads a bot token or name from the
 * intent and starts the host app's registered single-bot activity, falling back to
 * SingleBotActivity.
 */
package com.pridatec.android.sdk.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.dizitart.no2.util.StringUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.AboutUsFragment;
import com.pridatec.android.sdk.fragments.BotTabListFragment;
import com.pridatec.android.sdk.fragments.FeaturedBotsListFragment;
import com.pridatec.android.sdk.fragments.NewBotsListFragment;
import com.pridatec.android.sdk.fragments.TrendingBotsListFragment;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.AboutUs;

public class NewBotsListActivity extends BaseActivity {

    private static final String TAG = "NewBotsListActivity";
    private static final String ABOUT_US_KEY = "aboutUSContent";
    public Toolbar toolbar;
    /**
     * Last fragment passed to loadFragment or rebuilt from saved state, and null when nothing
     * matched. It is saved by class name and returned by getCurrentFragment.
     */
    private Fragment currFrag;
    /**
     * Passed to AboutUsFragment as a parcelable argument under ABOUT_US_KEY; it is set only
     * through setAboutUsObject.
     */
    private AboutUs aboutUsObject;

    private void hideToolbar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    /**
     * Maps a saved simple class name back to a new fragment of that class, only to restore the
     * currFrag reference; it commits no transaction. An empty or unknown name, such as the empty
     * string saved when currFrag was null, leaves currFrag unchanged.
     */
    private void initializeCurrFrag(String currFragClassName) {
        if (currFragClassName.equals(BotTabListFragment.class.getSimpleName()))
            currFrag = new BotTabListFragment();
        else if (currFragClassName.equals(AboutUsFragment.class.getSimpleName()))
            currFrag = new AboutUsFragment();
        else if (currFragClassName.equals(TrendingBotsListFragment.class.getSimpleName()))
            currFrag = new TrendingBotsListFragment();
        else if (currFragClassName.equals(NewBotsListFragment.class.getSimpleName()))
            currFrag = new NewBotsListFragment();
        else if (currFragClassName.equals(FeaturedBotsListFragment.class.getSimpleName()))
            currFrag = new FeaturedBotsListFragment();
    }

    /**
     * Replaces whatever is in new_botListFrame. The navigation listener returns this value, so a
     * null fragment from an unknown item id gives false, the tab is not selected, and currFrag
     * becomes null.
     */
    private boolean loadFragment(Fragment frag) {
        currFrag = frag;
        // load fragment
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.new_botListFrame, frag).commit();
            return true;
        }
        return false;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.new_toolbar);

        // ===== Set up the Action Bar ======
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(false);
                getSupportActionBar().setDisplayUseLogoEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setSubtitle("New List Apps");
            }
        }
    }

    private void setupToolbarForBrowse() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setSubtitle("Browse AI");
        }
    }

    private void showToolbar() {
        if (getSupportActionBar() != null)
            getSupportActionBar().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bots_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setupToolbar();

        BottomNavigationView navView = findViewById(R.id.bottom_navigation_view);
        boolean isUiRecreated = false;

        //hide toolbar on create
        hideToolbar();

        // After recreation the saved flag is true, so the first tab is not loaded again.
        if (savedInstanceState != null) {
            isUiRecreated = savedInstanceState.getBoolean("isUiRecreated");
            String currFragClass = savedInstanceState.getString("currentFragment");
            initializeCurrFrag(currFragClass);
        }

        //if no history in backstack, start fresh
        if (!isUiRecreated)
            loadFragment(new NewBotsListFragment());

        //remove the settings tab if about us data is null
        if (aboutUsObject == null)
            navView.getMenu().removeItem(R.id.nav_settings);

        // Each tap creates a new fragment instance. Only the browse tab shows the toolbar and
        // gives it the Browse AI subtitle.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment = null;
                int itemId = item.getItemId();
                if (itemId == R.id.nav_browse) {
                    fragment = new BotTabListFragment();
                    //show toolbar only for browse
                    showToolbar();
                    //update toolbar
                    setupToolbarForBrowse();
                } else if (itemId == R.id.nav_myapps) {
                    fragment = new NewBotsListFragment();
                    //hide toolbar for other tabs
                    hideToolbar();
                } else if (itemId == R.id.nav_featured) {
                    fragment = new FeaturedBotsListFragment();
                    hideToolbar();
                } else if (itemId == R.id.nav_trending) {
                    fragment = new TrendingBotsListFragment();
                    hideToolbar();
                } else if (itemId == R.id.nav_settings) {
                    fragment = new AboutUsFragment();
                    Bundle data = new Bundle();
                    data.putParcelable(ABOUT_US_KEY, aboutUsObject);
                    fragment.setArguments(data);
                    hideToolbar();
                }
                return loadFragment(fragment);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the following onResume read the new deep-link data.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle onClick for home button here
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        // check with uri, parse values and redirect to specific bot
        Intent appLinkIntent = getIntent();
        if (appLinkIntent != null) {
            Uri appLinkData = appLinkIntent.getData();
            // Both start empty, so the URI is consulted only when neither extra was given.
            String token = "";
            String name = "";

            if (appLinkIntent.hasExtra("token"))
                token = appLinkIntent.getStringExtra("token");

            if (appLinkIntent.hasExtra("name"))
                name = appLinkIntent.getStringExtra("name");

            //handle uri, in case no extras found
            if (token != null && token.isEmpty() && name != null && name.isEmpty() && appLinkData != null) {
                name = appLinkData.getLastPathSegment();
                //strip any slashes from the name
                if (name != null && name.contains("/"))
                    name = name.replace("/", "");
                LogUtils.d(TAG, "trying to parse intent with name: " + name);
            }

            // DONE marks an intent that was already routed, so returning to this activity does not
            // open the bot again.
            if (!appLinkIntent.getBooleanExtra("DONE", false)) {
                if (!StringUtils.isNullOrEmpty(token) || !StringUtils.isNullOrEmpty(name)) {
                    LogUtils.d(TAG, "got a new intent with token: " + token + ", name: " + name);
                    // launch view
                    try {
                        // allow host app to handle info request
                        ApplicationInfo ai = getPackageManager().getApplicationInfo(getApplication().getPackageName(),
                                PackageManager.GET_META_DATA);
                        // The host app names its own single-bot activity in a manifest meta-data
                        // entry. A missing entry or a class that cannot be loaded throws and drops
                        // into the fallback below.
                        Bundle bundle = ai.metaData;
                        String mClassName = bundle.getString("com.pridatec.android.sdk.single.activity.registered");

                        Intent i = new Intent(this, Class.forName(mClassName));
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Token wins over name: when both are set, only botToken is passed.
                        if (!token.isEmpty())
                            i.putExtra("botToken", token);
                        else
                            i.putExtra("name", name);

                        startActivity(i);

                    } catch (Exception e) {
                        LogUtils.w(TAG, e.getMessage());

                        Intent i = new Intent(this, SingleBotActivity.class);
                        if (!token.isEmpty())
                            i.putExtra("botToken", token);
                        else
                            i.putExtra("name", name);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }

                // The DONE flag is set and the activity's intent is cleared. A later onResume then
                // finds no intent and skips routing until onNewIntent sets a new one.
                appLinkIntent.putExtra("DONE", true);
                setIntent(null);

            } else {
                setIntent(appLinkIntent);
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag tells onCreate that this is a recreation. The class name, or an empty string
        // when currFrag is null, feeds initializeCurrFrag.
        outState.putBoolean("isUiRecreated", true);
        String className = currFrag == null ? "" : currFrag.getClass().getSimpleName();
        outState.putString("currentFragment", className);
    }

    public Fragment getCurrentFragment() {
        return currFrag;
    }

    /**
     * This affects only later settings-tab taps; onCreate has already removed the tab if this
     * object was still null then.
     */
    public void setAboutUsObject(AboutUs obj) {
        this.aboutUsObject = obj;
    }
}
