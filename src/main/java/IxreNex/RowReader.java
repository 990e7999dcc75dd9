package IxreNex;

/** Reads rows one at a time, with the values of the current row as text. */
abstract class RowReader {
    public abstract int findColumnIndex(String columnName);

    public abstract boolean next();

    public abstract String[] getColumnNames();

    public abstract String[] getUniqueColumns();

    public abstract int getRowCount() throws SqlException;

    public abstract boolean deleteRow(int rowIndex) throws SqlException;

    public abstract String getString(int columnIndex) throws SqlException;

    public abstract void closeResources() throws SqlException;

    /** Whether the current row holds a value for the column. */
    public boolean isSet(int columnIndex) throws SqlException {
        // Only a null string counts as unset.
        return getString(columnIndex) != null;
    }
}
