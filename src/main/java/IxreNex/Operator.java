package IxreNex;

/** The binary operators of expressions. */
public enum Operator {
    /**
     * OperatorEvaluator handles BitwiseAND in its default branch, so any constant added here would
     * land there too.
     */
    CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, BitwiseAND
}
