package app.resources2;

/**
 * How the conversation screen is shown: the engagement it starts from, and whether the consumer
 * may only read.
 */
public final class ChatSettings {
    private CampaignInfo campaignInfo;
    private boolean readOnly;

    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    public void setCampaignInfo(CampaignInfo campaignInfo) {
        this.campaignInfo = campaignInfo;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
