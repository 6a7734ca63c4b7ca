/*
 * Uploads an image whose full version and preview already exist, reusing the base constructor's
 * sequence but replacing its hooks so that no new image files are written. The full image is still
 * compressed to fill fullImageBytes, and the preview is encoded to base64, while both existing
 * paths go to the upload command.
 */
package app.filesharing;

import android.graphics.Bitmap;

import app.command.ServerImageUpload;
import app.common.ImageUtils;

import com.evdedex.messaging.exception.FileSharingException;

import logging.Logger;

import chat.ChatManager;

import app.params.PreviewUploadParams;

import java.io.IOException;

/**
 * The full image and its preview already exist on disk: both are loaded from their paths, and
 * orientation and supportExif are ignored.
 */
public class LocalImageUploadTask extends ImageUploadTask {
    private static final String logTag = "LocalImageUploadTask";

    public LocalImageUploadTask(PreviewUploadParams params, Integer retryCount) throws FileSharingException {
        super(params, retryCount);
        // This runs only after the base constructor has already built, saved and sent the image,
        // so the hooks cannot read dialogId.
        dialogId = params.getDialogId();
        Logger.debug(logTag + Thread.currentThread(), "imageTypeExtension = " + this.params.getImageTypeExtension() + ", imageContentType = " + this.params.getImageContentType());
    }

    @Override
    protected Bitmap createOriginalBitmap(int orientation, boolean supportExif) throws IOException {
        Bitmap originalBitmap = ImageUtils.loadBitmapFromPath(params.getFilePath());
        Logger.debug(logTag + Thread.currentThread(), "originalBitmap size (w, h): " + originalBitmap.getWidth() + ", " + originalBitmap.getHeight());
        return originalBitmap;
    }

    @Override
    protected Bitmap createThumbnailBitmap(int orientation, boolean supportExif) throws IOException {
        // The cast holds because the constructor only accepts PreviewUploadParams.
        return ImageUtils.loadBitmapFromPath(((PreviewUploadParams) params).getPreviewPath());
    }

    @Override
    protected String saveFullImage(Bitmap bitmap) {
        // This only fills fullImageBytes. Unlike the base class, it applies no size limit and
        // writes nothing, and the original file path is returned as is.
        compressFullImage(bitmap, params.getImageTypeExtension());
        return params.getFilePath();
    }

    @Override
    protected String saveThumbnailImage(Bitmap bitmap) throws FileSharingException {
        // Quality 100. Throws as the base class does when encoding fails, and returns the existing
        // preview path instead of writing a new file.
        byte[] bitmapBytes = ImageUtils.bitmapToByteArray(bitmap, 100, params.getImageTypeExtension());
        if (bitmapBytes == null){
            throw new FileSharingException("Could not save thumbnailBitmap image to disk");
        }
        this.thumbnailBase64 = ImageUtils.encodeBytesToBase64(bitmapBytes);
        Logger.debug(logTag + Thread.currentThread(), "processThumbnailImage: Thumbnail Base64: " + this.thumbnailBase64);
        return ((PreviewUploadParams) params).getPreviewPath();
    }

    @Override
    protected void sendToServer(String thumbnailPath, String fullImagePath) {
        // Builds the same command as the base class, here from the existing preview and full-image
        // paths.
        uploadCommand = new ServerImageUpload(ChatManager.getInstance().getController(), params.getTargetId(), params.getEventId(), params.getImageContentType(), thumbnailPath,
                fullImagePath, params.getImageTypeExtension(), params.getMessageText());

        runCommand();
    }
}
