/*
 * Narrows the left, right and operator that Condition stores to the AND/OR types by casting, so
 * callers get Condition and LogicalOp without casting themselves.
 */
package IxreNex;

/** Two conditions joined by AND or OR. */
public class BinaryCondition extends Condition {
    public BinaryCondition(Condition left, LogicalOp operator, Condition right) {
        super(left, operator, right);
    }

    @Override
    public Condition getLeft() {
        return (Condition) super.getLeft();
    }

    @Override
    public Condition getRight() {
        return (Condition) super.getRight();
    }

    @Override
    public LogicalOp getOperator() {
        return (LogicalOp) super.getOperator();
    }
}
