package IxreNex;

import java.util.List;

/**
 * A query with the parameters it runs with and, once run, its outcome: the cursor over the rows
 * of a query, or the count of rows a write affected (-1 when it returned rows).
 */
public class QueryResult {
    private final Query query;
    private final ParamList params;
    private ResultCursor cursor;
    /**
     * Stays -1 until a write sets its count, and so stays -1 for a query that returns rows.
     */
    private int updateCount = -1;
    private boolean procedure;

    public QueryResult(Query query, ParamList params) {
        this.query = query;
        this.params = params;
    }

    /** A result of rows already in memory, such as a metadata listing. */
    public static QueryResult of(ColumnInfo[] columns, List<Object[]> rows) {
        // No query: these rows are not the outcome of a statement.
        QueryResult result = new QueryResult(null, new ParamList());
        result.setCursor(new ListCursor(columns, rows));
        return result;
    }

    public Query getQuery() {
        return query;
    }

    public ParamList getParams() {
        return params;
    }

    public ResultCursor getCursor() {
        return cursor;
    }

    public void setCursor(ResultCursor cursor) {
        this.cursor = cursor;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    /** Whether the rows are the output of a stored procedure. */
    public boolean isProcedure() {
        return procedure;
    }

    public void setProcedure(boolean procedure) {
        this.procedure = procedure;
    }

    /** A cursor over rows held in a list. */
    private static final class ListCursor implements ResultCursor {
        private final ColumnInfo[] columns;
        private final List<Object[]> rows;
        /**
         * Starts before the first row; advance moves it onto the first.
         */
        private int row = ValueConverter.BEFORE_FIRST;
        private QueryJob job;

        ListCursor(ColumnInfo[] columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        public boolean prepare(int fetchSize) {
            row = ValueConverter.BEFORE_FIRST;
            return true;
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        public boolean advance() throws SqlException {
            // Checked before every move, so a cancel stops reading at the next row.
            if (job != null && job.isCancelled()) {
                throw new SqlException("The statement was cancelled.");
            }
            // At the end, row is pinned to size so that repeated calls stay false. Example: size 3
            // at index 2 gives 2 + 1 >= 3, so row becomes 3.
            if (row + 1 >= rows.size()) {
                row = rows.size();
                return false;
            }
            row++;
            return true;
        }

        public void close() {
            // Moves past the end, so advance returns false afterwards.
            row = rows.size();
        }

        public ColumnInfo[] getColumns() {
            return columns;
        }

        /** The value in its column's type; without columns, the value as it is. */
        public Object getValueAt(int column) throws SqlException {
            // Without columns there are no types to convert to, so the stored value is returned as
            // is.
            return columns == null ? rows.get(row)[column] : getCell(column, columns[column].getType());
        }

        public Object getCell(int column, int outputType) throws SqlException {
            return ValueConverter.convert(rows.get(row)[column], column, outputType, columns, null);
        }

        public int getRowCount() {
            // Example: at index 1, two rows have been read; once row is pinned to size, the count
            // stays at size.
            return Math.min(row + 1, rows.size());
        }

        public int getSize() {
            // Throws when the cursor was built without columns.
            return columns.length;
        }

        public int getMaxRows() {
            // 0 means no row limit.
            return 0;
        }

        public void setJob(QueryJob job) {
            this.job = job;
        }
    }
}
