package IxreNex;

/**
 * A stored procedure call (EXEC, EXECUTE, CALL or {call ...}): the procedure is the statement's
 * table; its inputs are the column entries, each with its value (a LiteralValue) and its name,
 * or a null name for an input given by position.
 */
public class ExecStatement extends Session {
    public ExecStatement(String sql, DateParser procedure) {
        super(StatementType.EXEC, sql, procedure);
    }

    /** The procedure name. */
    public String getProcedureName() {
        // The procedure is stored as the statement's table, so its name is the table name.
        return getTableName();
    }
}
