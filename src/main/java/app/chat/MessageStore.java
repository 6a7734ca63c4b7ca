/*
 * Stores chat messages in the local messages table and reports changes to one attached listener.
 * Reads join messages with dialogs, users and files through hand-built SQL, and rows come back as
 * ChatMessage or MessageRow objects. Writes run either as DatabaseCommand suppliers handed to the
 * caller or as Runnables posted to DatabaseExecutor, and most end by notifying the listener, which
 * falls back to an empty one when none is attached. The store also holds in-memory quick replies,
 * a timeout queue that fails messages and a form registry, and it supplies the helpers
 * AddMessagesTask uses to turn event batches into commands.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.common.EncryptionVersion;
import app.dispatch.Dispatcher;
import app.http.GetRequest;
import app.http.HttpRequest;
import app.resources2.ResponseCallback;
import org.json.JSONException;
import org.json.JSONObject;
import app.common.IdGenerator;
import app.common.ImageUtils;
import app.command.SendStatusUpdateCommand;
import app.audio.CryptoUtil;
import app.audio.EncryptionResolver;
import app.messaging.request.RequestCallback;
import app.resources2.ApiClientHolder;
import app.resources2.ChatSettings;
import app.R;
import app.core.ChatController;
import app.db.migrations.MessageColumns;
import app.model.MessageEventStatus;
import batch.UpdateCommand;
import chat.ChatManager;
import config.ConfigReader;
import content.FileContent;
import database.BaseTable;
import database.DatabaseCommand;
import database.DatabaseExecutor;
import events.IncomingEvent;
import logging.Logger;
import model.ClosureState;
import model.ConversationState;
import participant.Participant;
import timeout.TimeoutQueue;

public class MessageStore extends BaseTable implements MessageStoreApi {

    static final String TAG = MessageStore.class.getSimpleName();

    /**
     * The listener set by attachListener; getListener substitutes defaultListener while this is
     * null, so notifications need no null check.
     */
    private MessageListener listener = null;
    private MessageListener defaultListener = new EmptyListener();

    final ChatController controller;
    /**
     * Holds send timeouts whose callback is built in the constructor; cancelTimeouts clears all of
     * them.
     */
    public final TimeoutQueue timeoutQueue;
    /**
     * Forms by invitation id, registered and submitted by AddMessagesTask and given one-time keys
     * by loadFormKeys.
     */
    public final FormRegistry formStore;

    /**
     * Latest quick replies taken from agent messages; replaced only by a later sequence, persisted
     * after each event batch, loaded lazily by getQuickReplies and dropped by resetQuickReplies.
     */
    QuickRepliesHolder quickReplies = null;

    public void init() {
    }

    public interface MessageListener {

        void onMessagesLoaded(long fromTime, long toTime);

        void onMessagesUpdated(long fromTime, long toTime);

        void onDialogCleared(String targetId);

        void onMessageInserted(MessageRow message);

        void onMessagesQueried(ArrayList<MessageRow> messages);

        void onMessageUpdated(MessageRow updatedMessage);

        void showLoading();

        void hideLoading();

        void setTyping(boolean isTyping);
    }

    /**
     * Chooses what queryMessages filters on: TargetId matches the dialog's brand_id,
     * ConversationId the dialog's own id.
     */
    public enum MessageQueryType {
        TargetId,
        ConversationId
    }

    public MessageStore(ChatController controller) {
        super("messages");
        this.controller = controller;
        // Timeout callbacks: onResult marks the message with the given event id as ERROR and
        // reports it to the listener, while onError hands the event id to the controller.
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onResult(String serverTime, String eventId, String reason) {
                updateMessageStateByEventId(eventId, serverTime, reason, ChatMessage.MessageState.ERROR);
                Logger.debug(TAG, "on update message timeout");
            }

            @Override
            public void onError(String eventId) {
                MessageStore.this.controller.handleMessageTimeout(eventId);
                Logger.debug(TAG, "on message timeout received");
            }
        };
        this.timeoutQueue = new TimeoutQueue(callback);
        this.formStore = new FormRegistry();

    }

    /**
     * Returns null when no row has this id.
     */
    private ChatMessage getMessageByRowId(long rowId) {
        ChatMessage message = null;
        Cursor cursor = getTable().query(null, "_id = ?"
                , new String[]{String.valueOf(rowId)}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    message = cursorToMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return message;
    }

    /**
     * Left joins keep messages that have no dialog, user or file row, with nulls in those columns,
     * and a message with several file rows appears once per file row. Both messages and users have
     * an encryptVer column, so the two are aliased to keep them apart.
     */
    private StringBuilder buildFullSelectQuery() {
        return new StringBuilder()
                .append("select ").append("messages").append(".").append("_id").append(",")
                .append("messages").append(".").append("eventId").append(",")
                .append("messages").append(".").append("originatorId").append(",")
                .append("messages").append(".").append("encryptVer").append(" AS ").append("message_encryptVer").append(",")
                .append("users").append(".").append("encryptVer").append(" AS ").append("user_encryptVer").append(",")
                .append("serverSequence").append(",")
                .append("dialogId").append(",")
                .append("text").append(",")
                .append("contentType").append(",")
                .append("type").append(",")
                .append("status").append(",")
                .append("timeStamp").append(",")

                .append("profileImage").append(",")
                .append("nickname").append(",")

                .append("files").append(".").append("_id").append(" AS ").append("file_row_id").append(",")
                .append("fileType").append(",")
                .append("localUrl").append(",")
                .append("preview").append(",")
                .append("loadStatus").append(",")
                .append("relatedMessageRowID").append(",")
                .append("swiftPath")
                .append(" from ").append("messages")
                .append(" left join ").append("dialogs")
                .append(" on ").append("messages").append(".").append("dialogId")
                .append("=").append("dialogs").append(".").append("dialog_id")
                .append(" left join ").append("users")
                .append(" on ").append("messages").append(".").append("originatorId")
                .append("=").append("users").append(".").append("originatorId")
                .append(" left join ").append("files")
                .append(" on ").append("messages").append(".").append("_id")
                .append("=").append("files").append(".").append("relatedMessageRowID");
    }

    private MessageListener getListener() {
        return (listener != null ? listener : defaultListener);
    }

    /**
     * Matches rows of the messages table through an id subquery, so the clause works for plain
     * query and update calls on that table. Its two leading placeholders are the dialog's brand_id
     * and state, in the order buildPendingWhereArgs supplies them.
     */
    private String buildPendingMessagesWhere(String excludeRowIds) {
        StringBuilder where = new StringBuilder();
        where.append("_id").append(" in (");
        where.append("select m.").append("_id");
        where.append(" from ").append("messages").append(" m , ").append("dialogs").append(" c ");
        where.append("where ");
        where.append("(m.").append("status").append("=").append(ChatMessage.MessageState.PENDING.ordinal());
        where.append(" or ");
        where.append("m.").append("status").append("=").append(ChatMessage.MessageState.QUEUED.ordinal());
        where.append(")");
        where.append(" and ");
        where.append("c.").append("brand_id").append("=?");
        where.append(" and ");
        where.append("c.").append("state").append("=?");
        where.append(" and ");
        where.append("m.").append("dialogId").append("= c.").append("dialog_id");
        // Row ids of images still uploading are left out, so they are neither failed nor resent
        // while the upload runs. Each id of the comma-separated list is bound as its own argument.
        if (!TextUtils.isEmpty(excludeRowIds)) {
            Logger.info(TAG, "resendAllPendingMessages: There is upload images in progress, ignore these messages rowId: " + excludeRowIds);
            where.append(" and ");
            where.append("m.").append("_id").append(" not in (");
            where.append(TextUtils.join(",", Collections.nCopies(excludeRowIds.split(",").length, "?")));
            where.append(")");
        }
        where.append(")");

        String fullWhere = where.toString();
        Logger.info(TAG, "getPendingMessagesQuery: where clause: " + fullWhere);

        return fullWhere;
    }

    /**
     * Builds arguments matching buildPendingMessagesWhere: two values, then one per excluded row id
     * when excludeRowIds is non-empty. conversationId is bound to brand_id.
     */
    private String[] buildPendingWhereArgs(String conversationId, String excludeRowIds,
                                           String dialogState) {
        String[] whereArgs;
        if (TextUtils.isEmpty(excludeRowIds)) {
            // Without exclusions only the two leading arguments are bound.
            whereArgs = new String[]{conversationId, dialogState};
        } else {
            String[] rowIds = excludeRowIds.split(",");
            // copyOf pads the two leading values with nulls up to the full length, then the ids
            // fill the rest: "5,9" gives the two leading values followed by "5" and "9".
            whereArgs = Arrays.copyOf(new String[]{conversationId, dialogState}, 2 + rowIds.length);
            System.arraycopy(rowIds, 0, whereArgs, 2, rowIds.length);
        }

        return whereArgs;
    }

    final String[] getMessageColumns() {
        return MessageColumns.getColumnNames();
    }

    /**
     * Only agent text, URL and structured messages carry quick replies, and nothing is taken while
     * the dialog is closed. A new holder replaces the current one when none is held, or when it is
     * non-null and later in sequence; a null result never clears an existing holder.
     */
    final void handleQuickRepliesFromEvent(String brandId, IncomingEvent event, ChatMessage.MessageType messageType, String dialogId) {
        boolean isClosed = ChatManager.getInstance().getController().isConversationClosed(dialogId);
        if (isClosed) {
            Logger.info(TAG, "getQuickRepliesFromEvent: conversation is closed, not adding QuickReplies message");
            return;
        }
        if (messageType == ChatMessage.MessageType.AGENT
                || messageType == ChatMessage.MessageType.AGENT_STRUCTURED_CONTENT
                || messageType == ChatMessage.MessageType.AGENT_URL) {
            QuickRepliesHolder newQuickRepliesHolder =
                    QuickRepliesHolder.fromMessage(brandId, event);
            Logger.info(TAG, "getQuickRepliesFromEvent: Message is from agent," +
                    " try to get QuickReplies string from event");
            if (quickReplies == null || (newQuickRepliesHolder != null
                    && newQuickRepliesHolder.isSequenceAfter(quickReplies))) {
                Logger.infoWithKey(TAG, "QuickReplies",
                        "QuickReplies message is newer than the current one. New one: "
                                + (newQuickRepliesHolder != null ? newQuickRepliesHolder.toString() : "null"));
                quickReplies = newQuickRepliesHolder;
            }
        }
    }

    /**
     * Maps server event statuses to local states: READ and ACTION both give READ, ERROR and
     * ABORTED give ERROR, and any other status yields null, which AddMessagesTask treats as a
     * reason to drop the event.
     */
    final ChatMessage.MessageState toMessageStatus(MessageEventStatus messageEventStatus) {
        ChatMessage.MessageState status = null;
        switch (messageEventStatus) {
            case ACCEPT:
                status = ChatMessage.MessageState.RECEIVED;
                break;
            case VIEWED:
                status = ChatMessage.MessageState.VIEWED;
                break;
            case SUBMITTED:
                status = ChatMessage.MessageState.SUBMITTED;
                break;
            case READ:
            case ACTION:
                status = ChatMessage.MessageState.READ;
                break;
            case ERROR:
            case ABORTED:
                status = ChatMessage.MessageState.ERROR;
                break;
        }

        return status;
    }

    /**
     * type and status are stored as enum ordinals, so reordering ChatMessage's enum constants
     * would change the meaning of rows already stored. The plain encryptVer column it reads comes
     * from queries on the messages table alone; the joined queries alias that column and are read
     * through MessageRow instead.
     */
    private static ChatMessage cursorToMessage(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        ChatMessage message = new ChatMessage(cursor.getString(cursor.getColumnIndex("originatorId"))
                , cursor.getString(cursor.getColumnIndex("text"))
                , cursor.getLong(cursor.getColumnIndex("timeStamp"))
                , cursor.getString(cursor.getColumnIndex("dialogId"))
                , cursor.getString(cursor.getColumnIndex("eventId"))
                , ChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))]
                , ChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))]
                , cursor.getInt(cursor.getColumnIndex("serverSequence"))
                , cursor.getString(cursor.getColumnIndex("contentType"))
                , EncryptionVersion.fromValue(cursor.getInt(cursor.getColumnIndex("encryptVer"))));
        message.setRowId(rowId);
        return message;
    }

    /**
     * Returns 0 when no message of the dialog has this sequence; if several do, the first row
     * returned wins.
     */
    private long getTimeStampOfSequence(String dialogId, int sequenceId) {
        long timestamp = 0L;
        Cursor cursor = getTable().rawQuery("SELECT timeStamp FROM messages WHERE dialogId =? AND serverSequence =? "
                , dialogId, sequenceId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    timestamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
                }
            } finally {
                cursor.close();
            }
        }
        return timestamp;
    }

    /**
     * Returns null only when the query yields no cursor, otherwise a list that may be empty. For
     * ConversationId only maxRows is used; the two time bounds apply only to TargetId queries.
     */
    private ArrayList<MessageRow> queryMessages(MessageQueryType messageQueryType, String subjectId
            , int maxRows, long afterTimeStamp, long beforeTimeStamp) {
        ArrayList<MessageRow> messages = null;
        Cursor cursor = null;
        switch (messageQueryType) {
            case TargetId:
                cursor = queryMessagesByBrand(subjectId, maxRows, afterTimeStamp, beforeTimeStamp);
                break;
            case ConversationId:
                cursor = queryMessagesByDialog(subjectId, maxRows);
                break;
        }
        if (cursor != null) {
            try {
                messages = new ArrayList<MessageRow>(cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        messages.add(new MessageRow(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Runs on the database executor: pending or queued messages of the brand's closed dialogs,
     * except images still uploading, are first reported to the listener as ERROR one by one, then
     * set to ERROR in the table. An empty result returns early, and the finally block still closes
     * the cursor.
     */
    private void failPendingMessages(final String brand) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String imagesRowIds = ChatManager.getInstance().getController().getUploadingRowIds();
                String[] pendingWhereArgs = buildPendingWhereArgs(brand, imagesRowIds,
                        String.valueOf(ConversationState.CLOSE.ordinal()));
                String whereStatement = buildPendingMessagesWhere(imagesRowIds);

                Cursor cursor = getTable().query(null, whereStatement
                        , pendingWhereArgs, null, null, null);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 0) {
                            return;
                        }

                        if (cursor.moveToFirst()) {
                            for (; ; ) {
                                ChatMessage message = cursorToMessage(cursor);
                                message.setMessageState(ChatMessage.MessageState.ERROR);

                                long messageRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                                notifyMessageUpdated(messageRowId, message);

                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    ContentValues cv = new ContentValues();
                    ChatMessage.MessageState messageState = ChatMessage.MessageState.ERROR;
                    cv.put("status", messageState.ordinal());

                    // The update reuses the query's clause and arguments, so it targets the same
                    // set of rows the listener was just told about.
                    int updated = getTable().update(cv, whereStatement, pendingWhereArgs);

                    Logger.info(TAG, String.format("Updated %d messages on DB with state %s"
                            , updated, messageState));
                }
            }
        });
    }

    /**
     * Reports the dialog's whole stored time span, from its oldest to its newest message, as an
     * update; refreshTimeRange, updateMessagesStatusByDialog and updateMessagesConversationId use
     * it after changes that can touch any row of the dialog.
     */
    public void notifyTimeRangeChanged(String dialogId) {
        long newestMessageTimeStamp = 0l;
        long oldestMessageTimeStamp = 0l;
        Cursor minMaxTimeCursor = getTable().query(new String[]{"MIN(timeStamp)"
                        , "MAX(timeStamp)"}
                , "dialogId = ?"
                , new String[]{dialogId}, null, null, null);
        if (minMaxTimeCursor != null) {
            try {
                if (minMaxTimeCursor.moveToFirst()) {
                    oldestMessageTimeStamp = minMaxTimeCursor.getLong(0);
                    newestMessageTimeStamp = minMaxTimeCursor.getLong(1);
                    getListener().onMessagesUpdated(oldestMessageTimeStamp, newestMessageTimeStamp);
                }
            } finally {
                minMaxTimeCursor.close();
            }
        }
    }

    /**
     * Only the first row with this event id is reported, with its file looked up by message row
     * id; nothing is sent when no row matches.
     */
    private void notifyMessageUpdatedByEventId(final String eventId) {
        Cursor cursor = getTable().query(null
                , "eventId = ?"
                , new String[]{eventId}, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ChatMessage message = cursorToMessage(cursor);
                    int messageRowId = cursor.getInt(cursor.getColumnIndex("_id"));
                    MessageRow row = buildMessageItem(messageRowId, message, -1l);
                    getListener().onMessageUpdated(row);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void notifyMessageUpdated(long messageRowId, ChatMessage message) {
        getListener().onMessageUpdated(buildMessageItem(messageRowId, message, -1l));
    }

    /**
     * Rereads the row so the listener gets stored values; a missing row is only logged.
     */
    private void notifyMessageUpdatedByRowId(final long rowId) {
        ChatMessage message = getMessageByRowId(rowId);
        if (message != null) {
            getListener().onMessageUpdated(buildMessageItem(rowId, message, -1l));
        } else {
            Logger.debug(TAG, "updateMessageByRowIdOnDbThread - message does not exist");
        }
    }

    /**
     * Converts the sequence bounds collected by AddMessagesTask into timestamps of this dialog's
     * rows, 0 where a sequence has no row, and sends them either as a first load or as an update.
     */
    final void notifyMessagesChanged(boolean firstNotification, String dialogId, int oldestSequenceId, int newestSequenceId) {
        long oldestMessageTimeStamp = getTimeStampOfSequence(dialogId, oldestSequenceId);
        long newestMessageTimeStamp = getTimeStampOfSequence(dialogId, newestSequenceId);
        if (firstNotification) {
            Logger.info(TAG, "updateMessages first notification event. onQueryMessagesResult ");
            getListener().onMessagesLoaded(oldestMessageTimeStamp, newestMessageTimeStamp);
        } else {
            Logger.info(TAG, "updateMessages NOT first notification event. onUpdateMessages ");
            getListener().onMessagesUpdated(oldestMessageTimeStamp, newestMessageTimeStamp);
        }
    }

    private void notifyDialogCleared(String targetId) {
        getListener().onDialogCleared(targetId);
    }

    /**
     * A fileRowId of -1 means the file is found through the message's row id instead; the avatar
     * path is an empty string when the originator has no stored participant.
     */
    private MessageRow buildMessageItem(long messageRowId, ChatMessage message, long fileRowId) {
        Participant agent = this.controller.users.loadUserById(message.getOriginatorId()).getData();
        String profileImagePath = agent == null ? "" : agent.getAvatarUrl();

        FileAttachment file = null;
        if (fileRowId != -1l) {
            file = this.controller.fileStore.getFileByRowId(fileRowId);
        } else {
            file = this.controller.fileStore.getFileByMessageRowId(messageRowId);
        }

        return new MessageRow(message, profileImagePath, file);
    }

    /**
     * Raises the status of every message in the dialog whose sequence is above -1 and at most the
     * given one and whose status ordinal is below the new one. For READ up to 42, sequences 0 to
     * 42 become READ unless already at or past READ in enum order, so states only move forward.
     */
    final UpdateCommand buildStatusUpdate(String dialogId, ChatMessage.MessageState status, int sequence) {
        ContentValues contentValues = new ContentValues();

        StringBuilder where = new StringBuilder();
        contentValues.put("status", status.ordinal());

        String[] whereArgs = new String[]{
                String.valueOf(dialogId)
                , String.valueOf(status.ordinal())
                , String.valueOf(sequence)
                , String.valueOf(-1)
        };

        where.append("dialogId").append(" =? AND ").
                append("status").append(" <? AND ").
                append("serverSequence").append(" <=? AND ").
                append("serverSequence").append(" >? ");

        return new UpdateCommand(contentValues, where.toString(), whereArgs);
    }

    /**
     * Fills a caller-made arguments array of at least length + 2 and an empty builder: dialog id
     * and status ordinal first, then one placeholder per sequence. With length 3 the clause ends
     * "serverSequence in (?,?,?)" and the arguments are dialog, status, s0, s1, s2. Only the first
     * length entries of sequences are read, and only rows below the new status ordinal change.
     */
    final void fillStatusUpdateArgs(String dialogId, int[] sequences, ChatMessage.MessageState status, int length, ContentValues contentValues, StringBuilder where, String[] whereArgs) {
        contentValues.put("status", status.ordinal());

        whereArgs[0] = String.valueOf(dialogId);
        whereArgs[1] = String.valueOf(status.ordinal());

        where.append("dialogId").append(" =? AND ").
                append("status").append(" <?  AND ").
                append("serverSequence").append(" in (");
        for (int i = 0; i < length; i++) {
            int sequence = sequences[i];
            whereArgs[2 + i] = String.valueOf(sequence);
            where.append("?");
            if (i != length - 1) {
                where.append(",");
            }
        }
        where.append(")");
    }

    /**
     * Joins dialogs and users onto messages for the dialog query. This query has no file columns;
     * the two encryptVer columns are aliased as in buildFullSelectQuery.
     */
    private StringBuilder buildSelectWithUsersQuery() {
        return new StringBuilder()
                .append("select ").append("messages").append("._id, ")
                .append("serverSequence").append(",")
                .append("dialogId").append(",")
                .append("text").append(",")
                .append("contentType").append(",")
                .append("type").append(",")
                .append("status").append(",")
                .append("messages").append(".").append("eventId").append(",")
                .append("messages").append(".").append("originatorId").append(",")
                .append("timeStamp").append(",")
                .append("messages").append(".").append("encryptVer").append(" AS ").append("message_encryptVer").append(",")
                .append("users").append(".").append("encryptVer").append(" AS ").append("user_encryptVer").append(",")
                .append("nickname").append(",")
                .append("description").append(",")
                .append("firstName").append(",")
                .append("lastName").append(",")
                .append("phoneNumber").append(",")
                .append("userType").append(",")
                .append("email").append(",")
                .append("profileImage").append(",")
                .append("coverImage")
                .append(" from ").append("messages")
                .append(" left join ").append("dialogs")
                .append(" on ").append("messages").append(".").append("dialogId")
                .append("=").append("dialogs").append(".").append("dialog_id")
                .append(" left join ").append("users")
                .append(" on ").append("messages").append(".").append("originatorId")
                .append("=").append("users").append(".").append("originatorId");
    }

    /**
     * The event id goes only into insert values; update values from toContentValues leave a stored
     * event id as it is.
     */
    final ContentValues toInsertValuesWithEventId(ChatMessage message) {
        ContentValues values = toContentValues(message);
        values.put("eventId", message.getEventId());
        return values;
    }

    /**
     * Text is encrypted with the version resolved at write time, and that version is stored beside
     * it in encryptVer; the version held by the ChatMessage itself plays no part here.
     */
    final ContentValues toContentValues(ChatMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("serverSequence", message.getServerSequence());
        cv.put("dialogId", message.getDialogId());
        EncryptionVersion encryptionVersion = EncryptionResolver.resolve(ApiClientHolder.instance.getApplicationContext());
        cv.put("encryptVer", encryptionVersion.ordinal());
        cv.put("text", CryptoUtil.encrypt(encryptionVersion, message.getText()));
        cv.put("contentType", message.getContentType());
        cv.put("type", message.getMessageType().ordinal());
        cv.put("status", message.getMessageState().ordinal());
        cv.put("timeStamp", message.getTimestamp());
        cv.put("originatorId", message.getOriginatorId());
        return cv;
    }

    /**
     * Returns only what should change: the status when it differs and canTransitionTo allows the
     * move from the stored state, and the sequence when it differs. An empty result means the
     * stored row is kept as it is, which callers use to skip the write.
     */
    final ContentValues diffContentValues(ChatMessage message, Cursor cursor) {
        ChatMessage currentMessage = cursorToMessage(cursor);
        ContentValues cv = new ContentValues();

        if (message.getMessageState().ordinal() != currentMessage.getMessageState().ordinal()
                && ChatMessage.MessageState.canTransitionTo(currentMessage.getMessageState(), message.getMessageState())) {
            cv.put("status", message.getMessageState().ordinal());
        } else {
            Logger.info(TAG, "Skip update message state, old val: " + message.getMessageState() + " , new val: " + currentMessage.getMessageState());
        }

        if (message.getServerSequence() != currentMessage.getServerSequence()) {
            cv.put("serverSequence", message.getServerSequence());
        } else {
            Logger.info(TAG, "Skip update message server sequence, old val: " + message.getServerSequence() + " , new val: " + currentMessage.getServerSequence());
        }
        return cv;
    }

    /**
     * Returns null when no row matches; insertOrUpdateMessage uses it to find the stored event id
     * of a row that was matched by sequence.
     */
    private String getEventIdBySequence(String dialogId, int serverSequence) {
        String eventId = null;
        Cursor cursor = getTable().rawQuery("SELECT eventId FROM messages WHERE dialogId =? AND serverSequence =? "
                , dialogId, serverSequence);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventId = cursor.getString(cursor.getColumnIndex("eventId"));
                }
            } finally {
                cursor.close();
            }
        }
        return eventId;
    }

    /**
     * Returns null instead of a command when eventId is empty. The command yields null when no
     * message has this event id.
     */
    public DatabaseCommand<ChatMessage> getMessageByEventId(final String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            Logger.warning(TAG, "getMessageByEventId - eventId is empty");
            return null;
        }

        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<ChatMessage>() {
            @Override
            public ChatMessage get() {
                ChatMessage message = null;
                Cursor cursor = null;
                try {
                    cursor = getTable().query(getMessageColumns()
                            , "eventId = ?"
                            , new String[]{eventId}, null, null, null);
                    // Only the first matching row is read.
                    if (cursor != null && cursor.moveToFirst()) {
                        message = cursorToMessage(cursor);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return message;
            }
        });
    }

    /**
     * Returns null instead of a command for an empty event id, as getMessageByEventId does.
     */
    public DatabaseCommand<Long> getRowIdByEventId(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            Logger.warning(TAG, "getRowIdByEventId - eventId is empty");
            return null;
        }

        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Long>() {
            @Override
            public Long get() {
                Long rowId = -1l;
                Cursor cursor = null;
                try {
                    cursor = getTable().query(new String[]{"_id"}
                            , "eventId = ?", new String[]{eventId}, null, null, null);
                    if (cursor != null) {
                        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                } catch (Exception ex) {
                    // a failed lookup yields -1
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return rowId;
            }
        });
    }

    /**
     * Looks at every stored message across all dialogs; an empty table or a minimum of 0 or less
     * falls back to the current time.
     */
    public DatabaseCommand<Long> getTimeOfFirstMessage() {
        return new DatabaseCommand<Long>(new DatabaseCommand.ValueSupplier<Long>() {
            @Override
            public Long get() {

                Long time = System.currentTimeMillis();
                Cursor minOldestMessageCursor = getTable().rawQuery("SELECT MIN( " +
                        "timeStamp" + ") AS " + "MIN_TIME" +
                        " FROM " + "messages");
                if (minOldestMessageCursor != null) {
                    try {
                        if (minOldestMessageCursor.moveToFirst()) {
                            long timeStampResult = minOldestMessageCursor.getLong(minOldestMessageCursor.getColumnIndex("MIN_TIME"));
                            if (timeStampResult > 0) {
                                time = timeStampResult;
                            }
                        }
                    } finally {
                        minOldestMessageCursor.close();
                    }
                }
                Logger.info(TAG, "getTimeOfFirstMessage , oldestTimestamp = " + time);
                return time;
            }
        });
    }

    /**
     * Searches the whole table, not one dialog, for a row whose sequence is -4.
     */
    public DatabaseCommand<Boolean> isFirstMessageExists() {
        return new DatabaseCommand<Boolean>(new DatabaseCommand.ValueSupplier<Boolean>() {
            @Override
            public Boolean get() {
                boolean success = false;
                Cursor cursor = getTable().query(new String[]{"_id"}
                        , "serverSequence = "
                        + "?"
                        , new String[]{String.valueOf(-4)}, null, null, null);
                if (cursor != null) {
                    try {
                        success = cursor.moveToFirst() &&
                                cursor.getLong(cursor.getColumnIndex("_id"))
                                        != -1L;
                    } finally {
                        cursor.close();
                    }
                }
                Logger.info(TAG, "isFirstMessageExists = " + success);
                return success;
            }
        });
    }

    /**
     * Reads every row of the table and compares the sequence of the cursor's last row with -4; an
     * empty table gives false.
     */
    public DatabaseCommand<Boolean> isFirstMessageLast() {
        return new DatabaseCommand<Boolean>(new DatabaseCommand.ValueSupplier<Boolean>() {
            @Override
            public Boolean get() {
                Cursor cursor = getTable().query(null, null, null, null, null, null);
                cursor.moveToLast();
                if (cursor.getCount() == 0)
                    return false;
                Integer value = cursor
                        .getInt(cursor.getColumnIndex("serverSequence"));
                return value == -4;
            }
        });
    }

    /**
     * Sorts by time ascending before the limit, so maxRows 100 returns the dialog's 100 oldest
     * messages; -1 returns all of them.
     */
    Cursor queryMessagesByDialog(String dialogId, int maxRows) {
        StringBuilder query = buildSelectWithUsersQuery()
                .append(" WHERE ")
                .append("dialogs").append(".").append("dialog_id")
                .append(" = ?")
                .append(" ORDER BY ").append("timeStamp");

        if (maxRows != -1) {
            query.append(" LIMIT ").append(maxRows);
        }
        return getTable().rawQuery(query.toString(), dialogId);
    }

    /**
     * afterTimeStamp caps timeStamp from above and beforeTimeStamp from below, and -1 leaves
     * either bound out. These values and the limits below are written into the SQL as numbers;
     * only the brand id is bound as an argument.
     */
    Cursor queryMessagesByBrand(String targetId, int maxRows, long afterTimeStamp, long beforeTimeStamp) {
        StringBuilder query = buildFullSelectQuery()
                .append(" WHERE ")
                .append("dialogs").append(".").append("brand_id")
                .append(" = ?");

        if (afterTimeStamp > -1) {
            query.append(" AND ").append("timeStamp").append(" <= ").append(afterTimeStamp);
        }
        if (beforeTimeStamp > -1) {
            query.append(" AND ").append("timeStamp").append(" >= ").append(beforeTimeStamp);
        }

        ChatSettings chatSettings = this.controller.getSettings();
        if (chatSettings.getDaysLimit() > -1) {
            // Days become milliseconds: a limit of 7 keeps dialogs whose start or end time, as the
            // date filter chooses, lies within the last 604800000 ms.
            long messagesLimitMs = (chatSettings.getDaysLimit() * 86400000L);
            long messagesLimitTimestamp = System.currentTimeMillis() - messagesLimitMs;

            switch (chatSettings.getDateFilter()) {
                case startConversationDate:
                    query.append(" AND ").append("dialogs").append(".").append("start_timestamp").append(" >= ")
                            .append(messagesLimitTimestamp);
                    break;
                case endConversationDate:
                    query.append(" AND ").append("dialogs").append(".").append("end_timestamp").append(" >= ")
                            .append(messagesLimitTimestamp);
                    break;
            }
        }

        // Without an OPEN or CLOSE state filter, dialogs in any state are kept.
        switch (chatSettings.getStateFilter()) {
            case OPEN:
                query.append(" AND ").append("dialogs").append(".").append("state").append(" = ").append(ConversationState.OPEN.ordinal());
                break;
            case CLOSE:
                query.append(" AND ").append("dialogs").append(".").append("state").append(" = ").append(ConversationState.CLOSE.ordinal());
                break;
            default:
                break;
        }

        // The inner query takes the newest maxRows by time and the outer one puts them back in
        // ascending order, so 100 gives the latest 100 messages, oldest first; 0 or less returns
        // all.
        if (maxRows > 0) {
            StringBuilder subQuery = query
                    .append(" ORDER BY ").append("timeStamp").append(" DESC ")
                    .append(" LIMIT ").append(maxRows);

            query = new StringBuilder()
                    .append("Select * FROM ( ").append(subQuery).append(" ) ")
                    .append("ORDER BY ").append("timeStamp").append(" ASC ");
        } else {
            query.append(" ORDER BY ").append("timeStamp").append(" ASC ");
        }

        return getTable().rawQuery(query.toString(), targetId);
    }

    /**
     * Compares the first and last rows of an unfiltered query over the whole table and deletes the
     * last one when their ids differ.
     */
    public DatabaseCommand removeDuplicateFirstMessage() {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {

                Cursor cursor = getTable().query(null, null, null, null, null, null);
                cursor.moveToFirst();
                int firstId = cursor.getInt(cursor.getColumnIndex("_id"));
                cursor.moveToLast();
                int lastId = cursor.getInt(cursor.getColumnIndex("_id"));
                //delete last, keep first
                if (firstId != lastId) {
                    String whereClause = "_id" + "=?";
                    String[] whereArgs = new String[]{String.valueOf(lastId)};
                    getTable().delete(whereClause, whereArgs);
                }
                return null;
            }
        });
    }

    /**
     * Works in two tasks posted to the database executor, failPendingMessages first: it fails
     * pending messages of closed dialogs, then this task resends pending or queued messages of
     * open dialogs, except uploading images, while they are inside the timeout window. Those past
     * it are collected and set to ERROR through one updateMessagesState call.
     */
    public void resendPendingMessages(final String brand) {
        final long resendTimeoutInMinutes = ConfigReader.getInteger(R.integer.sendingMessageTimeoutInMinutes);

        failPendingMessages(brand);

        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Upload row ids are read inside this task, so the exclusions reflect the uploads
                // running when the query is made.
                final String imagesRowIds = ChatManager.getInstance().getController().getUploadingRowIds();
                String[] pendingWhereArgs = buildPendingWhereArgs(brand, imagesRowIds,
                        String.valueOf(ConversationState.OPEN.ordinal()));
                String whereStatement = buildPendingMessagesWhere(imagesRowIds);
                Cursor cursor = getTable().query(null, whereStatement
                        , pendingWhereArgs, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 0) {
                            return;
                        }
                        if (cursor.moveToFirst()) {
                            ArrayList<String> toTimeOut = new ArrayList<>();
                            for (; ; ) {
                                ChatMessage pendingMessage = cursorToMessage(cursor);
                                final String dialogServerId = pendingMessage.getDialogId();
                                // With a 5-minute timeout, a message stamped at t is resent only
                                // while the current time is before t + 300000 ms; a timeout of 0
                                // or less resends nothing and fails every pending message.
                                if (resendTimeoutInMinutes > 0 && System.currentTimeMillis() < pendingMessage.getTimestamp() + TimeUnit.MINUTES.toMillis(resendTimeoutInMinutes)) {
                                    Logger.info(TAG, "Resend message: " + pendingMessage);
                                    long fileRowId = -1L;
                                    if (ChatMessage.MessageType.isImageType(pendingMessage.getMessageType())) {
                                        FileAttachment file = controller.fileStore.getFileByMessageRowId(pendingMessage.getRowId());
                                        if (file != null) {
                                            fileRowId = file.getFileRowId();
                                        }
                                    }
                                    controller.resendMessage(brand, pendingMessage.getEventId(), pendingMessage.getMessageType());
                                } else {
                                    Logger.info(TAG, "Resend timeout - Set message to FAILED state, "
                                            + " resendMessageTimeout:" + resendTimeoutInMinutes + ", message: " + pendingMessage);
                                    toTimeOut.add(pendingMessage.getEventId());
                                }

                                if (!cursor.moveToNext()) {
                                    break;
                                }
                            }
                            if (!toTimeOut.isEmpty()) {
                                // updateMessagesState posts another executor task, which writes
                                // ERROR for these event ids and reports each of them.
                                updateMessagesState(toTimeOut, brand, null, ChatMessage.MessageState.ERROR);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Collects, per dialog, the sequences of RECEIVED messages not sent by originatorId, with a
     * sequence of at least 0, in dialogs whose state ordinal is above LOCKED's, and sends one
     * status update per dialog to the server. targetId narrows the search when set, otherwise
     * brandId; with both empty no query runs and nothing is sent. Stored states are left
     * unchanged.
     */
    public void sendReadAcks(final String brandId, final String targetId, final String originatorId) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                if (!TextUtils.isEmpty(targetId)) {
                    Logger.info(TAG, "Get all unread messages for target " + targetId);
                    String query = String.format("select m.%s, c.%s, c.%s from %s m, %s c where c.%s>? and c.%s=? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                            "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs",
                            "state", "target_id", "status", "dialogId",
                            "dialog_id", "serverSequence", "originatorId");
                    cursor = getTable().rawQuery(query, ConversationState.LOCKED.ordinal(),
                            targetId, ChatMessage.MessageState.RECEIVED.ordinal(), originatorId);
                } else if (!TextUtils.isEmpty(brandId)) {
                    Logger.info(TAG, "Get all unread messages for brand " + brandId);
                    String query = String.format("select m.%s, c.%s, c.%s  from %s m, %s c where c.%s=? and c.%s>? and m.%s =? and m.%s=c.%s and m.%s >= '0' and m.%s != ?",
                            "serverSequence", "dialog_id", "conversation_id", "messages", "dialogs",
                            "brand_id", "state", "status", "dialogId",
                            "dialog_id", "serverSequence", "originatorId");
                    cursor = getTable().rawQuery(query, brandId, ConversationState.LOCKED.ordinal(),
                            ChatMessage.MessageState.RECEIVED.ordinal(), originatorId);
                }
                // Both maps are keyed by dialog id; rows of dialogs A and B interleaved as A3, B4,
                // A5 give A with [3, 5] and B with [4], and the last conversation id read for a
                // dialog is the one sent.
                Map<String, List<Integer>> sequences = new HashMap<>();
                Map<String, String> conversations = new HashMap<>();
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            Integer sequenceNumber = null;
                            do {
                                String dialogId = cursor.getString(cursor.getColumnIndex("dialog_id"));
                                String conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
                                conversations.put(dialogId, conversationId);
                                List<Integer> sequencesList = sequences.get(dialogId);
                                if (sequencesList == null) {
                                    sequencesList = new ArrayList<>();
                                    sequences.put(dialogId, sequencesList);
                                }
                                sequenceNumber = cursor.getInt(cursor.getColumnIndex("serverSequence"));
                                sequencesList.add(sequenceNumber);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    for (String dialogId : sequences.keySet()) {
                        Logger.info(TAG, "Send a read ack to the server for dialog id " + dialogId + " on the following sequences: " + sequences.get(dialogId));
                        String conversationId = conversations.get(dialogId);
                        // The connection URL always comes from brandId, while the target field
                        // uses targetId when it is set.
                        SendStatusUpdateCommand statusUpdateCommandToSend = new SendStatusUpdateCommand(controller.connectionManager.getConnectionUrl(brandId),
                                !TextUtils.isEmpty(targetId) ? targetId : brandId, dialogId, conversationId, sequences.get(dialogId));
                        statusUpdateCommandToSend.execute();
                    }
                }
            }
        });
    }

    /**
     * Sends the given status for the form's message sequence, addressed by the form's site id; a
     * null form is only logged.
     */
    public void submitForm(PciForm form, MessageEventStatus messageEventStatus) {
        if (form == null) {
            Logger.warning(TAG, "form not found!");
            return;
        }
        SendStatusUpdateCommand sendStatusUpdateCommand = new SendStatusUpdateCommand(
                controller.connectionManager.getConnectionUrl(form.getSiteId())
                , form.getSiteId()
                , form.getDialogId()
                , form.getConversationId()
                , form.getSeqId()
                , messageEventStatus);

        sendStatusUpdateCommand.execute();
    }

    /**
     * Asks the tokenizer for new one-time keys to the form (read and write) for the consumer,
     * keeps them on the form, then runs next on the client's thread. A null form is logged and
     * ignored.
     */
    public void loadFormKeys(final PciForm form, final Runnable next) {
        if (form == null) {
            Logger.warning(TAG, "form not found!");
            return;
        }
        HttpRequest request = new GetRequest("https://" + controller.accountManager.getDomain(form.getSiteId(), "tokenizer")
                + "/pcigw/otk?siteid=" + form.getSiteId() + "&invitationId=" + form.getInvitationId());
        request.addHeader("Authorization", "Bearer " + controller.accountManager.getAccount(form.getSiteId()).getToken());
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject keys = new JSONObject(body);
                    // getString throws when a key is missing, so next only runs when both keys
                    // arrive and are stored; a failed request or an unreadable body is only
                    // logged.
                    formStore.updateForm(form.getInvitationId(), keys.getString("readOtk"), keys.getString("writeOtk"));
                    next.run();
                } catch (JSONException e) {
                    Logger.logException(TAG, e);
                }
            }

            @Override
            public void onError(Exception error) {
                Logger.warning(TAG, "no keys to the form " + form.getInvitationId() + ": " + error.getMessage());
            }
        });
        Dispatcher.execute(request);
    }

    public void cancelTimeouts() {
        this.timeoutQueue.cancelAll();
    }

    /**
     * Only the dialog id takes part in the refresh.
     */
    public void refreshTimeRange(final String targetId, final String dialogId) {
        notifyTimeRangeChanged(dialogId);
    }

    @Override
    public void resetQuickReplies() {
        Logger.info(TAG, "resetQuickRepliesMessageHolder: resetting QuickRepliesMessageHolder");
        quickReplies = null;
    }

    /**
     * Sets every message of the dialog to the given state whatever its current one, unlike the
     * range updates that only move states forward, then reports the dialog's time span.
     */
    public void updateMessagesStatusByDialog(String targetId, final String dialogId, final ChatMessage.MessageState messageState) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("status", messageState.ordinal());

                int updated = getTable().update(cv, "dialogId" + " = ? ", new String[]{dialogId});

                Logger.info(TAG, String.format("Updated %d messages on DB with state %s", updated, messageState));

                notifyTimeRangeChanged(dialogId);
            }
        });
    }

    @Override
    public String getBrandName(String targetId) {
        return controller.getBrandName(targetId);
    }

    /**
     * Only shows the loading indicator, through the database executor.
     */
    public void refreshMessages(String dialogId) {
        notifyLoading(dialogId, true);
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    /**
     * Listener calls happen on the database executor, not on the caller's thread.
     */
    public void notifyLoading(String targetId, final boolean show) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    getListener().showLoading();
                } else {
                    getListener().hideLoading();
                }
            }
        });
    }

    @Override
    public boolean hasListener() {
        return (listener != null);
    }

    /**
     * fileRowId goes to buildMessageItem, where -1 means the file is looked up by message row id.
     */
    public DatabaseCommand<Void> reloadMessageAndNotify(final long messageRowId, final long fileRowId) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {
                ChatMessage message = getMessageByRowId(messageRowId);
                getListener().onMessageUpdated(buildMessageItem(messageRowId, message, fileRowId));
                return null;
            }
        });
    }

    @Override
    public void attachListener(MessageListener listener, final MessageQueryType messageQueryType, final String subjectId) {
        // The listener is set at once; the first 100 messages load on the database executor and go
        // to whichever listener is attached when the load ends, or to the empty default if it was
        // cleared. With TargetId these are the brand's latest 100, with ConversationId the
        // dialog's oldest 100.
        this.listener = listener;

        //load the latest messages
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int maxRows = 100;
                ArrayList<MessageRow> messages = queryMessages(messageQueryType, subjectId, maxRows, -1, -1);
                getListener().onMessagesQueried(messages);
            }
        });
    }

    public void notifyTypingState(String targetId, boolean typing) {
        getListener().setTyping(typing);
    }

    @Override
    public QuickRepliesHolder getQuickReplies(final String brandId) {
        // Loads persisted quick replies for the brand only while none are in memory; a null load
        // is not kept, so the next call tries again.
        QuickRepliesHolder holder = quickReplies;
        if (holder == null) {
            holder = quickReplies = QuickRepliesHolder.load(brandId);
        }
        return holder;
    }

    /**
     * Overwrites the last row of an unfiltered cursor over the whole table with the message's
     * values, which leave its event id unchanged.
     */
    public DatabaseCommand updateLastMessage(final ChatMessage message) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {
                Cursor cursor = getTable().query(null, null, null, null, null, null);
                cursor.moveToLast();
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String[] args = new String[]{String.valueOf(id)};
                getTable().update(toContentValues(message), "_id" + "=?", args);
                return null;
            }
        });
    }

    @Override
    public DatabaseCommand<ArrayList<MessageRow>> queryMessagesAsync(final MessageQueryType messageQueryType, final String targetId, final int maxRows, final long afterTimeStamp, final long beforeTimeStamp) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<ArrayList<MessageRow>>() {
            @Override
            public ArrayList<MessageRow> get() {
                return queryMessages(messageQueryType, targetId, maxRows, afterTimeStamp, beforeTimeStamp);
            }
        });
    }

    @Override
    public ExtendedMessage getAgent(String userId) {
        return controller.users.loadUserById(userId).getData();
    }


    /**
     * Moves one row to another dialog and reports it by row id; timeStamp is not written.
     */
    public DatabaseCommand<Void> updateMessageDialogId(final long rowId, final String newDialogId, final long timeStamp) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {
                ContentValues cv = new ContentValues();
                String where = "_id" + "=? ";
                String[] whereArgs = new String[]{String.valueOf(rowId)};
                cv.put("dialogId", newDialogId);
                int updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, "updateMessageDialogServerIdAndTime , rowId to update = " + rowId + ", updated = " + updated);

                notifyMessageUpdatedByRowId(rowId);
                return null;
            }
        });
    }


    /**
     * Writes nothing: after rejecting a negative row id on the caller's thread, it rereads the row
     * on the executor and reports it.
     */
    public void updateMessageFile(final String eventId, final long rowId) {
        if (rowId < 0) {
            Logger.warning(TAG, "updateMessageFileChanged cannot be lower than zero! " + rowId);
            return;
        }

        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyMessageUpdatedByRowId(rowId);
            }
        });
    }

    /**
     * Sets the state without checking the current one, then reports the row.
     */
    public void updateMessageState(final long rowId, final ChatMessage.MessageState messageState) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("status", messageState.ordinal());
                String where = "_id" + "=? ";
                String[] whereArgs = new String[]{String.valueOf(rowId)};

                int updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, "updateMessageState , rowId to update = " + rowId + ", updated = " + updated);

                notifyMessageUpdatedByRowId(rowId);
            }
        });
    }

    /**
     * Called from FileInsertCallback once a file message has a row id, on the caller's thread. The
     * base64 preview is saved as an image file first; only when that yields a path is a file row
     * added through the controller's file store, linked to the message row.
     */
    public void addFileMessage(final long rowId, String caller, FileContent fileContent, final String targetId) {
        Logger.info(TAG, caller + ": MessagingChatMessage was added. row id: " + rowId +
                ". Adding fileMessage to db.");

        String previewPath = ImageUtils.saveBase64Preview(ApiClientHolder.instance.getApplicationContext(), fileContent.getPreview(), targetId);

        Logger.info(TAG, caller + ": preview image saved to location: " + previewPath);

        if (previewPath != null) {
            FileAttachment file = new FileAttachment(previewPath, fileContent.getFileType()
                    , null, fileContent.getRelativePath(), rowId);

            long fileRowId = ChatManager.getInstance().getController().fileStore.addFile(rowId, file).getData();
            Logger.info(TAG, caller + ": fileMessage was added to db. fileRowId = " + fileRowId);
        }
    }

    /**
     * Sets the state of every row with this event id and reports the first such row.
     */
    public void updateMessageStateByEventId(final String eventId, final String customizableId, final String targetId, final ChatMessage.MessageState messageState) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("status", messageState.ordinal());
                String where = "eventId" + "=?";
                String[] whereArgs = new String[]{eventId};
                int updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, String.format("Updated %d messages on DB with state %s, eventId: %s", updated, messageState, eventId));
                notifyMessageUpdatedByEventId(eventId);
            }
        });
    }

    /**
     * Does for one message what AddMessagesTask.processMessage does, but writes at once instead of
     * queuing. It returns the row id the table reports for the insert-or-update or insert, and -1
     * when a row found by event id was updated or left as it is.
     */
    public DatabaseCommand<Long> insertOrUpdateMessage(final String targetId, final ChatMessage message, final boolean notifyMessageUpdate) {
        return new DatabaseCommand<Long>(new DatabaseCommand.ValueSupplier<Long>() {
            @Override
            public Long get() {
                long messageRowId = -1;
                // Taken before an id is generated; it later decides how the stored row is found
                // for the update notification.
                final boolean noEventId = TextUtils.isEmpty(message.getEventId());
                if (noEventId) {
                    Logger.verbose(TAG, "Received new message without event id, generating new one.. ");
                    // The generated id is also set on the caller's message object.
                    message.setEventId(IdGenerator.randomId());
                    StringBuilder where = new StringBuilder();

                    where.append("dialogId").append(" = ? AND ").append("serverSequence").append(" = ?");

                    // Matched on dialog and sequence; when this updates an existing row, that row
                    // keeps its own event id, which is why the notification below looks the id up
                    // by sequence.
                    messageRowId = getTable().insertOrUpdateInTransaction(toInsertValuesWithEventId(message)
                            , toContentValues(message), where.toString()
                            , new String[]{message.getDialogId(), String.valueOf(message.getServerSequence())});

                    Logger.info(TAG, "Insert or Update message: " + message + " rowId = " + messageRowId);
                } else {
                    Cursor cursor = getTable().query(getMessageColumns(),
                            "eventId = ?", new String[]{message.getEventId()}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        //skip adding/updating if the message is already exist and it has the same state+sequence-id
                        ContentValues cv = diffContentValues(message, cursor);
                        if (cv.size() > 0) {
                            // messageRowId stays -1 after this update, so the caller gets -1 and
                            // the listener hears of an update, not an insertion.
                            getTable().update(cv, "eventId" + "=?", new String[]{String.valueOf(message.getEventId())});
                            Logger.info(TAG, "Adding message: This message was update with message: " + message + " rowId = " + messageRowId);
                        } else {
                            messageRowId = -1;
                            Logger.info(TAG, "Adding message: Skip add\\update this message since its already exist"
                                    + message + " rowId = " + messageRowId);
                        }
                    } else {
                        messageRowId = getTable().insertIgnore(toInsertValuesWithEventId(message));
                        Logger.info(TAG, "Adding message: " + message + " rowId = " + messageRowId);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (notifyMessageUpdate) {
                    // A row id other than -1 is reported as an insertion; otherwise the stored row
                    // is reported as updated, found by event id, or by dialog and sequence when
                    // the id was generated here.
                    if (messageRowId != -1) {
                        getListener().onMessageInserted(buildMessageItem(messageRowId, message, -1));
                    } else {
                        // updating existing message
                        String eventId = message.getEventId();
                        if (noEventId) {
                            // try getting by sequence
                            Logger.info(TAG, "Updating message that originally didn't have event id. ");
                            eventId = getEventIdBySequence(message.getDialogId(), message.getServerSequence());
                        }
                        if (!TextUtils.isEmpty(eventId)) {
                            notifyMessageUpdatedByEventId(eventId);
                        }
                    }
                }
                return messageRowId;
            }
        });
    }

    public DatabaseCommand<Void> addMultipleMessages(ArrayList<IncomingEvent> responseMessages, String originatorId,
                                                     String brandId, String targetId, final String dialogId, String conversationId, long timeDiff, boolean firstNotification,
                                                     boolean notifyChanges) {
        // AddMessagesTask takes its arguments in another order: dialog id right after the events,
        // then originator, target and brand, with notifyChanges before firstNotification.
        return new DatabaseCommand<>(new AddMessagesTask(this, responseMessages, dialogId, originatorId,
                targetId, brandId, notifyChanges, firstNotification, timeDiff, conversationId));
    }

    /**
     * Adds a dialog's events fetched from the history service; the callback gets the dialog once
     * they are stored, or the error that stopped them.
     */
    public void addMessages(final String dialogId, ArrayList<IncomingEvent> events, boolean firstNotification, boolean notifyChanges,
                            final app.resources2.ResponseCallback<ConversationDialog, Exception> callback) {
        // The dialog lookup runs on the caller's thread; a missing dialog fails the callback
        // before anything is queued.
        final ConversationDialog dialog = controller.dialogs.queryDialogById(dialogId).getData();
        if (dialog == null) {
            callback.onError(new IllegalStateException("No dialog " + dialogId + " is stored"));
            return;
        }
        String targetId = dialog.getTargetId();
        // The dialog's target id serves as both brand and target id, and no clock correction is
        // applied.
        DatabaseCommand<Void> add = addMultipleMessages(events, controller.getConsumerId(targetId), targetId, targetId, dialogId,
                dialog.getConversationId(), 0, firstNotification, notifyChanges);
        // A RuntimeException while applying the batch goes to onError and onSuccess is skipped;
        // both callbacks run on the database executor.
        DatabaseExecutor.execute(() -> {
            try {
                add.getData();
            } catch (RuntimeException e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(dialog);
        });
    }

    /**
     * Moves every message of the old dialog id to the new one, then reports the new dialog's time
     * span.
     */
    public DatabaseCommand<Void> updateMessagesConversationId(final String messageOldDialogId, final String newDialogServerId) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {
                //we need to replace the dialogId of the message
                ContentValues cv = new ContentValues();
                cv.put("dialogId", newDialogServerId);
                String where = "dialogId" + "=? ";
                String[] whereArgs = new String[]{messageOldDialogId};
                int updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, "updateMessagesConversationServerID , updatedRows = " + updated);
                notifyTimeRangeChanged(newDialogServerId);
                return null;
            }
        });
    }

    /**
     * Deletes messages whose dialog row has this target id; messages with no matching dialog row
     * stay. The listener is told the target was cleared even when nothing was deleted.
     */
    public DatabaseCommand<Integer> clearAllMessages(final String targetId) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Integer>() {
            @Override
            public Integer get() {
                StringBuilder where = new StringBuilder();
                where.append("_id in (select m._id from messages m, dialogs d where d.target_id=? and d.dialog_id=m.dialogId)");

                String[] whereArgs = new String[]{targetId};
                int deletedRowsCount = getTable().delete(where.toString(), whereArgs);

                Logger.info(TAG,
                        "clearAllMessages: removed: " + deletedRowsCount + " where: " + where + ", whereArgs: " + Arrays.toString(whereArgs));
                notifyDialogCleared(targetId);
                return deletedRowsCount;
            }
        });
    }

    /**
     * A null or empty list changes nothing. Otherwise one placeholder is built per event id, so
     * three ids give "eventId IN (?,?,?)", and each id is then reported on its own.
     */
    public void updateMessagesState(final ArrayList<String> eventIds, final String targetId, final String customizableId, final ChatMessage.MessageState messageState) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (eventIds == null || eventIds.isEmpty()) {
                    Logger.info(TAG, "updateMessagesState - Skip updated messages , eventID is empty. messageState = " + String.valueOf(messageState));
                    return;
                }

                ContentValues cv = new ContentValues();
                cv.put("status", messageState.ordinal());
                String where = "eventId" + " IN (?";
                for (int i = 1; i < eventIds.size(); i++) {
                    where += ",?";
                }
                where += ")";
                String[] eventIdsArr = new String[eventIds.size()];
                eventIdsArr = eventIds.toArray(eventIdsArr);

                int updated = getTable().update(cv, where, eventIdsArr);
                Logger.info(TAG, String.format("Updated %d messages on DB with state %s, eventId: %s", updated, messageState, eventIds));
                for (String eventId : eventIdsArr) {
                    notifyMessageUpdatedByEventId(eventId);
                }
            }
        });
    }

    public DatabaseCommand<Integer> clearClosedConversations(final String targetId) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Integer>() {
            @Override
            public Integer get() {
                StringBuilder where = new StringBuilder();
                where.append("_id in (select m._id from messages m, dialogs d where d.target_id=? and d.state=? and d.dialog_id=m.dialogId or m.dialogId=?)");

                // Because AND binds tighter than OR, the subquery selects messages in the target's
                // dialogs whose state equals the CLOSE closure ordinal, and also every message
                // whose dialogId is KEY_WELCOME_DIALOG_ID, whatever its target.
                String[] whereArgs = new String[]{targetId, String.valueOf(ClosureState.CLOSE.ordinal()), "KEY_WELCOME_DIALOG_ID"};
                int deletedRowsCount = getTable().delete(where.toString(), whereArgs);

                Logger.info(TAG,
                        "clearMessagesOfClosedConversations: removed: " + deletedRowsCount + " where: " + where + ", whereArgs: " + Arrays.toString(whereArgs));
                notifyDialogCleared(targetId);
                return deletedRowsCount;
            }
        });
    }

    public DatabaseCommand<Void> createNoOpTask(String customizableId, String targetId) {
        return new DatabaseCommand<>(new DatabaseCommand.ValueSupplier<Void>() {
            @Override
            public Void get() {
                return null;
            }
        });
    }

    /**
     * Two updates: the sequence is always written, while the state becomes SENT only from PENDING
     * or ERROR, so a message in any other state keeps it. The row is reported after both.
     */
    public void updateServerSequence(final String dialogId, final String customizableId, final String eventId, final long sequence) {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("serverSequence", sequence);
                String where = "eventId" + "=?";
                String[] whereArgs = new String[]{String.valueOf(eventId)};
                int updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, "Update msg server seq query. Rows affected=" + updated + " Seq=" + sequence);

                cv = new ContentValues();
                cv.put("status", ChatMessage.MessageState.SENT.ordinal());
                where = "eventId" + "=? AND (" + "status" + "=? OR " + "status" + "=?)";
                whereArgs = new String[]{
                        String.valueOf(eventId), String.valueOf(ChatMessage.MessageState.PENDING.ordinal())
                        , String.valueOf(ChatMessage.MessageState.ERROR.ordinal())
                };
                updated = getTable().update(cv, where, whereArgs);
                Logger.info(TAG, "Update msg status to SENT. Rows affected=" + updated);
                notifyMessageUpdatedByEventId(eventId);
            }
        });

    }
}
