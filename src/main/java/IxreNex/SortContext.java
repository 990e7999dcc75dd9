package IxreNex;

/** The columns a result is sorted by. */
class SortContext {
    private final ColumnInfo[] columns;

    SortContext(ColumnInfo[] columns) {
        this.columns = columns;
    }

    /** The sort column of the row's own column (by name, ignoring case), or null. */
    public ColumnInfo findColumn(RowData row) {
        for (ColumnInfo column : columns) {
            // The first sort column whose name matches wins, so two sort columns that differ only
            // in case resolve to the earlier one.
            if (column.getName().equalsIgnoreCase(row.getMeta().getName())) {
                return column;
            }
        }
        return null;
    }
}
