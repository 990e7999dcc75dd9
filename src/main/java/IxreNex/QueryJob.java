package IxreNex;

/** The running of one statement; a cursor checks it to stop when the statement is cancelled. */
public class QueryJob {
    /**
     * Volatile so that a cancel from another thread is seen by the thread reading the cursor.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
