package IxreNex;

import java.util.List;

/** Builds one condition out of several. */
final class Conditions {
    private Conditions() {
    }

    /**
     * Joins the items left to right with the operator: ((a op b) op c). Two conditions are
     * joined as a BinaryCondition, other items (e.g. a table) as a plain Condition node. A single
     * item is returned as it is.
     */
    static Object combine(List<?> items, LogicalOp operator) {
        // An empty list throws IndexOutOfBoundsException here, and a single item is returned
        // without wrapping.
        Object result = items.get(0);
        for (int i = 1; i < items.size(); i++) {
            Object next = items.get(i);
            // Only two conditions become a BinaryCondition. For example, [a, b, c] gives ((a op b)
            // op c).
            if (result instanceof Condition && next instanceof Condition) {
                result = new BinaryCondition((Condition) result, operator, (Condition) next);
            } else {
                result = new Condition(result, operator, next);
            }
        }
        return result;
    }
}
