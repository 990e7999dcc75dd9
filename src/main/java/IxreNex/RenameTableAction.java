package IxreNex;

/** ALTER TABLE ... RENAME TO: the new table name as the statement gives it. */
public class RenameTableAction extends AlterAction {
    private final Name newName;

    public RenameTableAction(String newName) {
        super(AlterActionType.RENAME_TABLE);
        // The text is stored exactly as passed; this constructor does not alter it.
        this.newName = new Name(newName);
    }

    public Name getNewName() {
        return newName;
    }

    /** A name of the statement, unquoted. */
    public static final class Name {
        private final String value;

        /**
         * Package-private, so only this package creates names.
         */
        Name(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
