package IxreNex;

/** Expression text that does not parse; the position (from 1) is where the parser stopped, 0 if unknown. */
public class ExpressionSyntaxException extends SqlException {
    private final int position;

    public ExpressionSyntaxException(String message, int position) {
        // The message already holds the position; the number is also kept for callers.
        super(message);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
