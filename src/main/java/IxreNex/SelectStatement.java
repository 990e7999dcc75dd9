package IxreNex;

/** A SELECT: its select list, FROM tables, WHERE, GROUP BY, DISTINCT and LIMIT. */
public class SelectStatement extends QueryStatement implements SelectQuery, GroupedQuery {
    private SqlList<ColumnEntry> groupBy;
    private boolean distinct;
    private int limit = -1;

    public SelectStatement(String sql, DateParser table) {
        super(StatementType.SELECT, sql, table);
    }

    @Override
    public SqlList<ColumnEntry> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(SqlList<ColumnEntry> groupBy) {
        this.groupBy = groupBy;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /** The LIMIT, or -1 for none. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
