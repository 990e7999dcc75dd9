package IxreNex;

import java.sql.Types;

/**
 * An input parameter of a statement: its name (without @), value and java.sql.Types code, and the
 * column it is compared with or assigned to, when the engine knows it.
 */
public class QueryParameter {
    private final String name;
    private final Object value;
    private final int sqlType;
    /**
     * Not final: it is set after construction, once the column is known, and is null until then.
     */
    private String columnName;

    public QueryParameter(String name, Object value, int sqlType) {
        this.name = name;
        this.value = value;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /** The java.sql.Types code that fits a Java value. */
    public static int typeOf(Object value) {
        // A null has no type of its own, so it is sent as VARCHAR, like a string.
        if (value == null || value instanceof String) {
            return Types.VARCHAR;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Short and Byte widen to INTEGER; SMALLINT and TINYINT are never returned.
            return Types.INTEGER;
        } else if (value instanceof Long) {
            return Types.BIGINT;
        } else if (value instanceof Double || value instanceof Float) {
            return Types.DOUBLE;
        } else if (value instanceof java.math.BigDecimal) {
            return Types.DECIMAL;
        } else if (value instanceof Boolean) {
            return Types.BOOLEAN;
        } else if (value instanceof java.sql.Date) {
            return Types.DATE;
        } else if (value instanceof java.sql.Time) {
            return Types.TIME;
        } else if (value instanceof java.util.Date) {
            return Types.TIMESTAMP;
        } else if (value instanceof byte[]) {
            return Types.VARBINARY;
        }
        return Types.OTHER;
    }
}
