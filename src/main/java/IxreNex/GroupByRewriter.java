package IxreNex;

import java.util.List;

/**
 * Rewrites a SELECT grouped by one column, without HAVING, whose select list holds only references to that
 * column: with no aggregate to compute, it is a SELECT DISTINCT of the column without GROUP BY.
 */
final class GroupByRewriter extends ChainedRule {
    GroupByRewriter(ChainedRule parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void apply(Session query, Catalog catalog, ReplacementSet replacement) {
        rewrite(query, catalog, replacement);
    }

    public void rewrite(Session query, Catalog catalog, ReplacementSet replacement) {
        SelectStatement select = (SelectStatement) query;
        // The first GROUP BY entry is read before any check, so the query must have GROUP BY.
        ColumnEntry group = select.getGroupBy().get(0);
        if (select.getHaving() != null) {
            return;
        }
        for (ColumnEntry entry : select.getColumnEntries()) {
            // Any entry that is not a column reference, or that refers to another column, keeps
            // the GROUP BY; names compare without case.
            if (!(entry instanceof ColumnRef) || !StringUtil.equalsIgnoreCase(entry.getName(), group.getName())) {
                return;
            }
        }
        // The two changes go together: DISTINCT over the single grouped column gives the same rows
        // as grouping by it.
        select.setDistinct(true);
        select.setGroupBy(null);
    }
}
