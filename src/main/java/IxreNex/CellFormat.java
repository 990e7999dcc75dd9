package IxreNex;

/** How a value is written into a JSON request body (see JsonWriter.putTyped). */
public final class CellFormat {
    /** A JSON string. */
    public static final int STRING = 0;
    /** true or false. */
    public static final int BOOLEAN = 1;
    /** A whole number, written bare. */
    public static final int INTEGER = 2;
    /** A number with a fraction part, written bare. */
    public static final int DECIMAL = 3;
    /** JSON text (an object or array) written as it is. */
    public static final int AGGREGATE = 4;

    /**
     * No instances. The formats are plain ints, so any int compiles where a format is expected.
     */
    private CellFormat() {
    }
}
