// Stand-in for the GreedyGame SDK X GGRewardedAd (the SDK is not served): loadAd asks the ad server
// for the unit; show() of a loaded ad reports opened, the reward, then closed at once.
package com.greedygame.core.rewarded_ad.general;

import android.app.Activity;

import com.greedygame.core.UnitLoader;
import com.greedygame.core.models.general.AdErrors;

import ads.AdContainer;

public class GGRewardedAd {

    private final String unitId;
    private GGRewardedAdsEventListener listener;
    private AdContainer loaded;

    public GGRewardedAd(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setListener(GGRewardedAdsEventListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        UnitLoader.load(unitId, new UnitLoader.Listener() {
            @Override
            public void onAdReady(AdContainer adContainer) {
                loaded = adContainer;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onFailed(AdErrors error) {
                if (listener != null) {
                    listener.onAdLoadFailed(error);
                }
            }
        });
    }

    public void show() {
        if (loaded == null) {
            if (listener != null) {
                listener.onAdShowFailed();
            }
            return;
        }
        loaded = null;
        if (listener != null) {
            listener.onAdOpened();
            listener.onReward();
            listener.onAdClosed();
        }
    }

    public void destroy() {
        loaded = null;
        listener = null;
    }
}
