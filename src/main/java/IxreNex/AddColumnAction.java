package IxreNex;

/** ALTER TABLE ... ADD: the columns to add. */
public class AddColumnAction extends AlterAction {
    private final ColumnDefinitionList<ColumnDefinition> columns;

    public AddColumnAction(ColumnDefinitionList<ColumnDefinition> columns) {
        super(AlterActionType.ADD_COLUMN);
        this.columns = columns;
    }

    public ColumnDefinitionList<ColumnDefinition> getColumns() {
        return columns;
    }
}
