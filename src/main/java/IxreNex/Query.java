package IxreNex;

/**
 * A statement ready to run: its SQL text and, once parsed, the parsed statement (an ALTER TABLE
 * is kept as its AlterTableQuery). The commands find it in their context under "query".
 */
public class Query {
    private final String sql;
    /**
     * Typed Object because it holds a Session, an AlterTableQuery, or null when not parsed; the
     * getters tell them apart with instanceof.
     */
    private final Object statement;

    private Query(String sql, Object statement) {
        this.sql = sql;
        this.statement = statement;
    }

    public Query(Session statement) {
        this(statement.getText(), statement);
    }

    public Query(String sql, AlterTableQuery statement) {
        // The cast selects the private constructor; without it this call would resolve to this
        // same constructor.
        this(sql, (Object) statement);
    }

    /** The SELECT a builder renders, not parsed yet. */
    Query(SelectBuilder query) {
        this(query.toString(), null);
    }

    /** The INSERT a column list renders, not parsed yet. */
    Query(ColumnList insert) {
        this(insert.toString(), null);
    }

    public String getSql() {
        return sql;
    }

    /** The parsed statement, or null when it is not parsed or is an ALTER TABLE. */
    public Session getStatement() {
        return statement instanceof Session ? (Session) statement : null;
    }

    public AlterTableQuery getTableStatement() {
        return statement instanceof AlterTableQuery ? (AlterTableQuery) statement : null;
    }

    /** The kind of the parsed statement, or null when it is not parsed. */
    public StatementType getStatementType() {
        if (statement instanceof AlterTableQuery) {
            return StatementType.ALTERTABLE;
        }
        return statement == null ? null : ((Session) statement).getType();
    }

    /** The WHERE of the statement as a clause entry. */
    public ClauseEntry getWhere() {
        // Throws NullPointerException when the statement is unparsed or an ALTER TABLE, because
        // getStatement is then null.
        return new ClauseEntry(getStatement().getWhere(), ClauseType.Where);
    }

    public InsertStatement getInsert() {
        // Throws ClassCastException when the parsed statement is not an InsertStatement.
        return (InsertStatement) getStatement();
    }

    public UpdateStatement getUpdate() {
        return (UpdateStatement) getStatement();
    }
}
