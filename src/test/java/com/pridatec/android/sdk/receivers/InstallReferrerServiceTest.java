/*
 * Feeds the install-referrer broadcast straight into InstallReferrerService.onReceive, then checks
 * the stored referrer and the analytics event that is logged. Before each test the stored referrer
 * is removed and the recorded Firebase events are cleared, so results come only from that test's
 * broadcast.
 */
package com.pridatec.android.sdk.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J32: the legacy INSTALL_REFERRER broadcast stores the referrer. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearReferrer() {
        // commit() rather than apply(), so the removal is written before the test body runs.
        Pridatec.getSharedPreferences(app).edit().remove("referrer").commit();
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
    }

    @Test
    public void storesTheCampaignReferrer() {
        // The three utm values are expected back as the event's source, medium and campaign
        // params.
        String referrer = "utm_source=news&utm_medium=banner&utm_campaign=launch";
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", referrer);

        new InstallReferrerService().onReceive(app, intent);

        assertEquals(referrer, Pridatec.getReferrer());
        FirebaseAnalytics.LoggedEvent event = SdkTestSupport.event(app, "referrer_set");
        assertNotNull(event);
        assertEquals("news", event.params.getString("source"));
        assertEquals("banner", event.params.getString("medium"));
        assertEquals("launch", event.params.getString("campaign"));
    }

    @Test
    public void anEmptyReferrerIsADirectInstall() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", "");

        new InstallReferrerService().onReceive(app, intent);

        // The empty extra is still stored as it is, but the test expects no referrer_set event for
        // it.
        assertEquals("", Pridatec.getReferrer());
        assertNull(SdkTestSupport.event(app, "referrer_set"));
    }
}
