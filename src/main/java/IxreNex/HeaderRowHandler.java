package IxreNex;

/** Drops the first row, which holds the column names when Header is on. */
public class HeaderRowHandler extends RowHandler {
    private boolean first = true;

    public HeaderRowHandler() {
        super(null);
    }

    @Override
    protected void handle(PropertyBag row) {
        if (first && row.get("emptyItem") == null) {
            first = false;
            row.clear();
        }
    }
}
