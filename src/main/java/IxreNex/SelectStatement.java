package IxreNex;

/** A SELECT: its select list, FROM tables, WHERE, GROUP BY, HAVING, DISTINCT, ORDER BY, LIMIT and OFFSET. */
public class SelectStatement extends QueryStatement implements SelectQuery, GroupedQuery {
    /**
     * Null means no GROUP BY; SelectProcessor tests for null, not for an empty list.
     */
    private SqlList<ColumnEntry> groupBy;
    private boolean distinct;
    /**
     * -1 means no LIMIT. A LIMIT of 0 returns no rows.
     */
    private int limit = -1;
    /**
     * An OFFSET of 0 skips nothing.
     */
    private int offset;
    private Condition having;
    /**
     * Final and returned as it is, so callers add keys to this list directly.
     */
    private final java.util.List<SortKey> orderBy = new java.util.ArrayList<SortKey>();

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

    /** The rows skipped before the LIMIT counts (OFFSET), 0 for none. */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The HAVING condition, or null. */
    public Condition getHaving() {
        return having;
    }

    public void setHaving(Condition having) {
        this.having = having;
    }

    /** The ORDER BY keys in order; empty without ORDER BY. */
    public java.util.List<SortKey> getOrderBy() {
        return orderBy;
    }

    /**
     * One ORDER BY key: an operand (a ColumnRef naming a column or an output alias, a whole
     * number LiteralValue giving an output position, or an expression) and its direction.
     */
    public static final class SortKey {
        private final Object operand;
        private final boolean descending;

        public SortKey(Object operand, boolean descending) {
            this.operand = operand;
            this.descending = descending;
        }

        public Object getOperand() {
            return operand;
        }

        public boolean isDescending() {
            return descending;
        }
    }
}
