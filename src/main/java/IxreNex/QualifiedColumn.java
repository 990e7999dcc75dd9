package IxreNex;

/** A column reference qualified by its table, as a star expands into. */
public class QualifiedColumn extends ColumnRef {
    /**
     * Passes the table and name unchanged to ColumnRef; no qualified text is built here.
     */
    public QualifiedColumn(DateParser table, String name) {
        super(table, name);
    }
}
