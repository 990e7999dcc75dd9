/*
 * Hands each query straight to the QueryDelegate given at construction and lets whatever it throws
 * pass through.
 */
package IxreNex;

/** Runs queries through a delegate. */
final class DelegateQueryRunner {
    private final QueryDelegate delegate;

    DelegateQueryRunner(QueryDelegate delegate) {
        this.delegate = delegate;
    }

    void run(Query query) throws Exception {
        delegate.execute(query);
    }
}
