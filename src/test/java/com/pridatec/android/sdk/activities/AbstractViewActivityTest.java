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
import com.sun.net.httpserver.HttpServer;

import backend.Backend;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J23: the abstract view screen shows the cards of a JSON abstract, a card tap hides the controls,
 * and the comments sheet of the card in view adds, lists and deletes the user's comment in the
 * Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractViewActivityTest {

    @BeforeClass
    public static void startBackend() {
        // before the Application initialises the SDK, so its REST base is the backend's
        Backend.ensureStarted();
    }

    private static final String TOKEN =
            "test-api-token-0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static final String ABSTRACT = "{\"title\":\"Welcome\",\"slug\":\"welcome\",\"suggest\":["
            + "{\"title\":\"What the assistant can do\",\"content\":\"Buttons, cards and quick replies.\","
            + "\"slug\":\"welcome-" + System.nanoTime() + "\",\"author\":\"Pridatec\",\"image\":\"\","
            + "\"mUrl\":\"https://botchat.example/pridatec/welcome\",\"tags\":[\"help\"]},"
            + "{\"title\":\"Credits\",\"content\":\"\",\"slug\":\"credits\",\"author\":\"Pridatec\","
            + "\"mUrl\":\"https://botchat.example/pridatec/credits\",\"tags\":[]}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void serveAbstract() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/b/pridatec/welcome.json", exchange -> {
            byte[] body = ABSTRACT.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // The comments live in Firestore on the SDK's Firebase app, set up from the backend config.
        SdkTestSupport.prepare(app);
        waitFor("sdk initialised", () -> Pridatec.getFirebaseApp() != null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void cardsAreShownAndCommentsAreAddedListedAndDeleted() {
        Intent intent = new Intent(app, AbstractViewActivity.class)
                .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/b/pridatec/welcome.json")
                .putExtra("botApiToken", TOKEN);
        AbstractViewActivity activity = Robolectric.buildActivity(AbstractViewActivity.class, intent).setup().get();
        RecyclerView cards = activity.findViewById(R.id.abstractViewList);
        waitFor("cards loaded", () -> cards.getAdapter().getItemCount() == 2);
        layout(cards);

        View controls = activity.findViewById(R.id.abstractViewControls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        cards.getChildAt(0).findViewById(R.id.rootView).performClick();
        assertEquals(View.GONE, controls.getVisibility());

        activity.findViewById(R.id.abstractViewComments).performClick();
        waitFor("comments sheet shown", () -> sheet(activity) != null && sheet(activity).getView() != null);
        View sheet = sheet(activity).getView();
        TextView heading = sheet.findViewById(R.id.tvCommentsHeading);
        waitFor("empty count", () -> "Comments(0)".contentEquals(heading.getText()));
        assertEquals("What the assistant can do", ((TextView) sheet.findViewById(R.id.tvComment)).getText().toString());

        EditText input = sheet.findViewById(R.id.etWriteReply);
        input.setText("Very helpful");
        sheet.findViewById(R.id.ivSendReplybtn).performClick();
        RecyclerView comments = sheet.findViewById(R.id.rvComments);
        waitFor("comment added", () -> comments.getAdapter().getItemCount() == 1);
        assertEquals("Comments(1)", heading.getText().toString());

        layout(comments);
        View delete = comments.getChildAt(0).findViewById(R.id.tvDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("comment deleted", () -> comments.getAdapter().getItemCount() == 0);
        assertEquals("Comments(0)", heading.getText().toString());
    }

    @Test
    public void anAbstractThatCannotBeLoadedClosesTheScreen() {
        Intent intent = new Intent(app, AbstractViewActivity.class)
                .putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/b/pridatec/missing.json")
                .putExtra("botApiToken", TOKEN);
        AbstractViewActivity activity = Robolectric.buildActivity(AbstractViewActivity.class, intent).setup().get();
        waitFor("screen closed", activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    private static BottomSheetComment sheet(AbstractViewActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetComment) {
                return (BottomSheetComment) fragment;
            }
        }
        return null;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2000);
    }

}
