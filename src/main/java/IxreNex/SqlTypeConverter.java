/*
 * Static helpers that turn row or driver values into JDBC types: timestamps, dates, times, UUIDs,
 * arrays, bytes and strings. adjustForType wraps dates and byte arrays and sets a DateTime's mode
 * for a SQL type. Most conversions return null for null input, and for types they do not recognize
 * they return a fixed value or null. toSqlArray applies the single-value converters to each
 * element according to the column's type.
 */
package IxreNex;

import java.io.ByteArrayInputStream;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class SqlTypeConverter {
    public static Timestamp toTimestamp(Object obj) throws SqlException {
        if (obj == null) {
            return null;
        } else if (obj instanceof DateTime) {
            DateTime dt = ((DateTime) obj);
            // The Timestamp is built from whole milliseconds, then setNanos restores the
            // DateTime's full fractional second.
            Timestamp ts = new Timestamp(dt.toDate().getTime());
            ts.setNanos(dt.getNanos());
            return ts;
        } else if (obj instanceof Timestamp) {
            return (Timestamp) obj;
        } else if (obj instanceof Date) {
            return new Timestamp(((Date) obj).getTime());
        } else {
            // The deprecated constructor counts years from 1900 and months from 0, so an
            // unrecognized type yields 1901-02-01 00:00:00.
            return new Timestamp(1, 1, 1, 0, 0, 0, 0);
        }
    }

    public static java.sql.Date toSqlDate(Object obj) throws SqlException {
        if (obj == null) {
            return null;
        } else if (obj instanceof DateTime) {
            return new java.sql.Date(((DateTime) obj).toDate().getTime());
        } else if (obj instanceof java.sql.Date) {
            return (java.sql.Date) obj;
        } else if (obj instanceof Date) {
            return new java.sql.Date(((Date) obj).getTime());
        } else {
            // Unrecognized types become the epoch, 1970-01-01 UTC.
            return new java.sql.Date(0);
        }
    }

    public static Time toSqlTime(Object obj) throws SqlException {
        if (obj == null) {
            return null;
        } else if (obj instanceof DateTime) {
            // ticks are counted in 100 ns units; the constant is the tick count at 1970-01-01
            return new Time((((DateTime) obj).getTicks() - 621355968000000000L) / 10000);
        } else if (obj instanceof TimeValue) {
            return ((TimeValue) obj).toTime();
        } else if (obj instanceof Time) {
            return (Time) obj;
        } else if (obj instanceof Date) {
            return new Time(((Date) obj).getTime());
        } else {
            return new Time(0);
        }
    }

    public static UUID toUuid(Object obj) throws SqlException {
        if (obj == null) {
            return null;
        } else if (obj instanceof byte[] && ((byte[]) obj).length == 16) {
            // A 16-byte array is read big-endian: bytes 0-7 form the high half and bytes 8-15 the
            // low half. Each byte is sign-extended when widened to long, so the mask keeps only
            // its own eight bits; byte 0xFF widens to -1, and masking with 0xFF restores 255.
            byte[] b = (byte[]) obj;

            long msb = ((long) b[0] << 56) & 0xFF00000000000000L |
                    ((long) b[1] << 48) & 0xFF000000000000L |
                    ((long) b[2] << 40) & 0xFF0000000000L |
                    ((long) b[3] << 32) & 0xFF00000000L |
                    ((long) b[4] << 24) & 0xFF000000L |
                    ((long) b[5] << 16) & 0xFF0000L |
                    ((long) b[6] << 8) & 0xFF00L |
                    ((long) b[7]) & 0xFFL;

            long lsb = ((long) b[8] << 56) & 0xFF00000000000000L |
                    ((long) b[9] << 48) & 0xFF000000000000L |
                    ((long) b[10] << 40) & 0xFF0000000000L |
                    ((long) b[11] << 32) & 0xFF00000000L |
                    ((long) b[12] << 24) & 0xFF000000L |
                    ((long) b[13] << 16) & 0xFF0000L |
                    ((long) b[14] << 8) & 0xFF00L |
                    ((long) b[15]) & 0xFFL;

            return new UUID(msb, lsb);
        } else if (obj instanceof String) {
            // UUID.fromString throws IllegalArgumentException for text not in UUID form; arrays of
            // another length and other types return null.
            return UUID.fromString((String) obj);
        } else {
            return null;
        }
    }

    public static Array toSqlArray(RowSource recordSet, String columnName) throws SqlException {
        try {
            ColumnInfo columnInfo = recordSet.getColumnInfo();
            List<?> values = recordSet.getValues(columnName);

            List<Object> newData = new ArrayList<Object>();

            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                Object v = value;

                // Values are converted by the column's type, not by each value's own class; values
                // under other types are added unchanged.
                switch (columnInfo.getType()) {
                    case Types.DATE:
                        v = SqlTypeConverter.toSqlDate(value);
                        break;
                    case Types.TIME:
                        v = SqlTypeConverter.toSqlTime(value);
                        break;
                    case Types.TIMESTAMP:
                        v = SqlTypeConverter.toTimestamp(value);
                        break;
                    case 66647:
                        // Values that are already a UUID are kept; others go through toUuid, which
                        // can return null.
                        if (!(value instanceof java.util.UUID)) {
                            v = SqlTypeConverter.toUuid(value);
                        }
                        break;
                }

                newData.add(v);
            }

            String baseType = columnInfo.getAttribute("SystemDataType");

            return new SqlArrayImpl(columnInfo.getType(), baseType, newData);
        } catch (Exception ex) {
            throw new SqlException("", ex.getMessage(), ex);
        }
    }

    public static byte[] toBytes(Object value) throws SQLException {
        byte[] data = null;

        // Null and the empty string both yield null rather than an empty array.
        if ((value == null) || value.equals("")) {
            return null;
        }

        if (value instanceof byte[]) {
            // A byte array is returned as the same instance; any other value is parsed from its
            // toString form.
            data = (byte[]) value;
        } else {
            data = BinaryCodec.parse(value.toString());
        }

        return data;
    }

    public static String toStringValue(Object val) throws SqlException {
        if (val == null) {
            return null;
        } else if (val instanceof String) {
            return (String) val;
        } else {
            return String.valueOf(val);
        }
    }

    public static Object adjustForType(int sqlType, Object data, boolean convertToDateTime) {
        // java.sql.Timestamp, java.sql.Date and java.sql.Time extend java.util.Date, so they are
        // wrapped in a DateTime as well. LocalDateTime is converted only when convertToDateTime is
        // true.
        if (data instanceof Date) {
            data = new DateTime((Date) data);
        } else if (data instanceof byte[]) {
            data = new ByteArrayInputStream((byte[]) data);
        } else if (data instanceof LocalDateTime && convertToDateTime) {
            data = LocalDateTimeConverter.toDateTime((LocalDateTime) data);
        }

        // The mode is set only for the TIMESTAMP, DATE and TIME types, to 0, 1 and 2; other SQL
        // types leave the DateTime's mode unchanged.
        if (data instanceof DateTime) {
            if (Types.TIMESTAMP == sqlType) {
                ((DateTime) data).setMode(0);
            } else if (Types.DATE == sqlType) {
                ((DateTime) data).setMode(1);
            } else if (Types.TIME == sqlType) {
                ((DateTime) data).setMode(2);
            }
        }
        return data;
    }
}
