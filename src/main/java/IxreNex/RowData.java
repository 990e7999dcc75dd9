package IxreNex;

/**
 * A row item being sorted: its column, id, slot (position among its siblings), parent and the
 * total count kept by a parent.
 */
class RowData {
    private ColumnInfo meta;
    private String id;
    private int slot;
    private RowData parent;
    /**
     * The constructor does not set it, so it is 0 until setTotal is called.
     */
    private int total;
    private boolean skipped;

    RowData(ColumnInfo meta, String id, int slot, RowData parent, boolean skipped) {
        this.meta = meta;
        this.id = id;
        this.slot = slot;
        this.parent = parent;
        this.skipped = skipped;
    }

    public ColumnInfo getMeta() {
        return meta;
    }

    public String getId() {
        return id;
    }

    public int getSlot() {
        return slot;
    }

    public RowData getParent() {
        return parent;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isSkipped() {
        return skipped;
    }

    /** Rows that the rules match are equal; others keep their slot order. */
    public int compareRows(RowData other, SortRules rules) {
        // Matched rows compare as equal, so a stable sort keeps their input order; all other rows
        // order by slot.
        return rules.matches(this, other) ? 0 : Integer.compare(slot, other.slot);
    }

    /** Takes over all values of the other row. */
    public void replace(RowData other) {
        // Copies every field, total and skipped included, so this row becomes a full copy of the
        // other.
        meta = other.meta;
        id = other.id;
        slot = other.slot;
        parent = other.parent;
        total = other.total;
        skipped = other.skipped;
    }
}
