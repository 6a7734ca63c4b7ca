package database;

public abstract class BaseTable {
    private final String tableName;
    private DatabaseTable table;

    public BaseTable(String tableName) {
        this.tableName = tableName;
    }

    public DatabaseTable getTable() {
        // Each subclass gets its own DatabaseTable, bound to the shared singleton helper; it is
        // bound when first used (the database opens with the SDK's context) and again after the
        // database was removed.
        DatabaseManager.DatabaseOpenHelper helper = DatabaseManager.getInstance().getDbHelper();
        if (table == null || table.getDbHelper() != helper) {
            DatabaseTable bound = new DatabaseTable(helper);
            bound.setTableName(tableName);
            table = bound;
        }
        return table;
    }
}
