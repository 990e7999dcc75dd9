package IxreNex;

/** A typed value, as operators and constant expressions hand values on. */
public class CellData {
    private final CellType type;
    private final Object value;

    public CellData(CellType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public CellType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; NULL gives defaultValue. */
    public String asString(String defaultValue) {
        // Always converts through the shared TypeConverter.DEFAULT, whatever the cell's type.
        return TypeConverter.DEFAULT.toText(value, defaultValue);
    }
}
