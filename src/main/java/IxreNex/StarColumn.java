package IxreNex;

/** The star (*) of a select list, or table.* when qualified. */
public class StarColumn extends ColumnEntry {
    public StarColumn() {
        this(null);
    }

    /**
     * A null table gives the unqualified star.
     */
    public StarColumn(DateParser table) {
        super(table, "*", null);
    }
}
