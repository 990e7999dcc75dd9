package IxreNex;

import java.util.List;

/**
 * A node of a WHERE condition: a left operand, an operator and a right operand. A comparison
 * holds a FilterOperator between a column and a value; AND/OR hold a LogicalOp between two
 * conditions. Renders as SQL through toString.
 */
public class Condition implements Props {
    private final Object left;
    private final Enum<?> operator;
    private final Object right;

    public Condition(Object left, Enum<?> operator, Object right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Object getLeft() {
        return left;
    }

    public Enum<?> getOperator() {
        return operator;
    }

    public Object getRight() {
        return right;
    }

    @Override
    public String getValue(String name) {
        // AND searches left and then right, and the first value found wins, so (a = 1 AND b =
        // 2).getValue("B") gives "2". OR gets null from equalValue.
        if (operator == LogicalOp.And) {
            String value = valueOf(left, name);
            return value != null ? value : valueOf(right, name);
        }
        return equalValue(name);
    }

    @Override
    public void collectValues(String name, List<String> values) {
        // Unlike getValue, OR is walked too: (a = 1 OR a = 2) collects 1 and 2.
        if (operator == LogicalOp.And || operator == LogicalOp.Or) {
            if (left instanceof Condition) {
                ((Condition) left).collectValues(name, values);
            }
            if (right instanceof Condition) {
                ((Condition) right).collectValues(name, values);
            }
        } else {
            String value = equalValue(name);
            if (value != null) {
                values.add(value);
            }
        }
    }

    private static String valueOf(Object node, String name) {
        return node instanceof Condition ? ((Condition) node).getValue(name) : null;
    }

    /** The value of "name = literal" (either way round) when this node is that comparison. */
    private String equalValue(String name) {
        if (operator != FilterOperator.EQUAL) {
            return null;
        }
        // The column may stand on either side, so 1 = a matches like a = 1; a literal holding null
        // gives null.
        Object column = left instanceof ColumnRef ? left : right;
        Object value = left instanceof ColumnRef ? right : left;
        if (column instanceof ColumnRef && value instanceof LiteralValue
                && StringUtil.equalsIgnoreCase(((ColumnRef) column).getName(), name)) {
            Object v = ((LiteralValue) value).getValue();
            return v == null ? null : String.valueOf(v);
        }
        return null;
    }

    @Override
    public String toString() {
        if (operator instanceof LogicalOp) {
            // Each logical node adds its own parentheses, so nested conditions keep their grouping
            // when rendered.
            return "(" + left + " " + operator + " " + right + ")";
        }
        return left + " " + operator + " " + right;
    }
}
