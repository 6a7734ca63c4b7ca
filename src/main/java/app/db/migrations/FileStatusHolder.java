/*
 * Defines the files table for attachment records, together with a FileStatus enum of load stages.
 * On upgrade from a version below 4 it creates the table.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

public class FileStatusHolder implements Migration {
    private static final String migrationName = FileStatusHolder.class.getSimpleName();

    public enum FileStatus {
        NOT_STARTED, PROCESSING, REQUESTING_URL, UPLOADING, DOWNLOADING, COMPLETED, FAILED, PREVIEW_ERROR
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades that start at version 4 or later run no SQL here, so the create statement is
        // never repeated against an existing table.
        if (oldVersion < 4) {
            db.execSQL(getCreateSql());
        }
    }

    @Override
    public String getCreateSql() {
        // relatedMessageRowID defaults to -1 when no message row is given, and no foreign key ties
        // it to messages.
        return "create table " + "files" + "(" +
                "_id" + " integer primary key autoincrement," +
                "preview" + " text," +
                "swiftPath" + " text," +
                "fileType" + " text," +
                "localUrl" + " text," +
                "loadStatus" + " integer," +
                "localUrlTimestamp" + " big int," +
                "relatedMessageRowID" + " integer default -1" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }
}
