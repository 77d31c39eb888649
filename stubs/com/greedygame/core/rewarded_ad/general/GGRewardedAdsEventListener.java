// Stand-in for the GreedyGame SDK X rewarded-ad listener (the SDK is not served; the code's made-up
// rewarded.RewardedAdListener).
package com.greedygame.core.rewarded_ad.general;

import com.greedygame.core.models.general.AdErrors;

public interface GGRewardedAdsEventListener {

    void onAdLoaded();

    void onAdOpened();

    void onReward();

    void onAdClosed();

    void onAdShowFailed();

    void onAdLoadFailed(AdErrors adErrors);
}
