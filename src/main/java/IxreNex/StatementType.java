package IxreNex;

/** The kind of a parsed SQL statement. */
public enum StatementType {
    SELECT,
    INSERT,
    UPDATE,
    UPSERT,
    DELETE,
    ALTERTABLE,
    CREATEVIEW,
    ALTERVIEW,
    /** A stored procedure call: EXEC, EXECUTE, CALL or {call ...}. */
    EXEC
}
