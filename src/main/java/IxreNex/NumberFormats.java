package IxreNex;

import java.sql.Types;

/** Maps the driver's data type names to java.sql.Types codes and classifies numeric codes. */
public final class NumberFormats {
    private NumberFormats() {
    }

    /** The java.sql.Types code of a type name; an unknown or missing name is VARCHAR. */
    public static int toSqlType(String typeName) {
        // This delegates to ColumnInfo, so both classes map type names the same way.
        return ColumnInfo.toSqlType(typeName);
    }

    /** True for the codes of numbers with a fraction part. */
    public static boolean isDecimal(int sqlType) {
        // FLOAT, REAL and DOUBLE count as fractional along with DECIMAL and NUMERIC; a code in
        // neither set, such as VARCHAR, is false for both tests.
        return sqlType == Types.DECIMAL || sqlType == Types.NUMERIC || sqlType == Types.DOUBLE
                || sqlType == Types.FLOAT || sqlType == Types.REAL;
    }

    /** True for the codes of whole numbers. */
    public static boolean isInteger(int sqlType) {
        // BIT and BOOLEAN are not counted as whole numbers.
        return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER
                || sqlType == Types.BIGINT;
    }
}
