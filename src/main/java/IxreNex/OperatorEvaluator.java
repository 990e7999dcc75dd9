package IxreNex;

/**
 * Applies an operator to two cells. CONCAT joins the texts, a NULL counting as empty text (NULL
 * only when both are); the arithmetic operators give NULL when either cell is NULL, work on whole
 * numbers (Long) when both are whole, else on Doubles; DIVIDE always gives a Double.
 */
public final class OperatorEvaluator {
    private OperatorEvaluator() {
    }

    public static CellData apply(Operator op, CellData left, CellData right) throws SqlException {
        boolean leftNull = left.getType() == CellType.NULL;
        boolean rightNull = right.getType() == CellType.NULL;
        if (op == Operator.CONCAT) {
            if (leftNull && rightNull) {
                // With both sides NULL, the left cell itself is returned as the NULL result.
                return left;
            }
            // A single NULL side counts as empty text: 'a' joined with NULL gives 'a'.
            return new CellData(CellType.STRING, left.asString("") + right.asString(""));
        }
        if (leftNull || rightNull) {
            return new CellData(CellType.NULL, null);
        }
        Number a = toNumber(left);
        Number b = toNumber(right);
        // Long arithmetic is used only when both are Long. 2 + 1.5 gives the Double 3.5, and the
        // text "3" counts as whole.
        boolean whole = a instanceof Long && b instanceof Long;
        switch (op) {
            case PLUS:
                // Whole results wrap around on overflow, as Java long arithmetic does.
                return whole ? integer(a.longValue() + b.longValue()) : number(a.doubleValue() + b.doubleValue());
            case MINUS:
                return whole ? integer(a.longValue() - b.longValue()) : number(a.doubleValue() - b.doubleValue());
            case MULTIPLY:
                return whole ? integer(a.longValue() * b.longValue()) : number(a.doubleValue() * b.doubleValue());
            case DIVIDE:
                // Division always gives a Double, so 7 / 2 is 3.5, not 3. A zero divisor fails
                // whether it is whole or not.
                checkDivisor(b);
                return number(a.doubleValue() / b.doubleValue());
            case MODULUS:
                checkDivisor(b);
                // The result takes the sign of the dividend, as Java's % does: -7 % 3 gives -1.
                return whole ? integer(a.longValue() % b.longValue()) : number(a.doubleValue() % b.doubleValue());
            default:
                // Only BitwiseAND reaches this branch; fractional operands fail rather than being
                // truncated.
                if (!whole) {
                    throw FunctionErrors.create("Function", FunctionErrors.format("The operator & needs whole numbers."));
                }
                return integer(a.longValue() & b.longValue());
        }
    }

    private static CellData integer(long value) {
        return new CellData(CellType.INTEGER, value);
    }

    private static CellData number(double value) {
        return new CellData(CellType.NUMBER, value);
    }

    private static void checkDivisor(Number b) throws SqlException {
        if (b.doubleValue() == 0) {
            throw FunctionErrors.create("Function", FunctionErrors.format("Division by zero."));
        }
    }

    /** The number of a cell: a Long when whole, else a Double; text is read as a number. */
    private static Number toNumber(CellData cell) throws SqlException {
        if (cell.getType() == CellType.INTEGER) {
            // This assumes INTEGER cells hold a Long and NUMBER cells a Double.
            return (Long) cell.getValue();
        }
        if (cell.getType() == CellType.NUMBER) {
            return (Double) cell.getValue();
        }
        String text = cell.asString("").trim();
        try {
            // Only an optional sign and digits count as whole, so "2.0" and "1e3" are read as
            // Double. Digits beyond the long range, and empty text, end in the not-numeric error.
            if (text.matches("[-+]?\\d+")) {
                return Long.valueOf(text);
            }
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            throw FunctionErrors.create("Function", FunctionErrors.format("The value {0} is not a numeric.", text));
        }
    }
}
