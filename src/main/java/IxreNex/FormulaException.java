package IxreNex;

/** A formula that cannot be evaluated. */
public class FormulaException extends SqlException {
    public FormulaException(String message) {
        // Carries no cause; only the message is kept.
        super(message);
    }
}
