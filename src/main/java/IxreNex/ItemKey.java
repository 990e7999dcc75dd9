/*
 * Wraps a RowData as a key for sorting and hashing whose identity is the row's meta name plus its
 * id, with case ignored when hashing. Ordering goes to a shared OrderingStrategy. The nested
 * ItemComparator compares by name and then by id, and while enabled it treats rows matched by the
 * SortRules as equal; compareWithLocked turns this off for a single comparison. The key also fixes
 * the row's position once, and on its first adjustQuantity call it subtracts an offset from the
 * parent row's total.
 */
package IxreNex;

class ItemKey extends ItemBase<RowData> {
    /**
     * -1 means the hash is not computed yet; skipped rows never compute it, so they keep hashing
     * to -1.
     */
    private int cachedHash = -1;
    private boolean visited = false;
    /**
     * Integer.MIN_VALUE marks an unset position; loadPosition and setPosition write only while it
     * is unset, so the first assignment wins.
     */
    private int position = Integer.MIN_VALUE;

    private final OrderingStrategy comparator;

    public ItemKey(RowData row, OrderingStrategy c) {
        super(row);
        comparator = c;
    }

    public ItemKey asSelf() {
        return this;
    }

    public void loadPosition(SortContext sortContext) throws Exception {
        if (position != Integer.MIN_VALUE) {
            return;
        }

        ColumnInfo column = sortContext.findColumn(getItem());
        if (column == null) {
            return;
        }

        position = column.getIndex();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position, SortRules rules) throws Exception {
        if ((this.position != Integer.MIN_VALUE) || (position == Integer.MIN_VALUE)) {
            return;
        }

        this.position = position;

        RowData item = getItem();
        if (position == item.getSlot()) {
            return;
        }

        // When the new position differs from the row's slot, the row is replaced by one rebuilt
        // for that position under the rules; for example, position 3 with slot 5 rebuilds the row,
        // while position 5 with slot 5 does not.
        item.replace(ItemFactory.create(item, position, rules).build());
    }

    public void adjustQuantity(int offset) throws Exception {
        // Only the first call changes the parent; the offsets of later calls are ignored.
        if (visited) {
            return;
        }
        visited = true;

        RowData parent = getItem().getParent();
        parent.setTotal(parent.getTotal() - offset);
        update(parent);
    }

    public String getLabel() {
        return getItem().getMeta().getName();
    }

    public boolean isSkipped() {
        return getItem().isSkipped();
    }

    public int compareWith(ItemKey other) {
        return comparator.compare(this, other);
    }

    public int compareWithLocked(ItemKey other) {
        // While disabled, the comparator returns the plain name/id result; finally re-enables it
        // even if compare throws.
        comparator.disable();

        try {
            return comparator.compare(this, other);
        }
        finally {
            comparator.enable();
        }
    }

    @Override
    public int hashCode() {
        if (cachedHash == -1 && !isSkipped()) {
            cachedHash = (getItem().getMeta().getName() + getItem().getId()).toLowerCase().hashCode();
        }
        return cachedHash;
    }

    @Override
    public boolean equals(Object o) {
        // Equal keys have the same name and id ignoring case, as the hash takes them; a skipped row,
        // whose hash stays -1, equals only itself.
        return this == o || (o instanceof ItemKey && !isSkipped() && !((ItemKey) o).isSkipped()
                && Comparisons.areEqual(getLabel(), ((ItemKey) o).getLabel())
                && Comparisons.areEqual(getItem().getId(), ((ItemKey) o).getItem().getId()));
    }

    public static class ItemComparator implements OrderingStrategy {
        SortRules rules;
        boolean enabled;

        public ItemComparator(SortRules rules) {
            this.rules = rules;
            enable();
        }

        private int compareKeys(RowData left, RowData right) {
            int result = Comparisons.compare(left.getMeta().getName(), right.getMeta().getName());

            return (result == 0)
                    ? Comparisons.compare(left.getId(), right.getId())
                    : result;
        }

        public int compareItems(ItemKey leftKey, ItemKey rightKey) {
            if (leftKey == rightKey) {
                return 0;
            }

            RowData left = leftKey.getItem();
            RowData right = rightKey.getItem();

            // Two skipped rows are ordered by the rows' own comparison rather than by name and id.
            if (left.isSkipped() && right.isSkipped()) {
                return left.compareRows(right, rules);
            }

            int result = compareKeys(left, right);
            if (result == 0) {
                return 0;
            }

            // A rule match can turn a nonzero difference into equality, but it never makes equal
            // keys unequal.
            return (enabled && rules.matches(left, right))
                    ? 0
                    : result;
        }

        public void enable() {
            enabled = true;
        }

        public void disable() {
            enabled = false;
        }

        public int compare(Object o1, Object o2) {
            return compareItems((ItemKey) o1, (ItemKey) o2);
        }
    }
}
