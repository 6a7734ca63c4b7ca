/*
 * Owns the SDK's single SQLite database. A lazily built singleton creates the open helper,
 * registers the table migrations and opens the database at once, so creation or upgrade happens
 * inside getInstance. The helper's onCreate and onUpgrade walk the registered migrations in order.
 * removeDatabase drops the singleton so the next getInstance opens a fresh file, and close stops
 * the database executor before closing the helper.
 */
package database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.migrations.BrandProfileMigration;
import app.db.migrations.ConversationsMigration;
import app.db.migrations.DialogsMigration;
import app.db.migrations.FileStatusHolder;
import app.db.migrations.MessageColumns;
import app.db.migrations.Migration;
import app.db.migrations.UsersMigration;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ApiClientHolder;
import app.resources2.ResponseCallback;
import logging.Logger;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static DatabaseManager instance;
    private List<Migration> tables = new ArrayList<>();
    private final DatabaseOpenHelper dbHelper;
    private final MessageColumns messageColumns;
    private final ConversationsMigration conversationsMigration;
    private final DialogsMigration dialogsMigration;
    private final BrandProfileMigration brandProfileMigration;
    private final UsersMigration usersMigration;

    /**
     * Migrations are registered before getWritableDatabase because that call may run onCreate or
     * onUpgrade, which read the tables list; with the list still empty, a new database would get
     * no tables.
     */
    private DatabaseManager() {
        dbHelper = new DatabaseOpenHelper("lp_infra_tables.db", 6);
        messageColumns = new MessageColumns();
        conversationsMigration = new ConversationsMigration();
        dialogsMigration = new DialogsMigration();
        usersMigration = new UsersMigration();
        brandProfileMigration = new BrandProfileMigration();
        FileStatusHolder fileStatusHolder = new FileStatusHolder();
        // Registration order is the order in which tables are created and upgraded.
        addTable(messageColumns);
        addTable(conversationsMigration);
        addTable(dialogsMigration);
        addTable(usersMigration);
        addTable(brandProfileMigration);
        addTable(fileStatusHolder);
        dbHelper.getWritableDatabase();
    }

    /**
     * Whether the database was opened (and not removed since).
     */
    public static boolean isOpen() {
        return instance != null;
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null)
                    instance = new DatabaseManager();
            }
        }
        return instance;
    }

    public void removeDatabase() {
        Logger.debug(TAG, "removing db");
        // The helper is closed before the file is deleted, and the singleton is cleared last so
        // the next getInstance builds a new helper; tables bound to the old helper rebind on their
        // next use.
        dbHelper.close();
        ApiClientHolder.instance.getApplicationContext().deleteDatabase("lp_infra_tables.db");
        instance = null;
    }

    DatabaseOpenHelper getDbHelper() {
        return dbHelper;
    }

    public void addTable(Migration table) {
        tables.add(table);
    }

    public void close() {
        // The helper is closed only after the executor has stopped, so no queued task runs against
        // a closed database; both callbacks close it, so an error still closes the database.
        DatabaseExecutor.killAll(new ResponseCallback<Void, Exception>() {
            @Override
            public void onError(Exception error) {
                dbHelper.close();
                Logger.info(TAG, "closed db.");
            }

            @Override
            public void onSuccess(Void data) {
                dbHelper.close();
                Logger.info(TAG, "closed db.");
            }
        });
    }

    class DatabaseOpenHelper extends SQLiteOpenHelper {
        private final String TAG = DatabaseOpenHelper.class.getSimpleName();

        private DatabaseOpenHelper(String name, int version) {
            super(ApiClientHolder.instance.getApplicationContext(), name, null, version);
            Logger.info(TAG, "initializing db...");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each migration supplies its own CREATE statement, run in registration order.
            for (Migration table : tables) {
                Logger.debug(TAG, "Creating table " + table.getName());
                db.execSQL(table.getCreateSql());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.debug(TAG, "Upgrading DB oldVersion = " + oldVersion + " newVersion = " + newVersion);
            for (Migration table : tables) {
                Logger.debug(TAG, "Upgrading table " + table.getName());
                // Each migration receives both versions and picks its own steps; this loop does no
                // version checks of its own.
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }
}
