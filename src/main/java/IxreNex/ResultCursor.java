package IxreNex;

/**
 * Forward cursor over the rows of an executed query, as read by the JDBC result sets. Column
 * indexes are 0-based; getCell returns the value converted to the given java.sql.Types code
 * (see ValueConverter).
 */
public interface ResultCursor {
    /** Readies the cursor before the first row; returns whether it can deliver rows. */
    boolean prepare(int fetchSize) throws Exception;

    /**
     * Whether there are no rows at all, whatever the current position.
     */
    boolean isEmpty() throws Exception;

    /** Moves to the next row; false once the rows are exhausted. */
    boolean advance() throws Exception;

    void close() throws Exception;

    /**
     * Column metadata in column order, one entry per column counted by getSize.
     */
    ColumnInfo[] getColumns() throws Exception;

    /** The value of the current row in the column's own type. */
    Object getValueAt(int column) throws Exception;

    /**
     * outputType is a java.sql.Types code; getValueAt uses the column's own type instead.
     */
    Object getCell(int column, int outputType) throws Exception;

    /** Number of rows read so far. */
    int getRowCount() throws Exception;

    /** Number of columns. */
    int getSize();

    /** The row limit applied to the cursor, 0 for none. */
    int getMaxRows() throws Exception;

    /** Attaches the job that runs the query, so that it can be cancelled. */
    void setJob(QueryJob job);
}
