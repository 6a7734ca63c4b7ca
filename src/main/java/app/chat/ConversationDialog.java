/*
 * Holds one dialog within a conversation: its ids, dialog and channel type, closure state, TTR
 * type, CSAT status, timestamps, assigned agent, consumer and a per-dialog MessageList. Instances
 * come from a target and brand id, from a ConversationData turned into a single main dialog, from
 * a database Cursor row, or from a DialogInfo combined with its parent ConversationData. Every
 * path calls the two-id constructor first, which creates the TtrManager and sets the MESSAGING
 * channel default. Equality compares dialog ids only, and setLastServerSequence only lets the last
 * server sequence grow.
 */
package app.chat;

import android.database.Cursor;
import android.text.TextUtils;

import logging.Logger;
import participant.Channel;
import participant.ConsumerInfo;
import participant.DialogInfo;
import model.CloseReason;
import model.ClosureState;
import model.Csat;
import model.DialogType;
import model.TtrType;

public class ConversationDialog {
    private static final String TAG = ConversationDialog.class.getSimpleName();
    /**
     * A static counter shared by all instances, so temp dialog ids are unique only within one
     * process run.
     */
    private static int dialogIdCounter = 0;


    private String conversationId;
    private String dialogId;
    private DialogType dialogType;
    private Channel.Type channelType;
    private String brandId;
    private String targetId;
    private long requestId;
    private TtrType ttrType = TtrType.NORMAL;
    private ClosureState state;
    private long startTimestamp;
    /**
     * Holds -1 until an end time is assigned.
     */
    private long endTimestamp = -1;
    private int unreadMsgCount;
    private Csat.Status csatStatus = Csat.Status.NO_VALUE;
    private CloseReason closeReason;
    private int concurrentRequestsCounter = 0;
    private String assignedAgentId;
    /**
     * Starts at -1, so the first non-negative sequence passed to setLastServerSequence is
     * accepted.
     */
    private int lastServerSequence = -1;
    private TtrManager tracker;
    /**
     * The consumer information for the current logical conversation.
     */
    private ConsumerInfo consumer = new ConsumerInfo();
    /**
     * Created per instance and never replaced, so getMessageQueue always returns this same list.
     */
    private MessageList messageQueue = new MessageList();

    public ConversationDialog(String inTargetId, String inBrandId) {
        targetId = inTargetId;
        brandId = inBrandId;
        tracker = new TtrManager(inTargetId);
        channelType = Channel.Type.MESSAGING;
    }

    /**
     * The first call gives TEMP_DIALOG_0, then TEMP_DIALOG_1, using a counter separate from
     * Conversation's.
     */
    public static String generateTempId() {
        return "TEMP_DIALOG_" + (dialogIdCounter++);
    }

