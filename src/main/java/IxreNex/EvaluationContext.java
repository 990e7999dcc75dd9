package IxreNex;

/** What function nodes are bound to before a query's rows are evaluated: the query and its sort rules. */
public class EvaluationContext extends SortRules {
    private final QueryContext query;

    public EvaluationContext(QueryContext query, boolean ignoreCase) {
        // The sort rules belong to the superclass; only the query is held here.
        super(ignoreCase);
        this.query = query;
    }

    public QueryContext getQuery() {
        return query;
    }
}
