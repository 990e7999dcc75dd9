package IxreNex;

/** A query that may group its rows; SelectStatement is one. */
public interface GroupedQuery {
    /** The GROUP BY entries, or null without GROUP BY. */
    SqlList<ColumnEntry> getGroupBy();
}
