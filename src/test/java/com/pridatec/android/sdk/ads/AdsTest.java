/*
 * Checks when the splash activity shows or skips an app-open ad, and that AppOpenManager loads
 * again when it holds an ad that is too old. Tests reset GreedyGame's static state and the unit's
 * last-request preference through freshLaunch. They build the splash once so it prefetches an ad,
 * build it a second time and count gg_app_open_ad_shown events. UnrootedDevice is installed as a
 * shadow, and the rootbeer package is instrumented so that shadow can apply to it.
 */
package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.SdkTestSupport.events;
import static com.pridatec.android.sdk.SdkTestSupport.idle;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.app_open_ads.general.GGAppOpenAds;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.helpers.AppOpenManager;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J30: when the splash shows no app-open ad (within the interval, to a user without id). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnrootedDevice.class, instrumentedPackages = "com.scottyab.rootbeer")
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As on a first launch: no app-open ad prefetched or shown yet (statics outlive a test). */
    private void freshLaunch() {
        // destroy drops the app-open ad GreedyGame has loaded; removing the unit's
        // last_ad_request_ key clears the recorded time of its last request.
        GreedyGameAds.destroy();
        Pridatec.getSharedPreferences(app).edit()
                .remove("last_ad_request_" + app.getString(R.string.greedygame_app_open_id)).commit();
    }

    /** A started SDK whose user has an id (the splash qualifies for an ad only then). */
    private void startedSdkWithUser() throws InterruptedException {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        SdkTestSupport.prepare(app);
        freshLaunch();
        // Set after prepare and freshLaunch, so the user has an id when the splash runs.
        Pridatec.setUserId(app, "ads-test-user");
    }

    @Test
    public void splashShowsNoAdWithinTheMinimumInterval() throws Exception {
        startedSdkWithUser();
        String unit = app.getString(R.string.greedygame_app_open_id);
        // This first splash only prefetches; the wait below polls until GGAppOpenAds reports an ad
        // loaded.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor("app-open ad prefetched", GGAppOpenAds::isAdLoaded);
        // Backdates the unit's last request to five minutes ago, inside the minimum interval, so
        // the next splash must skip the ad.
        Pridatec.setLastAdRequestDate(new DateTime().minusMinutes(5), unit);

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        // No shown event, yet the ad is still loaded: it was held back, not used.
        assertEquals(0, events(app, "gg_app_open_ad_shown"));
        assertTrue("the loaded ad is kept", GGAppOpenAds.isAdLoaded());
        // With no ad shown, the splash finishes on its own within 800 ms.
        idle(800);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAppOpenAdOlderThanFourHoursIsFetchedAgain() throws Exception {
        startedSdkWithUser();
        AppOpenManager manager = new AppOpenManager(app);
        // Reaches the private appOpenAd field by reflection to put an ad in place without loading
        // one.
        Field held = AppOpenManager.class.getDeclaredField("appOpenAd");
        held.setAccessible(true);
        // an ad loaded (loadTime) long ago and still held
        held.set(manager, new AppOpenAd() {
            @Override
            public ResponseInfo getResponseInfo() {
                return null;
            }
        });
        // The manager holds an ad but reports none available, the age case named by the test.
        assertFalse(manager.isAdAvailable());

        // fetchAd must start a new load even though an ad is held; the wait below detects it
        // through the error event the failing load logs.
        manager.fetchAd();

        // the stand-in AdMob answers each load with a failure, logged as gg_ads_load_error
        waitFor("a new load", () -> FirebaseAnalytics.getInstance(app).getLoggedEvents().stream().anyMatch(
                e -> "gg_ads_load_error".equals(e.params.getString("info"))));
    }

    @Test
    public void splashShowsNoAdToAUserWithoutId() throws Exception {
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        SdkTestSupport.prepare(app);
        freshLaunch();
        // Removing user_id leaves the user without an id after prepare.
        Pridatec.getSharedPreferences(app).edit().remove("user_id").commit();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        waitFor("app-open ad prefetched", GGAppOpenAds::isAdLoaded);

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(0, events(app, "gg_app_open_ad_shown"));
        // No ad is shown and the splash is not finishing yet; it goes on with its normal delay and
        // has finished within 800 ms.
        assertFalse(splash.isFinishing());
        idle(800);
        assertTrue(splash.isFinishing());
    }
}
