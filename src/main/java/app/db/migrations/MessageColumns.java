/*
 * Defines the messages table and its upgrade from databases older than version 6, which rebuilds
 * the table under the same name and copies every row across. getColumnNames returns the new
 * table's column names in declaration order.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import logging.Logger;

public class MessageColumns implements Migration{

    private static final String migrationName = MessageColumns.class.getSimpleName();
    /**
     * Builds a new array on each call, so changing the returned array affects no other caller.
     */
    public static String[] getColumnNames(){
        return new String[]{ "_id", "serverSequence", "dialogId", "text", "contentType",
                "type", "status", "eventId", "originatorId", "timeStamp", "encryptVer"};
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any starting version below 6 and logs the elapsed milliseconds once the copy
        // and drop finish.
        if (oldVersion < 6) {
            long start = System.currentTimeMillis();
            String oldMessagesTable = "messages" + "Old";

            db.execSQL("ALTER TABLE " + "messages" + " RENAME TO " + oldMessagesTable);
            db.execSQL(getCreateSql());
            // eventId is filled from the old _id cast to text, which differs per row and so
            // satisfies the new UNIQUE eventId. The old _id itself is not copied, so rows get new
            // autoincrement ids. convID lands in dialogId, which matches ConversationsMigration
            // giving each old conversation a dialog with the same id.
            db.execSQL("insert into " + "messages" + " (" +
                    "eventId" + ", " +
                    "serverSequence" + ", " +
                    "dialogId" + ", " +
                    "text" + ", " +
                    "contentType" + ", " +
                    "type" + ", " +
                    "status" + ", " +
                    "originatorId" + ", " +
                    "timeStamp" + ", " +
                    "encryptVer" + ") " +
                    "select " +
                    "cast(" + "_id" + " as text) " + ", " +
                    "serverSequence" + ", " +
                    OldMessagesColumns.OLD_COLUMN_CONV_ID + ", " +
                    "text" + ", " +
                    "contentType" + ", " +
                    "type" + ", " +
                    "status" + ", " +
                    "originatorId" + ", " +
                    "timeStamp" + ", " +
                    "encryptVer" +
                    " from " + oldMessagesTable);
            // Dropped only after the insert has read every row from it.
            db.execSQL("DROP TABLE " + oldMessagesTable);
            long finished = System.currentTimeMillis() - start;
            Logger.debug(migrationName, "Finished upgrading Messages table total time = " + finished);
        }
    }

    @Override
    public String getCreateSql() {

        // text, contentType, type, status, timeStamp and encryptVer are not null, so an old row
        // with a null in any of them makes the copy fail.
        return "create table " + "messages" + "(" +
                "_id" + " integer primary key autoincrement," +
                "eventId" + " text UNIQUE," +
                "serverSequence" + " integer," +
                "dialogId" + " text," +
                "text" + " text not null," +
                "contentType" + " text not null," +
                "type" + " integer not null," +
                "status" + " integer not null," +
                "originatorId" + " text," +
                "timeStamp" + " big int not null," +
                "encryptVer" + " integer not null" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }

    private interface OldMessagesColumns {
        String OLD_COLUMN_CONV_ID = "convID";
    }
}
