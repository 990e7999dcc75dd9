package IxreNex;

import java.util.List;

/** Walks the nodes of parsed statements. */
final class QueryUtil {
    private QueryUtil() {
    }

    /** Adds to out, in order, the items the matcher matches. */
    static <T> void filter(List<T> items, List<? super T> out, NodeMatcher<? super T> matcher) {
        for (T item : items) {
            // A result of 0 from the matcher means a match; any other value skips the item.
            if (matcher.match(item) == 0) {
                out.add(item);
            }
        }
    }

    /** The tables of the statement the filter takes, in FROM order. */
    static SqlList<DateParser> collectTables(Session query, NodeFilter filter) {
        SqlList<DateParser> tables = new SqlList<DateParser>();
        collect(query, filter, tables);
        return tables;
    }

    private static void collect(Session query, NodeFilter filter, SqlList<DateParser> tables) {
        filter(query.getTables(), tables, filter);
        // Only a nested filter descends into derived tables. Their tables are added after all of
        // the outer statement's tables.
        if (filter.isNested()) {
            for (DateParser table : query.getTables()) {
                if (table.isDerived()) {
                    collect(table.getQuery(), filter, tables);
                }
            }
        }
    }
}
