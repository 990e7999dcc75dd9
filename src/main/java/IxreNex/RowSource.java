package IxreNex;

import java.util.List;

/** A set of rows read as a whole, such as the elements of an array-valued column. */
interface RowSource {
    /**
     * The number of rows, which is also the number of values getValues returns for a column.
     */
    int getRowCount() throws Exception;

    /** The column that the rows belong to. */
    ColumnInfo getColumnInfo() throws Exception;

    /** The values of the named column, one per row. */
    List getValues(String columnName) throws Exception;
}
