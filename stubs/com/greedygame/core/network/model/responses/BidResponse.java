// Stand-in for the GreedyGame SDK X internal init answer (no public real name; kept as
// InitHandler.kt names it): the ads list, null when the answer has none.
package com.greedygame.core.network.model.responses;

import java.util.List;

public final class BidResponse {

    private final List<Ad> ads;

    public BidResponse(List<Ad> ads) {
        this.ads = ads;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
