package IxreNex;

/**
 * An entry of a statement's column list: a column, the table that qualifies it (or null), its
 * alias, and for INSERT and UPDATE the value given to it.
 */
public class ColumnEntry implements ColumnSpec {
    private final String name;
    /**
     * Not final, so setTable can bind the qualifier after the entry is built.
     */
    private DateParser table;
    private String alias;
    private final Expression value;

    public ColumnEntry(DateParser table, String name, Expression value) {
        this.table = table;
        this.name = name;
        this.value = value;
    }

    /** The column name; null for an expression that has no name yet. */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public DateParser getTable() {
        return table;
    }

    /** Binds the qualifier to the table of the statement it names. */
    public void setTable(DateParser table) {
        this.table = table;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The value assigned to the column (a LiteralValue or another expression), or null. */
    @Override
    public Expression getValue() {
        return value;
    }

    @Override
    public String toString() {
        // An unnamed expression prints as its value, and the qualifier prints as the table's
        // alias: table alias t, name a and alias x give t.a AS x.
        String text = name != null ? name : String.valueOf(value);
        if (table != null) {
            text = table.getAlias() + "." + text;
        }
        return alias != null ? text + " AS " + alias : text;
    }
}
