package IxreNex;

/** A query with a select list that rules may rewrite; SelectStatement is one. */
public interface SelectQuery {
    /**
     * True when the select list still holds a star.
     */
    boolean hasStarColumn();

    /**
     * Replaces the whole select list.
     */
    void setColumns(SqlList<? extends ColumnEntry> entries);
}
