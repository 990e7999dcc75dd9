package IxreNex;

/** The result of evaluating a node of a function tree for a row. */
public class Value {
    private final Object value;

    public Value(Object value) {
        // The reference is kept as given; nothing is copied or converted.
        this.value = value;
    }

    /** The Java value; null for SQL NULL. */
    public Object getValue() {
        return value;
    }
}
