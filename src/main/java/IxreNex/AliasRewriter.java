/*
 * Rewrites the syntax tree by running a name rewriter over the root, and reports itself needed
 * exactly when isRequired holds for the session.
 */
package IxreNex;

import java.util.List;

/**
 * Implements the 'Anonymous Alias' rewriter.
 */
final class AliasRewriter extends RewriterBase
{
    public AliasRewriter(SyntaxNode root, List<Exception> errors)
    {
        super(RewriteKind.AnonymousAlias, root, errors);
    }

    @Override
    public void rewrite(Session s, EventHandlers evHandlers)
    {
        // A fresh resolver, with null first argument, is built on each call, sharing the error
        // list.
        NameRewriter nameRewriter = new NameRewriter(new NameResolver(null, errors), errors);
        nameRewriter.apply(s, root, evHandlers);
    }

    @Override
    protected boolean isNeeded(Session s)
    {
        return isRequired(s);
    }
}
