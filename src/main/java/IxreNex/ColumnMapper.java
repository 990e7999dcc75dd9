package IxreNex;

/** The columns of one table or result, found by name ignoring case. */
public class ColumnMapper {
    private final ColumnInfo[] columns;

    public ColumnMapper(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    /** The column with this name, or null. */
    public ColumnInfo findColumn(String name) {
        // Linear scan; null slots are skipped, and among duplicate names the first column wins.
        for (ColumnInfo column : columns) {
            if (column != null && StringUtil.equalsIgnoreCase(column.getName(), name)) {
                return column;
            }
        }
        return null;
    }

    /** The column with this name; an unknown name is an error. */
    public ColumnInfo getColumn(String name) throws SqlException {
        ColumnInfo column = findColumn(name);
        if (column == null) {
            // Unlike findColumn, a miss is an SqlException naming the column.
            throw ErrorFactory2.create("Column '{0}' not found.", name);
        }
        return column;
    }
}