    public void setCloseReason(CloseReason closeReason) {
        this.closeReason = closeReason;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setTtrType(TtrType ttrType) {
        Logger.debug(TAG, "Setting conversation ttr type: " + ttrType);
        this.ttrType = ttrType;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setDialogType(DialogType dialogType) {
        this.dialogType = dialogType;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * Keeps the largest value seen: with 5 stored, 3 is ignored and 7 is kept, and an equal value
     * changes nothing.
     */
    public void setLastServerSequence(int sequence) {
        if (sequence > this.lastServerSequence) {
            this.lastServerSequence = sequence;
        }
    }

    public void setRequestId(long requestId) {this.requestId = requestId;}

    public void setCsatStatus(Csat.Status csatStatus) {
        Logger.debug(TAG, "setShowedCSAT:" +csatStatus);
        this.csatStatus = csatStatus;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * Logs only on an actual change but always assigns, including null.
     */
    public void setState(ClosureState newState) {
        if (state != newState) {
            Logger.debugArea(TAG, "MULTI_DIALOG_FLOW", "Changing state from '" + state + "' to '" + newState + "' of dialog: " + this );
        }

        this.state = newState;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public void setConcurrentRequestsCounter(int concurrentRequestsCounter) {
        this.concurrentRequestsCounter = concurrentRequestsCounter;
    }

    public String getAssignedAgentId() {
        return assignedAgentId;
    }

    public String getBrandId() {
        return brandId;
    }

    public Channel.Type getChannelType() {
        return channelType;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    @Override
    public boolean equals( Object other ) {
        // Two dialogs are equal when their dialog ids match under TextUtils.equals, which also
        // treats two null ids as equal. Any other type falls back to Object identity.
        if( other instanceof ConversationDialog ){
            ConversationDialog that = (ConversationDialog) other;
            // Custom equality check here.
            return TextUtils.equals( that.getDialogId(), this.getDialogId() );
        }
        else{
            return super.equals(other);
        }
    }

    public String getConversationId() {
        return conversationId;
    }

    public TtrType getTtrType() {
        return ttrType;
    }

    public String getDialogId() {
        return dialogId;
    }

    public DialogType getDialogType() {
        return dialogType;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public int getLastServerSequence() {
        return lastServerSequence;
    }

    public ConsumerInfo getConsumer() {
        return consumer;
    }

    public MessageList getMessageQueue() { return messageQueue; };

    public long getRequestId() {return requestId;}

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public ClosureState getState() {
        return state;
    }

    public TtrManager getTracker() {
        return tracker;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public int getConcurrentRequestsCounter() {
        return concurrentRequestsCounter;
    }

    @Override
    public String toString() {
        return "Dialog: {conversationId: " + conversationId + ", dialogId: " + dialogId + ", state: " + state + ", type: " + dialogType + "}";
    }

    public boolean isClosed() {
        return state == ClosureState.CLOSE;
    }

    public boolean isOpen() {
        return state == ClosureState.OPEN;
    }

    /**
     * PENDING counts as active but not open, so isActive and isOpen give different answers only
     * for PENDING.
     */
    public boolean isActive() {
        return state == ClosureState.OPEN || state == ClosureState.PENDING;
    }

    public Csat.Status getCsatStatus() {
        Logger.debug(TAG, "isShowedCSAT:" +csatStatus);
        return csatStatus;
    }

    public void setAssignedAgentId( String agentId ){
        assignedAgentId = agentId;
    }

    public void setChannelType(Channel.Type channelType) {
        this.channelType = channelType;
    }

    /**
     * Builds a MAIN dialog that stands for the whole conversation. Its dialog id is derived by
     * DialogInfo.inductedDialogId, and its state is mapped from the conversation state by
     * ClosureState.fromConversationState.
     */
    @Deprecated
    public ConversationDialog(ConversationData conversation) {
        this(conversation.targetId, conversation.brandId);
        Logger.warn(TAG, "The new UMS is not with us, we're communicating with a legacy UMS");

        this.conversationId = conversation.conversationId;
        this.dialogId = DialogInfo.inductedDialogId(conversation);
        this.dialogType = DialogType.MAIN;
        this.channelType = Channel.Type.MESSAGING;
        this.requestId = conversation.requestId;
        this.state = ClosureState.fromConversationState(conversation.state);
        this.ttrType = conversation.ttrType;
        // The assigned agent id is the conversation's display id, which is "" when no display id
        // exists.
        this.assignedAgentId = conversation.getDisplayId();
        this.startTimestamp = conversation.startTimestamp;
        this.concurrentRequestsCounter = conversation.concurrentRequestsCounter;
        this.closeReason = conversation.closeReason;
        this.endTimestamp = conversation.endTimestamp;
    }

    /**
     * Reads the current cursor row by column name, so the cursor must be positioned on a row.
     */
    public ConversationDialog(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("target_id")),
                cursor.getString(cursor.getColumnIndex("brand_id")));

        conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        dialogId = cursor.getString(cursor.getColumnIndex("dialog_id"));
        dialogType = DialogType.fromValue(cursor.getString(cursor.getColumnIndex("dialog_type")));
        channelType = Channel.Type.fromValue(cursor.getString(cursor.getColumnIndex("channel_type")));
        int stateId = cursor.getInt(cursor.getColumnIndex("state"));
        // The state column is used directly as a ClosureState ordinal, so 0 gives the first
        // constant. ttr_type and close_reason below instead treat -1 as unset.
        state = ClosureState.values()[stateId];
        requestId = cursor.getLong(cursor.getColumnIndex("request_id"));
        // Assigned directly, bypassing the only-increase rule in setLastServerSequence.
        lastServerSequence = cursor.getInt(cursor.getColumnIndex("last_server_sequence"));
        assignedAgentId = cursor.getString(cursor.getColumnIndex("assigned_agent_id"));
        int ttrTypeId = cursor.getInt(cursor.getColumnIndex("ttr_type"));
        // A value of -1 keeps the NORMAL default; any other value is a TtrType ordinal.
        if (ttrTypeId != -1) {
            ttrType = TtrType.values()[ttrTypeId];
        }
        csatStatus = Csat.Status.fromValue(cursor.getInt(cursor.getColumnIndex("csat_status")));
        endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        int closeReasonId = cursor.getInt(cursor.getColumnIndex("close_reason"));
        // A value of -1 leaves closeReason null; any other value is a CloseReason ordinal.
        if (closeReasonId != -1) {
            closeReason = CloseReason.values()[closeReasonId];
        }
        unreadMsgCount = cursor.getInt(cursor.getColumnIndex("unread_msg_count"));
        startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        concurrentRequestsCounter = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
    }

    /**
     * Builds a dialog from a dialog embedded in a conversation response.
     */
    public ConversationDialog(DialogInfo dialogInfo, ConversationData conversation) {
        this(conversation.targetId, conversation.brandId);
        if( dialogInfo.open ) {
            state = ClosureState.OPEN;
        }else{
            state = ClosureState.CLOSE;
        }

        // Replaces the default empty ConsumerInfo with the dialog's own consumer.
        consumer = dialogInfo.consumer;
        conversationId = dialogInfo.conversationId;
        dialogId = dialogInfo.dialogId;
        dialogType = dialogInfo.dialogType;
        channelType = dialogInfo.channelType;
        closeReason = dialogInfo.closeReason;
        state = dialogInfo.state;

        // Request id, TTR type, assigned agent and concurrent request count come from the
        // conversation, while the timestamps come from the dialog itself.
        requestId = conversation.requestId;
        ttrType = conversation.ttrType;
        assignedAgentId = conversation.getDisplayId();
        startTimestamp = dialogInfo.startTimestamp;
        endTimestamp = dialogInfo.endTimestamp;
        concurrentRequestsCounter = conversation.concurrentRequestsCounter;
    }
}
