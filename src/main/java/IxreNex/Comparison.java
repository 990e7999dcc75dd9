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
}
