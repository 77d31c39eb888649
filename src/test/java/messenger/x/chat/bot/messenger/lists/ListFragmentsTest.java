/*
 * Checks the SDK's list screens against live backend answers. The helpers do four jobs. list finds
 * a RecyclerView and asserts it exists. tapFirstRow lays a list out so it has view holders and
 * taps row 0. exploreCount asks the explore endpoint for the full bot count. pullToRefresh fires
 * the refresh listener. The tests fill the bot and message repositories through Pridatec or send
 * bot lists as "bot.list.received" broadcasts. Then they wait with waitFor, because lists fill
 * asynchronously. Several tests first delete every stored bot, because the store outlives a single
 * test.
 */
package messenger.x.chat.bot.messenger.lists;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.activities.BotListActivity;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.FeaturedBotsListActivity;
import com.pridatec.android.sdk.activities.TrendingBotsListActivity;
import com.pridatec.android.sdk.fragments.NewBotsListFragment;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import messenger.x.chat.bot.messenger.BotActivity;
import messenger.x.chat.bot.messenger.MainHomeActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J5 my apps (cloud fallback), J6 featured, J7 trending, J8 browse/explore. */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentsTest {

    /**
     * The assertion makes a wrong id fail here, with a clear message, instead of as a
     * NullPointerException later.
     */
    private static RecyclerView list(AppCompatActivity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        assertNotNull(rv);
        return rv;
    }

    /** Lays the list out and taps its first row. */
    private static void tapFirstRow(RecyclerView rv) {
        // RecyclerView makes view holders only during layout. Without a measure and a 1080x1920
        // layout, findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(0);
        assertNotNull(holder);
        holder.itemView.performClick();
    }

    private static int exploreCount() throws Exception {
        // The base URL is read from the pridatec.api.base system property. limit=1000 with skip=0
        // asks for the whole list in one page, so the array length is the total the browse screen
        // should reach, provided it stays at or below 1000.
        String url = System.getProperty("pridatec.api.base") + "explore?q=&limit=1000&skip=0";
        Request request = new Request.Builder().url(url)
                .header("api_token", "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONArray(response.body().string()).length();
        }
    }

    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private, so reflection is used to reach it. Turning the spinner on first
        // lets the test check that the screen turns it off once loading ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void myAppsListsStoredBotsWithTheirLastChatMessageAndUnreadCount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing every bot means the saved bot below is the only row.
        Pridatec.getBotRepository(context).remove(ObjectFilters.ALL);
        Bot bot = new Bot();
        bot.setToken("my-apps-token");
        bot.setName("mine");
        bot.setDisplayName("Mine");
        bot.setStatus(1);
        Pridatec.getBotRepository(context).insert(bot);
        Message message = new Message("my-apps-message-1");
        message.setBotToken("my-apps-token");
        message.setText("See you tomorrow");
        message.setCategory("chat");
        message.setCreatedAt(new Date());
        message.setElements(new ArrayList<>());
        // One unread message is expected to show as an unread count of "1".
        message.setUnread(true);
        Pridatec.getMessageRepository(context).insert(message);

        MainHomeActivity activity = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        pullToRefresh(swipe);
        RecyclerView rv = list(activity, R.id.rvNewList);
        // The reload after refresh is asynchronous, so the test polls until the one saved bot is
        // listed.
        waitFor("one row", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(!swipe.isRefreshing());

        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mine", ((TextView) row.findViewById(R.id.new_bot_name)).getText().toString());
        assertEquals("See you tomorrow", ((TextView) row.findViewById(R.id.new_bot_preview)).getText().toString());
        // "just now" follows from a createdAt of the current time.
        assertEquals("just now", ((TextView) row.findViewById(R.id.new_bot_time)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.new_bot_unread)).getText().toString());

        // Only this test's message and bots are deleted, so later tests start from an empty bot
        // store.
        Pridatec.getMessageRepository(context).remove(ObjectFilters.eq("botToken", "my-apps-token"));
        Pridatec.getBotRepository(context).remove(ObjectFilters.ALL);
    }

    @Test
    public void myAppsShowsTheFeaturedListWhileNoBotIsStored() {
        // With no bots stored, the my apps tab falls back to showing the list that arrives by
        // broadcast.
        Pridatec.getBotRepository(RuntimeEnvironment.getApplication()).remove(ObjectFilters.ALL);
        MainHomeActivity activity = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof NewBotsListFragment);

        // Three bots have statuses 1, 0 and 2, but only two rows are expected. Hidden, with status
        // 0, is left out, and Weather is first.
        String bots = "[{\"token\":\"t1\",\"displayName\":\"Weather\",\"name\":\"weather\",\"status\":1,\"description\":\"Forecasts\"},"
                + "{\"token\":\"t2\",\"displayName\":\"Hidden\",\"name\":\"hidden\",\"status\":0},"
                + "{\"token\":\"t3\",\"displayName\":\"Jokes\",\"name\":\"jokes\",\"status\":2}]";
        // Local broadcasts are delivered through the main looper, so idle() must run before the
        // list is read.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("bot.list.received").putExtra("bots", bots));
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView rv = list(activity, R.id.rvNewList);
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Weather", ((TextView) row.findViewById(R.id.new_bot_name)).getText().toString());
        assertEquals("Forecasts", ((TextView) row.findViewById(R.id.new_bot_preview)).getText().toString());

        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("t1", started.getStringExtra("botToken"));
    }

    @Test
    public void featuredScreenListsFeaturedBotsAndOpensOne() {
        FeaturedBotsListActivity activity = Robolectric.buildActivity(FeaturedBotsListActivity.class).setup().get();
        RecyclerView rv = list(activity, R.id.rvFeaturedList);
        // The adapter can still be null until the first load finishes, so it is checked before its
        // count.
        waitFor("rows shown", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);

        tapFirstRow(rv);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("botToken"));
    }

    @Test
    public void trendingScreenLooksTheTappedBotUpByNameAndOpensIt() {
        TrendingBotsListActivity activity = Robolectric.buildActivity(TrendingBotsListActivity.class).setup().get();
        RecyclerView rv = list(activity, R.id.rvTrendingList);
        waitFor("rows shown", () -> rv.getAdapter().getItemCount() > 0);

        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        // Ranks start at 1, so the first row shows "1".
        assertEquals("1", ((TextView) first.findViewById(R.id.trending_rank)).getText().toString());

        first.performClick();
        // The chat opens only after the tapped bot is looked up by name, so the test polls for the
        // started activity.
        waitFor("screen opened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("botToken"));
    }

    @Test
    public void trendingLookupAnsweredAfterTheScreenIsLeftOpensNothing() throws Exception {
        ActivityController<TrendingBotsListActivity> controller = Robolectric.buildActivity(TrendingBotsListActivity.class).setup();
        RecyclerView rv = list(controller.get(), R.id.rvTrendingList);
        waitFor("rows shown", () -> rv.getAdapter().getItemCount() > 0);

        tapFirstRow(rv);
        // The screen is destroyed right after the tap, while the name lookup is still pending.
        controller.pause().stop().destroy();
        // The condition never holds, so this is simply a two-second wait for the late answer to
        // arrive.
        SdkTestSupport.waitFor(() -> false, 2000);
        // controller.get still returns the destroyed instance, whose queue must stay empty.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** A return from the back stack recreates a list's view: the new list is filled. */
    @Test
    public void myAppsFeaturedAndTrendingFillTheirRecreatedLists() {
        Pridatec.getBotRepository(RuntimeEnvironment.getApplication()).remove(ObjectFilters.ALL);
        // screens and lists line up by index: each screen's list id is in the same place in lists.
        AppCompatActivity[] screens = {Robolectric.buildActivity(MainHomeActivity.class).setup().get(),
                Robolectric.buildActivity(FeaturedBotsListActivity.class).setup().get(),
                Robolectric.buildActivity(TrendingBotsListActivity.class).setup().get()};
        int[] lists = {R.id.rvNewList, R.id.rvFeaturedList, R.id.rvTrendingList};
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < screens.length; i++) {
            // Finds the fragment whose view holds that screen's list and rebuilds its view, as a
            // return from the back stack would.
            for (Fragment fragment : screens[i].getSupportFragmentManager().getFragments()) {
                if (fragment.getView() != null && fragment.getView().findViewById(lists[i]) != null) {
                    SdkTestSupport.recreateView(fragment);
                }
            }
        }
        // LocalBroadcastManager keeps one instance per application, so this single broadcast
        // reaches receivers registered by any of the three screens.
        LocalBroadcastManager.getInstance(screens[0]).sendBroadcast(new Intent("bot.list.received")
                .putExtra("bots", "[{\"token\":\"t1\",\"displayName\":\"Weather\",\"name\":\"weather\",\"status\":1}]"));
        for (int i = 0; i < screens.length; i++) {
            RecyclerView rv = list(screens[i], lists[i]);
            waitFor("rows in the recreated list", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        }
    }

    @Test
    public void browseScreenPagesThroughEveryExploredBot() throws Exception {
        // The expected total comes from the backend before the screen opens.
        int expected = exploreCount();
        BotTabListActivity activity = Robolectric.buildActivity(BotTabListActivity.class).setup().get();
        RecyclerView rv = list(activity, R.id.rvBotTabList);
        waitFor("rows shown", () -> rv.getAdapter().getItemCount() > 0);

        // Scroll to the end until no more pages come.
        int before = -1;
        // Repeats until a pass adds no rows. For example, 20 rows are scrolled to row 19, a page
        // brings the count to 40, and the loop goes again. It stops when the count stays put.
        while (before != rv.getAdapter().getItemCount()) {
            before = rv.getAdapter().getItemCount();
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            rv.scrollToPosition(before - 1);
            // The small scrollBy sends a scroll event after scrollToPosition, which lets the list
            // ask for its next page.
            rv.scrollBy(0, 10);
            // The sleep gives the page request time to finish, and idle() then delivers its result
            // on the main thread.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, rv.getAdapter().getItemCount());
        // The empty-list view must stay hidden once rows are present.
        assertEquals(View.GONE, activity.findViewById(R.id.botTabList_empty).getVisibility());

        tapFirstRow(rv);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void exploreFromTheDrawerUsesTheSameBrowseList() {
        BotListActivity activity = Robolectric.buildActivity(BotListActivity.class).setup().get();
        RecyclerView rv = list(activity, R.id.rvBotTabList);
        waitFor("rows shown", () -> rv.getAdapter().getItemCount() > 0);
        // BotListActivity shows the same rvBotTabList as the browse screen and differs in its
        // "Explore" title.
        assertEquals("Explore", String.valueOf(activity.getSupportActionBar().getTitle()));
    }
}
