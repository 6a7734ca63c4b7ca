package batch;

import android.content.ContentValues;

/**
 * One write of a batch that DatabaseTable.applyBatch runs in a single transaction: an insert
 * (type 0), an update (type 1) or an insert-or-update (type 2). An insert that made a row reports
 * the row id to its listener.
 */
public abstract class CommandBatch {
    /**
     * Told the row id of the row the batch inserted.
     */
    public interface InsertListener {
        void onInserted(long rowId);
    }

    private final int type;
    private final ContentValues values;
    private InsertListener insertListener;

    protected CommandBatch(int type, ContentValues values) {
        this.type = type;
        this.values = values;
    }

    public int getType() {
        return type;
    }

    public ContentValues getValues() {
        return values;
    }

    public void setInsertListener(InsertListener insertListener) {
        this.insertListener = insertListener;
    }

    public void setRowId(long rowId) {
        if (insertListener != null) {
            insertListener.onInserted(rowId);
        }
    }
}
