// Stand-in internal of the GreedyGame SDK X (not a public SDK type): loads one ad unit through
// InitHandler (init request to the ad server, ad preparation) for the stand-in ad classes, and
// keeps prefetched ads until they are shown. Callbacks arrive on the main thread.
package com.greedygame.core;

import android.os.Handler;
import android.os.Looper;

import com.greedygame.commons.utils.Logger;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.sdkx.core.InitHandler;

import java.util.HashMap;
import java.util.Map;

import ads.AdContainer;

import callbacks.ProviderCallback;

import requests.InitRequest;

import units.UnitConfig;

public final class UnitLoader {

    public interface Listener {
        void onAdReady(AdContainer adContainer);

        void onFailed(AdErrors error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, AdContainer> PREFETCHED = new HashMap<>();

    private UnitLoader() {
    }

    /** Tells the listener the unit's first ready ad, or NO_FILL when the unit finishes without one. */
    public static void load(String unitId, Listener listener) {
        MAIN.post(() -> {
            AppConfig config = GreedyGameAds.getAppConfig();
            if (config == null) {
                listener.onFailed(AdErrors.SDK_NOT_INITIALIZED);
                return;
            }
            UnitConfig unit = new UnitConfig(unitId);
            ProviderCallback callback = new ProviderCallback() {
                private boolean ready;
                private boolean finished;

                @Override
                public void onAdReady(UnitConfig unitConfig, AdContainer adContainer) {
                    if (!ready && !finished) {
                        ready = true;
                        listener.onAdReady(adContainer);
                    }
                }

                @Override
                public void onError(UnitConfig unitConfig, String error) {
                    Logger.debug("UnitLoader", "no ad for " + unitId + ": " + error);
                }

                @Override
                public void onFinished(UnitConfig unitConfig) {
                    if (!ready && !finished) {
                        listener.onFailed(AdErrors.NO_FILL);
                    }
                    finished = true;
                }
            };
            InitHandler handler = new InitHandler(config, unit, callback,
                    (adContainer, campaignPath) -> Logger.debug("UnitLoader", "prepared " + campaignPath));
            handler.startRequest(new InitRequest.Builder(config, unit));
        });
    }

    static synchronized void storePrefetched(String unitId, AdContainer adContainer) {
        PREFETCHED.put(unitId, adContainer);
    }

    static synchronized void clearPrefetched() {
        PREFETCHED.clear();
    }

    /** Whether a prefetched ad waits for the unit. */
    public static synchronized boolean hasPrefetched(String unitId) {
        return PREFETCHED.containsKey(unitId);
    }

    /** Takes the prefetched ad of the unit, or null. */
    public static synchronized AdContainer takePrefetched(String unitId) {
        return PREFETCHED.remove(unitId);
    }
}
