/*
 * Carries one conversation's data in public fields, filled from one of three sources: a server
 * ConversationResponse (source UMS), a ConversationHistoryRecord (source INCA), or a local
 * Conversation plus its dialogs. The server path derives the consumer id, participant ids, TTR
 * limit and effective TTR. It may also replace the dialog list with inducted dialogs built from
 * this object, so those dialogs see whatever fields were assigned before them. compareTo orders
 * instances by start time, newest first.
 */
package app.chat;

import java.util.ArrayList;
import java.util.Arrays;

import app.messaging.MessageSource;
import logging.Logger;
import participant.ConsumerInfo;
import participant.ConversationHistoryRecord;
import participant.ConversationResponse;
import participant.DialogInfo;
import model.ClosureState;
import model.CloseReason;
import model.ConversationState;
import model.Csat;
import model.TtrType;

public class ConversationData implements Comparable<ConversationData> {

    public ConsumerInfo consumerInfo;
    public String brandId;

    public long requestId;
    public long startTimestamp;
    public long endTimestamp;
    public long effectiveTtr;
    public long ttrLimitMillis;
    public long updatedTimestamp;

    public ConversationState state;
    public TtrType ttrType;
    public TtrType effectiveTtrType;
    public String conversationId;
    public String consumerId;
    public CloseReason closeReason;
    public DialogInfo[] dialogs;
    public Csat csat;
    public int concurrentRequestsCounter;
    public String targetId;
    public MessageSource.Kind source;
    public String[] participantIds;

    public ConversationData() {
    }

    @SuppressWarnings("TypeMayBeWeakened")
    public ConversationData(ConversationState state, ConversationResponse response, String targetId) {
        this.conversationId = response.conversationId;
        // In this path both the brand id and the target id take targetId.
        this.brandId = targetId;
        this.targetId = targetId;
        this.consumerId = getConsumerId(response.info.consumer);
        this.ttrType = TtrType.valueOf( response.info.ttr != null ? response.info.ttr.type : "" );
        this.state = state;
        this.consumerInfo = response.info.consumer;
        this.participantIds = getParticipantIds(consumerInfo);
        // -1 is the request id for data built from a server response or a history record, and the
        // Conversation-based constructor sets it as well.
        this.requestId = -1;
        this.csat = response.info.csat;
        this.closeReason = response.info.closeReason;
        this.endTimestamp = response.info.endTimestamp;
        this.startTimestamp = response.info.startTimestamp;
        // The TTR value is multiplied by 1000 into ttrLimitMillis.
        this.ttrLimitMillis = response.info.ttr.value * 1000;
        this.updatedTimestamp = response.info.updatedTimestamp;

        // Without effectiveTtr, effectiveTtrType stays null and effectiveTtr stays 0.
        if (response.info.effectiveTtr != null) {
            this.effectiveTtrType = TtrType.valueOf(response.info.effectiveTtr.type);
            this.effectiveTtr = response.info.effectiveTtr.value;
        }

        this.source = MessageSource.Kind.UMS;
        this.dialogs =  response.info.dialogs;
        if (this.dialogs == null) {
            // No dialogs from the server: build an inducted dialog from the conversation's data.
            Logger.warn("ConversationData", "The data from server did not include any dialog, injecting an inducted dialog from the conversation's data");
            this.dialogs = DialogInfo.inductedDialogs(this);
        }
        // This runs after the null check, so dialogs is non-null here; an empty array from the
        // server is kept as it is.
        if (dialogs.length == 1 && dialogs[0].state == ClosureState.OPEN && this.state == ConversationState.CLOSE) {
            // A single open dialog in a closed conversation is rebuilt from the conversation's data.
            this.dialogs = DialogInfo.inductedDialogs(this);
        }
    }

    /**
     * Returns the first consumer id, or "" with a warning when the array is null or empty;
     * consumerInfo itself must be non-null.
     */
    private String getConsumerId(final ConsumerInfo consumerInfo) {
        if (consumerInfo.consumerIds != null && consumerInfo.consumerIds.length > 0) {
            return consumerInfo.consumerIds[0];
        } else {
            Logger.warn("ConversationData","Failed to retrieve the consumer id for conversation: " + consumerInfo);
            return "";
        }
    }

