/*
 * Checks the ad pacing helpers under Robolectric: whether an ad is due for a placement, given the
 * last request time stored for it, in minutes or in seconds, and that the per-session ad and open
 * counters reset when initialization runs again. Each test first calls SdkTestSupport.prepare on
 * the application context. The tests write request dates through Pridatec and read the verdict
 * back through AdUtils.
 */
package com.pridatec.android.sdk.helpers;

import static com.pridatec.android.sdk.SdkTestSupport.awaitInit;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad pacing rules (J30/J34 rest on them): intervals per placement and the per-session counters. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SdkTestSupport.prepare(context);
    }

    @Test
    public void anAdIsDueFirstTimeAndThenOnlyAfterItsIntervalPerPlacement() {
        // A placement with no request date recorded yet is due at once.
        assertTrue("never requested", AdUtils.shouldShowAd("interstitial-a", 30));

        // Last request 29 minutes ago against a 30-minute interval is not yet due; dates are kept
        // per placement key, so interstitial-b, never touched, stays due.
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(29), "interstitial-a");
        assertFalse(AdUtils.shouldShowAd("interstitial-a", 30));
        assertTrue("another placement keeps its own time", AdUtils.shouldShowAd("interstitial-b", 30));

        // 31 minutes ago passes the 30-minute interval, so the same placement is due again.
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(31), "interstitial-a");
        assertTrue(AdUtils.shouldShowAd("interstitial-a", 30));
    }

    @Test
    public void theSecondsIntervalCountsInSeconds() {
        assertTrue(AdUtils.shouldShowAdInSeconds("banner-a", AdUtils.MIN_BANNER_REFRESH_INTERVAL_SEC));

        // Last request 50 s ago is too recent for the banner minimum but passes a 45 s interval,
        // while shouldShowAd reads its interval in minutes, so 1 there means 60 s and is not
        // reached yet; with 61 s passing, these asserts need the banner minimum to lie above 50
        // and at most 61 seconds.
        Pridatec.setLastAdRequestDate(new DateTime().minusSeconds(50), "banner-a");
        assertFalse(AdUtils.shouldShowAdInSeconds("banner-a", AdUtils.MIN_BANNER_REFRESH_INTERVAL_SEC));
        assertTrue(AdUtils.shouldShowAdInSeconds("banner-a", 45));
        assertFalse("50 s is not yet a minute", AdUtils.shouldShowAd("banner-a", 1));

        Pridatec.setLastAdRequestDate(new DateTime().minusSeconds(61), "banner-a");
        assertTrue(AdUtils.shouldShowAdInSeconds("banner-a", AdUtils.MIN_BANNER_REFRESH_INTERVAL_SEC));
    }

    @Test
    public void aConfigReloadStartsANewSessionOfAdAndOpenCounts() throws Exception {
        // Two ads and one open give known non-zero counts, so the reset after reinitialization is
        // visible.
        Pridatec.incrementAdCounter();
        Pridatec.incrementAdCounter();
        Pridatec.incrementResumeCounter();
        assertEquals(2, Pridatec.numberOfAdsThisSession());
        assertEquals(1, Pridatec.numberOfOpensThisSession());

        // Clearing the initialized flag lets initAsync load the configuration again, and that
        // reload is what starts a new session.
        Pridatec.setInitialized(false);
        Pridatec.initAsync(context);
        awaitInit();

        // The reset may land after awaitInit returns, so both counts are polled for up to 10 s.
        assertTrue(waitFor(() -> Pridatec.numberOfAdsThisSession() == 0
                && Pridatec.numberOfOpensThisSession() == 0, 10_000));
    }
}
