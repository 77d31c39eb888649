// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): an ad being prepared or ready to show.
package ads;

import com.greedygame.core.network.model.responses.Ad;

public final class AdContainer {

    private final Ad ad;

    public AdContainer(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }
}
