// Stand-in for the GreedyGame SDK X internal ad model (no public real name; kept as InitHandler.kt
// names it): one ad of an init answer.
package com.greedygame.core.network.model.responses;

public final class Ad {

    private final String id;
    private final String campaignId;
    private final Partner partner;

    public Ad(String id, String campaignId, Partner partner) {
        this.id = id;
        this.campaignId = campaignId;
        this.partner = partner;
    }

    public String getId() {
        return id;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public Partner getPartner() {
        return partner;
    }

    /** An ad is valid with an id and a campaign id. */
    public boolean isValid() {
        return id != null && !id.isEmpty() && campaignId != null;
    }
}
