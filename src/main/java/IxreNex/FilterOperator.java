package IxreNex;

/** The comparison operators of a WHERE condition, with their SQL text. */
public enum FilterOperator {
    EQUAL("="),
    NOT_EQUAL("<>"),
    LESS("<"),
    LESS_OR_EQUAL("<="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    LIKE("LIKE"),
    /** The right operand is a java.util.List of operands. */
    IN("IN"),
    /** Has no right operand. */
    IS_NULL("IS NULL");

    private final String text;

    FilterOperator(String text) {
        this.text = text;
    }

    /** The operator as written in SQL, e.g. "=". */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // toString gives the SQL text, so LESS_OR_EQUAL prints as "<=" wherever the operator is
        // turned into a string.
        return text;
    }
}
