/*
 * Runs the main screen: a navigation drawer, a toolbar search box that suggests bots from a remote
 * lookup, a sync progress bar and a one-time home-screen shortcut. onCreate runs setupViews, which
 * sets the layout, wires the drawer and creates the shortcut once. onCreateOptionsMenu later
 * builds the search view and its listeners. Typing calls searchBots, whose network callback fills
 * a MatrixCursor and the shared bots list in the same order, so a tapped suggestion position picks
 * the matching Bot, which is then sent to BotActivity. Local broadcasts, received between onStart
 * and onStop, show and hide the progress indicator as the SDK reports sync start and finish.
 */
package messenger.x.chat.bot.messenger;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eggheadgames.aboutbox.activity.AboutActivity;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import messenger.x.chat.bot.messenger.release.R;

public class MyBotsActivity
extends BaseActivity {
/**
 * Text field inside searchView, found in onCreateOptionsMenu; it may stay null, so every use
 * checks it first.
 */
public SearchView.SearchAutoComplete searchAutoComplete;
public AdView adView;
/**
 * Created in setupViews and used to post lookup results and suggestion clicks, so it is null until
 * setupViews has run.
 */
public Handler uiHandler;
public SearchView searchView;
public LinearProgressIndicator progressIndicator;
public DrawerLayout drawerLayout;
public NavigationView navigationView;
public Toolbar toolbar;
public ActionBarDrawerToggle drawerToggle;
public Intent launchIntent;
/**
 * Created with the activity and bound to the thread that builds it; sync broadcasts and
 * hideProgressIndicator post their view work here.
 */
public final Handler mainHandler = new Handler();

/**
 * Registered in onStart and removed in onStop. It checks the SDK's syncing state because the
 * broadcast can arrive after sync has already ended, and in that case the indicator stays hidden.
 */
public BroadcastReceiver syncStartedReceiver = new BroadcastReceiver(){

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("MyBotsActivity", "sync started - showing progress indicator");
        if (Pridatec.isSyncing()) {
            MyBotsActivity.this.mainHandler.post(new Runnable(){

                @Override
                public void run() {
                    MyBotsActivity.showSyncProgress(MyBotsActivity.this);
                }
            });
        } else {
            LogUtils.d("MyBotsActivity", "sync has finished");
        }
    }
};
/**
 * Hides the indicator without checking sync state; hideProgressIndicator itself posts the change
 * to mainHandler.
 */
public BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver(){

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d("MyBotsActivity", "finished sync - hiding progress indicator");
        MyBotsActivity.hideSyncProgress(MyBotsActivity.this);
    }
};
/**
 * Bots behind the current suggestion rows, in the same order. It is cleared when a new search
 * starts, when search closes and after a suggestion is picked.
 */
public List<Bot> bots = new ArrayList<>();
/**
 * The query of the latest lookup. Only its answer is shown.
 */
private String lastQuery;
/**
 * Column layout shared by every suggestion cursor; each row built in searchBots fills these four
 * columns in this order, and cursor-based adapters need the _ID column.
 */
public final String[] suggestionColumns = new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1};

/**
 * Returns a BitmapDrawable's own bitmap when it has one. Otherwise it draws the drawable into a
 * new ARGB bitmap of its intrinsic size. A drawable that reports a width of -1 gets a 1x1 bitmap,
 * which createLegacyShortcut then scales up to the icon size.
 */
public static Bitmap drawableToBitmap(Drawable d) {
if (d instanceof BitmapDrawable) {
BitmapDrawable bd = (BitmapDrawable)d;
if (bd.getBitmap() != null) {
return bd.getBitmap();
}
}
Bitmap bitmap = d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
Canvas canvas = new Canvas(bitmap);
// Bounds must be set before draw; otherwise the drawable paints into its current bounds rather
// than filling the canvas.
d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
d.draw(canvas);
return bitmap;
}

/**
 * Handles drawer menu clicks. The drawer close is posted rather than called so it runs after this
 * click finishes; returning false means NavigationView doesn't mark the tapped item as selected.
 */
