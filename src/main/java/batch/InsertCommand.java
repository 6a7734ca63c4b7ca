package batch;

import android.content.ContentValues;

/**
 * Inserts a row, ignoring it when it conflicts with a stored one.
 */
public class InsertCommand extends CommandBatch {
    public InsertCommand(ContentValues values) {
        super(0, values);
    }
}
