/*
 * Holds a file attached to a chat message and turns its state into Android Bundles for the UI.
 * Instances come either from the public constructor for new attachments or from fromCursor for
 * database rows. toBundle gives the full state, while updateFrom merges a newer copy in place and
 * returns only what changed. Load status travels as the FileStatus ordinal, so readers must map it
 * back through FileStatus.values().
 */
package app.chat;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import app.db.migrations.FileStatusHolder.FileStatus;

public class FileAttachment {
    private long fileRowId;
    private long relatedMessageRowId;
    private String preview;
    private String fileType;
    private String localUrl;
    /**
     * New attachments start at NOT_STARTED; rows read from the database store it as an ordinal
     * index into FileStatus.
     */
    private FileStatus loadStatus;
    private String swiftPath;

    public FileAttachment(String preview, String fileType, String localUrl, String swiftPath, long relatedMessageRowId) {
        this.preview = preview;
        this.fileType = fileType;
        this.localUrl = localUrl;
        this.loadStatus = FileStatus.NOT_STARTED;
        this.relatedMessageRowId = relatedMessageRowId;
        this.swiftPath = swiftPath;
    }

    /**
     * Returns null when the cursor is null, lacks the relatedMessageRowID column, or holds null
     * there; MessageRow relies on this to leave its fileRow null.
     */
    public static FileAttachment fromCursor(final Cursor cursor){
        if(cursor == null){
            return null;
        }

        //If there is no attachment - no need to create a fileAttachment
        int relatedRowIndex = cursor.getColumnIndex("relatedMessageRowID");
        if(relatedRowIndex == -1 || cursor.isNull(relatedRowIndex)){
            return null;
        }

        return new FileAttachment(cursor);
    }

    /**
     * Creates a bundle with all the data inside this attachment
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_PREVIEW", preview);
        bundle.putString("EXTRA_LOCAL_URL", localUrl);
        bundle.putLong("EXTRA_FILE_ROW_ID", fileRowId);

        // At most one existence flag is set: a non-empty localUrl wins, and preview counts only
        // when there is no local URL.
        if (!TextUtils.isEmpty(localUrl)) {
            bundle.putBoolean("EXTRA_FULL_IMAGE_EXISTS", true);
        } else if (!TextUtils.isEmpty(preview)) {
            bundle.putBoolean("EXTRA_PREVIEW_IMAGE_EXISTS", true);
        }

        bundle.putInt("EXTRA_LOAD_STATUS", loadStatus.ordinal());

        return bundle;
    }

    public long getFileRowId() {
        return fileRowId;
    }

    public String getFileType() {
        return fileType;
    }

    public FileStatus getLoadStatus() {
        return loadStatus;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getPreview() {
        return preview;
    }

    public long getRelatedMessageRowId() {
        return relatedMessageRowId;
    }

    public String getSwiftPath() {
        return swiftPath;
    }

    /**
     * Copies every differing field from other into this attachment and returns the keys for the
     * UI. A null other changes nothing and yields an empty bundle, and fileType is never taken
     * from other.
     */
    public Bundle updateFrom(final FileAttachment other) {
        Bundle newBundle = new Bundle();

        if(other == null) {
            return newBundle;
        }

        if(fileRowId != other.getFileRowId()){
            fileRowId = other.getFileRowId();

            newBundle.putLong("EXTRA_FILE_ROW_ID", fileRowId);
        }

        boolean somethingWasUpdated = false;

        if (!TextUtils.equals(preview, other.getPreview())) {
            preview = other.getPreview();
            somethingWasUpdated = true;
        }
        // Preview and local URL are put whether or not they changed, so the bundle is never empty
        // past this point.
        newBundle.putString("EXTRA_PREVIEW", preview);

        if (!TextUtils.equals(localUrl, other.getLocalUrl())) {
            localUrl = other.getLocalUrl();
            somethingWasUpdated = true;
        }
        newBundle.putString("EXTRA_LOCAL_URL", localUrl);

        if(loadStatus != other.getLoadStatus()){
            loadStatus = other.getLoadStatus();
            newBundle.putInt("EXTRA_LOAD_STATUS", loadStatus.ordinal());
        }

        // swiftPath is copied silently; no bundle key reports its change.
        if (!TextUtils.equals(swiftPath, other.getSwiftPath())) {
            swiftPath = other.getSwiftPath();
        }

        if(fileType != null){
            newBundle.putString("EXTRA_FILE_TYPE", fileType);
        }

        // Because of the keys above, an existence flag can be added only when neither preview nor
        // localUrl changed, for example when only loadStatus or fileRowId differ, and it follows
        // the same localUrl-over-preview rule as toBundle.
        if(!newBundle.isEmpty() && !somethingWasUpdated){
            if (!TextUtils.isEmpty(localUrl)) {
                newBundle.putBoolean("EXTRA_FULL_IMAGE_EXISTS", true);
            } else if (!TextUtils.isEmpty(preview)) {
                newBundle.putBoolean("EXTRA_PREVIEW_IMAGE_EXISTS", true);
            }
        }

        return newBundle;
    }

    private FileAttachment(Cursor cursor) {
        int fileRowIdColumnIndex = cursor.getColumnIndex("file_row_id");

        if (fileRowIdColumnIndex != -1) {
            this.fileRowId = cursor.getLong(fileRowIdColumnIndex);
        } else {
            // Falls back to _id when the query has no file_row_id column.
            this.fileRowId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        this.relatedMessageRowId = cursor.getLong(cursor.getColumnIndex("relatedMessageRowID"));
        this.preview = cursor.getString(cursor.getColumnIndex("preview"));
        this.fileType = cursor.getString(cursor.getColumnIndex("fileType"));
        this.localUrl = cursor.getString(cursor.getColumnIndex("localUrl"));
        // A stored value outside the FileStatus range throws ArrayIndexOutOfBoundsException.
        this.loadStatus = FileStatus.values()[cursor.getInt(cursor.getColumnIndex("loadStatus"))];
        this.swiftPath = cursor.getString(cursor.getColumnIndex("swiftPath"));
    }
}
