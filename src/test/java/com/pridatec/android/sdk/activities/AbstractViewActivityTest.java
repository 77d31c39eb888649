/*
 * Robolectric tests of the path from a topic feed into AbstractViewActivity, and of
 * ChromeTabUtils.openWithAbstract falling back to the web view. openTopic prepares the SDK, makes
 * sure the weather bot is stored, sets it as ChromeTabUtils' bot token and opens TopicActivity for
 * the tag rain. A click only queues a start intent. The started helper polls the application's
 * queue until an intent names the wanted class, and the test then builds that screen with
 * Robolectric. Lists get a fixed 1080 by 2000 layout before their children are clicked, and
 * results are awaited through SdkTestSupport.waitFor.
 */
package com.pridatec.android.sdk.activities;

import static com.pridatec.android.sdk.SdkTestSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.fragments.BottomSheetComment;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J22 -> J26 -> J23: a feed card of the user's bot opens its abstract from the backend (cards, and
 * the comments sheet adds, lists and deletes the user's comment in the Firestore stand-in); a link
 * with no abstract opens in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractViewActivityTest {

    private static final String TOKEN =
            "bot-token-weather-00000000000000000000000000000000000000000000000000000000000001";

    private final Application app = RuntimeEnvironment.getApplication();
    private TopicActivity topic;

    @Before
    public void openTopic() throws Exception {
        SdkTestSupport.prepare(app);
        // On top of what prepare waits for, this waits until the SDK has a Firebase app.
        waitFor("sdk initialised", () -> Pridatec.getFirebaseApp() != null);
        // the user talked to the weather bot (stored on the first send), whose chat set the token
        if (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", TOKEN)).firstOrDefault() == null) {
            // Inserted only when missing, so repeated runs keep a single stored weather bot.
            Bot bot = new Bot();
            bot.setToken(TOKEN);
            bot.setName("weather");
            Pridatec.getBotRepository(app).insert(bot);
        }
        // Sets the bot token on the ChromeTabUtils instance before TopicActivity is opened.
        ChromeTabUtils.getInstance(app).setBotToken(TOKEN);
        Intent intent = new Intent(app, TopicActivity.class).putExtra("tag", "rain").putExtra("botToken", TOKEN);
        topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
    }

    @Test
    public void aFeedCardOpensItsAbstractWithCardsAndComments() {
        RecyclerView feed = topic.findViewById(R.id.rvFeed);
        // The feed fills asynchronously. For the tag rain, the test expects exactly one card.
        waitFor("feed loaded", () -> feed.getAdapter().getItemCount() == 1);
        // A RecyclerView has no child views until it is measured and laid out, so nothing could be
        // clicked without this.
        layout(feed);
        feed.getChildAt(0).findViewById(R.id.cardviewFeed).performClick();

        // The card's click only queued an intent; the activity is built here from that intent.
        AbstractViewActivity activity = Robolectric.buildActivity(AbstractViewActivity.class,
                started(AbstractViewActivity.class)).setup().get();
        RecyclerView cards = activity.findViewById(R.id.abstractViewList);
        waitFor("cards loaded", () -> cards.getAdapter().getItemCount() == 2);
        layout(cards);
        // the first card's row (two tags) reused for the second (one tag) shows one tag
        ((RecyclerView.Adapter) cards.getAdapter()).onBindViewHolder(cards.getChildViewHolder(cards.getChildAt(0)), 1);
        // After the row is rebound to position 1, tvTag2 must be hidden. Binding must therefore
        // reset what a reused row carried over from its earlier card.
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.tvTag2).getVisibility());

        View controls = activity.findViewById(R.id.abstractViewControls);
        // A tap on a card hides the controls bar.
        cards.getChildAt(0).findViewById(R.id.rootView).performClick();
        assertEquals(View.GONE, controls.getVisibility());

        activity.findViewById(R.id.abstractViewComments).performClick();
        // The sheet is a fragment in the support fragment manager, and its view exists only once
        // that transaction has run.
        waitFor("comments sheet shown", () -> sheet(activity) != null && sheet(activity).getView() != null);
        View sheet = sheet(activity).getView();
        TextView heading = sheet.findViewById(R.id.tvCommentsHeading);
        // The heading changes only when the comment list loads, so the test waits for Comments(0)
        // instead of asserting at once. The sheet also shows "Storm warning" in tvComment.
        waitFor("empty count", () -> "Comments(0)".contentEquals(heading.getText()));
        assertEquals("Storm warning", ((TextView) sheet.findViewById(R.id.tvComment)).getText().toString());

        EditText input = sheet.findViewById(R.id.etWriteReply);
        input.setText("Very helpful");
        // Sending adds the comment. The heading then moves from Comments(0) to Comments(1).
        sheet.findViewById(R.id.ivSendReplybtn).performClick();
        RecyclerView comments = sheet.findViewById(R.id.rvComments);
        waitFor("comment added", () -> comments.getAdapter().getItemCount() == 1);
        assertEquals("Comments(1)", heading.getText().toString());

        layout(comments);
        // Delete first asks for confirmation. The positive button removes the comment, and the
        // list and heading return to 0.
        comments.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("comment deleted", () -> comments.getAdapter().getItemCount() == 0);
        assertEquals("Comments(0)", heading.getText().toString());
    }

    @Test
    public void aLinkWithNoAbstractOpensInTheWebView() {
        // A link with no abstract starts FinestWebViewActivity.
        ChromeTabUtils.getInstance(topic).openWithAbstract(topic.findViewById(R.id.flTopic),
                "https://skyline.example/no-such-article", false);
        assertNotNull(started(FinestWebViewActivity.class));
        // the abstract check's no-redirect setting stays on its own connection
        assertTrue(HttpURLConnection.getFollowRedirects());
    }

    @Test
    public void aLinkOpensInTheWebViewWhenTheAbstractCheckFails() throws Exception {
        // no network: every connection goes to a proxy port nobody listens on
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Port 0 gets a free loopback port, and closing the socket leaves nothing listening there,
        // so every connection routed through this proxy is refused.
        InetSocketAddress dead = new InetSocketAddress(gone.getInetAddress(), gone.getLocalPort());
        gone.close();
        // Kept so the finally block can restore it; otherwise later connections in this JVM would
        // still be routed to the dead port.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, dead));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            ChromeTabUtils.getInstance(topic).openWithAbstract(topic.findViewById(R.id.flTopic),
                    "https://skyline.example/an-article", false);
            // The abstract check fails on the refused connection, but the link still opens in the
            // web view.
            assertNotNull(started(FinestWebViewActivity.class));
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /**
     * Each poll takes the next started intent off the queue and drops those for other classes,
     * until one for screen appears. If none appears, waitFor fails after 20 s.
     */
    private Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns null until the sheet fragment has been added, so callers check for null before
     * calling getView.
     */
    private static BottomSheetComment sheet(AbstractViewActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetComment) {
                return (BottomSheetComment) fragment;
            }
        }
        return null;
    }

    /**
     * Exact 1080 by 2000 measure specs, followed by a matching layout, give a list its visible
     * children.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2000);
    }

}
