/*
 * Holds the old and new column specs of a column rename under the RENAME_COLUMN action type.
 */
package IxreNex;

/** ALTER TABLE ... RENAME COLUMN old TO new. */
public class RenameColumnAction extends AlterAction {
    private final ColumnSpec oldColumn;
    private final ColumnSpec newColumn;

    /**
     * Both specs are stored as passed, with no checks.
     */
    public RenameColumnAction(ColumnSpec oldColumn, ColumnSpec newColumn) {
        super(AlterActionType.RENAME_COLUMN);
        this.oldColumn = oldColumn;
        this.newColumn = newColumn;
    }

    public ColumnSpec getOldColumn() {
        return oldColumn;
    }

    public ColumnSpec getNewColumn() {
        return newColumn;
    }
}
