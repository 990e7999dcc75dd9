package IxreNex;

/** The type of a literal or operand value. */
public enum ValueType {
    /**
     * A PARAMETER's actual type is known only when the statement runs.
     */
    STRING,
    DATETIME,
    NUMBER,
    BOOLEAN,
    /** A named parameter (@name) whose value is given when the statement runs. */
    PARAMETER
}
