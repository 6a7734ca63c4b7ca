/*
 * Wraps one named table over the shared open helper. Simple inserts, updates, deletes and queries
 * go straight to a writable or readable database, while insertOrUpdate and applyBatch group
 * several writes into one transaction. The table name must be set before any call, since each SQL
 * statement uses it. Row ids from inserts follow SQLite: the new rowid, or -1 when the insert was
 * ignored or failed.
 */
package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import batch.CommandBatch;
import batch.InsertOrUpdateCommand;
import batch.UpdateCommand;
import logging.Logger;

/**
 * This class represents a database table.
 */
public class DatabaseTable implements Cloneable {

    private final static String TAG = DatabaseTable.class.getSimpleName();
    private DatabaseManager.DatabaseOpenHelper dbHelper;
    private String tableName;

    /**
     * BaseTable builds this with the helper that is current at that time; getDbHelper lets
     * BaseTable spot a stale helper after the database was removed.
     */
    DatabaseTable(DatabaseManager.DatabaseOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Looks for any row matching where, which is pasted into the SQL while whereArgs bind its ?
     * placeholders. A match updates every matching row and returns -1; otherwise the insert values
     * are added with conflicts ignored, returning the new rowid or -1.
     */
    private long insertOrUpdate(SQLiteDatabase db, ContentValues insert, ContentValues update, String where, String [] whereArgs) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE " + where, whereArgs);
        long id = -1;
        if (cursor.moveToFirst()) {
            // The cursor is closed in both branches before the write, so it is not held open
            // during the update or insert.
            cursor.close();
            Logger.debug(TAG, "insertOrUpdate: update");
            db.update(tableName, update, where, whereArgs);
        } else {
            cursor.close();
            Logger.debug(TAG, "insertOrUpdate: insert");
            id = db.insertWithOnConflict(tableName, null, insert, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return id;
    }

    DatabaseManager.DatabaseOpenHelper getDbHelper() {
        return dbHelper;
    }

    void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long insert(ContentValues contentValues) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return dbHelper.getWritableDatabase().insert(tableName, null, contentValues);
    }

    /**
     * Runs insertOrUpdate in its own transaction, so the check and the write see the same data. An
     * exception inside rolls back and propagates, and so does a failure while ending the
     * transaction (its commit).
     */
    public long insertOrUpdateInTransaction(ContentValues insert, ContentValues update, String where, String [] whereArgs) {
        long id;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            Logger.debug(TAG, "insertOrUpdate started");
            // id stays -1 when an existing row was updated rather than inserted.
            id = insertOrUpdate(db, insert, update, where, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                Logger.warn(TAG, "Error while ending transaction: " + e.getMessage());
                throw e;
            }
        }

        return id;
    }

    public long insertIgnore(ContentValues contentValues) {
        return dbHelper.getWritableDatabase().insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public Cursor query(String[] columnNames, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return queryWithLimit(columnNames, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor queryWithLimit(String[] columnNames, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // The cursor comes back already positioned on its first row, so callers can read it
        // directly; closing it is left to the caller.
        Cursor cursor = dbHelper.getReadableDatabase().query(tableName, columnNames, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor rawQuery(String query, Object... args) {
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
        String [] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Each argument is bound as its toString text, so 42 becomes "42"; a null argument
            // throws NullPointerException here.
            strings[i] = args[i].toString();
        }
        return sqLiteDatabase.rawQuery(query, strings);
    }

    public int delete(String where, String[] whereArgs) {
        return dbHelper.getWritableDatabase().delete(tableName, where, whereArgs);
    }

    public long replace(ContentValues contentValues) {
        return dbHelper.getWritableDatabase().replace(tableName, null, contentValues);
    }

    /**
     * All batches share one transaction, so an exception in any of them, or in its commit, rolls
     * back every write and propagates.
     * Type 1 must be an UpdateCommand and type 2 an InsertOrUpdateCommand, or the cast throws.
     * Other types are skipped.
     */
    public void applyBatch(List<CommandBatch> batches) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = -1;
        try {
            db.beginTransaction();
            Logger.debug(TAG, "Transaction started");
            for (CommandBatch batch : batches) {
                switch (batch.getType()) {
                    // insert
                    case 0:
                        // Plain insert: the batch receives the new rowid, or -1 if a conflict made
                        // SQLite ignore the row.
                        id = db.insertWithOnConflict(tableName, null, batch.getValues(), SQLiteDatabase.CONFLICT_IGNORE);
                        batch.setRowId(id);
                        break;
                    // update
                    case 1:
                        db.update(tableName, batch.getValues(), ((UpdateCommand)batch).getWhere(), ((UpdateCommand)batch).getWhereArgs());
                        break;
                    // insert or update
                    case 2:
                        id = insertOrUpdate(db, ((InsertOrUpdateCommand)batch).getInsertValues(), ((InsertOrUpdateCommand)batch).getUpdateValues(), ((InsertOrUpdateCommand)batch).getWhere(), ((InsertOrUpdateCommand)batch).getWhereArgs());
                        // Only an actual insert stores a rowid; when insertOrUpdate updated
                        // existing rows it returns -1, and the batch keeps whatever row id it had.
                        if (id != -1) {
                            batch.setRowId(id);
                        }
                        break;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                Logger.warn(TAG, "Error while ending transaction: " + e.getMessage());
                throw e;
            }
        }
    }

    public int update(ContentValues contentValues, String where, String[] whereArgs) {
        return dbHelper.getWritableDatabase().update(tableName, contentValues, where, whereArgs);
    }
}
