package IxreNex;

/** An UPDATE: the target table, the SET assignments (columns with values) and WHERE. */
public class UpdateStatement extends Session {
    public UpdateStatement(String sql, DateParser target) {
        // The type passed up is the only thing that sets this apart from Session.
        super(StatementType.UPDATE, sql, target);
    }
}
