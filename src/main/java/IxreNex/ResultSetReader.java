package IxreNex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/** Reads the rows of a JDBC result set by 0-based column and requested java.sql.Types code. */
class ResultSetReader {
    private final ResultSet rs;

    ResultSetReader(ResultSet rs) {
        this.rs = rs;
    }

    /** Moves to the next row; false when there is none. */
    boolean hasNext() throws SQLException {
        return rs.next();
    }

    /** The value of the column in the current row as the given type, or null. */
    Object readSection(int column, int sqlType) throws SQLException {
        Object value;
        switch (sqlType) {
            case Types.INTEGER:
                // JDBC indexes are 1-based, so each read adds 1 to the 0-based column.
                value = rs.getInt(column + 1);
                break;
            case Types.BIT: case Types.BOOLEAN:
                value = rs.getBoolean(column + 1);
                break;
            case Types.TIMESTAMP:
                value = rs.getTimestamp(column + 1);
                break;
            default:
                // Every other type is read as a string.
                value = rs.getString(column + 1);
        }
        // For SQL NULL, getInt gives 0 and getBoolean gives false; wasNull turns those back into
        // null.
        return rs.wasNull() ? null : value;
    }
}
