package IxreNex;

/**
 * Receives the records of a response a command requested. A piped run calls onRow, a plain run
 * calls processRow; a receiver that reads elements (column lists) takes them as processColumnElement.
 */
public interface ConnectionAware {
    default void onRow(PropertyBag row) throws SqlException {
        // By default all three entry points end in processColumnElement, which throws, so a
        // receiver must override at least one of them.
        processRow(row);
    }

    default void processRow(PropertyBag row) throws SqlException {
        // A row is passed on as an element, so a receiver that overrides only processColumnElement
        // gets rows too.
        processColumnElement(row);
    }

    default void processColumnElement(JsonNode element) throws SqlException {
        // Any record that reaches this method without an override fails here, naming the
        // receiver's class.
        throw ErrorFactory2.create("The '{0}' handler takes no response elements.", getClass().getSimpleName());
    }

    /**
     * Text of rows the receiver holds for the caller to read itself; null when its rows arrive
     * through the callbacks above.
     */
    default String scanRowValues() {
        return null;
    }
}
