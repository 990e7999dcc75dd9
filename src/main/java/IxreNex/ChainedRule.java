package IxreNex;

import java.util.List;

/** A rewrite rule over a statement, followed by its parent rule when run as a chain. */
abstract class ChainedRule {
    /**
     * Null ends the chain.
     */
    private final ChainedRule parent;
    protected final List<Exception> errors;

    protected ChainedRule(ChainedRule parent, List<Exception> errors) {
        this.parent = parent;
        this.errors = errors;
    }

    public abstract void apply(Session query, Catalog catalog, ReplacementSet replacement) throws Exception;

    /** Applies this rule, then the parent rule and the rest of the chain. */
    public void run(Session query, Catalog catalog, ReplacementSet replacement) throws Exception {
        // This rule runs before its parent, so each rule sees the statement as the rules below it
        // left it; an exception stops the rest of the chain.
        apply(query, catalog, replacement);
        if (parent != null) {
            parent.run(query, catalog, replacement);
        }
    }
}
