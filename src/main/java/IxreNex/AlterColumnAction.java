package IxreNex;

/** ALTER TABLE ... ALTER COLUMN: the new definitions of existing columns. */
public class AlterColumnAction extends AlterAction {
    private final ColumnDefinitionList<ColumnDefinition> columns;

    public AlterColumnAction(ColumnDefinitionList<ColumnDefinition> columns) {
        super(AlterActionType.ALTER_COLUMN);
        this.columns = columns;
    }

    public ColumnDefinitionList<ColumnDefinition> getColumns() {
        return columns;
    }
}
