package IxreNex;

/** A DELETE: the target table and WHERE. */
public class DeleteStatement extends Session {
    public DeleteStatement(String sql, DateParser target) {
        // The statement is kept with the type DELETE, its SQL text and the target table.
        super(StatementType.DELETE, sql, target);
    }
}
