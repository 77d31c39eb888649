// Stand-in for the GreedyGame SDK X PrefetchUnit (the SDK is not served): a unit to prefetch.
package com.greedygame.core.models.general;

public final class PrefetchUnit {

    public enum UnitType {
        APP_OPEN
    }

    private final String unitId;

    public PrefetchUnit(String unitId, UnitType unitType) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }
}
