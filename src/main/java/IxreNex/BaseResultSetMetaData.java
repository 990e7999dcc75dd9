/*
 * Answers JDBC's per-column metadata questions from an array of ColumnInfo records for one result.
 * Each per-column method first goes through column(), which checks the 1-based index and picks the
 * record. It then reads a field of that record, or maps its java.sql.Types code through the static
 * helpers typeName, signedType and className. The connection and session are only stored here, for
 * subclasses to use.
 */
package IxreNex;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/** Describes the columns of a result from their ColumnInfo records; column indexes are 1-based. */
public class BaseResultSetMetaData implements ResultSetMetaData {
    protected final BaseConnection connection;
    private final ColumnInfo[] columns;
    /** The parsed statement the columns come from. */
    protected final Session session;

    public BaseResultSetMetaData(BaseConnection connection, ColumnInfo[] columns, Session session) throws SQLException {
        this.connection = connection;
        this.columns = columns;
        this.session = session;
    }

    /**
     * Converts the JDBC 1-based index to an array slot. Index 0, or one past the count, throws
     * SqlException with SQLSTATE 07009, so every public method that takes a column rejects a bad
     * index the same way; with no columns, any index fails.
     */
    private ColumnInfo column(int index) throws SQLException {
        if (index < 1 || index > columns.length) {
            throw new SqlException("07009", "Invalid column index " + index + ".", null);
        }
        return columns[index - 1];
    }

    /** The JDBC name of a java.sql.Types code. */
    static String typeName(int type) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not know, and
            // that becomes OTHER; for example, Types.VARCHAR gives VARCHAR.
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    static boolean signedType(int type) {
        // Only the numeric types count as signed; BIT, BOOLEAN, text, date and binary codes give
        // false.
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }

    /** The Java class of the values getObject returns for a java.sql.Types code. */
    static String className(int type) {
        // TINYINT and SMALLINT map to Integer rather than to narrower classes, and any code not
        // listed, such as Types.OTHER, gives java.lang.Object.
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: return String.class.getName();
            default: return Object.class.getName();
        }
    }

    public int getColumnCount() {
        return columns.length;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return StringUtil.toBoolean(column(column).getProperty("IsAutoIncrement"), false);
    }

    /** Text compares by case; other types have no case. */
    public boolean isCaseSensitive(int column) throws SQLException {
        // Case sensitivity follows className, so CHAR through LONGNVARCHAR give true and every
        // other code, including unknown ones, gives false.
        return String.class.getName().equals(className(column(column).getType()));
    }

    /** Every column may be used in a WHERE clause; the engine filters what the API does not. */
    public boolean isSearchable(int column) throws SQLException {
        // Called only for its index check, so a bad index still throws before the constant answer.
        column(column);
        return true;
    }

    /** No column type of the schemas holds money amounts. */
    public boolean isCurrency(int column) throws SQLException {
        column(column);
        return false;
    }

    public int isNullable(int column) throws SQLException {
        // Never reports columnNullableUnknown; the record's flag picks one of the other two
        // constants.
        return column(column).isNullable() ? columnNullable : columnNoNulls;
    }

    public boolean isSigned(int column) throws SQLException {
        return signedType(column(column).getType());
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return column(column).getColumnSize();
    }

    public String getColumnLabel(int column) throws SQLException {
        // Label and name both come from the record's name.
        return column(column).getName();
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).getName();
    }

    public String getSchemaName(int column) throws SQLException {
        // Passes the schema name through StringUtil.valueOrDefault with an empty-string default,
        // as getTableName and getCatalogName do with theirs.
        return StringUtil.valueOrDefault(column(column).getSchemaName(), "");
    }

    public int getPrecision(int column) throws SQLException {
        return column(column).getPrecision();
    }

    public int getScale(int column) throws SQLException {
        return column(column).getScale();
    }

    public String getTableName(int column) throws SQLException {
        return StringUtil.valueOrDefault(column(column).getTableName(), "");
    }

    public String getCatalogName(int column) throws SQLException {
        return StringUtil.valueOrDefault(column(column).getCatalogName(), "");
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).getType();
    }

    public String getColumnTypeName(int column) throws SQLException {
        return typeName(column(column).getType());
    }

    public boolean isReadOnly(int column) throws SQLException {
        return column(column).isReadOnly();
    }

    public boolean isWritable(int column) throws SQLException {
        return !column(column).isReadOnly();
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        // Gives the same answer as isWritable: any column not marked read-only counts as
        // definitely writable.
        return isWritable(column);
    }

    public String getColumnClassName(int column) throws SQLException {
        return className(column(column).getType());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; there is no delegate, so any interface this
        // class does not implement throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SqlException("The metadata does not wrap " + iface.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
