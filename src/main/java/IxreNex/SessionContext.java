package IxreNex;

/** Resources held for reading a result, released when the reader closes. */
interface SessionContext {
    /**
     * Frees what the context holds when its reader closes, and may throw.
     */
    void release() throws Exception;
}
