/*
 * Contract for one table: its creation SQL, its version-to-version upgrade steps, and a name.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    String getCreateSql();
    String getName();
}
