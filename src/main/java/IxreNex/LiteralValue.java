package IxreNex;

/** A literal value or a named parameter (@name) of a SQL statement. */
public class LiteralValue extends Expression {
    private final ValueType type;
    private final Object value;

    public LiteralValue(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** A literal from its SQL text: "@name" is a parameter, anything else a string. */
    public LiteralValue(String text) {
        this(text != null && text.startsWith("@") ? ValueType.PARAMETER : ValueType.STRING, text);
    }

    public ValueType getType() {
        return type;
    }

    /** The value; for a parameter, its @name. */
    public Object getValue() {
        return value;
    }

    /** A literal is constant; a parameter takes its value when the statement runs. */
    @Override
    public boolean isConstant() {
        return type != ValueType.PARAMETER;
    }

    /** The value; a parameter not bound yet gives its @name. */
    @Override
    public Object evaluate(Object row) {
        return value;
    }

    /** The literal as written in SQL: strings quoted with '' for a quote, parameters as @name. */
    @Override
    public String toString() {
        if (value == null) {
            return "NULL";
        }
        if (type == ValueType.PARAMETER) {
            return String.valueOf(value);
        }
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
