// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): one ad unit being loaded.
package units;

import com.greedygame.core.models.general.PrefetchUnit;

public final class UnitConfig {

    private final String unitId;
    private final PrefetchUnit.UnitType unitType;

    public UnitConfig(String unitId, PrefetchUnit.UnitType unitType) {
        this.unitId = unitId;
        this.unitType = unitType;
    }

    public String getUnitId() {
        return unitId;
    }

    public PrefetchUnit.UnitType getUnitType() {
        return unitType;
    }
}
