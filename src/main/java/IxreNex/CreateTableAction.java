package IxreNex;

/** CREATE TABLE, kept as an AlterTableQuery: the columns of the new table. */
public class CreateTableAction extends AlterAction {
    private final ColumnDefinitionList<ColumnDefinition> columns;

    public CreateTableAction(ColumnDefinitionList<ColumnDefinition> columns) {
        // The type CREATE_TABLE is what marks this AlterAction as a table creation.
        super(AlterActionType.CREATE_TABLE);
        this.columns = columns;
    }

    public ColumnDefinitionList<ColumnDefinition> getColumns() {
        return columns;
    }
}
