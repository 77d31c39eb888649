/*
 * Checks that prefetching the app-open unit "nofill-unit" reports a failure with AdErrors.NO_FILL
 * as the listener's first call. Before each test, GreedyGameAds is initialised with the app id
 * "test-app". The prefetch helper records each listener callback as a string in call order. It
 * then drives the Robolectric main looper until "complete" is recorded or 15 seconds of real time
 * pass.
 */
package com.greedygame.sdkx.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.greedygame.core.AppConfig;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.interfaces.PrefetchAdsListener;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.PrefetchUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** InitHandler's fill-type rule, driven by a prefetch against the stand-in backend's ads/init. */
@RunWith(RobolectricTestRunner.class)
public class InitHandlerTest {

    @Before
    public void init() {
        Context context = RuntimeEnvironment.getApplication();
        // Runs before each test, so every prefetch in the class goes out under the app id
        // "test-app".
        GreedyGameAds.initWith(new AppConfig.Builder(context).withAppId("test-app").build());
    }

    /** Prefetches one app-open unit and returns the listener's calls, e.g. ["prefetched u", "complete"]. */
    private static List<String> prefetch(String unitId) throws InterruptedException {
        // Each callback appends one string, so the list order is the order in which the listener
        // was called.
        List<String> calls = new ArrayList<>();
        GreedyGameAds.prefetchAds(new PrefetchAdsListener() {
            @Override
            public void onAdPrefetched(String unit) {
                calls.add("prefetched " + unit);
            }

            @Override
            public void onPrefetchComplete() {
                calls.add("complete");
            }

            @Override
            public void onAdPrefetchFailed(String unit, AdErrors adErrors) {
                calls.add("failed " + unit + " " + adErrors);
            }
        }, new PrefetchUnit(unitId, PrefetchUnit.UnitType.APP_OPEN));
        // Real-time deadline. If "complete" never arrives, the list is returned as it stands: an
        // empty list makes calls.get(0) throw in the test.
        long end = System.currentTimeMillis() + 15000;
        while (!calls.contains("complete") && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 100 ms so posted callbacks run. The short sleep
            // gives other threads real time to post more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return calls;
    }

    @Test
    public void anAdWithoutFillTypeIsPreparedButNotReported() throws Exception {
        List<String> calls = prefetch("nofill-unit");

        // Only the first call is checked, so the failure must come before any other callback, e.g.
        // "failed nofill-unit " followed by NO_FILL's string form.
        assertEquals("failed nofill-unit " + AdErrors.NO_FILL, calls.get(0));
    }
}
