/*
 * Wraps a Java value in a CellData, choosing the CellType by testing the value's class in a fixed
 * order, with null giving a NULL cell.
 */
package IxreNex;

import java.util.Date;

/** Makes typed cells from Java values. */
public final class CellDataFactory {
    private CellDataFactory() {
    }

    /** Whole numbers become INTEGER (a Long), other numbers NUMBER (a Double). */
    public static CellData fromObject(Object value) {
        if (value == null) {
            return new CellData(CellType.NULL, null);
        }
        // The integral boxes are tested before Number, so Integer 5 becomes INTEGER 5L, while
        // Float 1.5f falls through to NUMBER 1.5; BigInteger and BigDecimal also become doubles.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new CellData(CellType.INTEGER, ((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new CellData(CellType.NUMBER, ((Number) value).doubleValue());
        }
        if (value instanceof String) {
            return new CellData(CellType.STRING, value);
        }
        if (value instanceof Boolean) {
            return new CellData(CellType.BOOLEAN, value);
        }
        if (value instanceof DateTime) {
            return new CellData(CellType.DATETIME, value);
        }
        // Any java.util.Date, including its java.sql subclasses, is wrapped in a new DateTime.
        if (value instanceof Date) {
            return new CellData(CellType.DATETIME, new DateTime((Date) value));
        }
        return new CellData(CellType.OBJECT, value);
    }
}
