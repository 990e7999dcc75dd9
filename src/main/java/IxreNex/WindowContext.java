package IxreNex;

/**
 * The expression a window function stands in, within its clause (SELECT, WHERE or HAVING); a
 * nested context has the enclosing one as parent.
 */
public abstract class WindowContext extends Expression {
    private final WindowContext parent;
    private final String clause;

    protected WindowContext(WindowContext parent, String clause) {
        this.parent = parent;
        this.clause = clause;
    }

    public WindowContext getParent() {
        return parent;
    }

    public boolean isNested() {
        // Only a top-level context has no parent.
        return parent != null;
    }

    public boolean isSelectClause() {
        // The clause matches in any case; a null clause is neither SELECT nor HAVING.
        return "SELECT".equalsIgnoreCase(clause);
    }

    public boolean isHavingClause() {
        return "HAVING".equalsIgnoreCase(clause);
    }
}
