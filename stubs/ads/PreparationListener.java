// Stand-in for a GreedyGame SDK X internal (package name kept as InitHandler.kt uses it; no public
// real name): told by AdPreparer when an ad is prepared.
package ads;

public interface PreparationListener {

    void onPrepared(AdContainer adContainer, String campaignPath);
}
