package IxreNex;

/** Where log entries of a script go, tagged with the request they belong to. */
public interface LogTarget {
    /** Sends the entry; level is "info", "error" or "warning". */
    void log(String requestId, String level, String message);
}
