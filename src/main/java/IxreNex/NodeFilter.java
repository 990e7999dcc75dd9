package IxreNex;

/** Picks nodes of a statement tree (match gives 0 for a node it takes). */
interface NodeFilter extends NodeMatcher<Object> {
    /** Whether the nodes inside subqueries are looked at too. */
    boolean isNested();
}
