package IxreNex;

import java.util.List;

/**
 * Resolves the scope of a statement: applies the rule to the subqueries of its derived tables
 * first, then binds each qualified column to the table of the FROM list it names (by alias or
 * name, ignoring case). A qualifier that names no table, and no replaced table, is an error.
 */
final class ScopeResolver {
    private final ChainedRule rule;
    private final List<Exception> errors;
    private final Catalog catalog;
    private final ReplacementSet replacement;

    ScopeResolver(ChainedRule rule, List<Exception> errors, Catalog catalog, ReplacementSet replacement) {
        this.rule = rule;
        this.errors = errors;
        this.catalog = catalog;
        this.replacement = replacement;
    }

    void resolve(Session query) throws Exception {
        // Derived tables go first, so their subqueries are resolved before the outer columns are
        // bound.
        for (DateParser table : query.getTables()) {
            if (table.isDerived()) {
                rule.apply(table.getQuery(), catalog, replacement);
            }
        }
        for (ColumnEntry entry : query.getColumnEntries()) {
            DateParser qualifier = entry.getTable();
            // An unqualified column is left as it is.
            if (qualifier == null) {
                continue;
            }
            DateParser table = find(query, qualifier.getName());
            if (table != null) {
                entry.setTable(table);
            } else if (!Replacements.isReplaced(qualifier.getName(), replacement)) {
                // Errors are collected rather than thrown, so every unknown qualifier in the
                // statement is reported.
                errors.add(ErrorFactory2.create("The table '{0}' is not in the FROM clause.", qualifier.getName()));
            }
        }
    }

    private static DateParser find(Session query, String name) {
        for (DateParser table : query.getTables()) {
            // The first FROM table whose alias or name matches wins.
            if (StringUtil.equalsIgnoreCase(table.getAlias(), name) || StringUtil.equalsIgnoreCase(table.getName(), name)) {
                return table;
            }
        }
        return null;
    }
}
