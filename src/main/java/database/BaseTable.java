package database;

public abstract class BaseTable {
    private final DatabaseTable table;

    public BaseTable(String tableName) {
        // Each subclass gets its own DatabaseTable, bound to the shared singleton helper.
        this.table = new DatabaseTable(DatabaseManager.getInstance().getDbHelper());
        table.setTableName(tableName);
    }

    public DatabaseTable getTable() {
        return table;
    }
}
