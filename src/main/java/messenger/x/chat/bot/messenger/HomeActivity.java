/*
 * Hosts the main screen: a navigation drawer whose items open SDK list screens, web pages,
 * settings and history clearing, plus a toolbar search that looks up bots over the network and
 * shows them as dropdown suggestions. initHomeScreen, run from onCreate, binds the views, sets up
 * the drawer toggle, creates the main-thread handler, requests a one-time home-screen shortcut and
 * handles any url extra in the launch intent. Typing in the search view calls searchBots, which
 * enqueues a lookup; its callback fills a MatrixCursor for the suggestion adapter and the bots
 * list in the same order, so a clicked suggestion position also indexes bots. lastQuery ties each
 * accepted answer to the newest query, and onNewIntent sends later intents through the same url
 * handling.
 */
package messenger.x.chat.bot.messenger;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.eggheadgames.aboutbox.activity.AboutActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.FeaturedBotsListActivity;
import com.pridatec.android.sdk.activities.TrendingBotsListActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;

import java.util.ArrayList;
import java.util.List;

import messenger.x.chat.bot.messenger.release.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends BaseActivity {

    /**
     * Bound in initHomeScreen from the layout; the drawer toggle and CloseDrawerTask both act on
     * it.
     */
    public DrawerLayout drawerLayout;
    
    public Toolbar toolbar;
    
    public NavigationView navigationView;

    /**
     * Links the drawer to the toolbar's home button; onOptionsItemSelected passes clicks to it
     * before the base class sees them.
     */
    public ActionBarDrawerToggle drawerToggle;
    
    public ScrollView scrollView;
    
    public Intent launchIntent;
    
    /**
     * Bots of the latest accepted lookup, kept in the same order as the suggestion cursor's rows
     * so a suggestion position is also an index here; emptied when the search closes or a
     * suggestion is picked.
     */
    public List<Bot> bots = new ArrayList<>();

    /** The query of the latest lookup. Only its answer is shown. */
    private volatile String lastQuery;

    /**
     * Column layout shared by the empty cursor given to the adapter in onCreateOptionsMenu and by
     * each result cursor: row id, display name, description and image URL.
     */
    public final String[] cursorColumns = new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1};

    /**
     * Main-looper handler, assigned only in initHomeScreen; lookup callbacks and suggestion clicks
     * post their UI work through it via getMainHandler.
     */
    public Handler mainHandler;

    public SearchView searchView;
    
    /**
     * Text field inside searchView, looked up in onCreateOptionsMenu; it may be null if that id
     * isn't found, hence the null checks wherever it is used.
     */
    public SearchView.SearchAutoComplete searchAutoComplete;

    public AdView bannerAd;

    /**
     * Returns a BitmapDrawable's own bitmap when it has one; otherwise draws the drawable onto a
     * new ARGB_8888 bitmap of its intrinsic size, e.g. 48x48 for a 48x48 vector, or 1x1 when
     * either intrinsic dimension is zero or negative, as for drawables with no fixed size.
     */
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap = (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
                ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, or the drawable would draw at whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Runs for each drawer menu click; the drawer close is posted rather than run directly, so it
     * happens after the click is handled, and returning false means NavigationView does not mark
     * the clicked item as selected.
     */
    private boolean onDrawerItemSelected(MenuItem menuItem) {
        //close navigation drawer
        if (drawerLayout != null) {
            drawerLayout.post(new CloseDrawerTask(this));
        }

        switch (menuItem.getItemId()) {

            case R.id.create_character:
            {
                LogUtils.d("HomeActivity", "open portal");
                ChromeTabUtils.getInstance(HomeActivity.this).open("https://portal.examplechat.example", true);
                break;
            }

            case R.id.featured_apps: {
                LogUtils.d("HomeActivity", "open featured screen");
                openFeaturedApps();
                break;
            }

            case R.id.trending_apps: {
                LogUtils.d("HomeActivity", "open trending screen");
                openTrendingApps();
                break;
            }

            // Builds the store's subscription page address from the sku string resource and this
            // package name, then opens it in a custom tab.
            case R.id.subscriptions: {
                LogUtils.d("HomeActivity", "open subscription settings");
                String subUrl = "https://play.google.com/store/account/subscriptions?sku=" + 
                        getApplicationContext().getString(R.string.sub_sku_string) + 
                        "&package=" + 
                        getPackageName();
                ChromeTabUtils.getInstance(this).open(subUrl, true);
                break;
            }

            case R.id.website: {
                LogUtils.d("HomeActivity", "open website");
                ChromeTabUtils.getInstance(this).open(getString(R.string.website), true);
                break;
            }

            case R.id.clear_all: {
                LogUtils.d("HomeActivity", "clear all conversations");
                // Delegates clearing of stored conversations to the SDK.
                Pridatec.clearHistory(this);
                break;
            }

            case R.id.about_us: {
                // A failure to start the about screen is caught and shown as a short toast instead
                // of ending the activity.
                try {
                    AboutActivity.launch(this);
                } catch (Exception ex) {
                    LogUtils.e(this, "HomeActivity", "error launching about activity");
                    Toast.makeText(this, "Oops, an error occured while processing...", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            // This item opens nothing; the posted drawer close is its only effect.
            case R.id.mybots:
            {
                LogUtils.d("HomeActivity", "close drawer");
                break;
            }

            case R.id.settings: {
                openAppSettings();
                break;
            }

            case R.id.explore: {
                LogUtils.d("HomeActivity", "open explore");
                openExplore();
                break;
            }

            default: {
                break;
            }
        }

        return false;
    }

    /**
     * Close handler for the search view: empties bots, hides the dropdown, and returns false so
     * SearchView still does its default clear-and-collapse.
     */
    private boolean clearSuggestions() {
        bots.clear();
        if (searchAutoComplete != null) {
            searchAutoComplete.dismissDropDown();
        }
        return false;
    }

    /**
     * Clicking the search icon runs a lookup with empty text, so suggestions can appear before
     * anything is typed; the text listener never does this because it skips empty text.
     */
    private void onSearchIconClicked(View view) {
        LogUtils.d("HomeActivity", "search icon clicked");
        searchBots("");
    }

    /**
     * Shows the subscriptions drawer item only for premium users; called from initHomeScreen and
     * does nothing before navigationView is bound.
     */
    public void updateSubscriptionMenuVisibility() {
        if (navigationView != null) {
            LogUtils.d("HomeActivity", "initializing navigation view");
            MenuItem subItem = navigationView.getMenu().findItem(R.id.subscriptions);
            boolean isPremium = Pridatec.isPremium(this);
            boolean billingEnabled = Pridatec.isBillingEnabled();
            
            if (subItem != null) {
                subItem.setVisible(isPremium);
            }
        }
    }

    /**
     * Stores the flag that isShortcutCreated reads, so the shortcut request in initHomeScreen is
     * not repeated on later launches.
     */
    public void markShortcutCreated() {
        if (Pridatec.getSharedPreferences(this) != null) {
            SharedPreferences.Editor editor = Pridatec.getSharedPreferences(this).edit();
            editor.putBoolean("shortcut", true);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * API 26+ path: asks the launcher to pin a shortcut that reopens this activity as a launcher
     * main intent; nothing happens when pinning isn't supported, and no result callback is passed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void requestPinShortcut() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

        if (shortcutManager.isRequestPinShortcutSupported()) {
            //create intent
            Intent shortcutIntent = new Intent(getApplicationContext(), HomeActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // The fixed id identifies the shortcut, so repeated requests refer to the same one.
            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, "HomeActivity").setShortLabel(getString(R.string.app_name)).setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher)).setIntent(shortcutIntent).build();

            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
        }
    }

    /**
     * Called from onPause so the soft keyboard doesn't stay up once the screen leaves the
     * foreground.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();

        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Must run before anything that uses the bound views or mainHandler; onCreate calls it once
     * and only logs an exception, so fields set after the failing step stay null.
     */
    public final void initHomeScreen() {
        LogUtils.d("HomeActivity", "initializing home screen");

        // The content view must be set before the findViewById calls below can find anything.
        setContentView(R.layout.activity_main_gg);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        drawerLayout = findViewById(R.id.root_view);
        navigationView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolBarForNavigationDrawer);
        progressIndicator = findViewById(R.id.linear_progress_indicator);

        // The toolbar becomes the action bar before the toggle is built on it, so the toggle icon
        // and getSupportActionBar below both refer to this toolbar.
        setSupportActionBar(toolbar);

        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.open_drawer,
                R.string.close_drawer);

        scrollView = findViewById(R.id.main_scroll_view);
        
        //Updates animation of the menu items
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState sets the toggle icon to match the drawer's current open or closed state.
        drawerToggle.syncState();

        updateSubscriptionMenuVisibility();

        //initialize handlers
        mainHandler = new Handler(Looper.getMainLooper());

        //Handle Navigation Item Click
        navigationView.setNavigationItemSelectedListener(menuItem -> onDrawerItemSelected(menuItem));

        if (drawerLayout.getRootView() != null) {
            drawerLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.colorBackground));
        }

        // Kept only for the log below; handleIntentUrl at the end reads getIntent again.
        launchIntent = getIntent();

        if (launchIntent != null) {
            LogUtils.d("HomeActivity", "found intent with: " + launchIntent.getAction() + ", data: " + launchIntent.getData());
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The shortcut is requested only while the stored flag is unset and the SDK has a
        // non-empty user id; the flag is set right after the request, whatever the launcher does,
        // and any exception is logged so screen setup still finishes.
        try {
            //create shortcut
            if (!isShortcutCreated() && Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requestPinShortcut();
                } else {
                    createLegacyShortcut();
                }

                markShortcutCreated();
                LogUtils.d("HomeActivity", "shortcut created");
            } else {
                LogUtils.d("HomeActivity", "shortcut exists or user isn't initialized");
            }
        } catch (Exception ex) {
            LogUtils.e(this, "HomeActivity", "error: " + ex.getMessage(), "error_creating_shortcut");
        }

        // Runs last so a url extra in the launch intent is handled once the screen is ready.
        handleIntentUrl(getIntent());
    }

    /**
     * Starts an async lookup for query; a null query or missing bot service does nothing, and no
     * connection shows a toast. Empty text is looked up too, and analytics records it as a click
     * rather than a search.
     */
    public final void searchBots(String query) {

        if (query != null && getBotService() != null) {
            if (Pridatec.isConnected()) {
                // A new cursor for each lookup; the callback fills it and hands it to the adapter,
                // which replaces the previous one.
                MatrixCursor cursor = new MatrixCursor(cursorColumns);
                // Set before enqueueing so the callback can compare: typing "c" then "ca" leaves
                // lastQuery as "ca", and the "c" answer is ignored if it returns later.
                lastQuery = query;
                LogUtils.d("HomeActivity", "querying for bots for query: " + (query.isEmpty() ? "empty string" : query));

                if (!query.isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("query", query);
                    FirebaseAnalyticsHelper.getInstance(this).sendEvent("lookup_search", bundle);
                } else {
                    FirebaseAnalyticsHelper.getInstance(this).sendEvent("lookup_click", null);
                }

                getBotService().lookupBots(query, 15, 0).enqueue(new Callback<List<Bot>>() {
                    @Override
                    public void onResponse(Call<List<Bot>> call, Response<List<Bot>> response) {
                        // Unsuccessful responses, responses arriving before the activity is
                        // initialized, or answers to an earlier query are dropped without any
                        // message.
                        if (response.isSuccessful() && Pridatec.isActivityInitialized() && query.equals(lastQuery)) {
                            try {
                                // bots is emptied only when an answer is accepted, so a dropped
                                // stale answer leaves the list matching the suggestions still on
                                // screen.
                                bots.clear();

                                List<Bot> result = response.body();

                                if (result != null && result.size() > 0) {
                                    // Row id is the loop index and the same bot is appended to
                                    // bots, so three results give rows "0", "1", "2" matching
                                    // bots.get(0) to bots.get(2), and a click at position 1 opens
                                    // bots.get(1).
                                    for (int i = 0; i < result.size(); i++) {
                                        String[] row = {Integer.toString(i), result.get(i).getDisplayName(), result.get(i).getDescription(), result.get(i).getImageUrl()};
                                        cursor.addRow(row);
                                        bots.add(result.get(i));
                                    }
                                }

                                LogUtils.d("HomeActivity", "found " + cursor.getCount() + " matching chat apps");

                                // Adapter and dropdown changes go through the main handler; an
                                // empty result still swaps in an empty cursor, which clears the
                                // old suggestions.
                                getMainHandler(HomeActivity.this).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.d("HomeActivity", "found matching bots, resetting cursor");

                                        try {
                                            searchView.getSuggestionsAdapter().changeCursor(cursor);

                                            if (searchAutoComplete != null) {
                                                searchAutoComplete.showDropDown();
                                            }
                                        } catch (Exception ex) {
                                            LogUtils.e(HomeActivity.this, "HomeActivity", ex.getMessage(), "error_loading_chat_apps");
                                        }

                                    }
                                });
                            } catch (Exception ex) {

                                // Errors while building the rows show the same connection toast as
                                // a network failure.
                                LogUtils.e(HomeActivity.this, "HomeActivity", "error_bot_search", "error in fetching bots from service: " + ex.getMessage());

                                getMainHandler(HomeActivity.this).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(HomeActivity.this, "Oops, please check your internet connection...", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Bot>> call, Throwable t) {
                        // Unlike onResponse, a failure is reported for any query, not only the
                        // latest one.
                        LogUtils.e(HomeActivity.this, "HomeActivity", "error_bot_search_failure", "failure fetching bots from service: " + t.getMessage());

                        getMainHandler(HomeActivity.this).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HomeActivity.this, "Oops, please check your internet connection...", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            } else {
                Toast.makeText(this, "Oops, please check your internet connection...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads a "url" extra; a url containing the app's own link domain opens a bot named by its
     * path with every slash removed, e.g. "/helper" gives "helper" and "/a/b" gives "ab", and any
     * other url opens in a custom tab. Missing extras or an empty url do nothing.
     */
    public final void handleIntentUrl(Intent launchIntent) {        
        if (launchIntent != null && launchIntent.getExtras() != null) {
            String url = launchIntent.getExtras().getString("url", "");
            if (url != null && !url.isEmpty()) {
                LogUtils.d("HomeActivity", "processing intent with url: " + url);

                if (url.contains("examplechat.example/")) {
                    try {
                        Uri linkUri = Uri.parse(url);

                        String path = linkUri.getPath();
                        if (!path.isEmpty()) {
                            Pridatec.launchBotByName(this, path.replaceAll("/", ""));
                        }
                    } catch (Exception ex) {
                        LogUtils.e(HomeActivity.this, "HomeActivity", ex.getMessage(), "error_in_open_bot_via_fb");
                    }
                } else {
                    
                    ChromeTabUtils.getInstance(this).open(url, true);
                }
            }
        }
    }

    public final void openExplore() {
        startActivity(new Intent(this, BotListActivity.class));
    }

    public final void openFeaturedApps() {
        startActivity(new Intent(this, FeaturedBotsListActivity.class));
    }

    /**
     * Opens the system app-details settings page for this package; a failure to start it is only
     * logged.
     */
    public final void openAppSettings() {
        try {
            final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            LogUtils.e(this, "HomeActivity", e.getMessage());
        }
    }

    public final void openTrendingApps() {
        startActivity(new Intent(this, TrendingBotsListActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // Only request code 1002 is checked; the log text calls it an update flow, and any result
        // other than RESULT_OK shows a toast before the result is passed on to the base class.
        if (requestCode == 1002) {
            if (resultCode != RESULT_OK) {
                LogUtils.d("HomeActivity", "Update flow failed! Result code: " + resultCode);
                Toast.makeText(this, "Oops, error occurred while fetching a new update...", Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and the setContentView in initHomeScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);

        try {
            this.initHomeScreen();
        } catch (Exception ex) {
            LogUtils.e(this, "HomeActivity", "error in intializing, message: " + ex.getMessage());    
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the search menu and wires the SearchView with its suggestion adapter and its
        // click, close, icon and text listeners.
        getMenuInflater().inflate(R.menu.search, menu);

        // An existing searchView is reused; if the menu item yields none, setup cannot go on, so
        // the exception below stops it.
        if (searchView == null) {
            searchView = (SearchView) menu.findItem(R.id.action_main_menu_search).getActionView();
        }

        if (searchView == null) {
            throw new RuntimeException("Invalid Initialization, Search View is missing");
        }

        searchView.setQueryHint(getString(R.string.search_str));
        // The adapter starts on an empty cursor with the shared columns; searchBots later swaps in
        // filled cursors through changeCursor.
        MatrixCursor cursor = new MatrixCursor(cursorColumns);
        SearchAdapter cursorAdapter = new SearchAdapter(this, cursor, 0);
        searchView.setSuggestionsAdapter(cursorAdapter);
        searchView.setSubmitButtonEnabled(false);

        searchAutoComplete = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (searchAutoComplete != null) {
            searchAutoComplete.setThreshold(0);
        }

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // The bot is read before bots is cleared; an out-of-range position throws and is
                // only logged.
                try {
                    
                    Bot bot = bots.get(position);

                    if (searchAutoComplete != null) {
                        searchAutoComplete.dismissDropDown();
                    }

                    bots.clear();

                    // On the main handler: clears and collapses the search, records the pick, then
                    // opens BotActivity with the bot's token and name as extras.
                    getMainHandler(HomeActivity.this).post(new Runnable() {
                        @Override
                        public void run() {
                            if (bot != null) {
                                searchView.setQuery("", false);
                                MenuItem item = menu.findItem(R.id.action_main_menu_search);

                                if (item != null) {
                                    item.collapseActionView();
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("name", bot.getName());
                                FirebaseAnalyticsHelper.getInstance(HomeActivity.this).sendEvent("lookup_selected", bundle);

                                Intent botActivity = new Intent(ViewUtils.getBaseActivity(searchView), BotActivity.class);
                                botActivity.putExtra("botToken", bot.getToken());
                                botActivity.putExtra("name", bot.getName());
                                startActivity(botActivity);
                            }
                        }
                    });
                } catch (Exception ex) {
                    LogUtils.e(HomeActivity.this, "HomeActivity", "error in selecting the bot, message:" + ex.getMessage());
                }
                // false leaves SearchView's default suggestion handling in place as well.
                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        searchView.setOnCloseListener(() -> clearSuggestions());

        searchView.setOnSearchClickListener(view -> onSearchIconClicked(view));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // true marks the submit as handled, so the keyboard search action does nothing
                // more; lookups come only from text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtils.d("HomeActivity", "change: " + newText);
                // Empty text, as after clearing the field, starts no lookup here.
                if (newText != null && !newText.isEmpty()) {
                    triggerSearch(HomeActivity.this, newText);
                }
                return false;
            }
        });

        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent);
        handleIntentUrl(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Activate the navigation drawer toggle
        
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        
        // The banner is paused only when one has been set, and the keyboard is hidden before the
        // activity pauses.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        
        hideKeyboard();
        super.onPause();
    }

    /**
     * Pre-API 26 path: broadcasts the launcher's install-shortcut action carrying the same launch
     * intent as the pinned shortcut, the app name and the launcher icon.
     */
    public void createLegacyShortcut() {
        Intent shortcutIntent = new Intent(getApplicationContext(), HomeActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));

        // The launcher icon is drawn to a bitmap and scaled to a square of the system app icon
        // size, e.g. 96x96 when that dimension resolves to 96 pixels.
        final int iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap bmp = drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, this.getTheme()));
        if (bmp != null) {
            LogUtils.d("HomeActivity", "creating shortcut");
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(bmp, iconSize, iconSize, true));
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            intent.putExtra("duplicate", true);

            // Broadcast the install shortcut request
            this.getApplicationContext().sendBroadcast(intent);
        } else {
            LogUtils.e(this, "HomeActivity", "bitmap not found");
        }
    }

    /**
     * Static accessors let the anonymous callbacks reach the handler and the search; the handler
     * is null until initHomeScreen assigns it.
     */
    public static Handler getMainHandler(HomeActivity homeActivity) {
        return homeActivity.mainHandler;
    }

    public static void triggerSearch(HomeActivity homeActivity, String newText) {
        homeActivity.searchBots(newText);
    }

    /**
     * Defaults to false when the flag was never stored, as on a first launch.
     */
    public boolean isShortcutCreated() {
        return Pridatec.getSharedPreferences(this).getBoolean("shortcut", false);
    }

    /**
     * This and the lifecycle overrides below only pass through to the base class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