private boolean handleNavigationItem(MenuItem item) {
if (this.drawerLayout != null) {
this.drawerLayout.post(new CloseDrawerRunnable(this));
}
switch (item.getItemId()) {
case R.id.explore: {
LogUtils.d("MyBotsActivity", "open explore");
this.openBotList();
break;
}
case R.id.clear_all: {
LogUtils.d("MyBotsActivity", "clear all conversations");
// Clears conversation history through the SDK with no confirmation step.
Pridatec.clearHistory(MyBotsActivity.this);
break;
}
case R.id.mybots: {
// Nothing else to do beyond the drawer close posted above, since this screen is already showing.
LogUtils.d("MyBotsActivity", "close drawer");
break;
}
case R.id.website: {
LogUtils.d("MyBotsActivity", "open website");
ChromeTabUtils.getInstance(MyBotsActivity.this).open(MyBotsActivity.this.getString(R.string.website), true);
break;
}
case R.id.subscriptions: {
LogUtils.d("MyBotsActivity", "open subscription settings");
// Builds the subscription management address from the sub_sku_string resource and this app's
// package name.
String subscriptionManageUrl = "https://play.google.com/store/account/subscriptions?sku=" + this.getApplicationContext().getString(R.string.sub_sku_string) + "&package=" + this.getPackageName();
ChromeTabUtils.getInstance(MyBotsActivity.this).open(subscriptionManageUrl, true);
break;
}
case R.id.settings: {
this.openAppSettings();
break;
}
case R.id.about_us: {
// A failure to launch the about screen is logged and shown as a toast, so the click handler
// doesn't crash.
try {
AboutActivity.launch(this);
}
catch (Exception e) {
LogUtils.e(this, "MyBotsActivity", "error launching about activity");
Toast.makeText(this, "Oops, an error occured while processing...", Toast.LENGTH_SHORT).show();
}
break;
}
default: {
break;
}
}
return false;
}

/**
 * Called when the SearchView closes; returning false lets SearchView carry out its own close
 * behaviour.
 */
private boolean onSearchClosed() {
this.bots.clear();
if (this.searchAutoComplete != null) {
this.searchAutoComplete.dismissDropDown();
}
return false;
}

/**
 * Opening the search box runs an empty-query lookup, so suggestions can appear before anything is
 * typed; searchBots skips the analytics event for empty queries.
 */
private void onSearchClicked(View v) {
LogUtils.d("MyBotsActivity", "search icon clicked");
this.searchBots("");
}

/**
 * Path for Android versions before Oreo: asks the launcher, through a broadcast, to install a
 * shortcut that relaunches this activity, using the app name and a launcher icon scaled to the
 * system icon size.
 */
public void createLegacyShortcut() {
Intent shortcutIntent = new Intent(this.getApplicationContext(), MyBotsActivity.class);
shortcutIntent.setAction(Intent.ACTION_MAIN);
shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
// Same flags as createPinnedShortcut uses, so both kinds of shortcut launch the activity the same
// way.
shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.app_name));
int iconSize = (int)this.getResources().getDimension(android.R.dimen.app_icon_size);
Drawable icon = ResourcesCompat.getDrawable(this.getResources(), R.mipmap.ic_launcher, this.getTheme());
Bitmap bitmap = MyBotsActivity.drawableToBitmap(icon);
if (bitmap != null) {
LogUtils.d("MyBotsActivity", "creating shortcut");
bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
addIntent.putExtra("duplicate", true);
this.getApplicationContext().sendBroadcast(addIntent);
} else {
LogUtils.e(this, "MyBotsActivity", "bitmap not found");
}
}

/**
 * Shows the subscriptions drawer item only to premium users; it does nothing if the navigation
 * view or the item is missing.
 */
public void updatePremiumMenuItem() {
if (this.navigationView != null) {
LogUtils.d("MyBotsActivity", "initializing navigation view");
MenuItem item = this.navigationView.getMenu().findItem(R.id.subscriptions);
boolean premium = Pridatec.isPremium(this);
Pridatec.isBillingEnabled();
if (item != null) {
item.setVisible(premium);
}
}
}

