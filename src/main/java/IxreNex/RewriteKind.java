package IxreNex;

/** The kinds of statement rewriters. */
public enum RewriteKind {
    /**
     * The kind that RewriterBase.isRequired checks for: a column with neither a name nor an alias.
     */
    AnonymousAlias
}
