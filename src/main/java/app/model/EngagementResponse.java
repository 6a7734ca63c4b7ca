/*
 * fromJson parses the answer text once and builds one EngagementDetails for each element of the
 * details array. After that the response is not changed, and the getters return the stored values.
 * The session and visitor ids are null when absent. A missing or empty details array gives a null
 * list rather than an empty one.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring server's answer to getEngagement: the visit's session and visitor ids and the
 * engagements it offers.
 */
public final class EngagementResponse {
    public static final class EngagementDetails {
        private final String campaignId;
        private final String engagementId;
        private final String contextId;
        private final String connectorId;

        /**
         * Only fromJson builds these. The campaign, engagement and context ids default to an empty
         * string, while the connector id stays null when absent.
         */
        EngagementDetails(JSONObject json) {
            campaignId = json.optString(JsonKeys.CAMPAIGN_ID);
            engagementId = json.optString(JsonKeys.ENGAGEMENT_ID);
            contextId = json.optString(JsonKeys.CONTEXT_ID);
            connectorId = json.optString(JsonKeys.CONNECTOR_ID, null);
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

        public String getConnectorId() {
            return connectorId;
        }
    }

    private final String sessionId;
    private final String visitorId;
    private final List<EngagementDetails> engagementDetails;

    private EngagementResponse(String sessionId, String visitorId, List<EngagementDetails> engagementDetails) {
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.engagementDetails = engagementDetails;
    }

    public static EngagementResponse fromJson(String response) throws JSONException {
        // Text that is not a JSON object throws JSONException here.
        JSONObject json = new JSONObject(response);
        // optJSONArray gives null both when the key is missing and when its value is not an array.
        JSONArray details = json.optJSONArray(JsonKeys.ENGAGEMENT_DETAILS);
        List<EngagementDetails> list = null;
        // For example, "engagementDetails": [] leaves the list null, just as a missing key does.
        if (details != null && details.length() > 0) {
            list = new ArrayList<>();
            for (int i = 0; i < details.length(); i++) {
                list.add(new EngagementDetails(details.getJSONObject(i)));
            }
        }
        return new EngagementResponse(json.optString(JsonKeys.SESSION_ID, null), json.optString(JsonKeys.VISITOR_ID, null), list);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    /**
     * The offered engagements, or null when none is offered.
     */
    public List<EngagementDetails> getEngagementDetails() {
        // The stored list itself is returned, so changes the caller makes to it show in this
        // response.
        return engagementDetails;
    }
}
