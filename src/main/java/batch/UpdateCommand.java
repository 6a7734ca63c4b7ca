/*
 * Keeps the where clause and its arguments for an update. The public constructor fixes type 1, and
 * the package-private one lets InsertOrUpdateCommand pass type 2.
 */
package batch;

import android.content.ContentValues;

/**
 * Updates the rows that match a where clause.
 */
public class UpdateCommand extends CommandBatch {
    private final String where;
    private final String[] whereArgs;

    public UpdateCommand(ContentValues values, String where, String[] whereArgs) {
        this(1, values, where, whereArgs);
    }

    UpdateCommand(int type, ContentValues values, String where, String[] whereArgs) {
        super(type, values);
        this.where = where;
        this.whereArgs = whereArgs;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
