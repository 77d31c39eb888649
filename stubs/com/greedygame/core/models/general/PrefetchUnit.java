// Stand-in for the GreedyGame SDK X PrefetchUnit (the SDK is not served): a unit to prefetch.
package com.greedygame.core.models.general;

public final class PrefetchUnit {

    public enum UnitType {
        APP_OPEN,
        INTERSTITIAL,
        REWARDED,
        NATIVE_OR_BANNER
    }

    private final String unitId;
    private final UnitType unitType;

    public PrefetchUnit(String unitId, UnitType unitType) {
        this.unitId = unitId;
        this.unitType = unitType;
    }

    public String getUnitId() {
        return unitId;
    }

    public UnitType getUnitType() {
        return unitType;
    }
}
