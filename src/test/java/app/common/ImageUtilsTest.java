/*
 * Runs ImageUtils on a real JPEG that is served through a content Uri: the EXIF orientation is
 * written, then the photo is loaded at two sizes off the main thread and saved as a preview and a
 * full image. Other cases check the degree mapping, saving a base64 data URI, and failures when
 * reading, writing and resolving a picked image's path. startApp gives ApiClientHolder the
 * application and starts Picasso's provider before any call.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources2.ApiClientHolder;

/**
 * A picked photo as the image upload reads it: turned by its EXIF orientation, sized into a
 * thumbnail and a full image, and saved under the event's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private Application app;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // ImageUtils calls depend on this context being set first.
        ApiClientHolder.instance.setApplicationContext(app);
        // Android starts the image loader's provider with the app.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Picasso loads synchronously only off the main thread, as the upload task does. */
    private static Bitmap offMain(Callable<Bitmap> load) throws Exception {
        // A fresh single-thread worker for each load; get waits for the result and rethrows a
        // failure wrapped in ExecutionException, and shutdown lets the thread end.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(load).get();
        } finally {
            worker.shutdown();
        }
    }

    @Test
    public void aPickedPhotoIsTurnedByItsExifThenSavedAsThumbnailAndFullImageOfItsEvent() throws Exception {
        // A 200x100 photo taken with the camera turned: its EXIF says to turn it 90 degrees.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation is written into the saved JPEG's EXIF, so the bytes read next carry the
        // tag.
        android.support.media.ExifInterface writer = new android.support.media.ExifInterface(file.getPath());
        writer.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        writer.saveAttributes();
        byte[] picked = Files.readAllBytes(file.toPath());
        Uri uri = Uri.parse("content://media.picker/photos/1");
        // Every open of the Uri gets a new stream over the same bytes, so both loads can read it
        // from the start.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picked));

        // The orientation is read from the file and handed in, so the load itself does not rely on
        // reading EXIF from the Uri.
        int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // The 200x100 photo turned a quarter is 100x200; fitting its longer side, 200, into 50
        // scales it by a quarter to 25x50.
        Bitmap thumbnail = offMain(() -> ImageUtils.loadRotatedBitmap(uri, 50, orientation, true));
        // 400 is larger than the turned photo's 200, so it stays at 100x200.
        Bitmap full = offMain(() -> ImageUtils.loadRotatedBitmap(uri, 400, orientation, true));

        // Turned a quarter, the longer side fits the size asked for; a smaller photo is never
        // enlarged.
        assertEquals("25x50", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        assertEquals("100x200", full.getWidth() + "x" + full.getHeight());

        // Paths are expected under filesDir/images/<event>/preview or full, ending in the
        // extension given.
        String thumbnailPath = ImageUtils.saveImage(app, ImageUtils.bitmapToByteArray(thumbnail, 100, "jpg"),
                "event-7", ImageUtils.ImageVariant.PREVIEW, "jpg");
        String fullPath = ImageUtils.saveImage(app, ImageUtils.bitmapToByteArray(full, 80, "png"),
                "event-7", ImageUtils.ImageVariant.FULL, "png");
        String eventFolder = new File(app.getFilesDir(), "images/event-7").getPath();
        assertTrue(thumbnailPath, thumbnailPath.startsWith(eventFolder + "/preview/") && thumbnailPath.endsWith(".jpg"));
        assertTrue(fullPath, fullPath.startsWith(eventFolder + "/full/") && fullPath.endsWith(".png"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, which is enough to check the size of the saved full image.
        byte[] saved = Files.readAllBytes(new File(fullPath).toPath());
        BitmapFactory.decodeByteArray(saved, 0, saved.length, bounds);
        // Bytes 1 to 3 of a PNG file's signature read "PNG", so the file is in the format passed
        // to bitmapToByteArray, whatever the quality argument.
        assertEquals("100x200 PNG", bounds.outWidth + "x" + bounds.outHeight + " " + new String(saved, 1, 3));
    }

    @Test
    public void eachExifOrientationGivesItsTurnExceptOnSamsungWithoutExifAndAnIncomingPreviewIsSavedFromItsDataUri() throws Exception {
        assertEquals(0, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_NORMAL, true));
        assertEquals(90, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_90, true));
        assertEquals(180, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_180, true));
        assertEquals(270, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_270, true));
        // A flip tag gives no turn.
        assertEquals(0, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, true));
        ShadowBuild.setManufacturer("Samsung");
        // Once the manufacturer reads Samsung, the second argument set to false gives 0 for a
        // 90-degree tag, while true still gives 90.
        assertEquals(0, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_90, false));
        assertEquals(90, ImageUtils.exifToDegrees(ExifInterface.ORIENTATION_ROTATE_90, true));

        byte[] image = {1, 2, 3, 4, 5};
        // The part after the comma is decoded and written as it is, so the file holds exactly the
        // five bytes.
        String path = ImageUtils.saveBase64Preview(app,
                "data:image/png;base64," + Base64.encodeToString(image, Base64.DEFAULT), "event-8");
        assertTrue(path, path.startsWith(new File(app.getFilesDir(), "images/event-8/preview/").getPath()));
        assertEquals(new String(image), new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void aFileThatCannotBeReadOrWrittenFailsAndAPickedImageWithoutItsPathFallsBackToItsUri() throws Exception {
        // As on a device, a file that is not an image decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid data refused, a path with no file decodes to nothing, and
        // loadBitmapFromPath reports that as an IOException.
        assertThrows(IOException.class, () -> ImageUtils.loadBitmapFromPath(new File(app.getFilesDir(), "gone.jpg").getPath()));
        // A full disk.
        assertNull(ImageUtils.writeBytesToFile(new byte[]{1, 2, 3}, new File("/dev/full")));

        // Registers the gallery under the authority "gallery", so the Uri below resolves to it.
        Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
        Uri picked = Uri.parse("content://gallery/photos/2");
        // The gallery answers with a "_data" column but no rows, so no path is found and the Uri's
        // own string comes back.
        assertEquals(picked.toString(), ImageUtils.getImagePath(app, picked, "event-9"));
        // The cursor that was handed out is expected to be closed by getImagePath.
        assertTrue(EmptyGallery.answer.isClosed());
    }

    /** Another app's gallery that has no row for the photo it handed out. */
    public static class EmptyGallery extends ContentProvider {
        /**
         * Static and shared by every query, so the test can check afterwards that the very cursor
         * it returned was closed.
         */
        static final MatrixCursor answer = new MatrixCursor(new String[]{"_data"});

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return answer; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
