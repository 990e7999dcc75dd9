package IxreNex;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row as the SELECT engine evaluates it: the column values by name (ignoring case, also as
 * table.column), the rows of its group once rows are grouped (for the aggregates), and the query
 * context the functions run in.
 */
public class SqlRow {
    private final Map<String, Object> values;
    private final List<SqlRow> group;
    private final QueryContext context;

    public SqlRow(Map<String, Object> values, QueryContext context) {
        this(caseInsensitive(values), null, context);
    }

    private SqlRow(Map<String, Object> values, List<SqlRow> group, QueryContext context) {
        this.values = values;
        this.group = group;
        // A missing context is replaced, so getContext never returns null.
        this.context = context != null ? context : new QueryContext(null, "UTF-8");
    }

    private static Map<String, Object> caseInsensitive(Map<String, Object> values) {
        // A map already sorted case-insensitively is kept as is, not copied, so later changes to
        // it show through in this row.
        if (values instanceof TreeMap && ((TreeMap<String, Object>) values).comparator() == String.CASE_INSENSITIVE_ORDER) {
            return values;
        }
        Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        // A null map gives an empty row, where every lookup returns null.
        if (values != null) {
            map.putAll(values);
        }
        return map;
    }

    /** The row standing for a group: this row's values with the rows of the group. */
    public SqlRow withGroup(List<SqlRow> rows) {
        return new SqlRow(values, rows, context);
    }

    /** The value of the column; a qualified name is looked up as qualifier.name first. */
    public Object get(String qualifier, String name) {
        // This uses containsKey rather than a null check, so a qualified column holding null still
        // wins over the bare name.
        if (qualifier != null && values.containsKey(qualifier + "." + name)) {
            return values.get(qualifier + "." + name);
        }
        return values.get(name);
    }

    /** The rows of the group this row stands for, or null before grouping. */
    public List<SqlRow> getGroup() {
        return group;
    }

    public QueryContext getContext() {
        return context;
    }
}
