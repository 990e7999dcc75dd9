package IxreNex;

/** A value with the entry it belongs to and the kind of value it is. */
public class ValueEntry {
    private final Object value;
    private final Object entry;
    private int kind;

    public ValueEntry(Object value, Object entry) {
        this.value = value;
        this.entry = entry;
    }

    public Object getValue() {
        return value;
    }

    public Object getEntry() {
        return entry;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        // kind is 0 until set, since the constructor leaves it alone.
        this.kind = kind;
    }
}
