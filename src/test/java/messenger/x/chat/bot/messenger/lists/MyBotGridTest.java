package messenger.x.chat.bot.messenger.lists;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.views.BotGrid;

import messenger.x.chat.bot.messenger.HomeActivity;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J9: the my-bots grid of the drawer home, and deleting a bot from it. */
@RunWith(RobolectricTestRunner.class)
public class MyBotGridTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The drawer home with one stored bot, for a user who has chatted before. */
    private ActivityController<HomeActivity> homeWithOneBot() {
        Pridatec.getBotRepository(context).remove(ObjectFilters.ALL);
        Bot bot = new Bot();
        bot.setToken("grid-delete-token");
        bot.setName("gridbot");
        bot.setDisplayName("Grid Bot");
        bot.setStatus(1);
        Pridatec.getBotRepository(context).insert(bot);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor("sdk initialised", Pridatec::isInitialized);
        // A user who has chatted before has a user id (the backend hands it out on the first send).
        if (Pridatec.getUserId().isEmpty()) {
            Pridatec.setUserId(context, "grid-test-user");
        }
        controller.pause().resume();
        return controller;
    }

    @Test
    public void gridShowsStoredBotsAndDeletesOneOnRequest() throws Exception {
        ActivityController<HomeActivity> controller = homeWithOneBot();
        BotGrid grid = controller.get().findViewById(R.id.bot_grid);
        // The stored bot plus the trailing "add bots" tile.
        waitFor("two bots shown", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("grid-delete-token", ((Bot) grid.getAdapter().getItem(0)).getToken());

        LocalBroadcastManager.getInstance(controller.get())
                .sendBroadcast(new Intent("bot.delete").putExtra("bot_token", "grid-delete-token"));
        // The delete runs on the shared AsyncTask executor, which other work may still occupy.
        waitFor(() -> Pridatec.getBotRepository(context)
                .find(ObjectFilters.eq("token", "grid-delete-token")).firstOrDefault() == null, 45_000);
        assertNull(Pridatec.getBotRepository(context).find(ObjectFilters.eq("token", "grid-delete-token")).firstOrDefault());
        // The grid is rebuilt without it: with no stored bot left it falls back to the featured list.
        waitFor("grid emptied", () -> grid.getAdapter().getCount() == 0
                || !"grid-delete-token".equals(((Bot) grid.getAdapter().getItem(0)).getToken()));
    }

    /** A return from the back stack recreates the grid's view: the new grid is filled. */
    @Test
    public void aRecreatedGridShowsTheStoredBots() {
        ActivityController<HomeActivity> controller = homeWithOneBot();
        SdkTestSupport.recreateView(controller.get().getSupportFragmentManager().findFragmentById(R.id.my_bots_fragment));
        BotGrid grid = controller.get().findViewById(R.id.bot_grid);
        waitFor("two bots shown", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
    }
}
