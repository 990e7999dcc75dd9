package IxreNex;

/**
 * The column list of a statement. A list taken as a whole from another source (e.g. the
 * result of a procedure) names that source as its virtual source.
 */
public class ColumnEntryList<T> extends SqlList<T> {
    /**
     * Null for a list written in the statement; set when the whole list stands for the columns of
     * one source.
     */
    private DateParser virtualSource;

    /** The table the whole list comes from, or null for a list written out in the statement. */
    public DateParser getVirtualSource() {
        return virtualSource;
    }

    public void setVirtualSource(DateParser virtualSource) {
        this.virtualSource = virtualSource;
    }
}
