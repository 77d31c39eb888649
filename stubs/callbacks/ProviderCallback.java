// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): what an InitHandler reports for its unit.
package callbacks;

import ads.AdContainer;

import units.UnitConfig;

public interface ProviderCallback {

    void onAdReady(UnitConfig unitConfig, AdContainer adContainer);

    void onError(UnitConfig unitConfig, String error);

    void onFinished(UnitConfig unitConfig);
}
