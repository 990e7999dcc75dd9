package IxreNex;

import java.util.List;

/** A rewriter of one kind over the statements of a parsed tree. */
abstract class RewriterBase {
    private final RewriteKind kind;
    protected final SyntaxNode root;
    /**
     * The list is held as given, so errors added to it land in the caller's list.
     */
    protected final List<Exception> errors;

    protected RewriterBase(RewriteKind kind, SyntaxNode root, List<Exception> errors) {
        this.kind = kind;
        this.root = root;
        this.errors = errors;
    }

    public abstract void rewrite(Session s, EventHandlers evHandlers);

    protected abstract boolean isNeeded(Session s);

    /**
     * Whether the statement holds what this kind of rewrite changes: for AnonymousAlias, a
     * column that has neither a name nor an alias.
     */
    protected boolean isRequired(Session s) {
        // For every other kind, this default returns false.
        if (kind == RewriteKind.AnonymousAlias) {
            for (ColumnEntry entry : s.getColumnEntries()) {
                if (entry.getName() == null && entry.getAlias() == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rewrites the statement when it needs it. */
    public void run(Session s, EventHandlers evHandlers) {
        // isNeeded makes the decision, not isRequired; a subclass may call isRequired from it.
        if (isNeeded(s)) {
            rewrite(s, evHandlers);
        }
    }
}
