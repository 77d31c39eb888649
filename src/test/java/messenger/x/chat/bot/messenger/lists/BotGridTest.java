/*
 * Hosts a BotGrid in a bare AppCompatActivity. The grid's BotAdapter has three cells: a bot saved
 * in the repository, a bot that is not saved, and an empty Bot as the last cell. setUp deletes and
 * then inserts the saved bot by its token, and tearDown deletes it again, so the store holds
 * exactly one copy while a test runs. The tests drive the grid's own item click and long-press
 * handlers. They check the started intent, the confirmation dialog, and the deletion broadcast
 * sent on the local broadcast manager.
 */
package messenger.x.chat.bot.messenger.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.views.BotGrid;

import java.util.ArrayList;
import java.util.List;

import messenger.x.chat.bot.messenger.BotActivity;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the bot grid's own cell clicks, add tile and long-press delete. */
@RunWith(RobolectricTestRunner.class)
public class BotGridTest {

    private AppCompatActivity activity;
    private BotGrid grid;
    private Bot stored;
    private Bot notStored;

    /**
     * Uses the same string for both name and display name, and sets status 1 for every test bot.
     */
    private static Bot bot(String token, String name) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setName(name);
        bot.setDisplayName(name);
        bot.setStatus(1);
        return bot;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        stored = bot("grid-stored-token", "Stored");
        notStored = bot("grid-cloud-token", "Cloud");
        // Deleting first means a copy left by an earlier run that failed before tearDown cannot
        // cause a duplicate.
        Pridatec.getBotRepository(activity).remove(ObjectFilters.eq("token", stored.getToken()));
        Pridatec.getBotRepository(activity).insert(stored);

        grid = new BotGrid(activity);
        activity.setContentView(grid);
        // The empty Bot at position 2 is the last cell, which lastCellOpensTheAddBotsBrowser
        // expects to open the add-bots browser.
        grid.setAdapter(new BotAdapter(activity, new Bot[]{stored, notStored, new Bot()}, BotAdapter.ViewType.GRID));
    }

    @After
    public void tearDown() {
        Pridatec.getBotRepository(activity).remove(ObjectFilters.eq("token", stored.getToken()));
    }

    @Test
    public void botCellOpensTheRegisteredChatWithItsToken() {
        // Position 0 is the saved bot. A null view is enough because the test only checks the
        // intent the click starts.
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("grid-stored-token", started.getStringExtra("botToken"));
    }

    @Test
    public void lastCellOpensTheAddBotsBrowser() {
        grid.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BotTabListActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void longPressOnAStoredBotAsksThenBroadcastsItsDeletion() {
        List<String> deleted = new ArrayList<>();
        // The receiver collects the bot_token extra of each bot.delete broadcast, so the test can
        // count the deletions and check the token.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("bot_token"));
            }
        }, new IntentFilter("bot.delete"));

        // Long-press on position 0, which is the saved bot, so a dialog is expected.
        grid.onItemLongClick(grid, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Picking the first dialog item confirms the deletion. LocalBroadcastManager delivers
        // through the main looper, so idle() must run before the receiver has seen the broadcast.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, deleted.size());
        assertEquals("grid-stored-token", deleted.get(0));
    }

    @Test
    public void longPressOnABotThatIsNotStoredOffersNothing() {
        // Clearing earlier dialogs means the null check below sees only what this long-press
        // produced.
        ShadowAlertDialog.reset();
        // Position 1 is the bot that is not in the repository.
        grid.onItemLongClick(grid, null, 1, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
