/*
 * Carries what an image upload needs: the picked image's URI and local path, its extension and
 * content type, and the target, event id, text and retry count of the message that carries it.
 * Most values are fixed at construction. The extension can be replaced later, and the public
 * domain, account, consumer and certificate fields are assigned directly from outside.
 */
package app.params;

import android.net.Uri;

import java.util.List;

import app.filetask.ImageTaskParams;

/**
 * A picked image to send: where it is, its type, the message that carries it, and the file
 * service it goes to.
 */
public class UploadParams implements ImageTaskParams {
    /**
     * The constructor leaves these four public fields null, and there are no setters for them, so
     * callers must assign them directly.
     */
    public String domain;
    public String accountId;
    public String consumerId;
    public List<String> certificates;
    private final Uri imageUri;
    private final String filePath;
    private final boolean saveToLocalPath;
    /**
     * Not final, because setImageTypeExtension may replace the extension after construction.
     */
    private String imageTypeExtension;
    private final String imageContentType;
    private final String targetId;
    private final String eventId;
    private final String messageText;
    private final int retryCount;

    public UploadParams(Uri imageUri, String filePath, boolean saveToLocalPath, String imageTypeExtension,
                        String imageContentType, String targetId, String eventId, String messageText, int retryCount) {
        this.imageUri = imageUri;
        this.filePath = filePath;
        this.saveToLocalPath = saveToLocalPath;
        this.imageTypeExtension = imageTypeExtension;
        this.imageContentType = imageContentType;
        this.targetId = targetId;
        this.eventId = eventId;
        this.messageText = messageText;
        this.retryCount = retryCount;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean shouldSaveToLocalPath() {
        return saveToLocalPath;
    }

    public String getImageTypeExtension() {
        return imageTypeExtension;
    }

    public void setImageTypeExtension(String imageTypeExtension) {
        this.imageTypeExtension = imageTypeExtension;
    }

    public String getImageContentType() {
        return imageContentType;
    }

    /**
     * These two getters implement ImageTaskParams, so code that holds only that interface can
     * still read the target and event ids.
     */
    @Override
    public String getTargetId() {
        return targetId;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    public String getMessageText() {
        return messageText;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
