package IxreNex;

/** The row a function tree is evaluated for: its column values in column order. */
public class EvalInput {
    private final Object[] values;

    public EvalInput(Object... values) {
        // The array is kept, not copied; an array passed in stays shared with the caller.
        this.values = values;
    }

    public Object getValue(int column) {
        return values[column];
    }
}