/**
 * Stores the flag that isShortcutCreated reads, so later launches skip the shortcut branch in
 * setupViews. Nothing is stored when the SDK returns no preferences.
 */
public void markShortcutCreated() {
SharedPreferences sharedPrefs = Pridatec.getSharedPreferences(this);
if (sharedPrefs != null) {
SharedPreferences.Editor editor = sharedPrefs.edit();
editor.putBoolean("shortcut", true);
editor.apply();
editor.commit();
}
}

/**
 * Oreo and later: asks ShortcutManager to pin a shortcut with the fixed id MyBotsActivity, and
 * does nothing if the launcher can't pin. The null callback means the app gets no notice of
 * whether the user accepted.
 */
@RequiresApi(api=Build.VERSION_CODES.O)
public void createPinnedShortcut() {
ShortcutManager mShortcutManager = this.getSystemService(ShortcutManager.class);
if (mShortcutManager.isRequestPinShortcutSupported()) {
Intent pinShortcutIntent = new Intent(this.getApplicationContext(), MyBotsActivity.class);
pinShortcutIntent.setAction(Intent.ACTION_MAIN);
pinShortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
pinShortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(this, "MyBotsActivity").setShortLabel(this.getString(R.string.app_name)).setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher)).setIntent(pinShortcutIntent).build();
mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
}
}

/**
 * Builds the screen and must run before any view field is used. onCreate calls it inside a try, so
 * a failure part way through leaves the later fields null.
 */
public final void setupViews() {
// The layout must be set before the findViewById calls below.
this.setContentView(R.layout.activity_main);
this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
this.drawerLayout = findViewById(R.id.root_view);
this.navigationView = findViewById(R.id.nav_view);
this.toolbar = findViewById(R.id.toolBarForNavigationDrawer);
this.progressIndicator = findViewById(R.id.linear_progress_indicator);
// The toolbar must become the support action bar before the toggle is tied to it; syncState then
// draws the toggle icon to match the drawer's current open state.
this.setSupportActionBar(this.toolbar);
this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.open_drawer, R.string.close_drawer);
this.drawerLayout.addDrawerListener(this.drawerToggle);
this.drawerToggle.syncState();
this.updatePremiumMenuItem();
this.uiHandler = new Handler();
this.navigationView.setNavigationItemSelectedListener(item -> this.handleNavigationItem(item));
if (this.drawerLayout.getRootView() != null) {
this.drawerLayout.getRootView().setBackgroundColor(this.getResources().getColor(R.color.colorBackground));
}
// Kept here only for logging; onNewIntent updates getIntent but not this field.
this.launchIntent = this.getIntent();
if (this.launchIntent != null) {
    LogUtils.d("MyBotsActivity", "found intent with: " + this.launchIntent.getAction() + ", data: " + this.launchIntent.getData());
}
if (this.getSupportActionBar() != null) {
this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
}
try {
// The shortcut is made only when the SDK has a non-empty user id and the stored flag is unset. The
// flag is written after either branch returns, also when the launcher can't pin, so later launches
// don't try again. Any exception skips the flag and is logged.
if (!this.isShortcutCreated() && Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
this.createPinnedShortcut();
} else {
this.createLegacyShortcut();
}
this.markShortcutCreated();
LogUtils.d("MyBotsActivity", "shortcut created");
} else {
LogUtils.d("MyBotsActivity", "shortcut exists or user isn't initialized");
}
}
catch (Exception ex) {
LogUtils.e(this, "MyBotsActivity", "error creating shortcut");
}
}

/**
 * Starts an asynchronous bot lookup for query and, if that query is still the latest when the
 * answer arrives, shows the result as suggestions. Does nothing for a null query or when no bot
 * service is available. The list is cleared at once, so a suggestion tapped while the request is
 * pending lands in the catch in onSuggestionClick.
 */
