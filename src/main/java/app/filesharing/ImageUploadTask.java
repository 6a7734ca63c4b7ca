/*
 * Prepares and starts an image upload entirely inside the constructor. It reads the EXIF
 * orientation, builds a downscaled thumbnail bitmap and a resized full bitmap, encodes and saves
 * both, and passes the two saved paths to a ServerImageUpload command. The save steps fill the
 * shared fields thumbnailBase64 and fullImageBytes, which the overridden getters expose to the
 * FileTask base. The create, save and send steps are protected hooks called in that fixed order,
 * so a subclass can replace how each step is done.
 */
package app.filesharing;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import app.command.ServerImageUpload;
import app.common.ImageUtils;
import app.resources2.ApiClientHolder;

import com.evdedex.messaging.exception.FileSharingException;

import logging.Logger;

import chat.ChatManager;

import app.filetask.FileTask;
import app.filetask.ImageTaskParams;

import app.R;

import app.params.UploadParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import config.ConfigReader;

public class ImageUploadTask extends FileTask {
    protected UploadParams params;
    protected String thumbnailBase64 = null;
    private byte[] fullImageBytes = null;

    /**
     * The hooks run from this constructor, so an overriding subclass method runs before the
     * subclass constructor body, while subclass fields are still unassigned.
     */
    public ImageUploadTask(UploadParams params, Integer retryCount) throws FileSharingException {
        super(retryCount);
        // Null params are rejected before any getter is called on them.
        if (params == null){
            throw new FileSharingException("Params is null");
        }
        this.params = params;
        Logger.debug("UploadImageTask" + Thread.currentThread(), "imageTypeExtension = " + this.params.getImageTypeExtension() + ", imageContentType = " + this.params.getImageContentType());

        // The check is case-sensitive, so only the exact extension "GIF" is refused, while "gif"
        // passes on and is converted to JPG below.
        if (this.params.getImageTypeExtension().equals("GIF")) {
            throw new FileSharingException("This file type is not supported");
        }

        try {
            int orientation;
            // A missing file gives orientation 0, while a readable file without the orientation
            // tag gives ORIENTATION_NORMAL.
            try{
                ExifInterface exif = new ExifInterface(this.params.getFilePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            catch(FileNotFoundException e){
                Logger.warn("UploadImageTask", "UploadImageTask: cannot get orientation from exif. Using default (0)");
                orientation = 0;
            }
            // Each bitmap is loaded from the image URI with its own configured longer-side limit,
            // and shouldSaveToLocalPath is passed as the supportExif flag.
            Bitmap thumbnailBitmap = createThumbnailBitmap(orientation, this.params.shouldSaveToLocalPath());
            Bitmap originalBitmap = createOriginalBitmap(orientation, this.params.shouldSaveToLocalPath());

            //only jpg and png are kept as they are, any other format is converted to jpg
            if (!this.params.getImageTypeExtension().equalsIgnoreCase("jpg") && !this.params.getImageTypeExtension().equalsIgnoreCase("png")) {
                this.params.setImageTypeExtension("jpg".toUpperCase());
            }
            // The thumbnail is saved first. Either save throws FileSharingException on a null
            // path, so sendToServer is reached only with two non-null paths.
            String thumbnailPath = saveThumbnailImage(thumbnailBitmap);
            String fullImagePath = saveFullImage(originalBitmap);

            Logger.debug("UploadImageTask", "UploadImageTask: Image and thumbnail created. Continue to send image to server");
            sendToServer(thumbnailPath, fullImagePath);
        }
        catch (IOException e) {
            Logger.error("UploadImageTask" + Thread.currentThread(), "error resizing or saving image");
            onTaskFailed(e);
            throw new FileSharingException("error resizing or saving image");
        }
    }

    /**
     * @param originalBitmap the image that we resize for the full-size image
     * @param filePath if saving to the local path, this is the path to save the full-size file on
     * @param shouldSaveToLocalPath if true - the file will be saved on {@code filePath}, if false
     * the file is saved through {@link ImageUtils#saveImage}
     *
     * @return path of the full-size image - determined by {@code shouldSaveToLocalPath}; null if the
     * compression failed or the compressed file is too large
     */
    private String convertAndSaveFullImage(Bitmap originalBitmap, String filePath, boolean shouldSaveToLocalPath, String imageExtension) {

        // Compression sets fullImageBytes as a side effect, and a null value there means encoding
        // failed.
        compressFullImage(originalBitmap, imageExtension);

        if (fullImageBytes == null) {
            return null;
        }

        Logger.debug("UploadImageTask", "convertAndSaveFullImage: size of full image file (after compression): " + fullImageBytes.length);
        int maxImageSize = ConfigReader.getInteger(R.integer.max_image_size_kb);
        // The configured limit counts kilobytes of 1000 bytes. For example, a setting of 500
        // allows at most 500000 compressed bytes.
        if (fullImageBytes.length > maxImageSize * 1000){
            return null;
        }

        // The local branch writes to the params file path, the same path the constructor read EXIF
        // data from.
        if (shouldSaveToLocalPath) {
            return ImageUtils.writeBytesToFile(fullImageBytes, new File(filePath));
        } else {
            return ImageUtils.saveImage(ApiClientHolder.instance.getApplicationContext(), fullImageBytes,
                    params.getEventId(), ImageUtils.ImageVariant.FULL, imageExtension);
        }
    }

    private String convertAndSaveThumbnail(Bitmap thumbnailBitmap, String imageExtension) {

        // Only the exact lowercase names survive. Anything else, including the "JPG" set by the
        // constructor, is encoded as "jpg".
        if (!imageExtension.equals("jpg") && !imageExtension.equals("png")){
            imageExtension = "jpg";
        }
        // The thumbnail is already downscaled, so it is encoded at quality 100, and the same bytes
        // feed both the base64 string and the saved preview file.
        byte[] bitmapBytes = ImageUtils.bitmapToByteArray(thumbnailBitmap, 100, imageExtension);
        if (bitmapBytes == null){
            return  null;
        }
        this.thumbnailBase64 = ImageUtils.encodeBytesToBase64(bitmapBytes);
        Logger.debug("UploadImageTask" + Thread.currentThread(), "run: Thumbnail Base64: " + this.thumbnailBase64);
        return ImageUtils.saveImage(ApiClientHolder.instance.getApplicationContext(), bitmapBytes, params.getEventId(), ImageUtils.ImageVariant.PREVIEW, imageExtension);
    }

    protected Bitmap createThumbnailBitmap(int orientation, boolean supportExif) throws IOException {

        // The bitmap is scaled so its longer side fits this configured size and is rotated by the
        // given orientation.
        int longerDimension = ConfigReader.getInteger(R.integer.thumbnail_longer_dimension_resize);
        Bitmap thumbnailBitmap = ImageUtils.loadRotatedBitmap(params.getImageUri(), longerDimension, orientation, supportExif);
        Logger.debug("UploadImageTask" + Thread.currentThread(), "thumbnailBitmap size: " + thumbnailBitmap.getWidth() + ", " + thumbnailBitmap.getHeight());

        return thumbnailBitmap;
    }

    protected String saveThumbnailImage(Bitmap thumbnailBitmap) throws FileSharingException {
        String thumbnailPath = convertAndSaveThumbnail(thumbnailBitmap, params.getImageTypeExtension());
        if (thumbnailPath == null){
            Logger.error("UploadImageTask" + Thread.currentThread(), "run: Could not save image thumbnail to disk");
            throw new FileSharingException("Could not save thumbnailBitmap image to disk");
        }
        return thumbnailPath;
    }

    protected Bitmap createOriginalBitmap(int orientation, boolean supportExif) throws IOException {

        int longerDimension = ConfigReader.getInteger(R.integer.full_image_longer_dimension_resize);
        Bitmap originalBitmap = ImageUtils.loadRotatedBitmap(params.getImageUri(), longerDimension, orientation, supportExif);
        Logger.debug("UploadImageTask" + Thread.currentThread(), "originalBitmap size (w, h): " + originalBitmap.getWidth() + ", " + originalBitmap.getHeight());
        return originalBitmap;
    }

    protected String saveFullImage(Bitmap originalBitmap) throws FileSharingException {
        String fullImagePath = convertAndSaveFullImage(originalBitmap, params.getFilePath(), params.shouldSaveToLocalPath(), params.getImageTypeExtension());
        // A null path here comes from failed compression, the size limit or a failed save, and
        // each of these ends construction with this exception.
        if (fullImagePath == null){
            Logger.debug("UploadImageTask", "UploadImageTask: file is too large after compression");
            throw new FileSharingException("File is too large after compression");
        }
        return fullImagePath;
    }

    @Override
    protected byte[] getFullImageBytes() {
        return fullImageBytes;
    }

    /**
     * The count comes from params, not from the retryCount given to the constructor, which goes
     * only to the base class.
     */
    @Override
    public int getRetryCount() {
        return params.getRetryCount();
    }

    @Override
    public String getThumbnailBase64() {
        return thumbnailBase64;
    }

    @Override
    protected ImageTaskParams getParams() {
        return params;
    }

    /**
     * Quality comes from full_image_compression_rate. The result is kept in the field rather than
     * returned, so callers read fullImageBytes afterwards.
     */
    protected void compressFullImage(Bitmap originalBitmap, String imageExtension) {
        int compressionRate = ConfigReader.getInteger(R.integer.full_image_compression_rate);
        Logger.debug("UploadImageTask", "convertAndSaveFullImage: compression rate for full image: " + compressionRate);
        fullImageBytes = ImageUtils.bitmapToByteArray(originalBitmap, compressionRate, imageExtension);
    }

    protected void sendToServer(String thumbnailPath, String fullImagePath) {
        // The command is stored in the inherited uploadCommand field before runCommand is called.
        uploadCommand = new ServerImageUpload(ChatManager.getInstance().getController(), params.getTargetId(), params.getEventId(), params.getImageContentType(), thumbnailPath, fullImagePath, params.getImageTypeExtension(), params.getMessageText());

        runCommand();
    }
}
