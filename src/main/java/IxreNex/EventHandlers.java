package IxreNex;

/** Told when a rewriter has changed a statement. */
interface EventHandlers {
    /** The statement, part of the tree under root, was rewritten. */
    void onRewrite(SyntaxNode root, Session statement);
}
