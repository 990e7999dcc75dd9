package IxreNex;

/** The kinds of change an ALTER TABLE statement makes. */
public enum AlterActionType {
    RENAME_TABLE, ADD_COLUMN, ALTER_COLUMN, DROP_COLUMN, RENAME_COLUMN, CREATE_TABLE, DROP_TABLE
}
