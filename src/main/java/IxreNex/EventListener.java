package IxreNex;

/**
 * Receives the events of a key store: one per entry read (with its index and the entry count), one
 * per entry added, and status messages.
 */
public interface EventListener {
    /** An entry read from the store: its encoding, alias, algorithm and description. */
    void onEvent(byte[] buf, String label, String algorithm, String description, int index, int count);

    /** An entry added to the store, and whether that worked. */
    void onEvent(byte[] buf, String label, String algorithm, String description, boolean succeeded);

    /** A status message with its code. */
    void onEvent(int code, String status, String detail);
}
