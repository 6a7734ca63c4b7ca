package app.resources2;

/**
 * How the conversation screen is shown: the engagement it starts from, and whether the consumer
 * may only read.
 */
public final class ChatSettings {
    /** Which of a dialog's times the days limit counts from. */
    public enum DateFilter {
        startConversationDate,
        endConversationDate
    }

    /** The dialogs whose messages are shown: all, the open or the closed ones. */
    public enum StateFilter {
        ALL,
        OPEN,
        CLOSE
    }

    private CampaignInfo campaignInfo;
    private boolean readOnly;
    private int daysLimit = -1;
    private DateFilter dateFilter = DateFilter.startConversationDate;
    private StateFilter stateFilter = StateFilter.ALL;

    /**
     * Messages of dialogs older than this many days are not shown; -1 shows all.
     */
    public int getDaysLimit() {
        return daysLimit;
    }

    public DateFilter getDateFilter() {
        return dateFilter;
    }

    public StateFilter getStateFilter() {
        return stateFilter;
    }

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
