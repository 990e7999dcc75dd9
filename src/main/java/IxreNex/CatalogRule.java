package IxreNex;

import java.util.List;

/** A rewrite rule that looks at the catalog and applies only to some statements. */
abstract class CatalogRule {
    private final RuleType type;
    protected final Catalog catalog;
    /**
     * The list is held, not copied, so entries a rule adds reach whoever passed it in.
     */
    protected final List<Exception> errors;

    protected CatalogRule(RuleType type, Catalog catalog, List<Exception> errors) {
        this.type = type;
        this.catalog = catalog;
        this.errors = errors;
    }

    public RuleType getType() {
        return type;
    }

    public abstract void apply(Session query, ReplacementSet replacement);

    protected abstract boolean isApplicable(Session query);

    /**
     * True only for SelectStatement and its subclasses.
     */
    protected boolean isSelectQuery(Session query) {
        return query instanceof SelectStatement;
    }

    /** Applies the rule when it applies to the statement; tells whether it did. */
    public boolean run(Session query, ReplacementSet replacement) {
        // apply never runs on a statement the rule does not apply to. A false result means the
        // replacement set was left untouched.
        if (!isApplicable(query)) {
            return false;
        }
        apply(query, replacement);
        return true;
    }
}
