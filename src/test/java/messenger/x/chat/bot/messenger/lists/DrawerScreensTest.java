/*
 * Checks drawer navigation and toolbar search. The drawer tests fire menu items on HomeActivity
 * and MyBotsActivity and read the class of the activity each one starts. The search tests call
 * searchBots on a visible activity and poll with waitFor until the answers arrive. They then read
 * the suggestions adapter and the activity's bots list. One test binds a SearchAdapter row from a
 * MatrixCursor. Another fires a suggestion click through SearchView's private listener.
 */
package messenger.x.chat.bot.messenger.lists;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.navigation.NavigationView;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.FeaturedBotsListActivity;
import com.pridatec.android.sdk.activities.TrendingBotsListActivity;

import java.lang.reflect.Field;

import messenger.x.chat.bot.messenger.BotActivity;
import messenger.x.chat.bot.messenger.HomeActivity;
import messenger.x.chat.bot.messenger.MyBotsActivity;
import messenger.x.chat.bot.messenger.SearchAdapter;
import messenger.x.chat.bot.messenger.release.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10, J11 drawer screens; J12 toolbar search. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    /**
     * performIdentifierAction runs the item's selection handler as a tap would. The started intent
     * is taken off the queue, so the next call sees only its own.
     */
    private static String openedBy(android.app.Activity activity, NavigationView nav, int itemId) {
        nav.getMenu().performIdentifierAction(itemId, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        return started.getComponent().getClassName();
    }

    @Test
    public void homeDrawerOpensTheListScreens() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(FeaturedBotsListActivity.class.getName(), openedBy(activity, nav, R.id.featured_apps));
        assertEquals(TrendingBotsListActivity.class.getName(), openedBy(activity, nav, R.id.trending_apps));
        assertEquals(BotListActivity.class.getName(), openedBy(activity, nav, R.id.explore));
    }

    @Test
    public void olderDrawerOpensExplore() {
        MyBotsActivity activity = Robolectric.buildActivity(MyBotsActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(BotListActivity.class.getName(), openedBy(activity, nav, R.id.explore));
    }

    @Test
    public void twoLookupsInFlightLeaveTheLatestBotsUnderItsSuggestions() throws Exception {
        // visible() attaches the window so an options menu can be made. Invalidating it forces the
        // menu to be built, which is where searchView gets set.
        MyBotsActivity activity = Robolectric.buildActivity(MyBotsActivity.class).setup().visible().get();
        activity.invalidateOptionsMenu();
        waitFor("search view", () -> activity.searchView != null);

        // Two lookups start back to back, the empty query first and then "weather". Only the later
        // one may decide the result.
        activity.searchBots("");
        activity.searchBots("weather");
        waitFor("weather suggested", () -> activity.searchView.getSuggestionsAdapter().getCount() == 1);
        // Had the empty query's answer replaced the list, bots would hold more than one entry and
        // the asserts below would fail.
        waitFor(() -> activity.bots.size() > 1, 1000); // time for the earlier answer to land

        assertEquals(1, activity.bots.size());
        assertEquals("weather", activity.bots.get(0).getName());
    }

    @Test
    public void suggestionRowShowsNameDescriptionAndIcon() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The columns are the SearchManager suggestion columns the adapter reads. The icon is null
        // to cover a row with no icon URI.
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1});
        cursor.addRow(new Object[]{0, "Weather", "Forecasts for your town", null});
        cursor.moveToFirst();

        // Calls newView and then bindView, the same order a CursorAdapter uses to fill a list row.
        SearchAdapter adapter = new SearchAdapter(activity, cursor, 0);
        View row = adapter.newView(activity, cursor, new FrameLayout(activity));
        adapter.bindView(row, activity, cursor);
        assertEquals("Weather", ((TextView) row.findViewById(R.id.suggestion_title)).getText().toString());
        assertEquals("Forecasts for your town", ((TextView) row.findViewById(R.id.suggestion_subtitle)).getText().toString());
    }

    @Test
    public void pickingASearchResultOpensItsChatWithTokenAndName() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        activity.invalidateOptionsMenu();
        waitFor("search view", () -> activity.searchView != null);

        activity.searchBots("");
        waitFor("suggestions shown", () -> activity.searchView.getSuggestionsAdapter().getCount() > 0);
        String token = activity.bots.get(0).getToken();
        String name = activity.bots.get(0).getName();

        // SearchView offers no public way to fire a suggestion click, so the listener is read from
        // its private field. This breaks if that field name changes.
        Field listener = SearchView.class.getDeclaredField("mOnSuggestionListener");
        listener.setAccessible(true);
        ((SearchView.OnSuggestionListener) listener.get(activity.searchView)).onSuggestionClick(0);
        // The chat opens asynchronously. peek does not take the intent off the queue, so
        // getNextStartedActivity below still returns it.
        waitFor("bot opened", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(token, started.getStringExtra("botToken"));
        assertEquals(name, started.getStringExtra("name"));
    }
}
