// Stand-in for the GreedyGame SDK X app-open ads (the SDK is not served; the code's made-up
// appopen.AppOpenAdManager): an ad is loaded once GreedyGameAds.prefetchAds got one for the unit;
// show() of a loaded ad reports opened and then closed at once.
package com.greedygame.core.app_open_ads.general;

import com.greedygame.core.UnitLoader;

import ads.AdContainer;

public final class GGAppOpenAds {

    private static AppOpenAdsEventsListener listener;
    private static String adUnitId;

    private GGAppOpenAds() {
    }

    /** A prefetched ad waits for the unit set with setAdUnitId. */
    public static boolean isAdLoaded() {
        return UnitLoader.hasPrefetched(adUnitId);
    }

    public static void setListener(AppOpenAdsEventsListener eventsListener) {
        listener = eventsListener;
    }

    public static void setAdUnitId(String unitId) {
        adUnitId = unitId;
    }

    public static void show() {
        AdContainer ad = UnitLoader.takePrefetched(adUnitId);
        AppOpenAdsEventsListener l = listener;
        if (ad == null) {
            if (l != null) {
                l.onAdShowFailed();
            }
            return;
        }
        if (l != null) {
            l.onAdOpened();
            l.onAdClosed();
        }
    }
}
