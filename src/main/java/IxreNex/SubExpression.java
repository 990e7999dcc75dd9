package IxreNex;

import java.util.List;

/**
 * A node of a function tree, evaluated row by row after being bound to the query's
 * EvaluationContext. As an Expression its value is that of evaluate for an EvalInput row.
 */
public abstract class SubExpression extends Expression {
    /** The value for the row. */
    protected abstract Value evaluate(EvalInput row) throws Exception;

    /** The value of the row's range (its partition) for windowing. */
    public abstract Value evaluateRange(EvalInput row) throws Exception;

    public abstract void bindContext(EvaluationContext ctx) throws Exception;

    public abstract List<SubExpression> getChildren();

    /** Puts newChild in the place of oldChild; a null oldChild appends newChild. */
    public abstract void replaceChild(SubExpression oldChild, SubExpression newChild);

    @Override
    public Object evaluate(Object row) throws Exception {
        // The row must be an EvalInput, or this throws ClassCastException; a null Value gives
        // null.
        Value value = evaluate((EvalInput) row);
        return value == null ? null : value.getValue();
    }
}
