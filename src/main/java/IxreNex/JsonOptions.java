package IxreNex;

/**
 * How a JsonBuilder writes a value; each option is the CellFormat that JsonWriter.putTyped takes.
 */
public final class JsonOptions {
    /** A text value such as a name, title or type, written as a JSON string. */
    public static final int TYPE = CellFormat.STRING;
    /** A position, written as a bare number. */
    public static final int INDEX = CellFormat.INTEGER;

    private JsonOptions() {
    }
}
