/*
 * Helpers for images in the app's internal storage: Base64 decoding and encoding, bitmap loading
 * and scaling through Picasso or BitmapFactory, turning EXIF orientation into a rotation, and
 * saving bytes under images/<conversationId>/full or preview. Saving runs from saveBase64Preview
 * or saveImage into saveImageToFolder, which gets the target from createImageFile and writes it
 * through writeBytesToFile. Each step returns null on failure instead of throwing. getImagePath
 * maps content and file URIs to a path, and getImageRotation reads EXIF and passes the tag through
 * exifToDegrees. The static directory fields are shared by the save, temp-URI and delete helpers,
 * so changing them moves all those paths together.
 */
package app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import logging.Logger;
import app.resources2.ApiClientHolder;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageUtils {

    public static final String logTag = "ImageUtils";

    /**
     * These fields are not final, so reassigning them at runtime changes where later saves, temp
     * URIs and folder deletion point.
     */
    public static String imagesDir = "images/";

    public static String fullDir = "full/";

    public static String previewDir = "preview/";


    public static byte[] decodeBase64(String base64Image) {
        if (base64Image != null) {
            Logger.debug(logTag, "base64ToByteArray: converting base64 to byte array");
            // Strips a data-URI prefix such as "data:image/png;base64," so only the payload is
            // decoded. The pattern is greedy, so it removes everything up to the last "base64," in
            // the string.
            String base64 = base64Image.replaceFirst("data.*base64,", "");
            // Null is returned only for null input. Incorrect padding makes decode throw
            // IllegalArgumentException.
            return Base64.decode(base64, Base64.DEFAULT);
        } else
            return null;
    }

    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so compress ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Integer division: a 1,999-byte image logs as 1 kb.
        Logger.debug(logTag, "bitmapToBase64: Bitmap size: " + byteArray.length / 1000 + " kb");
        // Base64.DEFAULT inserts line breaks into the output, so the string spans several lines
        // for larger images.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static String encodeBytesToBase64(byte[] bytes) {
        Logger.debug(logTag, "bitmapToBase64: Bitmap size: " + bytes.length / 1000 + " kb");
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Loads the image synchronously through Picasso, so it must not run on the main thread. Each
     * side is raised to at least 250 px before centerInside fits the image, so a 100x400 request
     * becomes 250x400. If that load fails, the image is loaded again unscaled, and if that also
     * fails the method returns null. A null or empty url returns null at once.
     */
    public static Bitmap loadScaledBitmap(Context ctx, String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            return Picasso.get().load(url).resize(Math.max(width, 250), Math.max(height, 250)).centerInside().get();
        } catch (Exception e) {
            try {
                // This unscaled fallback swallows its own exception, so the method falls through
                // to return null.
                return Picasso.get().load(url).get();
            } catch (Exception e1) {

            }

            return null;
        }
    }


    /**
     * Creates a uniquely named empty .jpg under files/images/<conversationId>/full/ and returns a
     * FileProvider content URI for it. The authority is the prefix plus the package name.
     * getUriForFile throws IllegalArgumentException when the file lies outside the paths the
     * provider supports.
     */
    public static Uri createTempImageUri(Context context, String conversationId) throws IOException {
        //create directory
        File path = new File(context.getFilesDir(), imagesDir + conversationId + "/" + fullDir);
        // The result of mkdirs is ignored. If the folder cannot be made, createTempFile throws
        // IOException to the caller.
        path.mkdirs();
        String authority =
                ApiClientHolder.getAuthorityPrefix() + context.getApplicationInfo().packageName;
        return FileProvider.getUriForFile(context, authority, File.createTempFile("image", ".jpg", path));

    }

    /**
     * Returns a screen-sized ARGB bitmap holding the source stretched to full width and to the
     * screen height minus the action bar, drawn at the bottom so the band above it stays
     * transparent. The aspect ratio is not kept. On a 1080x1920 screen with a 168 px action bar,
     * the image becomes 1080x1752 and is drawn at (0, 168).
     */
    public static Drawable createScaledDrawable(Context context, WindowManager windowManager, Bitmap bitmap) {

        final int[] attrs = new int[]{android.R.attr.actionBarSize};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        // Defaults to 0 when the theme defines no actionBarSize, and then the image covers the
        // whole screen.
        int actionBarSize = (int) ta.getDimension(0, 0);
        ta.recycle();

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height - actionBarSize, false);

        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(scaledBitmap, width - scaledBitmap.getWidth(), height - scaledBitmap.getHeight(), null);
        return new BitmapDrawable(ConfigUtils.getResources(), resultBitmap);
    }

    /**
     * Loads the image synchronously, scaled to fit within orientedSize on each side and never
     * enlarged because of onlyScaleDown, then rotates it by the EXIF-derived angle. A 4000x3000
     * photo with orientedSize 1000 and ORIENTATION_ROTATE_90 becomes 1000x750, then 750x1000 after
     * rotation.
     */
    public static Bitmap loadRotatedBitmap(Uri contentUri, int orientedSize, int orientation, boolean supportExif) throws IOException {
        Bitmap bitmap = Picasso.get()
                .load(contentUri)
                .resize(orientedSize, orientedSize)
                .centerInside().onlyScaleDown()
                .get();
        Matrix matrix = new Matrix();
        int rotation = exifToDegrees(orientation, supportExif);
        matrix.postRotate(rotation);
        // The true flag filters the rotated pixels. With a rotation of 0 the matrix is the
        // identity and only a copy is made.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * Only the four pure-rotation EXIF codes map to non-zero angles. Any other value, such as the
     * flipped, transposed or undefined orientations, stays at 0 before the manufacturer check.
     */
    public static int exifToDegrees(int orientation, boolean supportExif) {
        int degrees = 0;
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            degrees = 0;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            degrees = 90;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            degrees = 180;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            degrees = 270;
        }

        degrees = adjustRotationForManufacturer(supportExif, degrees);

        return degrees;
    }

    // Samsung devices without EXIF support get no rotation
    private static int adjustRotationForManufacturer(boolean supportExif, int degrees) {
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is compared ignoring case, so "Samsung" and "SAMSUNG" both match. For
        // other makers the angle passes through unchanged.
        if (!supportExif && manufacturer.equalsIgnoreCase("samsung"))
            degrees = 0;
        return degrees;
    }

    /**
     * Removes the whole images folder, including every conversation's full and preview files. It
     * uses the application context held by ApiClientHolder.instance.
     */
    public static void deleteImageFolder() {
        File file = new File(ApiClientHolder.instance.getApplicationContext().getFilesDir() + "/" + imagesDir);
        Logger.debug(logTag, "deleteImageFolder: Trying to delete the images folder: " + file.getAbsolutePath());
        deleteRecursive(file);
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            Logger.debug(logTag, "deleteRecursive: deleting directory: " + fileOrDirectory.getAbsolutePath());
            for (File child : fileOrDirectory.listFiles()){
                Logger.debug(logTag, "deleteRecursive: deleting file: " + child.getAbsolutePath());
                deleteRecursive(child);
            }
        }

        // Children are deleted before their directory because File.delete removes only empty
        // directories. The boolean result of delete is not checked.
        fileOrDirectory.delete();
    }

    /**
     * Decodes the file at full size. A null result from BitmapFactory, for a missing or
     * undecodable file, becomes an IOException.
     */
    public static Bitmap loadBitmapFromPath(String absolutePath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(absolutePath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode image " + absolutePath);
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * Builds the folder path by string concatenation onto filesDir, so folderPath must begin with
     * a separator, as the "/images/..." path from saveImageToFolder does. Returns a File that is
     * not yet created on disk. Returns null only when the folder was missing and mkdirs failed.
     */
    public static File createImageFile(Context ctx, String folderPath, String imageName) {
        File imageFolder = new File(ctx.getApplicationContext().getFilesDir() + folderPath);
        File image = new File(imageFolder, imageName);
        if (!imageFolder.exists()) {
            if (!imageFolder.mkdirs()) {
                Logger.error(logTag, "saveBitmapToDisk: Image folder could not be created");
                image = null;
            }
        }
        return image;
    }

    /**
     * Content URIs with this app's own authority are mapped under filesDir by their path. Other
     * content URIs are looked up in the MediaStore DATA column, and file URIs use their own path.
     * An unknown scheme returns null, and a null scheme throws NullPointerException at equals.
     */
    public static String getImagePath(Context ctx, Uri imageUri, String conversationId) {
        String path = null;
        if (imageUri.getScheme().equals("content")) {
            String authority = ApiClientHolder.getAuthorityPrefix() + ctx.getApplicationInfo().packageName;
            if (imageUri.getAuthority().equals(authority)) {
                File file = new File(ctx.getFilesDir(), imageUri.getPath());
                path = file.getAbsolutePath();
            } else {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = ctx.getContentResolver().query(imageUri,
                        filePathColumn, null, null, null);
                // A null cursor leaves path null. An empty cursor, a missing DATA column or an empty
                // DATA value falls back to the URI string itself.
                if (cursor != null) {
                    boolean hasRow = cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    if (TextUtils.isEmpty(path)) {
                        path = imageUri.toString();
                    }
                }
            }
        } else if (imageUri.getScheme().equals("file")) {
            Logger.debug(logTag, "getImagePath: Uri scheme is file. We get the path of the file");
            path = imageUri.getPath();
        } else {
            Logger.error(logTag, "getImagePath: Unknown scheme. Cannot get image path");
        }

        Logger.debug(logTag, "getImagePath: path = " + path);
        return path;
    }


    /**
     * Reads the EXIF orientation tag and treats a missing tag as normal, then converts it with
     * exifToDegrees. An unreadable file gives 0.
     */
    public static int getImageRotation(String path, boolean supportExif) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            return exifToDegrees(rotation, supportExif);
        } catch (IOException e) {
            Logger.info(logTag, "getImageRotation: cannot get exif information on image. Return rotation 0");
            return 0;
        }
    }


    /**
     * Compresses to PNG when the extension is "png" in any case, and to JPEG for any other
     * extension, such as "jpeg" or "gif". quality runs from 0 to 100 and PNG ignores it. A null
     * extension throws an uncaught NullPointerException, and the result is null only when an
     * IOException is raised.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, int quality, String fileExtension) {
        byte[] byteArray = null;

        try {
            Logger.debug(logTag, "getOutputStreamFromBitmap: file extension: " + fileExtension);
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (fileExtension.toLowerCase().equals("png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            Logger.debug(logTag, "getOutputStreamFromBitmap: compressing bitmap to byte array");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, quality, outputStream);
            byteArray = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            Logger.warn(logTag, "getOutputStreamFromBitmap: " + e.getMessage());
        }

        return byteArray;
    }

    public enum ImageVariant {
        PREVIEW,
        FULL;
    }

    /**
     * Decodes a Base64 or data-URI preview and saves it as a .jpg with a random name in the
     * conversation's preview folder. Returns the path, or null when the input is null or the save
     * fails.
     */
    public static String saveBase64Preview(Context ctx, String preview, String conversationId) {
        if (preview != null) {
            byte[] payload = ImageUtils.decodeBase64(preview);
            if (payload != null) {
                return saveImage(ctx, payload, conversationId, ImageVariant.PREVIEW, null);
            }
        }

        return null;
    }

    /**
     * Save the given image byte array as file on the internal storage.
     * Folder structure is: rootDir/app_folder/images/conversationId/full or preview
     *
     * @param ctx            Context
     * @param bitmapByteArray   Byte array of the bitmap to save
     * @param conversationId Conversation id
     * @param imageVariant   Which kind of image is saved. Different image sizes are stored in different folders.
     * @return The file path is returned
     */
    public static String saveImage(Context ctx, byte[] bitmapByteArray, String conversationId, ImageVariant imageVariant, String fileExtension) {

        if (fileExtension == null) {
            fileExtension = "jpg";
        }

        // A random UUID name means repeated saves into one folder do not overwrite each other in
        // practice.
        return saveImageToFolder(ctx, bitmapByteArray, conversationId, UUID.randomUUID().toString() + "." + fileExtension, imageVariant);
    }

    /**
     * Save the given image byte array as file on the internal storage.
     * Folder structure is: rootDir/app_folder/images/conversationId/full or preview
     *
     * @param ctx            Context
     * @param bitmapByteArray   Byte array of the bitmap to save
     * @param conversationId Conversation id
     * @param imageName          Name of the image file
     * @param imageVariant   Which kind of image is saved. Different image sizes are stored in different folders.
     * @return The file path is returned
     */
    public static String saveImageToFolder(Context ctx, byte[] bitmapByteArray, String conversationId, String imageName, ImageVariant imageVariant) {
        // The empty default matters only for an enum constant without a case. Its file would then
        // go straight into the conversation folder.
        String imageDirectory = "";
        switch (imageVariant) {
            case PREVIEW:
                imageDirectory = previewDir;
                break;
            case FULL:
                imageDirectory = fullDir;
                break;
        }
        File image = createImageFile(ctx,"/" + imagesDir + conversationId + "/" + imageDirectory, imageName);
        if (image == null) {
            return null;
        }

        return writeBytesToFile(bitmapByteArray, image);
    }

    /**
     * Returns the absolute path on success. Returns null if the file cannot be opened or written,
     * or closing it fails.
     */
    public static String writeBytesToFile(byte[] bitmapByteArray, File image) {
        FileOutputStream fileOutputStream = null;
        Logger.debug(logTag, "saveBitmapToDisk: filePath: " + image.getAbsolutePath());
        try {
            fileOutputStream = new FileOutputStream(image);
            // The whole array is written in one call. Opening the stream truncates any existing
            // file first.
            fileOutputStream.write(bitmapByteArray);
        } catch (FileNotFoundException e) {
            Logger.exception("saveBitmapToDisk: File not found", e);
            return null;
        } catch (IOException e) {
            Logger.exception(logTag, e);
            return null;
        } finally {
            // A return inside finally takes precedence over the success path, so a close failure
            // turns a completed write into null.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Logger.exception("saveBitmapToDisk: error closing file", e);
                return null;
            }
        }

        Logger.debug(logTag, "saveBitmapToDisk: file absolute path: " + image.getAbsolutePath());
        return image.getAbsolutePath();
    };
}
