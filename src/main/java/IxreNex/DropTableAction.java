package IxreNex;

/** DROP TABLE, kept as an AlterTableQuery: the table named by the query is dropped. */
public class DropTableAction extends AlterAction {
    public DropTableAction() {
        // Holds no fields; the table to drop comes from the query that holds this action.
        super(AlterActionType.DROP_TABLE);
    }
}
