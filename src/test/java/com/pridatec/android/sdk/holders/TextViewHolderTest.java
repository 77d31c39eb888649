/*
 * Binds the SDK's incoming text, card and alert view holders to hand-built messages inside a
 * Robolectric activity and checks what taps and touches do: which send.message broadcasts go out,
 * which dialogs and activities open, how a card bubble's touch toggles a ViewPager2's swipe input,
 * and which cards remain after a rebind. A receiver registered in setUp adds every send.message
 * intent to sent, where assertions count and read them. The helpers build messages with one
 * author, a fixed text and payload, cards with an empty image URL, and buttons and options from
 * plain values.
 */
package com.pridatec.android.sdk.holders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.models.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J18 text message buttons: a choice whose options repeat a title sends the option that was
 * shown at the picked row (M42), and a postback button sends its payload; card and alert holders
 * (bubble touches, rebinding, card and button taps).
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewHolderTest {

    private AppCompatActivity activity;
    /**
     * Filled as the broadcasts are delivered on the main looper, so tests idle the looper after a
     * tap before reading it.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The returned preferences are not used; the call is made only for what it sets up before
        // any holder is bound.
        Pridatec.getSharedPreferences(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("send.message"));
    }

    private ViewGroup bind(Button... buttons) {
        // Button tests each bind a fresh holder to a message from bot-token and read its row of
        // button views.
        return bind(newHolder(), "bot-token", buttons).textButtonView;
    }

    private TextViewHolder newHolder() {
        FrameLayout parent = new FrameLayout(activity);
        // Inflating against a parent without attaching gives the row its layout params while
        // leaving it detached.
        return new TextViewHolder(LayoutInflater.from(activity).inflate(R.layout.chat_incoming_text_message, parent, false));
    }

    /**
     * Static so a test can bind the same holder twice with different authors.
     */
    private static TextViewHolder bind(TextViewHolder holder, String author, Button... buttons) {
        Message message = new Message("m1");
        message.setAuthor(new Author(author));
        message.setText("Pick a colour");
        message.setPayload("COLOUR");
        message.setCreatedAt(new Date());
        message.setButtons(Arrays.asList(buttons));
        holder.onBind(message);
        return holder;
    }

    private View inflate(int layout) {
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
    }

    private static Message cards(String id, Element element) {
        Message message = new Message(id);
        message.setAuthor(new Author("bot-token"));
        message.setCreatedAt(new Date());
        // Cards get an empty image URL; cardsWithoutAnImageAreShown sets it to null instead.
        element.setImageUrl("");
        message.setElements(Arrays.asList(element));
        return message;
    }

    private static Element element(String title, String actionUrl, Button... buttons) {
        Element element = new Element();
        element.setTitle(title);
        element.setActionUrl(actionUrl);
        element.setButtons(Arrays.asList(buttons));
        return element;
    }

    /** The card of a NotExpandedAttachmentViewHolder bound to one element. */
    private ViewGroup card(Element element) {
        View row = inflate(R.layout.chat_incoming_attachment_message);
        new NotExpandedAttachmentViewHolder(row).onBind(cards("m1", element));
        // The first child of messageView is the single card built for the element.
        return (ViewGroup) ((ViewGroup) row.findViewById(R.id.messageView)).getChildAt(0);
    }

    private static Option option(String title, String payload) {
        Option option = new Option();
        option.setTitle(title);
        option.setPayload(payload);
        return option;
    }

    private static Button button(String title, String type, String payload) {
        Button button = new Button();
        button.setTitle(title);
        button.setType(type);
        button.setPayload(payload);
        return button;
    }

    @Test
    public void choiceWithRepeatedTitlesSendsTheOptionShownAtThePickedRow() {
        Button choice = button("Colour", "choice", "color_");
        // Three options, two titled Red, yet the dialog shows 2 rows, Red and Blue; picking row 1
        // must send Blue with its own payload, whereas row 1 of the full option list would be the
        // second Red, crimson.
        choice.setOptions(Arrays.asList(option("Red", "red"), option("Red", "crimson"), option("Blue", "blue")));
        ViewGroup buttons = bind(choice);

        buttons.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(2, dialog.getListView().getCount());
        // Row 1 is checked before OK is pressed, so the positive button reads the checked row.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertEquals("Blue", sent.get(0).getStringExtra("text"));
        // The choice button's payload acts as a prefix: color_ joined with the picked option's
        // payload, blue.
        assertEquals("color_blue", sent.get(0).getStringExtra("payload"));
    }

    @Test
    public void choiceAfterOtherButtonsOpensItsDialog() {
        Button choice = button("Colour", "choice", "color_");
        choice.setOptions(Arrays.asList(option("Red", "red")));
        // Two postback buttons come first, so the choice sits at child 2; its tap must still open
        // the dialog.
        ViewGroup buttons = bind(button("A", "postback", "A"), button("B", "postback", "B"), choice);

        buttons.getChildAt(2).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aHolderReusedForAnotherAuthorsMessageResendsNothingOnTap() {
        Pridatec.setSenderId(activity, "sender-me");
        // The holder is first bound to a message from this app's own sender, then rebound to a bot
        // message; after that, a tap on the text must send nothing.
        TextViewHolder holder = bind(bind(newHolder(), "sender-me"), "bot-token");

        holder.messageText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent.size());
    }

    @Test
    public void aTouchOnACardBubbleGivesSwipesBackToThePagerWhenLifted() {
        // The pager gets id R.id.pager and becomes the content view; the test expects touches on a
        // row's bubble to reach this pager.
        ViewPager2 pager = new ViewPager2(activity);
        pager.setId(R.id.pager);
        activity.setContentView(pager);
        // Runs the same check for both attachment holder kinds; each holder is built only so it
        // attaches its listeners to the row.
        for (int kind = 0; kind < 2; kind++) {
            View row = inflate(R.layout.chat_incoming_attachment_message);
            Object holder = kind == 0 ? new AttachmentViewHolder(row) : new NotExpandedAttachmentViewHolder(row);
            View bubble = row.findViewById(R.id.bubble);
            // A press turns the pager's swipes off so the bubble keeps the gesture, and lifting
            // must turn them back on.
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            assertFalse(pager.isUserInputEnabled());
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertTrue(holder.getClass().getSimpleName(), pager.isUserInputEnabled());
        }
    }

    @Test
    public void anAlertRowReboundBeforeItsCardsInflateShowsOnlyTheNewCard() {
        View row = inflate(R.layout.sdp_incoming_attachment_message);
        NotificationViewHolder holder = new NotificationViewHolder(row);
        // The second bind comes before the first bind's cards are inflated; only the new card may
        // remain.
        holder.onBind(cards("m1", element("Old card", "")));
        holder.onBind(cards("m2", element("New card", "")));

        ViewGroup cards = row.findViewById(R.id.messageView);
        // Cards are added after binding, so the last child is polled until it shows the new title,
        // then the child count shows the old card is gone.
        SdkTestSupport.waitFor("new card", () -> ((TextView) cards.getChildAt(cards.getChildCount() - 1)
                .findViewById(R.id.cardTitle)).getText().toString().equals("New card"));
        assertEquals(1, cards.getChildCount());
    }

    @Test
    public void cardsWithoutAnImageAreShown() {
        Message message = cards("m1", element("No image", ""));
        // A null image URL, unlike the empty one cards() sets; both holders must still show the
        // single card.
        message.getElements().get(0).setImageUrl(null);
        View alert = inflate(R.layout.sdp_incoming_attachment_message);
        new NotificationViewHolder(alert).onBind(message);
        ViewGroup alertCards = alert.findViewById(R.id.messageView);
        // The alert holder adds its cards later and is waited on; the chat holder needs only a run
        // of the main looper.
        SdkTestSupport.waitFor("alert card", () -> alertCards.getChildCount() == 1);

        View chat = inflate(R.layout.chat_incoming_attachment_message);
        new NotExpandedAttachmentViewHolder(chat).onBind(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) chat.findViewById(R.id.messageView)).getChildCount());
    }

    @Test
    public void aCardWithALinkButToTitleOpensTheLinkOnTap() {
        // A card with a null title but an action URL still starts an activity when tapped.
        card(element(null, "https://skyline.example/a")).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCardButtonWhoseUrlHasEarnInItOpensTheUrl() {
        // The button carries an empty payload, so the tap can only act on its url.
        Button learn = button("Learn more", "web_url", "");
        learn.setUrl("https://learn.example/a");
        ViewGroup buttons = card(element("Course", "", learn)).findViewById(R.id.buttonList);

        buttons.getChildAt(0).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void postbackButtonSendsItsPayload() {
        // A postback sends its title as text and its payload as given, without the prefixing a
        // choice uses.
        ViewGroup buttons = bind(button("Say hello", "postback", "HELLO"));

        buttons.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, sent.size());
        assertEquals("HELLO", sent.get(0).getStringExtra("payload"));
        assertEquals("Say hello", sent.get(0).getStringExtra("text"));
    }
}
