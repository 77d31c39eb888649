package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.SdkTestSupport.events;
import static com.pridatec.android.sdk.SdkTestSupport.idle;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.adview.general.GGAdview;
import com.greedygame.core.app_open_ads.general.GGAppOpenAds;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.AdUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J30: the banner on a chat screen, the splash's app-open ad, ad intervals and session counters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnrootedDevice.class, instrumentedPackages = "com.scottyab.rootbeer")
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As on a first launch: no app-open ad prefetched or shown yet (statics outlive a test). */
    private void freshLaunch() {
        GreedyGameAds.destroy();
        Pridatec.getSharedPreferences(app).edit()
                .remove("last_ad_request_" + app.getString(R.string.greedygame_app_open_id)).commit();
    }

    /** A started SDK whose user has an id (the splash qualifies for an ad only then). */
    private void startedSdkWithUser() throws InterruptedException {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        SdkTestSupport.prepare(app);
        freshLaunch();
        Pridatec.setUserId(app, "ads-test-user");
    }

    @Test
    public void bannerPlaceholderIsShownOnTheChatScreen() {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        SingleBotActivity chat = SdkTestSupport.openChat(app).get();
        GGAdview adView = chat.findViewById(R.id.ad_view);

        waitFor("banner filled", () -> adView.getChildCount() == 1 && adView.getVisibility() == View.VISIBLE);

        assertEquals("Ad", ((TextView) adView.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.parent_ad_layout).getVisibility());
        assertNotNull("request time recorded", Pridatec.getLastAdRequestDate(adView.getUnitId()));
        assertTrue(events(app, "gg_banner_ad_loaded") > 0);
    }

    @Test
    public void splashPrefetchesThenShowsTheAppOpenAdAndFinishes() throws Exception {
        startedSdkWithUser();
        String unit = app.getString(R.string.greedygame_app_open_id);

        // first launch: nothing loaded yet, so a prefetch starts and the splash finishes without an ad
        LoadingActivity first = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor("app-open ad prefetched", GGAppOpenAds::isAdLoaded);
        assertTrue(events(app, "gg_app_open_pre_fetched") > 0);
        assertEquals(0, events(app, "gg_app_open_ad_shown"));
        waitFor("first splash finished", first::isFinishing);

        // next launch: the loaded ad is shown (opened and closed at once) and the splash finishes
        LoadingActivity second = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(app.getString(R.string.pre_loading), second.statusText.getText().toString());
        assertTrue(events(app, "gg_app_open_ad_shown") > 0);
        assertNotNull(Pridatec.getLastAdRequestDate(unit));
        // the closed ad made the listener prefetch the next one
        waitFor("next ad prefetched", GGAppOpenAds::isAdLoaded);
    }

    @Test
    public void splashShowsNoAdWithinTheMinimumInterval() throws Exception {
        startedSdkWithUser();
        String unit = app.getString(R.string.greedygame_app_open_id);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor("app-open ad prefetched", GGAppOpenAds::isAdLoaded);
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(5), unit);

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(0, events(app, "gg_app_open_ad_shown"));
        assertTrue("the loaded ad is kept", GGAppOpenAds.isAdLoaded());
        idle(800);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashShowsNoAdToAUserWithoutId() throws Exception {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        SdkTestSupport.prepare(app);
        freshLaunch();
        Pridatec.getSharedPreferences(app).edit().remove("user_id").commit();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor("app-open ad prefetched", GGAppOpenAds::isAdLoaded);

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(0, events(app, "gg_app_open_ad_shown"));
        assertFalse(splash.isFinishing());
        idle(800);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void adIsDueOnceItsIntervalHasPassed() {
        Pridatec.getSharedPreferences(app);
        String unit = "interval-unit";
        assertNull(Pridatec.getLastAdRequestDate(unit));
        assertTrue("never requested", AdUtils.shouldShowAd(unit, 60));

        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(59), unit);
        assertFalse(AdUtils.shouldShowAd(unit, 60));

        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(61), unit);
        assertTrue(AdUtils.shouldShowAd(unit, 60));
    }

    @Test
    public void adIntervalInSeconds() {
        Pridatec.getSharedPreferences(app);
        String unit = "seconds-unit";
        assertTrue(AdUtils.shouldShowAdInSeconds(unit, 45));

        Pridatec.setLastAdRequestDate(new DateTime().minusSeconds(30), unit);
        assertFalse(AdUtils.shouldShowAdInSeconds(unit, 45));

        Pridatec.setLastAdRequestDate(new DateTime().minusSeconds(46), unit);
        assertTrue(AdUtils.shouldShowAdInSeconds(unit, 45));
    }

    @Test
    public void sessionCountersCountUpAndClear() {
        Pridatec.getSharedPreferences(app);
        Pridatec.clearNumberOfAdsThisSession();
        Pridatec.clearNumberOfOpensThisSession();

        Pridatec.incrementAdCounter();
        Pridatec.incrementAdCounter();
        Pridatec.incrementResumeCounter();

        assertEquals(2, Pridatec.numberOfAdsThisSession());
        assertEquals(1, Pridatec.numberOfOpensThisSession());

        Pridatec.clearNumberOfAdsThisSession();
        assertEquals(0, Pridatec.numberOfAdsThisSession());
        assertEquals(1, Pridatec.numberOfOpensThisSession());
    }
}