    @Override
    public int compareTo(ConversationData another) {
        // The order is reversed, so a later start sorts first: 200 against 100 gives a difference
        // of 100 and returns -1. Returning the sign avoids casting the long difference to int.
        long timeDiff = startTimestamp - another.startTimestamp;
        if( timeDiff < 0 )
            return 1;
        if( timeDiff > 0 )
            return -1;
        return 0;
    }

    /**
     * A null consumer gives null participant ids rather than an empty array.
     */
    protected String[] getParticipantIds(final ConsumerInfo consumer) {
        return (consumer != null) ? consumer.participantIds : null;
    }

    /**
     * Prefers the first displayIds entry, then the first fallbackDisplayIds entry, and otherwise
     * returns "". Both arrays are read without a null check, so they must be non-null whenever
     * consumerInfo is set.
     */
    public String getDisplayId() {
        if ((this.consumerInfo != null) && (this.consumerInfo.displayIds.length > 0))
        {
            return this.consumerInfo.displayIds[0];
        }
        else
        {
            return (this.consumerInfo != null) && (this.consumerInfo.fallbackDisplayIds.length > 0) ? this.consumerInfo.fallbackDisplayIds[0] : "";
        }
    }

    public void setDialogs(ArrayList<ConversationDialog> dialogs) {
        // A null or empty list leaves dialogs unchanged, so the two-argument Conversation
        // constructor, which passes an empty list, leaves it null.
        if (dialogs != null && dialogs.size() > 0) {
            DialogInfo [] dialogInfos = new DialogInfo[dialogs.size()];
            for (int i=0; i < dialogInfos.length; i++) {
                dialogInfos[i] = new DialogInfo(dialogs.get(i));
            }
            this.dialogs = dialogInfos;
        }
    }

    @Override
    public String toString() {
        return "{ data: {conversationId: " + conversationId + ", state: " + state + ", dialogs: " + Arrays.toString(dialogs) +"} }" ;
    }

    @SuppressWarnings("TypeMayBeWeakened")
    public ConversationData(ConversationHistoryRecord details, String targetId) {
        this.conversationId = details.conversationId;
        this.brandId = targetId;
        this.targetId = targetId;
        this.consumerId = getConsumerId(details.consumer);
        // This path sets TTR type NORMAL without reading the record, and clears effective TTR to
        // null and -1.
        this.ttrType = TtrType.NORMAL;
        this.state = details.getState();
        this.consumerInfo = details.consumer;
        this.participantIds = getParticipantIds(consumerInfo);
        this.requestId = -1;
        this.csat = details.csat;
        this.closeReason = details.closeReason;
        this.endTimestamp = details.endTimestamp;
        this.startTimestamp = details.startTimestamp;
        this.effectiveTtrType = null;
        this.effectiveTtr = -1;
        this.concurrentRequestsCounter = 0;
        this.source = MessageSource.Kind.INCA;

        // Taken as given: unlike the server path, no inducted dialog is built when this is null.
        this.dialogs = details.dialogs;
    }

    public ConversationData(final String targetId, final Conversation conversation) {
        this(targetId, conversation, new ArrayList<>());
    }

    /**
     * Consumer, CSAT, source and start timestamp stay unset here. brandId takes the passed
     * targetId, while targetId comes from the conversation.
     */
    public ConversationData(final String targetId, final Conversation conversation, ArrayList<ConversationDialog> dialogs) {
        this.brandId = targetId;
        this.conversationId = conversation.getConversationId();
        this.targetId = conversation.getTargetId();
        this.ttrType = TtrType.NORMAL;
        this.state = conversation.getState();
        this.requestId = -1;
        this.closeReason = conversation.getCloseReason();
        this.endTimestamp = conversation.getEndTimestamp();
        setDialogs(dialogs);
    }
}
