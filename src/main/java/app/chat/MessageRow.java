/*
 * Pairs a ChatMessage with its sender's avatar, nickname, optional FileAttachment, quick replies
 * and read flag, forming one row of the chat list. Rows come either from a database cursor or from
 * factory methods that build synthetic rows (unread divider, loading, quick replies) marked with
 * row id -1. compareMessages decides whether two rows are the same message. diffBundle then merges
 * a newer row into this one and returns the changed fields as a Bundle for the UI.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.CryptoUtil;
import app.common.EncryptionVersion;
import logging.Logger;
import parsing.QuickRepliesParser;
import model.BaseElement;
import app.R;

public class MessageRow {

    /**
     * The Message this row represents
     */
    ChatMessage message;

    String avatarUrl;

    /**
     * Only the cursor constructor sets this; rows built by the factory methods keep it null.
     */
    String nickname;

    FileAttachment fileRow;

    private BaseElement quickReplies;

    private boolean read;

    public MessageRow(ChatMessage message, String avatarUrl, FileAttachment fileRow) {
        this.message = message;
        this.avatarUrl = avatarUrl;
        this.fileRow = fileRow;
    }

    /**
     * Creates a special "Unread messages" message row that should be inserted to the adapter
     */
    public static MessageRow createUnreadIndicator(Context context, int count, long timestamp) {
        // The count both picks the plural form and fills the format argument.
        String unreadMessageString = String.format(context.getResources().getQuantityString(R.plurals.lp_unread_message, count), count);
        ChatMessage msg = new ChatMessage(null, unreadMessageString, timestamp, "", "", ChatMessage.MessageType.UNREAD_INDICATOR, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        // Server sequence -1 and row id -1 are shared by the unread, loading and still-loading
        // rows built here.
        msg.setServerSequence(-1);
        msg.setRowId(-1L);
        return new MessageRow(msg, null, null);
    }


    public static MessageRow createAgentQuickReplyMessage(String jsonString, long timestamp, String dialogId, int sequence) {

        // The timestamp is shifted by one so this row orders just after a message stamped with the
        // original time, e.g. 1000 becomes 1001.
        ChatMessage msg = new ChatMessage(null, jsonString, timestamp + 1, dialogId, "", ChatMessage.MessageType.AGENT_QUICK_REPLIES, ChatMessage.MessageState.READ, EncryptionVersion.NONE);
        // Unlike the other synthetic rows, this one keeps the given server sequence.
        msg.setServerSequence(sequence);
        msg.setRowId(-1L);

        MessageRow messageRow = new MessageRow(msg, null, null);
        BaseElement quickReplies = null;

        Logger.debug("FullMessageRow", "generateAgentQuickReplyMessage: add the quick replies json to the message");
        try {
            JSONObject json = new JSONObject(jsonString);
            // If the JSON does not parse, quickReplies stays null and the row is still returned,
            // holding the raw text.
            quickReplies = QuickRepliesParser.parse(json);
        } catch (JSONException e) {
            Logger.debug("FullMessageRow", "parse: there is a problem parsing the structured content json");
            Logger.logException("FullMessageRow", e);
        }

        // Add the quickReplies
        messageRow.setQuickReplies(quickReplies);
        return messageRow;
    }


    /**
     * Creates a special "Loading..." message row that should be inserted to the adapter
     */
    public static MessageRow createLoadingMessage(long timestamp, String rowId) {
        // The rowId string is carried as the message text.
        ChatMessage msg = new ChatMessage(null, rowId, timestamp, "", "", ChatMessage.MessageType.LOADING, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        msg.setServerSequence(-1);
        msg.setRowId(-1L);

        return new MessageRow(msg, null, null);
    }


    /**
     * Creates a special "Still loading" message row that should be inserted to the adapter
     */
    public static MessageRow createStillLoadingMessage(Context context, long timestamp, boolean containsHistoryMessages) {
        // Without history messages the text is empty; buildStillLoadingBundle produces the
        // matching EXTRA_MESSAGE_TEXT update.
        String text = containsHistoryMessages ?
                context.getString(R.string.lp_still_loading_message) : "";

        ChatMessage msg = new ChatMessage(null, text, timestamp, "", "", ChatMessage.MessageType.LOADING, ChatMessage.MessageState.RECEIVED, EncryptionVersion.NONE);
        msg.setServerSequence(-1);
        msg.setRowId(-1L);

        return new MessageRow(msg, null, null);
    }

    /**
     * Creates a bundle that is used to update "Still loading" message
     */
    public static Bundle buildStillLoadingBundle(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_MESSAGE_TEXT", context.getString(R.string.lp_still_loading_message));
        return bundle;
    }

    public static Bundle buildMessageTextBundle(MessageRow msgRow) {
        Bundle messageTextBundle = new Bundle();
        messageTextBundle.putString("EXTRA_MESSAGE_TEXT", msgRow.getMessage().getText());
        return messageTextBundle;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public FileAttachment getFileRow() {
        return fileRow;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public BaseElement getQuickReplies() {
        return quickReplies;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Returns 0 when both MessageRow objects should be treated as the same message,
     * otherwise 1 or -1 depending on the timestamps
     */
    public int compareMessages(MessageRow other) {
        boolean originatorIdsEqual = TextUtils.equals(this.message.getOriginatorId(), other.getMessage().getOriginatorId());

        boolean textEqual = TextUtils.equals(this.message.getText(), other.getMessage().getText());

        boolean eventIdsAreEmpty = TextUtils.isEmpty(this.message.getEventId()) || TextUtils.isEmpty(other.getMessage().getEventId());

        // Only event ids that are both set count; two empty or null ones say nothing.
        boolean eventIdsEqual = !eventIdsAreEmpty && TextUtils.equals(this.message.getEventId(), other.getMessage().getEventId());

        // True when this row's timestamp exceeds the other's, so 2000 against 1000 returns 1,
        // while equal timestamps return -1.
        boolean otherTimestampIsLarger = this.message.getTimestamp() > other.getMessage().getTimestamp();

        // Example: event ids "e1" and null with equal originator and text give 0, while "e1" and
        // "e2" give a nonzero result even when the text is equal.
        if (eventIdsEqual || (eventIdsAreEmpty && originatorIdsEqual && textEqual)) {
            // These are the same message
            return 0;
        } else {
            // These are different messages
            return otherTimestampIsLarger ? 1 : -1;
        }
    }

    public void setQuickReplies(BaseElement quickReplies) {
        this.quickReplies = quickReplies;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Returns a bundle with all the updated message data compared to the supplied message row.
     *
     * @param otherMessageRow the message row to compare to
     * @return a bundle with all the updated data compared to the supplied message row, or null if nothing changed
     */
    public Bundle diffBundle(MessageRow otherMessageRow) {
        // Besides reporting changes, this copies the other row's attachment fields and avatar into
        // this row. Nickname, quick replies and read state are not compared.
        Bundle bundle = new Bundle();

        bundle.putAll(message.diffToBundle(otherMessageRow.getMessage()));

        if (fileRow != null) {
            // When the other row has no file, updateFrom returns an empty bundle and this row
            // keeps its file.
            bundle.putAll(fileRow.updateFrom(otherMessageRow.getFileRow()));
        } else if (otherMessageRow.getFileRow() != null) {
            // A file that newly appears is reported in full, and the other row's object is adopted
            // as is.
            bundle.putAll(otherMessageRow.getFileRow().toBundle());
            fileRow = otherMessageRow.getFileRow();
        }

        if (!TextUtils.equals(avatarUrl, otherMessageRow.getAvatarUrl())) {
            avatarUrl = otherMessageRow.getAvatarUrl();
            bundle.putString("EXTRA_AGENT_AVATAR", avatarUrl);
        }

        return bundle.isEmpty() ? null : bundle;
    }

    public MessageRow(final Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        String originatorId = cursor.getString(cursor.getColumnIndex("originatorId"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
        // Type and status are stored as enum ordinals; a value out of range throws.
        ChatMessage.MessageType type = ChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
        ChatMessage.MessageState status = ChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndex("status"))];
        String dialogId = cursor.getString(cursor.getColumnIndex("dialogId"));
        String eventId = cursor.getString(cursor.getColumnIndex("eventId"));
        int serverSequenceId = cursor.getInt(cursor.getColumnIndex("serverSequence"));
        // The message text goes to ChatMessage with its own encryption version, while the avatar
        // and nickname are decrypted here with the user row's version.
        EncryptionVersion encryptionVersion = EncryptionVersion.fromValue(cursor.getInt(cursor.getColumnIndex("message_encryptVer")));
        EncryptionVersion userVersion = EncryptionVersion.fromValue(cursor.getInt(cursor.getColumnIndex("user_encryptVer")));
        this.avatarUrl = cursor.getString(cursor.getColumnIndex("profileImage"));
        avatarUrl = CryptoUtil.decrypt(userVersion, avatarUrl);

        this.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        nickname = CryptoUtil.decrypt(userVersion, nickname);

        this.message = new ChatMessage(originatorId, text, timestamp, dialogId, eventId, type, status, encryptionVersion);
        this.message.setServerSequence(serverSequenceId);
        this.message.setRowId(rowId);
        // Null when the cursor row has no related file, as decided by FileAttachment.fromCursor.
        this.fileRow = FileAttachment.fromCursor(cursor);
    }
}
