/*
 * Tests that run LoadingActivity on a fresh install and check what the SDK stores and logs after
 * the install referrer lookup. freshInstall keeps the SDK marked initialized but drops the user
 * id, the stored referrer and the SDK's referrer client, and clears the logged analytics events. A
 * test may then plant a PlayReferrer as referrerClient before it opens a screen. Each screen is
 * kept in screens so that closeScreens can tear it down. Results are read back through
 * Pridatec.getReferrer, the referrer_set event and the fake client's connection count.
 */
package com.pridatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.activities.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * J32: the first screen of a fresh install (no referrer, no user id) asks Play's install referrer
 * service once; what it answers decides what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerLookupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller that openFirstScreen builds, so that closeScreens can take each one
     * through pause, stop and destroy after the test.
     */
    private final List<ActivityController<LoadingActivity>> screens = new ArrayList<>();

    /** A Play referrer service that is connected and answers with the given referrer. */
    private static final class PlayReferrer extends InstallReferrerClient {
        /**
         * The answer the fake gives. connections counts startConnection calls, which lets the
         * tests prove that the lookup ran exactly once.
         */
        final String referrer;
        int connections;

        PlayReferrer(String referrer) {
            this.referrer = referrer;
        }

        @Override
        public boolean isReady() {
            // Always reports ready, so the code under test treats the connection as usable.
            return true;
        }

        @Override
        public void startConnection(@NonNull InstallReferrerStateListener listener) {
            // Counts the call, then reports setup finished with OK at once on the calling thread.
            // The lookup therefore completes inside the screen's setup, with no looper idling
            // needed.
            connections++;
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        }

        @Override
        public void endConnection() {
        }

        @NonNull
        @Override
        public ReferrerDetails getInstallReferrer() {
            // Puts the referrer under install_referrer, the bundle key that the library's
            // ReferrerDetails reads it from.
            Bundle bundle = new Bundle();
            bundle.putString("install_referrer", referrer);
            return new ReferrerDetails(bundle);
        }
    }

    @Before
    public void freshInstall() throws InterruptedException {
        // Lets the Application's own initialisation finish before the preferences are edited
        // below.
        SdkTestSupport.awaitInit();
        // initialized stays true while user_id and referrer go, which is the fresh-install case.
        // commit writes synchronously, so the screen opened next already sees the change.
        Pridatec.getSharedPreferences(app).edit()
                .putBoolean("initialized", true)
                .remove("user_id")
                .remove("referrer")
                .commit();
        // Clearing the client lets each test plant its own. With none planted, the first test
        // checks that the screen creates one itself.
        Pridatec.getInstance(app).referrerClient = null;
        // Starts the analytics log empty, so SdkTestSupport.event only finds events this test
        // caused.
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
    }

    @After
    public void closeScreens() {
        for (ActivityController<LoadingActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    private LoadingActivity openFirstScreen() {
        ActivityController<LoadingActivity> screen = Robolectric.buildActivity(LoadingActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void unavailableReferrerServiceStoresNothing() {
        LoadingActivity screen = openFirstScreen();

        // No fake was planted, so the screen built its own client. The test expects that lookup to
        // leave the referrer empty, log no referrer_set and end with initializingReferrer false.
        assertNotNull(Pridatec.getInstance(app).referrerClient);
        assertEquals("", Pridatec.getReferrer());
        assertNull(SdkTestSupport.event(app, "referrer_set"));
        assertFalse(screen.initializingReferrer);
    }

    @Test
    public void campaignReferrerIsStoredAndReportedOnce() {
        // The answer is a utm query string. It is stored whole, and its parts come back as the
        // event's params: source play, medium organic, campaign spring.
        PlayReferrer play = new PlayReferrer("utm_source=play&utm_medium=organic&utm_campaign=spring");
        Pridatec.getInstance(app).referrerClient = play;

        openFirstScreen();
        assertEquals("utm_source=play&utm_medium=organic&utm_campaign=spring", Pridatec.getReferrer());
        FirebaseAnalytics.LoggedEvent event = SdkTestSupport.event(app, "referrer_set");
        assertNotNull(event);
        assertEquals("play", event.params.getString("source"));
        assertEquals("organic", event.params.getString("medium"));
        assertEquals("spring", event.params.getString("campaign"));

        // A stored referrer is never looked up again.
        openFirstScreen();
        // Two screens but one connection: the second screen found the stored referrer and never
        // connected.
        assertEquals(1, play.connections);
    }

    @Test
    public void emptyReferrerIsStoredAsNone() {
        // An empty answer is stored as "none" and logs no referrer_set. Because "none" counts as
        // stored, the second screen does not connect, so connections stays 1.
        PlayReferrer play = new PlayReferrer("");
        Pridatec.getInstance(app).referrerClient = play;

        openFirstScreen();
        openFirstScreen();

        assertEquals("none", Pridatec.getReferrer());
        assertNull(SdkTestSupport.event(app, "referrer_set"));
        assertEquals(1, play.connections);
    }
}
