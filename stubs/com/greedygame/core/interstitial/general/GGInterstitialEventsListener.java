// Stand-in for the GreedyGame SDK X interstitial listener (the SDK is not served; the code's
// made-up interstitial.InterstitialAdListener).
package com.greedygame.core.interstitial.general;

import com.greedygame.core.models.general.AdErrors;

public interface GGInterstitialEventsListener {

    void onAdLoaded();

    void onAdOpened();

    void onAdClosed();

    void onAdShowFailed();

    void onAdLoadFailed(AdErrors adErrors);
}
