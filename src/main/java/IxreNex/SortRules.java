package IxreNex;

/**
 * The rules rows are ordered and grouped by: whether names and ids match with the case ignored.
 * The engine's EvaluationContext carries them.
 */
public class SortRules {
    private final boolean ignoreCase;

    public SortRules(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /** Whether the rows are the same item: the same column name and id under these rules. */
    boolean matches(RowData left, RowData right) {
        return same(left.getMeta().getName(), right.getMeta().getName()) && same(left.getId(), right.getId());
    }

    private boolean same(String a, String b) {
        // Null matches only null. Without ignoreCase, ids "a" and "A" differ, so those rows are
        // not the same item.
        return a == null ? b == null : ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
