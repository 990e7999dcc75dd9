package IxreNex;

/** A statement that returns rows: a SELECT or a set operation of SELECTs. */
public abstract class QueryStatement extends Session {
    /**
     * Subclasses pass their own statement type.
     */
    protected QueryStatement(StatementType type, String sql, DateParser table) {
        super(type, sql, table);
    }
}
