package com.greedygame.sdkx.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** InitHandler's branches, driven by prefetches against the stand-in backend's ads/init. */
@RunWith(RobolectricTestRunner.class)
public class InitHandlerTest {

    @Before
    public void init() {
        Context context = RuntimeEnvironment.getApplication();
        GreedyGameAds.initWith(new AppConfig.Builder(context).withAppId("test-app").build());
    }

    /** Prefetches one app-open unit and returns the listener's calls, e.g. ["prefetched u", "complete"]. */
    private static List<String> prefetch(String unitId) throws InterruptedException {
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
        long end = System.currentTimeMillis() + 15000;
        while (!calls.contains("complete") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return calls;
    }

    @Test
    public void aValidAdWithAFillTypeIsPreparedAndReportedWhileAnExpiredOneIsSkipped() throws Exception {
        List<String> calls = prefetch("app-open-1");

        assertEquals("prefetched app-open-1", calls.get(0));
        assertTrue(new File(SDKHelper.INSTANCE.getStorageBasePath(), "house-campaign-1/creative.txt").isFile());
        assertFalse(new File(SDKHelper.INSTANCE.getStorageBasePath(), "house-campaign-2").exists());
    }

    @Test
    public void noContentAndAnEmptyAdListFailTheUnit() throws Exception {
        assertEquals("failed blocked-unit " + AdErrors.LOAD_FAILED, prefetch("blocked-unit").get(0));
        assertEquals("failed empty-unit " + AdErrors.NO_FILL, prefetch("empty-unit").get(0));
    }

    @Test
    public void anAdWithoutFillTypeIsPreparedButNotReported() throws Exception {
        List<String> calls = prefetch("nofill-unit");

        assertEquals("failed nofill-unit " + AdErrors.NO_FILL, calls.get(0));
        assertTrue(new File(SDKHelper.INSTANCE.getStorageBasePath(), "nofill-campaign").isDirectory());
    }

    @Test
    public void aCampaignIdThatLeavesTheStorageDirectoryIsSkipped() throws Exception {
        File outside = new File(new File(SDKHelper.INSTANCE.getStorageBasePath()).getParentFile(), "escape");

        List<String> calls = prefetch("bad-path-unit");

        assertEquals("failed bad-path-unit " + AdErrors.NO_FILL, calls.get(0));
        assertFalse(outside.exists());
    }

    @Test
    public void anUnreachableAdServerFailsAfterTheRetries() throws Exception {
        System.setProperty("greedygame.api.base", "http://127.0.0.1:1/v1/");
        try {
            assertEquals("failed app-open-2 " + AdErrors.LOAD_FAILED, prefetch("app-open-2").get(0));
        } finally {
            System.clearProperty("greedygame.api.base");
        }
    }
}
