/*
 * String constants naming JSON fields. EngagementResponse and its details read the session,
 * visitor, engagement-details, campaign, engagement, context and connector keys through them.
 */
package app.model;

/**
 * Keys of the monitoring and AC-CDN answers.
 */
public final class JsonKeys {
    public static final String SESSION_ID = "sessionId";
    public static final String VISITOR_ID = "visitorId";
    public static final String ENGAGEMENT_DETAILS = "engagementDetails";
    public static final String CAMPAIGN_ID = "campaignId";
    public static final String ENGAGEMENT_ID = "engagementId";
    public static final String REVISION = "revision";
    public static final String CONTEXT_ID = "contextId";
    public static final String CONNECTOR_ID = "connectorId";
    public static final String LANGUAGE = "language";
}
