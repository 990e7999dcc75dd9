package IxreNex;

/** The type of a literal or operand value. */
public enum ValueType {
    STRING,
    DATETIME,
    /** A named parameter (@name) whose value is given when the statement runs. */
    PARAMETER
}
