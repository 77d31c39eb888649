// Stand-in for the GreedyGame SDK X prefetch listener (the SDK is not served; the code's made-up
// prefetch.PrefetchListener).
package com.greedygame.core.interfaces;

import com.greedygame.core.models.general.AdErrors;

public interface PrefetchAdsListener {

    void onAdPrefetched(String unitId);

    void onPrefetchComplete();

    void onAdPrefetchFailed(String unitId, AdErrors adErrors);
}
