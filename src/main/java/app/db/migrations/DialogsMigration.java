/*
 * Defines the dialogs table: one row per dialog with a unique dialog_id and a conversation_id
 * linking it to its conversation. Its upgrade only logs. When coming from before version 6,
 * ConversationsMigration creates and fills the table from old conversation rows.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import logging.Logger;

public class DialogsMigration implements Migration {
    private static final String migrationName = DialogsMigration.class.getSimpleName();

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs only when the target version is exactly 6, and executes no SQL for any version.
        if (newVersion == 6) {
            Logger.info(migrationName, "It's the version of this table's arrival");
        }
    }

    @Override
    public String getCreateSql() {
        // last_server_sequence defaults to -1. As in conversations, an insert with an existing
        // dialog_id is skipped by the ON CONFLICT IGNORE constraint.
        return "create table " + "dialogs" + "(" +
                "_id" + " integer primary key autoincrement," +
                "dialog_id" + " text unique," +
                "conversation_id" + " text," +
                "dialog_type" + " text," +
                "channel_type" + " text," +
                "brand_id" + " text," +
                "target_id" + " text," +
                "assigned_agent_id" + " text," +
                "unread_msg_count" + " integer default -1," +
                "start_timestamp" + " big int not null," +
                "request_id" + " big int," +
                "ttr_type" + " integer," +
                "last_server_sequence" + " integer default -1," +
                "csat_status" + " long default -1," +
                "end_timestamp" + " long default -1," +
                "close_reason" + " integer default -1," +
                "concurrent_requests_counter" + " integer default 0," +
                "state" + " integer," +
                " UNIQUE ( " + "dialog_id" + ") ON CONFLICT IGNORE" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }
}
