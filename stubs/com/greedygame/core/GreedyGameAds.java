// Stand-in for the GreedyGame SDK X com.greedygame.core.GreedyGameAds (the SDK is not served):
// initWith reports success for an app id (failure without one); prefetchAds loads each unit
// through the SDK's InitHandler against the ad server (the stand-in backend's ads/init).
package com.greedygame.core;

import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.interfaces.GreedyGameAdsEventsListener;
import com.greedygame.core.interfaces.PrefetchAdsListener;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.InitErrors;
import com.greedygame.core.models.general.PrefetchUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import ads.AdContainer;

import lifecycle.DestroyListener;

public final class GreedyGameAds {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<DestroyListener> DESTROY_LISTENERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static volatile AppConfig appConfig;

    private GreedyGameAds() {
    }

    public static boolean isSdkInitialized() {
        return appConfig != null;
    }

    public static void initWith(AppConfig config) {
        initWith(config, null);
    }

    public static void initWith(AppConfig config, GreedyGameAdsEventsListener listener) {
        if (config.getAppId().isEmpty()) {
            if (listener != null) {
                MAIN.post(() -> listener.onInitFailed(InitErrors.INVALID_APP_ID));
            }
            return;
        }
        appConfig = config;
        if (listener != null) {
            MAIN.post(listener::onInitSuccess);
        }
    }

    /** The config given to initWith, or null before it. */
    static AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Loads each unit (one InitHandler per unit); onAdPrefetched for each unit that got a ready
     * ad, onAdPrefetchFailed for the others, then onPrefetchComplete once all are done.
     */
    public static void prefetchAds(PrefetchAdsListener listener, PrefetchUnit... units) {
        List<PrefetchUnit> pending = Collections.synchronizedList(new ArrayList<>());
        Collections.addAll(pending, units);
        for (PrefetchUnit unit : units) {
            UnitLoader.load(unit.getUnitId(), new UnitLoader.Listener() {
                @Override
                public void onAdReady(AdContainer adContainer) {
                    UnitLoader.storePrefetched(unit.getUnitId(), adContainer);
                    listener.onAdPrefetched(unit.getUnitId());
                    done();
                }

                @Override
                public void onFailed(AdErrors error) {
                    listener.onAdPrefetchFailed(unit.getUnitId(), error);
                    done();
                }

                private void done() {
                    pending.remove(unit);
                    if (pending.isEmpty()) {
                        listener.onPrefetchComplete();
                    }
                }
            });
        }
    }

    /** Registered handlers drop their queued ads when the SDK is destroyed. */
    public static void addInternalDestroyListener(DestroyListener listener) {
        DESTROY_LISTENERS.add(listener);
    }

    public static void destroy() {
        List<DestroyListener> listeners;
        synchronized (DESTROY_LISTENERS) {
            listeners = new ArrayList<>(DESTROY_LISTENERS);
            DESTROY_LISTENERS.clear();
        }
        for (DestroyListener listener : listeners) {
            listener.reset();
        }
        UnitLoader.clearPrefetched();
        appConfig = null;
    }
}
