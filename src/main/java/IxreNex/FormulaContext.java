package IxreNex;

/** The formula being evaluated, as the owner of its operands. */
public interface FormulaContext extends ConditionalExpression {
}
