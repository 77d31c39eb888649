// Stand-in for the GreedyGame SDK X init listener (the SDK is not served; the code's m9.b_2).
package com.greedygame.core.interfaces;

import com.greedygame.core.models.general.InitErrors;

public interface GreedyGameAdsEventsListener {

    void onInitSuccess();

    void onInitFailed(InitErrors errors);
}
