// Stand-in for the GreedyGame SDK X internal ad partner model (no public real name): the partner
// that fills an ad; an ad without a fill type is not reported ready (InitHandler.onAdPrepared).
package com.greedygame.core.network.model.responses;

public final class Partner {

    private final String fillType;

    public Partner(String fillType) {
        this.fillType = fillType;
    }

    public String getFillType() {
        return fillType;
    }
}
