package IxreNex;

/** Takes the tables of a statement, and with nested those of its subqueries too. */
final class TableFilter implements NodeFilter {
    private final boolean nested;

    TableFilter(boolean nested) {
        this.nested = nested;
    }

    @Override
    public int match(Object node) {
        // 0 for a table node, -1 for every other node.
        return node instanceof DateParser ? 0 : -1;
    }

    @Override
    public boolean isNested() {
        return nested;
    }
}
