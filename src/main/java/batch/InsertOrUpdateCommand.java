package batch;

import android.content.ContentValues;

/**
 * Updates the rows that match a where clause with one set of values, or inserts another set when
 * none matches.
 */
public class InsertOrUpdateCommand extends UpdateCommand {
    private final ContentValues insertValues;

    public InsertOrUpdateCommand(ContentValues insertValues, ContentValues updateValues, String where, String[] whereArgs) {
        super(2, updateValues, where, whereArgs);
        this.insertValues = insertValues;
    }

    public ContentValues getInsertValues() {
        return insertValues;
    }

    public ContentValues getUpdateValues() {
        return getValues();
    }
}
