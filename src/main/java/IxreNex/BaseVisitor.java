package IxreNex;

/**
 * Visits a statement and the subqueries of its derived tables, inner ones first. By default a
 * visit is handed to the visitor this one wraps.
 */
abstract class BaseVisitor {
    private final BaseVisitor visitor;

    protected BaseVisitor(BaseVisitor visitor) {
        this.visitor = visitor;
    }

    /** Visits the subqueries of the derived tables of the statement, then the statement. */
    public void accept(Session query) throws Exception {
        // The recursion reaches the derived tables of a subquery before that subquery, so the
        // deepest statements are visited first.
        for (DateParser table : query.getTables()) {
            if (table.isDerived()) {
                accept(table.getQuery());
            }
        }
        visit(query);
    }

    protected void visit(Session query) throws Exception {
        // With no wrapped visitor, the default visit does nothing.
        if (visitor != null) {
            visitor.visit(query);
        }
    }
}
