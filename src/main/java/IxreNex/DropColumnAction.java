package IxreNex;

/** ALTER TABLE ... DROP COLUMN: the columns to drop (only their names are read). */
public class DropColumnAction extends AlterAction {
    private final ColumnDefinitionList<ColumnDefinition> columns;

    public DropColumnAction(ColumnDefinitionList<ColumnDefinition> columns) {
        super(AlterActionType.DROP_COLUMN);
        // The list is stored as given, so later changes to it show here.
        this.columns = columns;
    }

    public ColumnDefinitionList<ColumnDefinition> getColumns() {
        return columns;
    }
}
