package IxreNex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts values between the engine's types. Functions use it as their converter and
 * formatter; toStringValue is the static form on a shared instance.
 */
public class TypeConverter {
    /** The shared instance. */
    public static final TypeConverter DEFAULT = new TypeConverter();

    /**
     * A static shortcut to DEFAULT.toText for callers that hold no converter.
     */
    public static String toStringValue(Object value, String defaultValue) {
        return DEFAULT.toText(value, defaultValue);
    }

    /** The text of a value (a BigDecimal without exponent); null gives defaultValue. */
    public String toText(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // toPlainString keeps digits without an exponent: new BigDecimal("1E+3") gives "1000", not
        // "1E+3".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /** A DateTime from a DateTime, java.util.Date or date text; null gives defaultValue. */
    public DateTime toDateTime(Object value, DateTime defaultValue) throws SqlException {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof DateTime) {
            return (DateTime) value;
        }
        if (value instanceof Date) {
            return new DateTime((Date) value);
        }
        // Any other type is read from its text by DateTime.parse.
        return DateTime.parse(value.toString(), false, true);
    }

    /** An int from a number or whole-number text; null or blank text gives defaultValue. */
    public int toInt(Object value, int defaultValue) throws SqlException {
        if (value instanceof Number) {
            // intValue drops any fraction without a range check: 3.9 gives 3.
            return ((Number) value).intValue();
        }
        String text = toText(value, "").trim();
        if (text.isEmpty()) {
            return defaultValue;
        }
        try {
            // intValueExact refuses a fraction or an out-of-range value: "2.0" gives 2, while
            // "2.5" and "3000000000" raise the error.
            return new BigDecimal(text).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new SqlException("The value [" + text + "] is not an integer.", e);
        }
    }

    /**
     * Converts to the Java value of a java.sql.Types code; DECIMAL and NUMERIC are rounded to the
     * scale. Null gives defaultValue; other types give the value as it is.
     */
    public Object convert(Object value, int sqlType, int scale, Object defaultValue) throws SqlException {
        if (value == null) {
            return defaultValue;
        }
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                // Blank text gives 0 here, not defaultValue; text that is not a whole number
                // raises an error.
                return toInt(value, 0);
            case Types.BIGINT:
                // longValue drops the fraction and keeps only the low 64 bits of a larger value.
                return toDecimal(value).longValue();
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return toDecimal(value).doubleValue();
            case Types.DECIMAL:
            case Types.NUMERIC:
                // 2.345 at scale 2 gives 2.35; a scale beyond the value's own pads zeros, so 2.5
                // at scale 2 gives 2.50.
                return toDecimal(value).setScale(scale, RoundingMode.HALF_UP);
            case Types.BOOLEAN:
            case Types.BIT:
                // Only "true" in any case gives TRUE; "1" and "yes" give FALSE.
                return value instanceof Boolean ? value : Boolean.valueOf(toText(value, "false").trim());
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return toText(value, null);
            case Types.DATE:
            case Types.TIMESTAMP:
                return toDateTime(value, null);
            default:
                return value;
        }
    }

    /** The JDBC timestamp of a date and time. */
    public Object convert(DateTime value) {
        // getTime keeps only milliseconds; setNanos then replaces the whole fraction with the full
        // nanoseconds.
        java.sql.Timestamp ts = new java.sql.Timestamp(value.toDate().getTime());
        ts.setNanos(value.getNanos());
        return ts;
    }

    /**
     * Formats numbers with a java.text.DecimalFormat pattern and dates with a SimpleDateFormat
     * pattern in the given locale (options); other values give their text. Null gives nullText.
     */
    public String format(Object value, String pattern, Locale options, String nullText) {
        if (value == null) {
            return nullText;
        }
        Locale locale = options == null ? Locale.getDefault() : options;
        if (value instanceof Number) {
            // The symbols follow the locale, so the decimal separator is a comma under
            // Locale.GERMANY.
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value);
        }
        if (value instanceof DateTime) {
            // A DateTime is turned into a java.util.Date so that the SimpleDateFormat branch below
            // handles both.
            value = ((DateTime) value).toDate();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(pattern, locale).format((Date) value);
        }
        return toText(value, nullText);
    }

    private BigDecimal toDecimal(Object value) throws SqlException {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Other Numbers go through their text, so a Double 0.1 gives 0.1 and not its binary
            // expansion; text such as "NaN" raises the error.
            return value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(toText(value, "").trim());
        } catch (NumberFormatException e) {
            throw new SqlException("The value [" + value + "] is not a number.", e);
        }
    }
}
