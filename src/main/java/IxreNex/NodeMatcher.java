package IxreNex;

/** Tests nodes of a statement: match gives 0 for a node it matches, -1 otherwise. */
interface NodeMatcher<T> {
    /**
     * A match is signalled by 0 and no match by -1, not by a boolean or a positive number.
     */
    int match(T node);
}
