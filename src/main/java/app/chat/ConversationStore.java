package app.chat;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import database.BaseTable;
import database.DatabaseCommand;
import model.ConversationState;
import model.TtrType;

/**
 * The consumer's conversations, kept in the conversations table. Each conversation is read into
 * one Conversation object, kept while the store is, so that its time-to-respond tracker stays
 * with it; the TTR type and request id are kept on the conversation's row (its tracker id).
 */
public class ConversationStore extends BaseTable {
    private final Map<String, Conversation> read = new ConcurrentHashMap<>();

    public ConversationStore() {
        super("conversations");
    }

    /**
     * Stores the conversation's data over its row; with insert, a conversation not stored yet is
     * added. The command yields the stored conversation.
     */
    public DatabaseCommand<Conversation> updateConversation(final ConversationData data, final boolean insert) {
        return new DatabaseCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("conversation_id", data.conversationId);
            values.put("brand_id", data.brandId);
            values.put("target_id", data.targetId);
            values.put("state", data.state.ordinal());
            values.put("ttr_type", data.ttrType == null ? -1 : data.ttrType.ordinal());
            values.put("request_id", data.requestId);
            values.put("start_timestamp", data.startTimestamp);
            values.put("end_timestamp", data.endTimestamp);
            values.put("close_reason", data.closeReason == null ? -1 : data.closeReason.ordinal());
            if (getTable().update(values, "conversation_id = ?", new String[]{data.conversationId}) == 0 && insert) {
                getTable().insertIgnore(values);
            }
            return getConversation(data.conversationId);
        });
    }

    public void insertConversation(String targetId, String brandId, String conversationId, long requestId, long startTimestamp) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversationId);
        values.put("brand_id", brandId);
        values.put("target_id", targetId);
        values.put("request_id", requestId);
        values.put("start_timestamp", startTimestamp);
        values.put("state", ConversationState.CLOSE.ordinal());
        getTable().insertIgnore(values);
    }

    public Conversation getConversation(String conversationId) {
        return readOne("conversation_id = ?", conversationId);
    }

    /**
     * The target's open conversation, or null.
     */
    public Conversation getActiveConversation(String targetId) {
        return readOne("target_id = ? and state = " + ConversationState.OPEN.ordinal(), targetId);
    }

    public boolean hasActiveConversation(String targetId) {
        return getActiveConversation(targetId) != null;
    }

    public DatabaseCommand<Conversation> getConversationByDialogId(final String dialogId) {
        return new DatabaseCommand<>(() -> readOne(BY_DIALOG, dialogId));
    }

    public void markRead(String dialogId) {
        ContentValues values = new ContentValues();
        values.put("unread_msg_count", 0);
        getTable().update(values, BY_DIALOG, new String[]{dialogId});
    }

    /**
     * The row id of the dialog's conversation, which keeps the dialog's TTR; -1 if unknown.
     */
    public long getTrackerId(String dialogId) {
        Conversation conversation = readOne(BY_DIALOG, dialogId);
        if (conversation == null) {
            return -1;
        }
        try (Cursor cursor = getTable().query(new String[]{"_id"}, "conversation_id = ?",
                new String[]{conversation.getConversationId()}, null, null, null)) {
            return cursor.getCount() == 0 ? -1 : cursor.getLong(0);
        }
    }

    public long addTtr(String dialogId, TtrType ttrType, long requestId, long startTimeSeconds, long timestamp, long trackerId) {
        return updateTtr(dialogId, ttrType, requestId, timestamp, trackerId);
    }

    public int updateTtr(String dialogId, TtrType ttrType, long requestId, long timestamp, long trackerId) {
        ContentValues values = new ContentValues();
        values.put("ttr_type", ttrType.ordinal());
        values.put("request_id", requestId);
        return getTable().update(values, "_id = ?", new String[]{String.valueOf(trackerId)});
    }

    /**
     * An agent answered in the target's open conversation, so its time to respond is over.
     */
    public void onMessageReceived(String targetId) {
        Conversation conversation = getActiveConversation(targetId);
        if (conversation != null) {
            conversation.getTracker().stopTtr();
        }
    }

    /**
     * A history query of the conversation started (close) or ended (clear); the conversation
     * counts its queries in flight.
     */
    public void closeQueryState(String conversationId) {
        countQuery(conversationId, 1);
    }

    public void clearQueryState(String conversationId) {
        countQuery(conversationId, -1);
    }

    private void countQuery(String conversationId, int change) {
        Conversation conversation = getConversation(conversationId);
        if (conversation != null) {
            ContentValues values = new ContentValues();
            values.put("concurrent_requests_counter", Math.max(0, conversation.getConcurrentRequestsCounter() + change));
            getTable().update(values, "conversation_id = ?", new String[]{conversationId});
        }
    }

    private static final String BY_DIALOG = "conversation_id = (select conversation_id from dialogs where dialog_id = ?)";

    /**
     * The matching conversation, read into the object kept for it.
     */
    private Conversation readOne(String where, String arg) {
        try (Cursor cursor = getTable().query(null, where, new String[]{arg}, null, null, "start_timestamp desc")) {
            if (cursor.getCount() == 0) {
                return null;
            }
            Conversation stored = new Conversation(cursor);
            Conversation kept = read.putIfAbsent(stored.getConversationId(), stored);
            if (kept == null) {
                return stored;
            }
            kept.setState(stored.getState());
            kept.setTtrType(stored.getTtrType());
            kept.setCloseReason(stored.getCloseReason());
            kept.setEndTimestamp(stored.getEndTimestamp());
            kept.setRequestId(stored.getRequestId());
            kept.setUnreadMsgCount(stored.getUnreadMsgCount());
            kept.setConcurrentRequestsCounter(stored.getConcurrentRequestsCounter());
            return kept;
        }
    }
}
