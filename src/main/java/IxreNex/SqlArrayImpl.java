/*
 * Wraps a list of values already in memory as a JDBC Array with a fixed base type; reads copy the
 * list into a new Object array, result-set views are refused, and free drops the list so every
 * later read fails.
 */
package IxreNex;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;

/** A java.sql.Array over values already read into memory. */
class SqlArrayImpl implements Array {
    private final int baseType;
    private final String baseTypeName;
    private List<Object> values;

    SqlArrayImpl(int baseType, String baseTypeName, List<Object> values) {
        this.baseType = baseType;
        this.baseTypeName = baseTypeName;
        this.values = values;
    }

    /**
     * Every read goes through here, so once free has set the list to null each getArray call
     * throws instead of returning values.
     */
    private List<Object> values() throws SQLException {
        if (values == null) {
            throw new SqlException("The array has been freed.");
        }
        return values;
    }

    public String getBaseTypeName() {
        return baseTypeName;
    }

    public int getBaseType() {
        return baseType;
    }

    public Object getArray() throws SQLException {
        return values().toArray();
    }

    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    /** index is 1-based as in JDBC. */
    public Object getArray(long index, int count) throws SQLException {
        // Converts the 1-based JDBC index to a 0-based one and clips the end to the list size:
        // with five values, index 4 and count 10 take positions 3 to 5, the last two values.
        int from = (int) index - 1;
        return values().subList(from, Math.min(values().size(), from + count)).toArray();
    }

    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException("Array.getResultSet");
    }

    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array.getResultSet");
    }

    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array.getResultSet");
    }

    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("Array.getResultSet");
    }

    public void free() {
        values = null;
    }
}
