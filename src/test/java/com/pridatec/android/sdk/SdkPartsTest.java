/*
 * Robolectric tests that drive three SDK pieces the way a hosting app would.
 * HorizontalBotListAdapter runs inside a RecyclerView on a plain AppCompatActivity; ElementAdapter
 * is created and bound by hand; MessengerService is bound through the shadow application. The bot
 * strip test seeds the bot and message repositories and listens for the local bot.delete
 * broadcast. It then lays the list out and idles the main looper so the tiles exist before they
 * are clicked. The service test registers two Client messengers and checks that a set value
 * reaches only the clients still registered.
 */
package com.pridatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.ElementAdapter;
import com.pridatec.android.sdk.adapters.HorizontalBotListAdapter;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.services.MessengerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J36: SDK parts no screen uses yet, driven as a hosting caller would: the bot strip, the element
 * list and the bound counter service (the background event is in callbacks.ComponentCallbackTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets name and display name to the same text, so the tile's label can be checked whichever of
     * the two the adapter shows.
     */
    private static Bot bot(String token, String name) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setName(name);
        bot.setDisplayName(name);
        return bot;
    }

    /**
     * An unread message tied to its bot by token. The strip's badge counts these per bot.
     */
    private static com.pridatec.android.sdk.models.Message unread(String id, String botToken) {
        com.pridatec.android.sdk.models.Message message = new com.pridatec.android.sdk.models.Message(id);
        message.setBotToken(botToken);
        message.setUnread(true);
        return message;
    }

    /**
     * Hosts the adapter in a horizontal list fixed at 2000 by 400. The bots are set after the
     * adapter is attached; then measure, layout and an idle of the main looper create the tiles.
     * Without that pass, findViewHolderForAdapterPosition returns null.
     */
    private RecyclerView strip(AppCompatActivity activity, ArrayList<Bot> bots) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        HorizontalBotListAdapter adapter = new HorizontalBotListAdapter();
        list.setAdapter(adapter);
        activity.setContentView(list, new FrameLayout.LayoutParams(2000, 400));
        adapter.setBots(bots);
        list.measure(0, 0);
        list.layout(0, 0, 2000, 400);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private HorizontalBotListAdapter.ViewHolder tile(RecyclerView list, int position) {
        // Returns null for a position with no laid-out view, so callers use it only after strip
        // has idled.
        return (HorizontalBotListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void botStripShowsBadgesOpensBotsAndTheAddTileAndDeletesOnLongPress() throws Exception {
        SdkTestSupport.prepare(app);
        // Removes anything an earlier run left under this token, so the badge counts exactly the
        // two messages inserted below.
        Pridatec.getBotRepository(app).remove(ObjectFilters.eq("token", "strip-bot-a"));
        Pridatec.getMessageRepository(app).remove(ObjectFilters.eq("botToken", "strip-bot-a"));
        // Only Alpha is stored. Beta's token never reaches the repository, and that is what makes
        // the two tiles behave differently on long press.
        Pridatec.getBotRepository(app).insert(bot("strip-bot-a", "Alpha"));
        Pridatec.getMessageRepository(app).insert(unread("strip-m1", "strip-bot-a"));
        Pridatec.getMessageRepository(app).insert(unread("strip-m2", "strip-bot-a"));
        List<Intent> deletes = new ArrayList<>();
        // Records each bot.delete intent sent through LocalBroadcastManager. This is how the
        // strip's delete choice reports which bot to remove.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deletes.add(intent);
            }
        }, new IntentFilter("bot.delete"));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The caller's list ends with a placeholder: the last tile is "add bots".
        RecyclerView list = strip(activity, new ArrayList<>(Arrays.asList(
                bot("strip-bot-a", "Alpha"), bot("strip-bot-unsaved", "Beta"), new Bot())));

        // Alpha's badge counts its 2 unread messages and Beta's shows 0. The empty Bot placed last
        // gets the add_bots text instead of a name.
        assertEquals("Alpha", tile(list, 0).botNameView.getText().toString());
        assertEquals(2, tile(list, 0).badgeView.getNumber());
        assertEquals(0, tile(list, 1).badgeView.getNumber());
        assertEquals(app.getString(R.string.add_bots), tile(list, 2).botNameView.getText().toString());

        // A tap on a bot tile starts SingleBotActivity, with the bot's token in the botToken
        // extra.
        tile(list, 0).botImageView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("strip-bot-a", open.getStringExtra("botToken"));

        // A tap on the placeholder tile starts BotTabListActivity instead.
        tile(list, 2).botImageView.performClick();
        assertEquals(BotTabListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A bot that is not stored offers nothing to delete.
        tile(list, 1).botImageView.performLongClick();
        // A long press on Beta, which is not stored, shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A long press on stored Alpha shows a one-item list dialog. Choosing item 0 sends the
        // broadcast, and the idle lets it be delivered before the checks.
        tile(list, 0).botImageView.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("\uD83D\uDEAB Delete", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, deletes.size());
        // Exactly one delete was sent, and it carries the token under bot_token.
        assertEquals("strip-bot-a", deletes.get(0).getStringExtra("bot_token"));
    }

    @Test
    public void elementListShowsEachTitleAndSubtitle() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Element first = new Element();
        first.setTitle("Storm warning");
        first.setSubtitle("Heavy rain expected");
        Element second = new Element();
        second.setTitle("Sunny week ahead");
        second.setSubtitle("Clear skies");
        // The adapter is used without a RecyclerView. A row is created against a bare FrameLayout
        // and bound to position 1, so the test proves binding picks the element at that position
        // rather than the first.
        ElementAdapter adapter = new ElementAdapter(activity);
        adapter.setData(Arrays.asList(first, second));
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(2, adapter.getItemCount());
        ElementAdapter.ElementViewHolder row = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("Sunny week ahead", row.title.getText().toString());
        assertEquals("Clear skies", row.subTitle.getText().toString());
    }

    /** A client of the counter service: its own Messenger records the values the service sends. */
    private static final class Client {
        /**
         * Replies are handled on the main looper, so a value appears here only after that looper
         * idles.
         */
        final List<Integer> values = new ArrayList<>();
        final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Records only MSG_SET_VALUE replies and ignores any other message the service
                // sends back.
                if (msg.what == MessengerService.MSG_SET_VALUE) {
                    values.add(msg.arg1);
                }
            }
        });

        void send(Messenger service, int what, int value) throws RemoteException {
            // The value travels in arg1, and replyTo tells the service which client to register,
            // unregister or answer. The idle then runs the service's handler and its replies
            // before the caller checks values.
            Message message = Message.obtain(null, what, value, 0);
            message.replyTo = replyTo;
            service.send(message);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void messengerServiceEchoesValuesToRegisteredClientsOnly() throws Exception {
        Intent intent = new Intent(app, MessengerService.class);
        // The service is only created here. Its onBind binder is registered with the shadow
        // application, so the bindService below delivers that binder to onServiceConnected.
        ServiceController<MessengerService> controller = Robolectric.buildService(MessengerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MessengerService.class), controller.get().onBind(intent));
        // A one-slot array lets the anonymous connection hand the Messenger back to the test.
        Messenger[] bound = new Messenger[1];
        assertTrue(app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = new Messenger(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        // onServiceConnected is posted to the main looper, so bound[0] is set only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bound[0]);

        Client a = new Client();
        Client b = new Client();
        a.send(bound[0], MessengerService.MSG_REGISTER_CLIENT, 0);
        b.send(bound[0], MessengerService.MSG_REGISTER_CLIENT, 0);
        // a sends 42 and every registered client gets it echoed back, including a itself.
        a.send(bound[0], MessengerService.MSG_SET_VALUE, 42);
        assertEquals(Arrays.asList(42), a.values);
        assertEquals(Arrays.asList(42), b.values);

        // After b unregisters, 7 reaches only a, while b keeps just 42. The service holds the last
        // value in mValue.
        b.send(bound[0], MessengerService.MSG_UNREGISTER_CLIENT, 0);
        a.send(bound[0], MessengerService.MSG_SET_VALUE, 7);
        assertEquals(Arrays.asList(42, 7), a.values);
        assertEquals(Arrays.asList(42), b.values);
        assertEquals(7, controller.get().mValue);
    }
}
