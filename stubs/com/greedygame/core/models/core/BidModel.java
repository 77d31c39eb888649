// Stand-in for the GreedyGame SDK X internal bid request model (no public real name; kept as
// InitHandler.kt names it): what an init request asks the ad server for.
package com.greedygame.core.models.core;

public final class BidModel {

    private final String appId;
    private final String unitId;

    public BidModel(String appId, String unitId) {
        this.appId = appId;
        this.unitId = unitId;
    }

    public String getAppId() {
        return appId;
    }

    public String getUnitId() {
        return unitId;
    }
}
