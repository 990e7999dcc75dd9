/*
 * Models a comparison condition whose operator is always a FilterOperator, so getOperator narrows
 * the inherited operator and getOperatorText can read its SQL text. IS NULL renders without the
 * right operand, IN renders the right operand as a comma-separated list, and every other operator
 * renders as the base condition does.
 */
package IxreNex;

/** A condition comparing two operands, usually a column and a value. */
public class Comparison extends Condition {
    public Comparison(Object left, FilterOperator operator, Object right) {
        super(left, operator, right);
    }

    @Override
    public FilterOperator getOperator() {
        return (FilterOperator) super.getOperator();
    }

    /** The operator as written in SQL, e.g. "=". */
    public String getOperatorText() {
        return getOperator().getText();
    }

    @Override
    public String toString() {
        if (getOperator() == FilterOperator.IS_NULL) {
            return getLeft() + " IS NULL";
        }
        if (getOperator() == FilterOperator.IN) {
            StringBuilder b = new StringBuilder();
            // For IN the right operand must be a java.util.List, or the cast fails; with left a
            // and items 1 and 2 this yields "a IN (1, 2)".
            for (Object item : (java.util.List<?>) getRight()) {
                b.append(b.length() == 0 ? "" : ", ").append(item);
            }
            return getLeft() + " IN (" + b + ")";
        }
        return super.toString();
    }
}
