/*
 * Runs the credit flows against an open chat and the backend started by Backend.ensureStarted:
 * earning credits through a rewarded ad, granting one reward token twice, and buying a pack
 * through billing. Before each test the package is marked as installed by the Play Store and a
 * chat is opened. credits() reads the backend's JSON state under a key built from the user id and
 * the bot token, and awaitCredits polls that value. The sheet tests show
 * CreditsBottomSheetDialogFragment on the chat and lay out its list at a fixed size so rows can be
 * looked up by position. PaidBillingClient replaces the app's billing client where a purchase must
 * succeed, and setClient(null) removes the client.
 */
package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.SdkTestSupport.TOKEN;
import static com.pridatec.android.sdk.SdkTestSupport.events;
import static com.pridatec.android.sdk.SdkTestSupport.idle;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.CreditsAdapter;
import com.pridatec.android.sdk.fragments.CreditsBottomSheetDialogFragment;
import com.pridatec.android.sdk.fragments.SingleBotFragment;

import java.nio.charset.StandardCharsets;

import backend.Backend;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J29: the credits sheet, a pack pick through billing, a rewarded ad's grant at the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnrootedDevice.class, instrumentedPackages = "com.scottyab.rootbeer")
public class CreditsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test by openChat; every helper reaches the chat's fragments and its reward
     * and grant calls through it.
     */
    private SingleBotActivity chat;

    @Before
    public void openChat() {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        // Marks the app as installed by com.android.vending, the installer the credit flows run
        // under here.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        chat = SdkTestSupport.openChat(app).get();
        // Gives the user an id only when the chat has none yet, so the backend key always names a
        // user.
        if (Pridatec.getUserId().isEmpty()) {
            // the backend gives the user id with the first sent message
            Pridatec.setUserId(app, "ads-test-user");
        }
    }

    /** Credits the backend holds for this user with the bot. */
    private static int credits() throws Exception {
        // Parses a fresh dump of the backend state on every call, so each read reflects the grants
        // made so far.
        JSONObject state = new JSONObject(Backend.ensureStarted().stateJson());
        // The key is userId|botToken, and a missing key counts as 0; for example, a user with no
        // grants yet reads 0.
        return state.getJSONObject("credits").optInt(Pridatec.getUserId() + "|" + TOKEN, 0);
    }

    /** Waits until the backend holds this many credits for the user with the bot. */
    private static void awaitCredits(String what, int expected) {
        // A failure to read the state counts as not yet, so polling goes on until waitFor gives
        // up.
        waitFor(what, () -> {
            try {
                return credits() == expected;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A reward token as the bot's "earn" button carries it: subject <userId>_<N>_a_<ref>. */
    private static String earnToken(String ref) {
        // For user u and ref r the subject reads u_5_a_r, so each grant adds 5 credits, which is
        // why the tests wait for before + 5. It is signed with HS512 using the UTF-8 bytes of the
        // bot token.
        return Jwts.builder()
                .setSubject(Pridatec.getUserId() + "_5_a_" + ref)
                .signWith(SignatureAlgorithm.HS512, TOKEN.getBytes(StandardCharsets.UTF_8))
                .compact();
    }

    private CreditsBottomSheetDialogFragment showSheet() {
        CreditsBottomSheetDialogFragment sheet = new CreditsBottomSheetDialogFragment();
        // The idle of 300 ms lets the sheet's dialog and its list come up before the list is laid
        // out.
        sheet.show(chat.getSupportFragmentManager(), "bottom_sheet_add_credits_view");
        idle(300);
        RecyclerView list = sheet.recyclerView;
        // Measures and lays out the list at 1080 by 2000 so the RecyclerView creates holders for
        // its rows; without a layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return sheet;
    }

    private static CreditsAdapter.ViewHolder row(CreditsBottomSheetDialogFragment sheet, int position) {
        // Returns null when no holder was laid out for that position.
        return (CreditsAdapter.ViewHolder) sheet.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void earnButtonOfABotMessageWatchesAnAdAndIsCredited() throws Exception {
        // Waits until the SingleBotFragment has a view that contains its message list.
        waitFor("chat tab shown", () -> chatView() != null && chatView().findViewById(R.id.chatMessagesList) != null);
        int before = credits();

        EditText input = chatView().findViewById(R.id.chatInput);
        input.setText("earn");
        // Sends earn as a user message; the bot's reply carries the Watch an ad button.
        chatView().findViewById(R.id.chatSendButton).performClick();
        waitFor("earn button shown", () -> button("Watch an ad") != null);

        // The click plays a rewarded ad, and the reward has the backend record 5 more credits.
        button("Watch an ad").performClick();

        awaitCredits("credits recorded by the backend", before + 5);
        waitFor("reward reported", () -> events(app, "credits_reward") > 0);
        assertTrue(events(app, "reward_ad_success") > 0);
    }

    private View chatView() {
        // Returns the view of the first SingleBotFragment the manager holds, or null while none
        // has been added or it has no view yet.
        for (Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SingleBotFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The button with this title in the chat list. */
    private TextView button(String title) {
        // Lays out the message list at 1080 by 4000 so enough message rows exist before the
        // search.
        RecyclerView list = chatView().findViewById(R.id.chatMessagesList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return find(list, title);
    }

    /**
     * Depth-first search for a visible Button whose text equals the title exactly; hidden buttons
     * are skipped, and the first match in child order is returned.
     */
    private static TextView find(View view, String title) {
        if (view instanceof android.widget.Button && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().equals(title)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSecondRewardInTheSessionGrantsItsOwnToken() throws Exception {
        int before = credits();
        // Two tokens with different refs each grant 5, so the total goes from before to before +
        // 5, then to before + 10.
        chat.requestRewardedAd(earnToken("reply-first"));
        awaitCredits("first reward credited", before + 5);

        // The second reward in the same chat session must be credited as well.
        chat.requestRewardedAd(earnToken("reply-second"));

        awaitCredits("second reward credited", before + 10);
    }

    @Test
    public void creditsSheetShowsFourPacksAndAPickEndsUnpaid() throws Exception {
        int before = credits();
        CreditsBottomSheetDialogFragment sheet = showSheet();

        assertTrue(sheet.getDialog().isShowing());
        // Four packs, with titles checked in order and a subtitle on the first.
        assertEquals(4, sheet.recyclerView.getAdapter().getItemCount());
        String[] titles = {"99 Credits", "249 Credits", "499 Credits", "999 Credits"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(sheet, i).title.getText().toString());
        }
        assertEquals("Best Value for Newbies", ((TextView) row(sheet, 0).itemView.findViewById(R.id.subtitle)).getText().toString());

        // Without PaidBillingClient the pick stops short of billing: neither event is logged and
        // the credit count stays unchanged.
        row(sheet, 0).buy.performClick();
        idle(500);

        // the stand-in has no SKU details: no billing flow, no purchase, no credits
        assertEquals(0, events(app, "credits_buy_click"));
        assertEquals(0, events(app, "credits_purchase"));
        assertEquals(before, credits());
    }

    @Test
    public void boughtPackIsConsumedAndCreditedWithTheSignedPurchaseSubject() throws Exception {
        int before = credits();
        // Installed before the sheet opens, so the pick reaches this client, which answers each
        // call with OK.
        PaidBillingClient paid = new PaidBillingClient().install();
        CreditsBottomSheetDialogFragment sheet = showSheet();

        // Row 1 is the 249-credit pack, bought as SKU credit_id_249.
        row(sheet, 1).buy.performClick();

        // JWT subject <userId>_249_b_<purchase token>, signed with the bot token: the backend checks both
        awaitCredits("bought credits recorded", before + 249);
        assertEquals("credit_id_249", paid.launchedSkus.get(0));
        // PaidBillingClient numbers purchase tokens from 1, so the first purchase consumed is
        // order-1.
        assertEquals("order-1", paid.consumedTokens.get(0));
        assertTrue(events(app, "credits_buy_click") > 0);
        waitFor("purchase reported", () -> events(app, "credits_purchase") > 0);
        // isPremium stays false after buying a credit pack.
        assertFalse(Pridatec.isPremium(chat));
    }

    @Test
    public void aRewardTokenGrantedTwiceIsRefusedWithAToast() throws Exception {
        String token = earnToken("reply-twice");
        // grant sends the token to the backend directly, without showing an ad.
        chat.grant(token);
        waitFor("first grant reported", () -> events(app, "credits_reward") > 0);
        int after = credits();

        // The same token again is refused: a toast says the button has expired and the count stays
        // at after.
        chat.grant(token);
        // String.valueOf turns a missing toast into the text "null", so the wait keeps polling
        // instead of throwing.
        waitFor("refusal shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("this button has expired"));
        assertEquals(after, credits());
    }

    @Test
    public void pickWithoutABillingClientShowsTheHoustonToast() throws Exception {
        // Clears Pridatec's billing client field so the pick finds no client.
        PaidBillingClient.setClient(null);
        CreditsBottomSheetDialogFragment sheet = showSheet();

        row(sheet, 2).buy.performClick();
        idle(100);

        // A pick without a client is reported with this toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Houston - We have a problem!"));
    }
}
