package IxreNex;

/** Builds a copy of a row placed at another slot. */
final class ItemFactory {
    private final RowData source;
    private final int slot;

    private ItemFactory(RowData source, int slot) {
        this.source = source;
        this.slot = slot;
    }

    /** The rules are those the caller sorts by; the copy keeps every value but the slot. */
    static ItemFactory create(RowData source, int slot, SortRules rules) {
        return new ItemFactory(source, slot);
    }

    RowData build() {
        // The copy takes meta, id, parent, skipped flag and total from the source; only the slot
        // comes from the factory.
        RowData row = new RowData(source.getMeta(), source.getId(), slot, source.getParent(), source.isSkipped());
        row.setTotal(source.getTotal());
        return row;
    }
}
