/*
 * Holds one conversation's identity, state, TTR type, CSAT status, timestamps and counters in
 * memory. It can be built empty from a target id and brand id, from a ConversationData, or from a
 * database Cursor row. Both of the richer constructors call the two-id constructor first, so the
 * dialog id list and the TtrManager always exist before any other field is filled. The rest of the
 * class is getters and setters, and only the CSAT accessors and setTtrType also log.
 */
package app.chat;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import participant.DialogInfo;
import model.CloseReason;
import model.ConversationState;
import model.Csat;
import model.TtrType;

public class Conversation {

    private static final String TAG = Conversation.class.getSimpleName();
    /**
     * Static and shared by every instance, and it starts at 0 and is never reset, so temp ids are
     * unique only within one process run.
     */
    private static int tempIdCounter = 0;
    private CloseReason closeReason;
    private String conversationId;
    private String brandId;
    private String targetId;
    private long requestId;
    private TtrType ttrType = TtrType.NORMAL;
    private List<String> dialogIds;
    private ConversationState state;
    private long startTimestamp;
    /**
     * Holds -1 until an end time is set through the setter, a ConversationData or the cursor's
     * end_timestamp column.
     */
    private long endTimestamp = -1;
    private int unreadMsgCount;
    private Csat.Status csatStatus = Csat.Status.NO_VALUE;
    private int concurrentRequestsCounter = 0;
    private int lastServerSequence = -1;
    /**
     * Created once per instance for the target id and exposed through getTracker; no setter
     * replaces it.
     */
    private TtrManager tracker;

    public Conversation(String targetId, String brandId) {
        closeReason = null;
        dialogIds = new ArrayList<>();
        this.targetId = targetId;
        this.brandId = brandId;
        tracker = new TtrManager(targetId);
    }

    /**
     * The post-increment means the first call returns TEMP_CONVERSATION_0, the next
     * TEMP_CONVERSATION_1, and so on.
     */
    public static String generateTempId() {
        return "TEMP_CONVERSATION_" + (tempIdCounter++);
    }

    public String getBrandId() {
        return brandId;
    }

    public CloseReason getCloseReason() {
        return closeReason;
    }

    public String getConversationId() {
        return conversationId;
    }

    public TtrType getTtrType() {
        return ttrType;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public int getLastServerSequence() { return lastServerSequence; }

    public long getRequestId() {
        return requestId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public ConversationState getState() {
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

    /**
     * Returns false while state is still null, as it is after the two-id constructor alone.
     */
    public boolean isOpen() {
        return state == ConversationState.OPEN;
    }

    public Csat.Status getCsatStatus() {
        Logger.debug(TAG, "isShowedCSAT:" +csatStatus);
        return csatStatus;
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
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }


    public void setCsatStatus(Csat.Status csatStatus) {
        Logger.debug(TAG, "setShowedCSAT:" +csatStatus);
        this.csatStatus = csatStatus;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setState(ConversationState state) {
        this.state = state;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public void setConcurrentRequestsCounter(int concurrentRequestsCounter) {
        this.concurrentRequestsCounter = concurrentRequestsCounter;
    }

    /**
     * Copies only the dialog ids out of data.dialogs, not the DialogInfo objects, and data.dialogs
     * must be non-null because it is iterated directly. CSAT status, unread count and last server
     * sequence keep their defaults.
     */
    public Conversation(ConversationData data) {
        this(data.targetId, data.brandId);

        conversationId = data.conversationId;

        for (DialogInfo dialog: data.dialogs) {
            dialogIds.add(dialog.dialogId);
        }

        requestId = data.requestId;
        state = data.state;
        ttrType = data.ttrType;
        startTimestamp = data.startTimestamp;
        concurrentRequestsCounter = data.concurrentRequestsCounter;
        closeReason = data.closeReason;
        endTimestamp = data.endTimestamp;
    }

    /**
     * Reads one row at the cursor's current position by column name, so the caller must already
     * have moved the cursor onto a row.
     */
    public Conversation(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("target_id")),
                cursor.getString(cursor.getColumnIndex("brand_id")));

        conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
        // The state column is an int passed to ConversationState.fromValue, while ttr_type and
        // close_reason below are read as enum ordinals.
        state = ConversationState.fromValue(cursor.getInt(cursor.getColumnIndex("state")));
        requestId = cursor.getLong(cursor.getColumnIndex("request_id"));
        int ttrTypeId = cursor.getInt(cursor.getColumnIndex("ttr_type"));
        // A value of -1 in ttr_type keeps the NORMAL default; any other value is an index into
        // TtrType.values(), so 0 picks the first constant.
        if (ttrTypeId != -1) {
            ttrType = TtrType.values()[ttrTypeId];
        }
        csatStatus = Csat.Status.fromValue(cursor.getInt(cursor.getColumnIndex("csat_status")));
        endTimestamp = cursor.getLong(cursor.getColumnIndex("end_timestamp"));
        int closeReasonId = cursor.getInt(cursor.getColumnIndex("close_reason"));
        // Uses the same -1 convention as ttr_type: closeReason stays null for -1, and any other
        // value is read as a CloseReason ordinal.
        if (closeReasonId != -1) {
            closeReason = CloseReason.values()[closeReasonId];
        }
        unreadMsgCount = cursor.getInt(cursor.getColumnIndex("unread_msg_count"));
        startTimestamp = cursor.getLong(cursor.getColumnIndex("start_timestamp"));
        concurrentRequestsCounter = cursor.getInt(cursor.getColumnIndex("concurrent_requests_counter"));
    }
}
