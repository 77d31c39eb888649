/*
 * Drives the splash activity under Robolectric, advancing the main looper's clock by hand. Each
 * test first sets the SDK's stored "initialized" flag, and for the offline case removes the active
 * network, before it builds the activity. It then idles the looper for measured spans to pin down
 * when a toast appears and when the activity finishes. The @Before step waits for the
 * application's own init so its late broadcast cannot land in a test. The @After step tears down
 * whichever activity start() left behind.
 */
package com.pridatec.android.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J1: the splash screen while the SDK starts, and the offline exit. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    /**
     * The Robolectric application whose shared preferences and connectivity service the tests
     * change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(); a test that never calls start leaves it null, and tearDown then skips
     * the lifecycle calls.
     */
    private ActivityController<LoadingActivity> controller;

    /** The Application's own init is over (its end broadcast, sent 500 ms after the flag drops, is out), so each test sets the SDK's state. */
    @Before
    public void appInitialised() throws InterruptedException {
        SdkTestSupport.awaitInit();
        // awaitInit alone does not cover the end broadcast, so this polls until the last init date
        // is set, the condition these tests read as that broadcast having gone out.
        SdkTestSupport.waitFor("the init's end broadcast sent", () -> Pridatec.getLastInitDate() != null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Ends the activity's lifecycle so nothing it scheduled keeps running while the next
            // test builds another one.
            controller.pause().stop().destroy();
        }
    }

    private LoadingActivity start() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so
        // everything its onCreate posted is queued on the paused looper when this returns.
        controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        return controller.get();
    }

    @Test
    public void offlineShowsAToastAndClosesTheApp() {
        // A null active network is what makes the splash treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Marks init as done so that only the offline path decides what the splash does.
        Pridatec.getSharedPreferences(app).edit().putBoolean("initialized", true).commit();

        LoadingActivity activity = start();
        // Advances the paused main looper by 1400 ms; no toast has appeared yet, so the offline
        // reaction is scheduled later than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(ShadowToast.getTextOfLatestToast());

        // 100 ms more brings the total to 1500 ms; together with the check above, this places the
        // toast and the finish between 1400 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(ShadowToast.getTextOfLatestToast().contains("check your network connection"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initializedSdkFinishesAfterAShortDelay() {
        Pridatec.getSharedPreferences(app).edit().putBoolean("initialized", true).commit();

        LoadingActivity activity = start();

        // With init done, the status text reads the loading string, not the initializing string
        // the last test expects.
        assertEquals(app.getString(R.string.loading), ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        // At 500 ms the activity is not finishing yet; 300 ms more brings the total to 800 ms and
        // it is, so the delay lies between 500 and 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashWaitsForTheSdkInitialisation() throws InterruptedException {
        // With the flag false, the splash stays up until the SDK reports that init is complete.
        Pridatec.getSharedPreferences(app).edit().putBoolean("initialized", false).commit();

        LoadingActivity activity = start();
        TextView status = activity.findViewById(R.id.statusText);
        assertNotNull(status);
        assertEquals(app.getString(R.string.initializing), status.getText().toString());

        // The init runs against the stand-in backend; its end is broadcast to the screen.
        long end = System.currentTimeMillis() + 30_000;
        // Polls in real time instead of with idleFor: each pass drains the looper so a broadcast
        // posted to it is delivered, the sleep gives time to work outside the looper, and the 30 s
        // deadline ends the loop if no report comes.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("finished once the SDK reported its initialisation", activity.isFinishing());
    }
}
