package IxreNex;

import java.util.List;

/**
 * Runs a name resolver over a statement and the subqueries of its derived tables, then tells
 * the handlers. Errors of the resolver chain are collected, not thrown.
 */
final class NameRewriter {
    private final NameResolver resolver;
    private final List<Exception> errors;

    NameRewriter(NameResolver resolver, List<Exception> errors) {
        this.resolver = resolver;
        this.errors = errors;
    }

    void apply(Session s, SyntaxNode root, EventHandlers evHandlers) {
        try {
            // Any failure is recorded, the handlers are not told, and nothing is thrown to the
            // caller.
            resolve(s);
        } catch (Exception e) {
            errors.add(e);
            return;
        }
        if (evHandlers != null) {
            evHandlers.onRewrite(root, s);
        }
    }

    /**
     * Derived tables are resolved first, depth first, so a subquery has its names before the
     * statement that uses it.
     */
    private void resolve(Session s) throws Exception {
        for (DateParser table : s.getTables()) {
            if (table.isDerived()) {
                resolve(table.getQuery());
            }
        }
        resolver.run(s, null, null);
    }
}
