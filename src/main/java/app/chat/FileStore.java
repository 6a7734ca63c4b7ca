/*
 * Keeps file attachments in rows linked to their message through relatedMessageRowID. addFile
 * inserts a row and yields its id. That row id is then used to change one column at a time, such
 * as the local path, swift path or load status, through the shared update helper. Load status is
 * stored as the FileStatus ordinal, and getUploadingRowIds filters on those ordinals to find
 * messages whose files are still in progress.
 */
package app.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.db.migrations.FileStatusHolder.FileStatus;
import database.BaseTable;
import database.DatabaseCommand;

/**
 * The files attached to messages, kept in the files table with the row id of their message.
 */
public class FileStore extends BaseTable {
    public FileStore() {
        super("files");
    }

    public FileAttachment getFileByRowId(long fileRowId) {
        return readOne("_id = ?", fileRowId);
    }

    public FileAttachment getFileByMessageRowId(long messageRowId) {
        // The query gives no order, so when a message has several file rows, the first row the
        // cursor yields is used.
        return readOne("relatedMessageRowID = ?", messageRowId);
    }

    /**
     * The command adds the file for the message row and yields the file's row id.
     */
    public DatabaseCommand<Long> addFile(final long messageRowId, final FileAttachment file) {
        return new DatabaseCommand<>(() -> {
            ContentValues values = new ContentValues();
            values.put("preview", file.getPreview());
            values.put("swiftPath", file.getSwiftPath());
            values.put("fileType", file.getFileType());
            values.put("localUrl", file.getLocalUrl());
            values.put("loadStatus", file.getLoadStatus().ordinal());
            values.put("relatedMessageRowID", messageRowId);
            // The value insertIgnore returns becomes the command's result.
            return getTable().insertIgnore(values);
        });
    }

    /**
     * The command keeps where the file was saved on the device.
     */
    public DatabaseCommand<Void> updateLocalPath(final long fileRowId, final String localUrl) {
        return new DatabaseCommand<>(() -> {
            // The command has no value to yield, so it returns null.
            update(fileRowId, "localUrl", localUrl);
            return null;
        });
    }

    public void updateSwiftPath(long fileRowId, String swiftPath) {
        update(fileRowId, "swiftPath", swiftPath);
    }

    public void updateStatus(long fileRowId, FileStatus status) {
        // The status is stored by ordinal, so getUploadingRowIds matches only while the FileStatus
        // order stays the same for stored rows.
        update(fileRowId, "loadStatus", status.ordinal());
    }

    private void update(long fileRowId, String column, Object value) {
        ContentValues values = new ContentValues();
        // A null value clears the column. Any other value is stored as its toString text, so an
        // ordinal of 2 is written as "2".
        if (value == null) {
            values.putNull(column);
        } else {
            values.put(column, value.toString());
        }
        getTable().update(values, "_id = ?", new String[]{String.valueOf(fileRowId)});
    }

    /**
     * The message rows whose files are still on their way up, comma-separated.
     */
    public String getUploadingRowIds() {
        List<String> rows = new ArrayList<>();
        // Only these three in-progress statuses match, and rows with any other status are left
        // out.
        try (Cursor cursor = getTable().query(new String[]{"relatedMessageRowID"}, "loadStatus in (?, ?, ?)",
                new String[]{String.valueOf(FileStatus.PROCESSING.ordinal()), String.valueOf(FileStatus.REQUESTING_URL.ordinal()),
                        String.valueOf(FileStatus.UPLOADING.ordinal())}, null, null, null)) {
            for (boolean more = cursor.getCount() > 0; more; more = cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        // For example, message rows 4 and 9 yield "4,9".
        return TextUtils.join(",", rows);
    }

    private FileAttachment readOne(String where, long rowId) {
        try (Cursor cursor = getTable().query(null, where, new String[]{String.valueOf(rowId)}, null, null, null)) {
            // The attachment is built from the cursor through FileAttachment.fromCursor.
            return cursor.getCount() == 0 ? null : FileAttachment.fromCursor(cursor);
        }
    }
}
