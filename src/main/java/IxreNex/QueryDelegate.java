package IxreNex;

/** Runs a query on behalf of a visitor. */
interface QueryDelegate {
    /**
     * Any failure of the run reaches the visitor unchanged.
     */
    void execute(Query query) throws Exception;
}
