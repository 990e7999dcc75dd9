package IxreNex;

/**
 * Drops the sheet's first row (row number 1), which holds the column names when Header is on; a
 * handler is built for every page, so the row is known by its number, not by its place.
 */
public class HeaderRowHandler extends RowHandler {

    public HeaderRowHandler() {
        super(null);
    }

    @Override
    protected void handle(PropertyBag row) {
        if ("1".equals(row.get("rowNumber"))) {
            // The row is cleared in place, and the same object still goes on.
            row.clear();
        }
    }
}
