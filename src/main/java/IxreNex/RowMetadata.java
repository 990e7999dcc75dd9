package IxreNex;

import java.util.List;

/**
 * Lines up the columns an INSERT or UPDATE names with the rows that feed it: for each statement
 * column its name, the index of its value in the row reader (-1 when the rows lack it) and the
 * table's metadata of the column (null when the table has no such column).
 */
public class RowMetadata {
    public final String[] names;
    public final int[] indexes;
    public final ColumnInfo[] columns;

    /** The parameters of the statement are not read: the rows carry the values by column name. */
    public RowMetadata(RowReader rowReader, String tableName, List<? extends ColumnSpec> statementColumns,
            List<QueryParameter> parameters, Connection2 connection) throws SqlException {
        // The table's columns are loaded once and shared by every statement column.
        ColumnMapper table = TypeDetection.loadColumns(connection, tableName);
        int n = statementColumns.size();
        names = new String[n];
        indexes = new int[n];
        columns = new ColumnInfo[n];
        for (int i = 0; i < n; i++) {
            names[i] = statementColumns.get(i).getName();
            // Stays -1 when the rows lack the column; this is not an error here.
            indexes[i] = rowReader.findColumnIndex(names[i]);
            // Null when the table has no such column; nothing is rejected here.
            columns[i] = table.findColumn(names[i]);
        }
    }
}
