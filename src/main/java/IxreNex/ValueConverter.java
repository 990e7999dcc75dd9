/*
 * Turns raw cursor cell values into the Java object that a java.sql.Types code asks for. The
 * public convert passes null through, hands other values to the package-level convert, and rewraps
 * any RuntimeException as a SqlException with state 22018 that names the column. The switch covers
 * text, boolean, integer, floating, decimal, date, time and binary codes, and unknown codes return
 * the value unchanged. Numbers go through toNumber as BigDecimal, and date or time text goes
 * through parseText.
 */
package IxreNex;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;

/** Converts the raw cell values of a cursor to the Java type of a java.sql.Types code. */
public final class ValueConverter {
    /** Cursor position before the first row. */
    public static final int BEFORE_FIRST = -1;

    private ValueConverter() {
    }

    /**
     * Converts the value of the given column to outputType; values that do not convert raise an
     * error naming the column.
     */
    public static Object convert(Object value, int column, int outputType, ColumnInfo[] columns,
                                 FormatContext ctx) throws SqlException {
        if (value == null) {
            return null;
        }
        try {
            return convert(value, outputType, ctx);
        } catch (RuntimeException e) {
            // Falls back to the index's text when no column array is given or the index is past
            // its end.
            String name = columns != null && column < columns.length ? columns[column].getName() : String.valueOf(column);
            throw new SqlException("22018", "Cannot convert the value '" + value + "' of column " + name
                    + " to SQL type " + outputType + ".", e);
        }
    }

    /**
     * Parse failures leave this method as runtime exceptions, so only the public overload reports
     * them with the column name.
     */
    static Object convert(Object value, int outputType, FormatContext ctx) throws SqlException {
        switch (outputType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                // Byte arrays become lowercase hex, so {0x0A, 0xFF} gives "0aff"; every other
                // value uses toString.
                return value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value.toString();
            case Types.BIT: case Types.BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    // Any nonzero number is true, so 0.5 gives true and 0 gives false.
                    return ((Number) value).doubleValue() != 0;
                }
                String s = value.toString().trim();
                // Text other than true, yes or 1 gives false instead of an error, so "no" and "2"
                // both give false.
                return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                // intValue drops the fraction toward zero, so "3.9" gives 3 and "-3.9" gives -3;
                // TINYINT and SMALLINT also get an Integer.
                return value instanceof Integer ? value : toNumber(value).intValue();
            case Types.BIGINT:
                return value instanceof Long ? value : toNumber(value).longValue();
            case Types.REAL:
                return toNumber(value).floatValue();
            case Types.FLOAT: case Types.DOUBLE:
                return value instanceof Double ? value : toNumber(value).doubleValue();
            case Types.DECIMAL: case Types.NUMERIC:
                return toNumber(value);
            case Types.DATE:
                return value instanceof String ? new java.sql.Date(parseText((String) value, ctx).getTime())
                        : SqlTypeConverter.toSqlDate(value);
            case Types.TIME:
                return value instanceof String ? new java.sql.Time(parseText((String) value, ctx).getTime())
                        : SqlTypeConverter.toSqlTime(value);
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                // The offset-aware code also yields a plain Timestamp in the context's local time.
                return value instanceof String ? parseText((String) value, ctx) : SqlTypeConverter.toTimestamp(value);
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                try {
                    return SqlTypeConverter.toBytes(value);
                } catch (java.sql.SQLException e) {
                    // Rewraps the JDBC exception so that only SqlException is declared to callers.
                    throw new SqlException(e.getMessage(), e);
                }
            default:
                return value;
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // A Float is widened to double first, so 0.1f becomes 0.10000000149011612, while a Double
        // 0.1 stays 0.1.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Text is trimmed first; non-numeric text throws NumberFormatException, which the public
        // convert reports as 22018.
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Reads ISO text (a date, a time, a date-time with or without offset, or the JDBC escape
     * form); text with an offset is moved to the zone of the context.
     */
    private static Timestamp parseText(String text, FormatContext ctx) {
        String s = text.trim();
        try {
            // With offset text, 10:00+02:00 becomes 08:00 local when the context zone is UTC;
            // without a context the system zone is used.
            return Timestamp.valueOf(OffsetDateTime.parse(s)
                    .atZoneSameInstant(ctx != null ? ctx.getZone() : java.time.ZoneId.systemDefault())
                    .toLocalDateTime());
        } catch (DateTimeParseException e) {
            // not a date-time with offset
        }
        // Text of at most ten characters with a dash after its first character is a plain date at
        // midnight.
        if (s.length() <= 10 && s.indexOf('-') > 0) {
            return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
        }
        if (s.indexOf('-') < 0) {
            // Text without a dash is a time alone, set on the epoch day.
            return Timestamp.valueOf(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1)));
        }
        // Replacing spaces with T lets the JDBC escape form parse as an ISO date-time.
        return Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
    }
}
