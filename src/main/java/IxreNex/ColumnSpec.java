package IxreNex;

/**
 * A column as a statement names it: in a select list, an INSERT/UPDATE column list (with the
 * value given to it), a window definition or an ALTER TABLE rename. ColumnEntry, the column list
 * entry of the SQL model, is its implementation; a spec that names no table or value keeps the
 * defaults.
 */
public interface ColumnSpec {
    String getName();

    /** The table that qualifies the column, or null. */
    default DateParser getTable() {
        return null;
    }

    /** The name of the qualifying table, or null. */
    default String getTableName() {
        // Gives the table's name, not the alias that ColumnEntry.toString prints.
        return getTable() == null ? null : getTable().getName();
    }

    /** The value given to the column by INSERT or UPDATE (a literal is a constant expression), or null. */
    default Expression getValue() {
        return null;
    }
}
