/*
 * Defines the current conversations table. When the database is older than version 6, it rebuilds
 * that table from the old column layout and splits each conversation into a MAIN messaging dialog.
 * The upgrade renames the existing table, creates the new schema under the original name, copies
 * rows with renamed columns, seeds dialogs from the same old rows, then drops the renamed copy.
 * OldConversationsColumns holds the column names of the old layout that both copies read.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import logging.Logger;

public class ConversationsMigration implements Migration {
    private static final String migrationName = ConversationsMigration.class.getSimpleName();

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs for any starting version below 6, so both 3→6 and 5→7 take this path; starting at 6
        // or later skips it.
        if (oldVersion < 6) {
            Logger.debug(migrationName, "**** Migrating from old DB version (" + oldVersion + ") to new DB version (" + newVersion + ") ****");
            String oldTable = "conversations" + "Old";
            // Renaming first frees the name conversations for the new schema while the old rows
            // stay readable as conversationsOld.
            db.execSQL("ALTER TABLE " + "conversations" + " RENAME TO " + oldTable);
            // Reusing getCreateSql makes the rebuilt table identical to a freshly created one.
            db.execSQL(getCreateSql());
            // Columns pair up by position across the two lists, so adding one means editing both
            // lists at the same slot. For example, showed_csat feeds csat_status and
            // updating_in_progress_semaphore feeds concurrent_requests_counter. A repeated
            // conversationId is skipped by the table's ON CONFLICT IGNORE constraint.
            db.execSQL("insert into " + "conversations" + " (" +
                    "conversation_id" + ", " +
                    "brand_id" + ", " +
                    "target_id" + ", " +
                    "unread_msg_count" + ", " +
                    "start_timestamp" + ", " +
                    "end_timestamp" + ", " +
                    "request_id" + ", " +
                    "ttr_type" + ", " +
                    "csat_status" + ", " +
                    "close_reason" + ", " +
                    "concurrent_requests_counter" + ", " +
                    "state" + ") " +
                    "select " +
                    OldConversationsColumns.OLD_COLUMN_CONVERSATION_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_BRAND_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_TARGET_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_UNREAD_MSG_COUNT + ", " +
                    OldConversationsColumns.OLD_COLUMN_START_TIMESTAMP + ", " +
                    OldConversationsColumns.OLD_COLUMN_END_TIMESTAMP + ", " +
                    OldConversationsColumns.OLD_COLUMN_REQUEST_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_TTR_TYPE + ", " +
                    OldConversationsColumns.OLD_COLUMN_CSAT_STATUS + ", " +
                    OldConversationsColumns.OLD_COLUMN_CLOSE_REASON + ", " +
                    OldConversationsColumns.OLD_COLUMN_CONCURRENT_REQUESTS_COUNTER + ", " +
                    OldConversationsColumns.OLD_COLUMN_STATE +
                    " from " + oldTable);

            //migrate dialogs
            db.execSQL(new DialogsMigration().getCreateSql());
            // Each old conversation becomes one dialog whose dialog_id equals its conversation_id,
            // with dialog_type MAIN and channel_type MESSAGING written as literals. The assigned
            // agent and last server sequence go only here, because the new conversations table has
            // no columns for them.
            db.execSQL("insert into " + "dialogs" + " (" +
                    "conversation_id" + ", " +
                    "dialog_id" + ", " +
                    "dialog_type" + ", " +
                    "channel_type" + ", " +
                    "brand_id" + ", " +
                    "target_id" + ", " +
                    "assigned_agent_id" + ", " +
                    "last_server_sequence" + ", " +
                    "unread_msg_count" + ", " +
                    "start_timestamp" + ", " +
                    "end_timestamp" + ", " +
                    "request_id" + ", " +
                    "ttr_type" + ", " +
                    "csat_status" + ", " +
                    "close_reason" + ", " +
                    "state" + ", " +
                    "concurrent_requests_counter" + ") " +
                    "select " +
                    OldConversationsColumns.OLD_COLUMN_CONVERSATION_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_CONVERSATION_ID + ", " +
                    "'MAIN'" + " as " + "dialog_type" + ", " +
                    "'MESSAGING'" + " as " + "channel_type" + ", " +
                    OldConversationsColumns.OLD_COLUMN_BRAND_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_TARGET_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_ASSIGNED_AGENT_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_LAST_SERVER_SEQUENCE + ", " +
                    OldConversationsColumns.OLD_COLUMN_UNREAD_MSG_COUNT + ", " +
                    OldConversationsColumns.OLD_COLUMN_START_TIMESTAMP + ", " +
                    OldConversationsColumns.OLD_COLUMN_END_TIMESTAMP + ", " +
                    OldConversationsColumns.OLD_COLUMN_REQUEST_ID + ", " +
                    OldConversationsColumns.OLD_COLUMN_TTR_TYPE + ", " +
                    OldConversationsColumns.OLD_COLUMN_CSAT_STATUS + ", " +
                    OldConversationsColumns.OLD_COLUMN_CLOSE_REASON + ", " +
                    OldConversationsColumns.OLD_COLUMN_STATE + ", " +
                    OldConversationsColumns.OLD_COLUMN_CONCURRENT_REQUESTS_COUNTER +
                    " from " + oldTable);

            // Dropped only after both inserts, since each one selects from this table.
            db.execSQL("DROP TABLE " + oldTable);
        }
    }

    @Override
    public String getCreateSql() {

        // Unset unread count, CSAT status, end time and close reason default to -1, and the
        // request counter defaults to 0. The table-level ON CONFLICT IGNORE makes an insert with
        // an existing conversation_id skip the row.
        return "create table " + "conversations" + "(" +
                "_id" + " integer primary key autoincrement," +
                "conversation_id" + " text unique," +
                "brand_id" + " text," +
                "target_id" + " text," +
                "unread_msg_count" + " integer default -1," +
                "start_timestamp" + " big int not null," +
                "request_id" + " big int," +
                "ttr_type" + " integer," +
                "csat_status" + " long default -1," +
                "end_timestamp" + " long default -1," +
                "close_reason" + " integer default -1," +
                "concurrent_requests_counter" + " integer default 0," +
                "state" + " integer," +
                " UNIQUE ( " + "conversation_id" + ") ON CONFLICT IGNORE" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }

    private interface OldConversationsColumns {
        String OLD_COLUMN_CONVERSATION_ID = "conversationId";
        String OLD_COLUMN_BRAND_ID = "brandId";
        String OLD_COLUMN_TARGET_ID = "targetId";
        String OLD_COLUMN_UNREAD_MSG_COUNT = "unread_msg";
        String OLD_COLUMN_START_TIMESTAMP = "start_time";
        String OLD_COLUMN_REQUEST_ID = "request_id";
        String OLD_COLUMN_TTR_TYPE = "ttr_type";
        String OLD_COLUMN_CSAT_STATUS = "showed_csat";
        String OLD_COLUMN_END_TIMESTAMP = "close_time";
        String OLD_COLUMN_CLOSE_REASON = "close_reason";
        String OLD_COLUMN_LAST_SERVER_SEQUENCE = "last_server_sequence";
        String OLD_COLUMN_CONCURRENT_REQUESTS_COUNTER = "updating_in_progress_semaphore";
        String OLD_COLUMN_STATE = "state";
        String OLD_COLUMN_ASSIGNED_AGENT_ID = "assignedAgentId";
    }
}
