package IxreNex;

/** The logical operators that join or negate conditions. */
public enum LogicalOp {
    And,
    Or,
    Not;

    /** The operator as written in SQL: AND, OR, NOT. */
    @Override
    public String toString() {
        return name().toUpperCase();
    }
}