public final void searchBots(String query) {
if (query != null && this.getBotService() != null) {
    // Each call creates its own cursor, which the callback fills later, so an older lookup never
    // writes into a newer one's rows.
    MatrixCursor cursor = new MatrixCursor(this.suggestionColumns);
    this.bots.clear();
    // Recorded before the request so the callback can tell whether a newer search has started
    // since.
    this.lastQuery = query;
    LogUtils.d("MyBotsActivity", "querying for bots for query: " + (query.isEmpty() ? "empty string" : query));
    if (!query.isEmpty()) {
        Bundle params = new Bundle();
        params.putString("query", query);
        FirebaseAnalyticsHelper.getInstance(this).sendEvent("lookup_search", params);
    }
    // Each cursor row id is the index in the response, and this.bots takes the response in the
    // same order when the cursor is shown. A suggestion position therefore indexes this.bots
    // directly.
    this.getBotService().lookupBots(query, 15, 0).enqueue(new Callback<List<Bot>>(){

        @Override
        public void onResponse(Call<List<Bot>> call, Response<List<Bot>> response) {
            // Unsuccessful responses are ignored, leaving the previous suggestions in place.
            if (response.isSuccessful()) {
                try {
                    List<Bot> bots = response.body();
                    List<Bot> found = new ArrayList<>();
                    // A null or empty body leaves the cursor empty. For example, three bots give
                    // rows with ids 0, 1 and 2 and three entries in found.
                    if (bots != null && bots.size() > 0) {
                        for (int i = 0; i < bots.size(); ++i) {
                            String[] row = new String[]{Integer.toString(i), bots.get(i).getDisplayName(), bots.get(i).getDescription(), bots.get(i).getImageUrl()};
                            cursor.addRow(row);
                            found.add(bots.get(i));
                        }
                    }
                    LogUtils.d("MyBotsActivity", "found " + cursor.getCount() + " matching chat apps");
                    // The response may arrive off the UI thread, so view and list changes are
                    // posted to uiHandler. An empty result still replaces the cursor and clears the
                    // old suggestions. An answer to an earlier query is dropped.
                    MyBotsActivity.getUiHandler(MyBotsActivity.this).post(new Runnable(){

                        @Override
                        public void run() {
                            // Example: typing ab and then abc sends two lookups; if the ab answer
                            // arrives last, lastQuery is abc and that answer is discarded.
                            if (!query.equals(lastQuery)) {
                                return;
                            }
                            LogUtils.d("MyBotsActivity", "found matching bots, resetting cursor");
                            MyBotsActivity.this.bots.clear();
                            MyBotsActivity.this.bots.addAll(found);
                            // changeCursor swaps in the new cursor and closes the old one.
                            searchView.getSuggestionsAdapter().changeCursor(cursor);
                            if (searchAutoComplete != null) {
                                searchAutoComplete.showDropDown();
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // Any error while building rows or posting them, such as a null uiHandler, is
                    // logged and the suggestions stay as they were.
                    LogUtils.e(MyBotsActivity.this, "MyBotsActivity", "error in fetching bots from service: " + e.getMessage());
                }
            }
        }

        @Override
        public void onFailure(Call<List<Bot>> call, Throwable t) {
            // Network failures are only logged; the dropdown keeps whatever it showed before.
            LogUtils.e(MyBotsActivity.this, "MyBotsActivity", "error in fetching bots from service: " + t.getMessage());
        }
    });
}
}

public final void openBotList() {
Intent botIntent = new Intent(this, BotListActivity.class);
this.startActivity(botIntent);
}

/**
 * Opens this app's page in system settings; if no activity handles the intent, the exception is
 * logged instead.
 */
public final void openAppSettings() {
try {
Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
Uri settingsUri = Uri.parse("package:" + this.getPackageName());
appSettingsIntent.setData(settingsUri);
this.startActivity(appSettingsIntent);
}
catch (Exception e) {
LogUtils.e(this, "MyBotsActivity", e.getMessage());
}
}

/**
 * Posted to mainHandler so callers on any thread can request it; a null indicator, such as after a
 * failed setupViews, is only logged.
 */
public final void hideProgressIndicator() {
if (this.progressIndicator != null) {
this.mainHandler.post(new Runnable(){

@Override
public void run() {
    LogUtils.d("MyBotsActivity", "hiding progress indicator");
    MyBotsActivity.this.progressIndicator.hide();
}
});
} else {
LogUtils.d("MyBotsActivity", "ignoring hide progress indicator request");
}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
// Any result other than RESULT_OK for request 1002 shows a toast.
if (requestCode == 1002 && resultCode != RESULT_OK) {
LogUtils.d("MyBotsActivity", "Update flow failed! Result code: " + resultCode);
Toast.makeText(this, "Oops, error occurred while fetching a new update...", Toast.LENGTH_SHORT).show();
}
// The parent still receives every result, including those for request 1002.
super.onActivityResult(requestCode, resultCode, data);
}

@Override
@SuppressLint(value={"SourceLockedOrientationActivity"})
public void onCreate(Bundle savedInstanceState) {
// FEATURE_NO_TITLE must be requested before content is set, which is why it comes before
// super.onCreate and setupViews.
this.requestWindowFeature(Window.FEATURE_NO_TITLE);
super.onCreate(savedInstanceState);
try {
// Errors here are logged rather than rethrown, so the activity still opens with whatever views
// were set up.
this.setupViews();
}
catch (Exception e) {
LogUtils.e(this, "MyBotsActivity", "error in intializing, message: " + e.getMessage());
}
}

@Override
@SuppressLint(value={"RestrictedApi"})
public boolean onCreateOptionsMenu(Menu menu) {
    // May run more than once; an existing searchView is kept, and its adapter and listeners are
    // replaced below.
    this.getMenuInflater().inflate(R.menu.search, menu);
    if (this.searchView == null) {
        this.searchView = (SearchView) menu.findItem(R.id.action_main_menu_search).getActionView();
    }
    if (this.searchView == null) {
        // A missing action view is treated as a fatal setup error.
        throw new RuntimeException("Invalid Initialization, Search View is missing");
    }
    this.searchView.setQueryHint(this.getString(R.string.search_str));
    // The adapter starts with an empty cursor; searchBots later swaps in filled ones.
    MatrixCursor matrixCursor = new MatrixCursor(this.suggestionColumns);
    SearchAdapter adapter = new SearchAdapter(this, matrixCursor, 0);
    this.searchView.setSuggestionsAdapter(adapter);
    this.searchView.setSubmitButtonEnabled(false);
    // Gets the SearchView's inner text field by its AppCompat id, so the dropdown can be shown and
    // dismissed directly.
    this.searchAutoComplete = this.searchView.findViewById(androidx.appcompat.R.id.search_src_text);
    if (this.searchAutoComplete != null) {
        this.searchAutoComplete.setThreshold(0);
    }
    this.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
        @Override
        public boolean onSuggestionClick(int position) {
            try {
                // The position indexes bots because rows and list share one order. If the list has
                // been cleared, get throws and the catch below logs it.
                Bot bot = MyBotsActivity.this.bots.get(position);
                if (MyBotsActivity.this.searchAutoComplete != null) {
                    MyBotsActivity.this.searchAutoComplete.dismissDropDown();
                }
                // The bot was captured above, so clearing the list here doesn't affect the posted
                // launch.
                MyBotsActivity.this.bots.clear();
                MyBotsActivity.getUiHandler(MyBotsActivity.this).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bot != null) {
                            // Clears and collapses the search box before opening the bot, so the
                            // search box is closed when the user returns to this screen.
                            MyBotsActivity.this.searchView.setQuery("", false);
                            MenuItem item = menu.findItem(R.id.action_main_menu_search);
                            if (item != null) {
                                item.collapseActionView();
                            }
                            Bundle params = new Bundle();
                            params.putString("name", bot.getName());
                            FirebaseAnalyticsHelper.getInstance(MyBotsActivity.this).sendEvent("lookup_selected", params);
                            Intent botIntent = new Intent(ViewUtils.getBaseActivity(MyBotsActivity.this.searchView), BotActivity.class);
                            botIntent.putExtra("bot", bot);
                            MyBotsActivity.this.startActivity(botIntent);
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.e(MyBotsActivity.this, "MyBotsActivity", "error in selecting the bot, message:" + e.getMessage());
            }
            // Returning false leaves SearchView's default suggestion handling in place.
            return false;
        }

        @Override
        public boolean onSuggestionSelect(int position) {
            return false;
        }
    });
    this.searchView.setOnCloseListener(() -> MyBotsActivity.this.onSearchClosed());
    this.searchView.setOnSearchClickListener(searchButton -> MyBotsActivity.this.onSearchClicked(searchButton));
    this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            LogUtils.d("MyBotsActivity", "change: " + newText);
            // Empty text doesn't start a search, so clearing the field keeps the last suggestions;
            // a blank lookup happens only when the search icon opens the box.
            if (newText != null && !newText.isEmpty()) {
                MyBotsActivity.triggerSearch(MyBotsActivity.this, newText);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning true marks submit as handled, so SearchView does nothing more on Enter;
            // results come only from text changes.
            return true;
        }
    });
    return super.onCreateOptionsMenu(menu);
}

