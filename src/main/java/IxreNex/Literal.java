package IxreNex;

/** Another name for LiteralValue. */
public class Literal extends LiteralValue {
    public Literal(ValueType type, Object value) {
        super(type, value);
    }

    public Literal(String text) {
        super(text);
    }
}
