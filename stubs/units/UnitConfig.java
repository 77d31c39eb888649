// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): one ad unit being loaded.
package units;

public final class UnitConfig {

    private final String unitId;

    public UnitConfig(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }
}
