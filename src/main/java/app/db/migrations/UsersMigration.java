/*
 * Supplies the creation SQL for the users table and does no upgrade work, so any version change
 * leaves an existing users table untouched.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

public class UsersMigration implements Migration {
    private static final String migrationName = UsersMigration.class.getSimpleName();

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String getCreateSql() {
        // originatorId is unique and required, so a second row for the same originator is
        // rejected. firstName, userType and encryptVer are also required.
        return "create table " + "users" + "(" +
                "_id" + " integer primary key autoincrement," +
                "originatorId" + " text unique not null," +
                "brandId" + " text," +
                "description" + " text," +
                "firstName" + " text not null," +
                "lastName" + " text," +
                "nickname" + " text," +
                "phoneNumber" + " text," +
                "userType" + " integer not null," +
                "requestId" + " big int," +
                "email" + " text," +
                "profileImage" + " text," +
                "encryptVer" + " integer not null," +
                "coverImage" + " text" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }
}
