package IxreNex;

/** An INSERT: the target table, the columns with their values, or a query giving the rows. */
public class InsertStatement extends Session {
    public InsertStatement(String sql, DateParser target) {
        this(StatementType.INSERT, sql, target);
    }

    /**
     * Subclasses pass a statement type other than INSERT through here.
     */
    protected InsertStatement(StatementType type, String sql, DateParser target) {
        super(type, sql, target);
    }
}