@Override
public void onNewIntent(Intent intent) {
// Replaces the stored intent so later getIntent calls see the newest launch.
this.setIntent(intent);
super.onNewIntent(intent);
}

@Override
public boolean onOptionsItemSelected(@NonNull MenuItem item) {
// Lets the drawer toggle take home-button taps to open or close the drawer.
if (this.drawerToggle.onOptionsItemSelected(item)) {
return true;
}
return super.onOptionsItemSelected(item);
}

@Override
public void onPause() {
// Pauses the ad view, when one is set, before the activity pauses.
if (this.adView != null) {
this.adView.pause();
}
super.onPause();
}

@Override
public void onStart() {
super.onStart();
// Paired with the unregistering in onStop, so the receivers only run while the screen is visible.
LocalBroadcastManager.getInstance(this).registerReceiver(this.syncStartedReceiver, new IntentFilter("message.sync"));
LocalBroadcastManager.getInstance(this).registerReceiver(this.syncFinishedReceiver, new IntentFilter("message.sync.finished"));
}

@Override
public void onStop() {
super.onStop();
LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncFinishedReceiver);
LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncStartedReceiver);
}

/**
 * Reached on the main thread through the post in syncStartedReceiver.
 */
public final void showProgressIndicator() {
if (this.progressIndicator != null) {
LogUtils.d("MyBotsActivity", "showing progress indicator");
// The view is made visible first in case the layout hides it.
if (this.progressIndicator.getVisibility() != View.VISIBLE) {
this.progressIndicator.setVisibility(View.VISIBLE);
}
this.progressIndicator.show();
} else {
LogUtils.e(this, "MyBotsActivity", "ignoring invalid show progress indicator request");
}
}

/**
 * Static entry points that the anonymous listeners and receivers use to reach this activity's
 * methods.
 */
public static void triggerSearch(MyBotsActivity activity, String query) {
    activity.searchBots(query);
}

public static void showSyncProgress(MyBotsActivity activity) {
    activity.showProgressIndicator();
}

public static void hideSyncProgress(MyBotsActivity activity) {
    activity.hideProgressIndicator();
}

/**
 * Returns null before setupViews has run.
 */
public static Handler getUiHandler(MyBotsActivity activity) {
    return activity.uiHandler;
}

public boolean isShortcutCreated() {
// Defaults to false when the flag was never stored, so a first launch takes the shortcut branch in
// setupViews.
return Pridatec.getSharedPreferences(this).getBoolean("shortcut", false);
}

@Override
public void onDestroy() {
super.onDestroy();
}

@Override
public void onResume() {
super.onResume();
}
}
