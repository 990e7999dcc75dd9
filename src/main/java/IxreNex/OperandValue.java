package IxreNex;

/** The value of an operand with its type. */
public class OperandValue {
    private final ValueType type;
    private final Object value;

    /**
     * Both are kept as given; the type is not checked against the value.
     */
    public OperandValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
