// Stand-in internal of the GreedyGame SDK X (not a public SDK type): loads one ad unit through
// InitHandler (init request to the ad server, ad preparation) for the stand-in ad classes, and
// keeps prefetched ads until they are shown. Callbacks arrive on the main thread.
package com.greedygame.core;

import android.os.Handler;
import android.os.Looper;

import com.greedygame.commons.utils.Logger;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.PrefetchUnit;
import com.greedygame.sdkx.core.InitHandler;

import java.util.LinkedHashMap;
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
    private static final Map<String, AdContainer> PREFETCHED = new LinkedHashMap<>();

    private UnitLoader() {
    }

    public static void load(String unitId, PrefetchUnit.UnitType type, Listener listener) {
        MAIN.post(() -> {
            AppConfig config = GreedyGameAds.getAppConfig();
            if (config == null) {
                listener.onFailed(AdErrors.SDK_NOT_INITIALIZED);
                return;
            }
            if (unitId == null || unitId.isEmpty()) {
                listener.onFailed(AdErrors.INVALID_UNIT_ID);
                return;
            }
            UnitConfig unit = new UnitConfig(unitId, type);
            ProviderCallback callback = new ProviderCallback() {
                private boolean ready;
                private boolean finished;
                private String lastError;

                @Override
                public void onAdReady(UnitConfig unitConfig, AdContainer adContainer) {
                    if (!ready && !finished) {
                        ready = true;
                        listener.onAdReady(adContainer);
                    }
                }

                @Override
                public void onError(UnitConfig unitConfig, String error) {
                    lastError = error;
                }

                @Override
                public void onFinished(UnitConfig unitConfig) {
                    if (finished) {
                        return;
                    }
                    finished = true;
                    if (!ready) {
                        Logger.debug("UnitLoader", "no ad for " + unitId + ": " + lastError);
                        boolean unreachable = lastError != null && lastError.startsWith("Init Failed");
                        listener.onFailed(unreachable ? AdErrors.LOAD_FAILED : AdErrors.NO_FILL);
                    }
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

    /** Whether a prefetched ad waits for the unit (any unit when unitId is null). */
    public static synchronized boolean hasPrefetched(String unitId) {
        return unitId == null ? !PREFETCHED.isEmpty() : PREFETCHED.containsKey(unitId);
    }

    /** Takes the prefetched ad of the unit (of any unit when unitId is null), or null. */
    public static synchronized AdContainer takePrefetched(String unitId) {
        if (unitId == null) {
            if (PREFETCHED.isEmpty()) {
                return null;
            }
            String first = PREFETCHED.keySet().iterator().next();
            return PREFETCHED.remove(first);
        }
        return PREFETCHED.remove(unitId);
    }
}
