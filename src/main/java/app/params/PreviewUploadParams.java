/*
 * Extends the upload parameters for an image being sent again, when both the full image and its
 * preview already sit in local files. The constructor builds the image URI from the file path and
 * passes true for saveToLocalPath to the base. It then adds the preview path and the message's
 * dialog, conversation and timestamp, none of which change after construction.
 */
package app.params;

import android.net.Uri;

/**
 * An image sent again: its full image and preview are already saved, and its message has a dialog,
 * a conversation and a time.
 */
public class PreviewUploadParams extends UploadParams {
    private final String previewPath;
    private final String dialogId;
    private final String conversationId;
    private final long timestamp;

    public PreviewUploadParams(String filePath, String previewPath, String imageTypeExtension, String imageContentType,
                               String targetId, String eventId, String messageText, int retryCount,
                               String dialogId, String conversationId, long timestamp) {
        // The URI is a file URI built from the same path, so imageUri and filePath name one file.
        super(Uri.fromFile(new java.io.File(filePath)), filePath, true, imageTypeExtension, imageContentType,
                targetId, eventId, messageText, retryCount);
        this.previewPath = previewPath;
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.timestamp = timestamp;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
