// Stand-in for the GreedyGame SDK X banner load callback (the SDK is not served; the code's made-up
// banner.BannerAdListener).
package com.greedygame.core.adview.general;

import com.greedygame.core.models.general.AdErrors;

public interface AdLoadCallback {

    void onAdLoaded();

    void onAdLoadFailed(AdErrors adErrors);

    void onUiiOpened();

    void onUiiClosed();

    void onReadyForRefresh();
}
