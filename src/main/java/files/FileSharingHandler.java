package files;

import sharing.FileType;

/**
 * Opens a file of the conversation that was tapped, downloading it first when there is no local
 * copy.
 */
public interface FileSharingHandler {
    void openFile(FileType fileType, String localUrl, String remotePath, String eventId, long fileRowId, String dialogId);
}
