/*
 * Negates one condition: the operand is kept on the right of a Condition with no left side, under
 * LogicalOp.Not.
 */
package IxreNex;

/** A negated condition: NOT (operand). */
public class UnaryCondition extends Condition {
    public UnaryCondition(Condition operand) {
        super(null, LogicalOp.Not, operand);
    }

    public Condition getOperand() {
        return (Condition) getRight();
    }

    @Override
    public String toString() {
        return "NOT (" + getOperand() + ")";
    }
}
