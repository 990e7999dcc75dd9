package IxreNex;

/** A reference to a column by name, possibly qualified by a table. */
public class ColumnRef extends ColumnEntry {
    public ColumnRef(String name) {
        this(null, name);
    }

    public ColumnRef(DateParser table, String name) {
        // No value is given, so getValue is always null for a reference.
        super(table, name, null);
    }
}
