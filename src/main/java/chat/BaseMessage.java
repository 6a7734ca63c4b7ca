/*
 * Holds one chat message's identity and content: the text stays in the form it was stored, tagged
 * with its encryption version, and is turned into plain text through CryptoUtil on each read.
 * Sender, dialog, event id, server sequence, content type, row id and metadata can change after
 * construction, while text, timestamp and encryption version cannot.
 */
package chat;

import app.audio.CryptoUtil;
import app.common.EncryptionVersion;

/**
 * The fields every chat message has: who sent it, its text (kept as stored, in the encryption
 * version it was stored with, and read back in plain), when, in which dialog, its event id and
 * server sequence, its content type and its row in the message table.
 */
public class BaseMessage {
    private String originatorId;
    private final String text;
    private final long timestamp;
    private String dialogId;
    private String eventId;
    /**
     * Kept final beside the final text, so the stored text is always decrypted with the version it
     * was stored under.
     */
    private final EncryptionVersion encryptionVersion;
    /**
     * -1 here and in rowId stands for no sequence or row assigned yet; each keeps it until its
     * setter runs.
     */
    private int serverSequence = -1;
    private String contentType = "text/plain";
    private long rowId = -1;
    private String metadata;
    private String details;

    public BaseMessage(String originatorId, String text, long timestamp, String dialogId, String eventId,
                       EncryptionVersion encryptionVersion) {
        this.originatorId = originatorId;
        this.text = text;
        this.timestamp = timestamp;
        this.dialogId = dialogId;
        this.eventId = eventId;
        this.encryptionVersion = encryptionVersion;
    }

    public String getText() {
        // Decrypts on every call and caches nothing, so repeated reads repeat the work.
        return CryptoUtil.decrypt(encryptionVersion, text);
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getServerSequence() {
        return serverSequence;
    }

    public void setServerSequence(int serverSequence) {
        this.serverSequence = serverSequence;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        // Leaves out the text, so logging a message neither decrypts it nor prints its content.
        return "eventId " + eventId + ", dialogId " + dialogId + ", sequence " + serverSequence + ", originator "
                + originatorId + ", contentType " + contentType + ", time " + timestamp;
    }
}
