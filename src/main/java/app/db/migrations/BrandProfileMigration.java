/*
 * Supplies the creation SQL for the brandProfile table and does nothing on upgrade, so an existing
 * table keeps its columns across any version change. Only name and brandId are required, and
 * isSaved is stored as an integer.
 */
package app.db.migrations;

import android.database.sqlite.SQLiteDatabase;

public class BrandProfileMigration implements Migration {
    private static final String migrationName = BrandProfileMigration.class.getSimpleName();

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public String getCreateSql() {

        return "create table " + "brandProfile" + "(" +
                "_id" + " integer primary key autoincrement," +
                "bio" + " text," +
                "name" + " text not null," +
                "brandId" + " text not null," +
                "skill" + " text," +
                "logoImage" + " text," +
                "isSaved" + " integer," +
                "coverImage" + " text" +
                ");";
    }

    @Override
    public String getName() {
        return migrationName;
    }
}
