// Stand-in for the GreedyGame SDK X app-open listener (the SDK is not served; the code's made-up
// appopen.AppOpenAdsEventListener).
package com.greedygame.core.app_open_ads.general;

import com.greedygame.core.models.general.AdErrors;

public interface AppOpenAdsEventsListener {

    void onAdLoaded();

    void onAdClosed();

    void onAdLoadFailed(AdErrors adErrors);

    void onAdShowFailed();

    void onAdOpened();
}
