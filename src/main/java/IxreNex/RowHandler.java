package IxreNex;

/**
 * One link of a chain of handlers over response rows: each does its work on the row and passes it
 * to the next. A handler that empties a row drops it; the rest of the chain does not see it.
 */
public abstract class RowHandler {
    protected final RowHandler next;

    protected RowHandler(RowHandler next) {
        this.next = next;
    }

    public void onRow(PropertyBag row) throws SqlException {
        handle(row);
        // Checked after handle, so a row this handler empties is not passed on. The last link has
        // a null next.
        if (next != null && !row.keys().isEmpty()) {
            next.onRow(row);
        }
    }

    protected abstract void handle(PropertyBag row) throws SqlException;
}
