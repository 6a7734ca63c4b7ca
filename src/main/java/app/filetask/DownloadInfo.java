package app.filetask;

import java.util.List;

/**
 * What a download needs: the file's row and path, the message and conversation it belongs to, and
 * the file service's domain with the account's certificates.
 */
public class DownloadInfo {
    /**
     * The connection's settings that a request to the file service takes.
     */
    public static class ConnectionParams {
        public final List<String> certificates;

        public ConnectionParams(List<String> certificates) {
            this.certificates = certificates;
        }
    }

    private final long fileRowId;
    private final String domain;
    private final ConnectionParams connectionParams;
    private final String relativePath;
    private final String targetId;
    private final String conversationId;
    private final String eventId;

    public DownloadInfo(long fileRowId, String domain, List<String> certificates, String relativePath,
                        String targetId, String conversationId, String eventId) {
        this.fileRowId = fileRowId;
        this.domain = domain;
        this.connectionParams = new ConnectionParams(certificates);
        this.relativePath = relativePath;
        this.targetId = targetId;
        this.conversationId = conversationId;
        this.eventId = eventId;
    }

    public long getFileRowId() {
        return fileRowId;
    }

    public String getDomain() {
        return domain;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getEventId() {
        return eventId;
    }
}
