package IxreNex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Names the columns of a statement that have neither a name nor an alias: Expr1, Expr2, ...,
 * skipping the names the statement already uses.
 */
final class NameResolver extends ChainedRule {
    NameResolver(ChainedRule parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void apply(Session query, Catalog catalog, ReplacementSet replacement) {
        // Names are compared lower-cased, so an existing expr1 also makes Expr1 taken.
        Set<String> used = new HashSet<String>();
        for (ColumnEntry entry : query.getColumnEntries()) {
            String name = entry.getAlias() != null ? entry.getAlias() : entry.getName();
            if (name != null) {
                used.add(name.toLowerCase());
            }
        }
        // n only grows across all unnamed columns, so generated names never repeat. With expr2
        // already used, two unnamed columns become Expr1 and Expr3.
        int n = 0;
        for (ColumnEntry entry : query.getColumnEntries()) {
            if (entry.getName() == null && entry.getAlias() == null) {
                String alias;
                do {
                    alias = "Expr" + (++n);
                } while (used.contains(alias.toLowerCase()));
                entry.setAlias(alias);
            }
        }
    }
}
