package IxreNex;

/**
 * A node of a parsed formula, evaluated on the text values of a row. The size is the length of
 * the formula text the node was read from. In boolean mode text values "true" and "false" are
 * operands of the logical operators.
 */
abstract class FormulaNode {
    private final int size;
    /**
     * Off until setBooleanMode is called.
     */
    private boolean booleanMode;

    protected FormulaNode(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    protected abstract Object evaluate(String[] rowValues) throws FormulaException;

    /** The number of row values the node reads. */
    public abstract int getArgCount();

    public boolean isBooleanMode() {
        return booleanMode;
    }

    public void setBooleanMode(boolean booleanMode) {
        this.booleanMode = booleanMode;
    }

    /** Whether the value is a number or text that reads as one. */
    protected static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                // Surrounding blanks are ignored, so " 12 " counts as numeric; "NaN", "Infinity"
                // and "1e3" also parse.
                Double.parseDouble(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    protected static double toDouble(Object value) throws FormulaException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            // Anything that is not a Number is read through its text, so null becomes "null" and
            // fails.
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new FormulaException("The value " + value + " is not a number.");
        }
    }
}
