/*
 * Holds the engagements that monitoring offers, each a campaign, engagement and context id,
 * together with the session and visitor they belong to. The second constructor copies those ids
 * out of an EngagementResponse into a new list.
 */
package app.events;

import java.util.ArrayList;
import java.util.List;

import app.model.EngagementResponse;

/**
 * The engagements that monitoring offers the visitor, with the monitoring session they belong to.
 */
public final class EngagementEvent {
    public static final class Engagement {
        private final String campaignId;
        private final String engagementId;
        private final String contextId;

        public Engagement(String campaignId, String engagementId, String contextId) {
            this.campaignId = campaignId;
            this.engagementId = engagementId;
            this.contextId = contextId;
        }

        public String getCampaignId() {
            return campaignId;
        }

        public String getEngagementId() {
            return engagementId;
        }

        public String getContextId() {
            return contextId;
        }
    }

    private final String sessionId;
    private final String visitorId;
    private final List<Engagement> engagements;

    /**
     * Keeps the given list itself, so later changes to it show through getEngagements.
     */
    public EngagementEvent(String sessionId, String visitorId, List<Engagement> engagements) {
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.engagements = engagements;
    }

    public EngagementEvent(EngagementResponse response) {
        // Starts from an empty ArrayList, which the loop below fills in the order of the
        // response's engagement details.
        this(response.getSessionId(), response.getVisitorId(), new ArrayList<>());
        for (EngagementResponse.EngagementDetails details : response.getEngagementDetails()) {
            engagements.add(new Engagement(details.getCampaignId(), details.getEngagementId(), details.getContextId()));
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    /**
     * Returns the held list, not a copy.
     */
    public List<Engagement> getEngagements() {
        return engagements;
    }
}
