package IxreNex;

/** A parsed ALTER TABLE statement: the table it names and the one change it makes. */
public class AlterTableQuery {
    private final String tableName;
    private final AlterAction action;

    public AlterTableQuery(String tableName, AlterAction action) {
        this.tableName = tableName;
        this.action = action;
    }

    public String getTableName() {
        return tableName;
    }

    public AlterAction getAction() {
        return action;
    }
}
