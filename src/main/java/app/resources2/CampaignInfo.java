package app.resources2;

import com.evdedex.infra.BadArgumentException;

/**
 * The engagement a conversation starts from: its campaign, engagement and context, and the
 * monitoring session and visitor it was offered to.
 */
public final class CampaignInfo {
    private final long campaignId;
    private final long engagementId;
    private final String contextId;
    private final String sessionId;
    private final String visitorId;

    public CampaignInfo(long campaignId, long engagementId, String contextId, String sessionId,
                        String visitorId) throws BadArgumentException {
        if (sessionId == null || sessionId.isEmpty() || visitorId == null || visitorId.isEmpty()) {
            throw new BadArgumentException("A campaign needs its session and visitor ids");
        }
        this.campaignId = campaignId;
        this.engagementId = engagementId;
        this.contextId = contextId;
        this.sessionId = sessionId;
        this.visitorId = visitorId;
    }
}
