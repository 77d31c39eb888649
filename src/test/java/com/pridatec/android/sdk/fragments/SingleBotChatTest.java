/*
 * Robolectric tests of the bot chat screen, run against the backend that Backend.ensureStarted
 * returns. Set-up prepares the SDK, opens SingleBotActivity for the test token, waits until the
 * SingleBotFragment has a view and a list adapter, then clears old messages. Tests type into the
 * chat input, tap rows, menu items or alerts, or send local broadcasts. They then poll with
 * waitFor until the outcome shows in the message store (queried by bot token and text) or in the
 * laid-out chat list. The alerts tests put a CategoryFragment on a bare activity of their own.
 */
package com.pridatec.android.sdk.fragments;

import static com.pridatec.android.sdk.SdkTestSupport.TOKEN;
import static com.pridatec.android.sdk.SdkTestSupport.idle;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.CustomFullScreenImageViewActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;

import java.util.Date;
import java.util.List;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The chat tab against the stand-in backend: open a bot chat (J13), send (J14), the bot's reply
 * over MQTT (J15), message kinds with a working button and quick replies (J18), clearing from the
 * menu (J19), and a typing indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleBotChatTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SingleBotActivity activity;

    /**
     * Kept so that teardown and the badge test can drive the chat activity's lifecycle.
     */
    private ActivityController<SingleBotActivity> controller;

    @Before
    public void openChat() throws Exception {
        SdkTestSupport.prepare(app);
        controller = SdkTestSupport.openChat(app);
        activity = controller.get();
        // The fragment and its adapter appear asynchronously after openChat. Until they do,
        // chat(), list() and rowWithText would fail.
        waitFor("chat tab shown", () -> chat() != null && chat().getView() != null
                && list().getAdapter() != null);
        // Messages stored for the same token by earlier tests would otherwise show in the list and
        // match text lookups.
        activity.clearMessages();
        idle(200);
    }

    /** Each test's chat goes with it: a live one's fragment would also store and send the next test's messages. */
    @After
    public void closeChat() {
        controller.pause().stop().destroy();
    }

    @Test
    public void helloIsStoredSentAndAnsweredOverMqtt() throws Exception {
        type("hello");

        Message sent = waitForMessage("hello");
        // The sent message is authored with the SDK's sender id and filed under the chat category.
        assertEquals(Pridatec.getSenderId(), sent.getAuthor().getId());
        assertEquals("chat", sent.getCategory());
        // Status 1 marks a confirmed send. A refused send is stored with -2 instead.
        waitFor("send confirmed", () -> stored("hello").getStatus() == 1);
        // The backend's state JSON must contain the text, which shows it reached the server.
        assertTrue(Backend.ensureStarted().stateJson().contains("hello"));

        // The bot's reply arrives over MQTT and is shown under the sent message.
        waitFor("reply shown", () -> rowWithText("Hi") != null);
        assertNotNull(rowWithText("hello"));
    }

    @Test
    public void aSendWithinASecondOfTheLastIsRefusedAndShownFailed() {
        // Marking a send as just made puts the next one within one second, so it is refused.
        // type() is not used here because it waits for that second to pass.
        Pridatec.setLastSentDate(new DateTime());
        ((EditText) chat().getView().findViewById(R.id.chatInput)).setText("too soon");
        chat().getView().findViewById(R.id.chatSendButton).performClick();
        waitFor("send refused", () -> ShadowToast.getTextOfLatestToast().startsWith("Yo, Calm down"));

        // A refused message is still stored, with status -2, and its row shows the failure marker.
        assertEquals(-2, stored("too soon").getStatus());
        assertNotNull(rowWithText("\ufe0f\u26d4"));
    }

    @Test
    public void buttonOfABotMessageSendsItsPayload() {
        type("buttons please");
        // The reply to this text must carry a button titled Say hello.
        waitFor("buttons shown", () -> rowWithText("Say hello") != null);

        rowWithText("Say hello").performClick();

        Message tapped = waitForMessage("Say hello");
        // Tapping the button stores a message titled with the button's text and carrying its
        // payload.
        assertEquals("HELLO", tapped.getPayload());
    }

    @Test
    public void quickRepliesAreOfferedAndSendTheirPayload() {
        type("quick");
        View bar = chat().getView().findViewById(R.id.chatQuickReplies);
        // The bar only becomes visible once the reply with quick replies arrives.
        waitFor("quick replies shown", () -> bar.getVisibility() == View.VISIBLE);

        ViewGroup buttons = chat().getView().findViewById(R.id.chatQuickRepliesContainer);
        TextView first = (TextView) buttons.getChildAt(0);
        // The title is read before the click, since both the expected text and the expected
        // payload come from it.
        String title = first.getText().toString();
        first.performClick();

        Message reply = waitForMessage(title);
        // The payload is expected to be the title in upper case, so a title Yes would give YES.
        assertEquals(title.toUpperCase(), reply.getPayload());
        waitFor("bar hidden after answering", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void clearConversationFromTheMenuEmptiesStoreAndList() {
        type("hello");
        waitFor("reply shown", () -> rowWithText("Hi") != null);

        // Fires the clear item as if chosen from the options menu; idle(300) lets the clearing
        // finish.
        shadowOf(activity).clickMenuItem(R.id.action_clear_conversation);
        idle(300);

        // Both the store for the token and the adapter must end up empty.
        assertEquals(0, Pridatec.getMessageRepository(app).find(ObjectFilters.eq("botToken", TOKEN)).size());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void typingIndicatorShowsForThisBotOnly() {
        View typing = chat().getView().findViewById(R.id.chatTypingIndicator);
        Intent other = new Intent("com.pridatec.message.received")
                .putExtra("sender_action", "typing_on").putExtra("bot_token", "another-bot");
        // A typing event for another bot's token must leave the indicator hidden; only the
        // matching bot_token shows it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(other);
        idle(100);
        assertEquals(View.GONE, typing.getVisibility());

        Intent mine = new Intent("com.pridatec.message.received")
                .putExtra("sender_action", "typing_on").putExtra("bot_token", TOKEN);
        LocalBroadcastManager.getInstance(app).sendBroadcast(mine);
        idle(100);
        assertEquals(View.VISIBLE, typing.getVisibility());
    }

    @Test
    public void cardsAreShownAndTheirLinkButtonOpensThePage() {
        type("cards");
        waitFor("cards shown", () -> rowWithText("Welcome to Pridatec") != null
                && rowWithText("Earning credits") != null);

        // The card's link button, found by its text.
        TextView read = rowWithText("Read");
        assertNotNull(read);
        read.performClick();
        idle(200);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        // The link may travel as the intent's data or inside its extras, so either is accepted.
        // The failure message prints both.
        assertTrue(String.valueOf(opened.getDataString()) + opened.getExtras(),
                String.valueOf(opened.getDataString()).contains("botchat.example")
                        || String.valueOf(opened.getExtras()).contains("botchat.example"));
    }

    @Test
    public void imageWithCaptionOpensFullScreenOnTap() {
        type("send a picture");
        waitFor("image caption shown", () -> rowWithText("Here is a picture of") != null);

        // The caption's grandparent is the message row, which also holds the image view.
        View image = ((View) rowWithText("Here is a picture of").getParent().getParent()).findViewById(R.id.image);
        image.performClick();
        idle(100);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        // The full-screen viewer opens with a one-image list, positioned at index 0.
        assertEquals(CustomFullScreenImageViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getStringArrayListExtra("URI_LIST_DATA").size());
        assertEquals(0, opened.getIntExtra("IMAGE_FULL_SCREEN_CURRENT_POS", -1));
    }

    @Test
    public void messageFromAnotherBotShowsAnAlertThatOpensThatBot() {
        Bot other = new Bot();
        // The token is unique per run, and the bot is stored so the alert can show its display
        // name.
        other.setToken("other-bot-token-" + System.nanoTime());
        other.setName("otherbot");
        other.setDisplayName("Other Bot");
        other.setStatus(1);
        Pridatec.getBotRepository(app).insert(other);

        // The extras match those of a received chat message for the other bot. The message JSON
        // carries the text and the category.
        Intent incoming = new Intent("com.pridatec.message.received")
                .putExtra("id", "other-" + System.nanoTime())
                .putExtra("bot_token", other.getToken())
                .putExtra("message", "{\"text\":\"News from the other bot\",\"data\":{\"category\":\"chat\"}}")
                .putExtra("category", "chat")
                .putExtra("createdAt", System.currentTimeMillis())
                .putExtra("unread", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(incoming);
        idle(200);

        TextView alert = chat().getView().findViewById(R.id.chatAlert);
        // A message for another bot is not added to this chat; instead the alert shows that bot's
        // display name.
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertTrue(alert.getText().toString().contains("Other Bot"));
        assertTrue(rowWithText("News from the other bot") == null);

        alert.performClick();
        idle(200);
        // Tapping the alert switches the activity to the other bot.
        assertEquals(other.getToken(), activity.getBot().getToken());
    }

    @Test
    public void botMenuItemSendsItsPayload() {
        // The stand-in bot's first menu item: "Get started" with payload GET_STARTED; the bot's
        // details (bots/details, read with Gson) also give its image.
        assertTrue(activity.getBot().getImageUrl().endsWith("/static/pridatec.png"));
        shadowOf(activity).clickMenuItem(0);

        Message sent = waitForMessage("Get started");
        // The menu item sends a message titled Get started, carrying its payload.
        assertEquals("GET_STARTED", sent.getPayload());
    }

    @Test
    public void unreadAlertsShowACountOnTheAlertsTab() {
        for (int i = 0; i < 2; i++) {
            storeAlert(new Date());
        }
        // The two unread alerts are stored after the screen opened. Pausing and resuming the
        // activity lets the tab badge show them.
        controller.pause().resume();
        idle(200);

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The alerts tab is the last tab; its badge must count 2.
        BadgeDrawable badge = tabs.getTabAt(tabs.getTabCount() - 1).getBadge();
        assertNotNull(badge);
        assertEquals(2, badge.getNumber());
    }

    @Test
    public void permanentlyDeniedNotificationsStillLetTheBotStart() {
        // Android 13+, notifications off and denied for good: no rationale, each request refused at once
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A new activity for another bot token, built after the notification permission has been
        // denied.
        SingleBotActivity fresh = Robolectric.buildActivity(SingleBotActivity.class, new Intent(app, SingleBotActivity.class)
                .putExtra("botToken", "bot-token-weather-00000000000000000000000000000000000000000000000000000000000001")).setup().get();
        // The empty view is visible while this bot has not been started.
        waitFor("weather bot shown, not started", () -> fresh.getBot() != null
                && fresh.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);

        fresh.startBot("Start", false);
        ShadowActivity.PermissionsRequest asked = shadowOf(fresh).getLastRequestedPermission();
        // The denial is returned through onRequestPermissionsResult, using the request code the
        // shadow recorded when startBot asked.
        fresh.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(200);

        // Even with the permission denied, the bot starts and the empty view is gone.
        assertEquals(View.GONE, fresh.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void screenshotIsSharedWithoutStoragePermissionOnNewerAndroid() {
        // No storage permission is granted first. The test expects a chooser whose inner send
        // intent has a stream attached.
        activity.share(activity);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void alertsOfABotGivenWithoutASeparateTokenAreShown() {
        storeAlert(new Date());
        // A bot with a null token: the fragment must take the token from the bot.
        CategoryFragment fragment = showAlerts(activity.getBot(), null);
        waitFor("alerts shown", () -> alerts(fragment).getItemCount() > 0);
    }

    @Test
    public void moreThanTenNewAlertsAreAllShownOnTheNextReload() {
        storeAlert(new Date());
        // A token with a null bot: the alerts must load from the token alone.
        CategoryFragment fragment = showAlerts(null, TOKEN);
        waitFor("alerts shown", () -> alerts(fragment).getItemCount() > 0);
        int before = alerts(fragment).getItemCount();
        for (int i = 1; i <= 12; i++) {
            // Dated a minute ahead and 1 ms apart, so all twelve are newer than the first alert
            // and distinct in time.
            storeAlert(new Date(System.currentTimeMillis() + 60_000 + i));
        }
        // This broadcast makes the alerts list reload.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("message.notifications.received"));
        // All twelve must be added, not only the first ten.
        waitFor("all twelve new alerts shown", () -> alerts(fragment).getItemCount() == before + 12);
    }

    /** A return from the back stack recreates the alerts' view: the new list keeps them. */
    @Test
    public void recreatedAlertsListKeepsTheAlerts() {
        storeAlert(new Date());
        CategoryFragment fragment = showAlerts(null, TOKEN);
        waitFor("alerts shown", () -> alerts(fragment).getItemCount() > 0);
        // A recreated view gets a new list, which must be filled again.
        SdkTestSupport.recreateView(fragment);
        waitFor("alerts shown again", () -> alerts(fragment).getItemCount() > 0);
    }

    // ------------------------------------------------------------------ helpers

    private void storeAlert(Date createdAt) {
        // nanoTime keeps the id of each stored alert distinct.
        Message alert = new Message("alert-" + System.nanoTime());
        alert.setAuthor(new Author(TOKEN));
        alert.setBotToken(TOKEN);
        alert.setText("Alert");
        // The notifications category and the unread flag are what the alerts tab and its badge
        // select.
        alert.setCategory("notifications");
        alert.setCreatedAt(createdAt);
        alert.setUnread(true);
        Pridatec.getMessageRepository(app).insert(alert);
    }

    /** The alerts tab on a screen of its own. */
    private CategoryFragment showAlerts(Bot bot, String token) {
        // The bot or the token may be null; the category picks the alerts.
        CategoryFragment fragment = CategoryFragment.getInstance(bot, token, "notifications");
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private RecyclerView.Adapter<?> alerts(CategoryFragment fragment) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.messagesList)).getAdapter();
    }


    /**
     * Returns null until a SingleBotFragment has been added, which set-up's waitFor relies on.
     */
    private Fragment chat() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SingleBotFragment) {
                return fragment;
            }
        }
        return null;
    }

    private RecyclerView list() {
        return chat().getView().findViewById(R.id.chatMessagesList);
    }

    private void type(String text) {
        // sendOutgoing refuses a second send within a second of the last (set when a send starts)
        waitFor("the last send over a second ago", () -> Pridatec.getLastSentDate() == null
                || Pridatec.getLastSentDate().isBefore(new DateTime().minusSeconds(1)));
        EditText input = chat().getView().findViewById(R.id.chatInput);
        input.setText(text);
        chat().getView().findViewById(R.id.chatSendButton).performClick();
        // Lets the send and the stored message be processed before the test goes on.
        idle(1200);
    }

    private Message stored(String text) {
        List<Message> messages = Pridatec.getMessageRepository(app)
                .find(ObjectFilters.and(ObjectFilters.eq("botToken", TOKEN), ObjectFilters.eq("text", text))).toList();
        // The first match by token and text, or null; waitForMessage polls until it is not null.
        return messages.isEmpty() ? null : messages.get(0);
    }

    private Message waitForMessage(String text) {
        waitFor("message '" + text + "' stored", () -> stored(text) != null);
        return stored(text);
    }

    /** A view in the chat list whose text starts with the given text. */
    private TextView rowWithText(String prefix) {
        RecyclerView list = list();
        // A RecyclerView only creates rows for its items once it is measured and laid out. At 1080
        // by 4000 pixels the rows exist as children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return find(list, prefix);
    }

    /**
     * Depth-first search for the first visible TextView whose text starts with the prefix; views
     * that are not visible never match.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
