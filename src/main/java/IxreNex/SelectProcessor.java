package IxreNex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Runs a SELECT over rows already fetched: it applies the rewrite rules (star expansion,
 * GROUP BY of a lone column as DISTINCT, names for anonymous columns), reads text values in the
 * types of their columns, then applies WHERE, GROUP BY with the aggregates, HAVING, the
 * projection, DISTINCT, ORDER BY, OFFSET and LIMIT. The data source may have applied some
 * filters already; applying them again changes nothing.
 */
public final class SelectProcessor {
    private final SelectStatement select;
    private final ColumnInfo[] source;
    private final QueryContext context;
    /**
     * Case-insensitive. The putIfAbsent below keeps the first of two columns whose names differ
     * only in case.
     */
    private final Map<String, ColumnInfo> byName = new TreeMap<String, ColumnInfo>(String.CASE_INSENSITIVE_ORDER);

    /** The result: its columns (name, label, type) and its rows in column order. */
    public static final class Result {
        public final ColumnInfo[] columns;
        public final List<Object[]> rows;

        Result(ColumnInfo[] columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }
    }

    private SelectProcessor(SelectStatement select, ColumnInfo[] source, ConnectionMetadata connection) {
        this.select = select;
        this.source = source == null ? new ColumnInfo[0] : source;
        this.context = new QueryContext(connection, "UTF-8");
        for (ColumnInfo column : this.source) {
            byName.putIfAbsent(column.getName(), column);
        }
    }

    /**
     * Selects from the rows (column values by name) of the table whose columns are source; the
     * connection, which may be null, is the one the functions run with.
     */
    public static Result process(SelectStatement select, ColumnInfo[] source, List<Map<String, Object>> rows,
                                 ConnectionMetadata connection) throws SqlException {
        try {
            // A SqlException passes unchanged; any other exception is wrapped in one with its
            // message.
            return new SelectProcessor(select, source, connection).run(rows);
        } catch (SqlException e) {
            throw e;
        } catch (Exception e) {
            throw new SqlException(ExceptionUtil.getMessage(e), e);
        }
    }

    /**
     * The SELECT the data source fetches the rows with: the table and WHERE of the statement, the
     * table columns it reads (a star when it reads all or names none), and its LIMIT (with the
     * OFFSET added) only when no WHERE, grouping, aggregate, DISTINCT or ORDER BY comes first.
     */
    public static SelectStatement fetchStatement(SelectStatement select, ColumnInfo[] source) {
        SelectProcessor p = new SelectProcessor(select, source, null);
        SelectStatement fetch = new SelectStatement(select.getText(), select.getTable());
        fetch.setWhere(select.getWhere());
        List<Object> nodes = new ArrayList<Object>();
        walk(select.getColumnEntries(), nodes);
        walk(select.getWhere(), nodes);
        walk(select.getGroupBy(), nodes);
        walk(select.getHaving(), nodes);
        for (SelectStatement.SortKey key : select.getOrderBy()) {
            walk(key.getOperand(), nodes);
        }
        boolean aggregate = false;
        Set<String> names = new java.util.LinkedHashSet<String>();
        for (Object node : nodes) {
            aggregate |= node instanceof SqlExpression.Aggregate;
            // Names keep the table's spelling and first-seen order, without duplicates. ORDER BY
            // labels that are not columns are not found and drop out.
            ColumnInfo column = p.find(name(node));
            if (column != null) {
                names.add(column.getName());
            }
        }
        // With no table columns named, as in SELECT COUNT(*), the fetch reads every column.
        if (select.hasStarColumn() || names.isEmpty()) {
            fetch.getColumnEntries().add(new StarColumn());
        } else {
            for (String name : names) {
                fetch.getColumnEntries().add(new ColumnRef(name));
            }
        }
        if (select.getLimit() >= 0 && select.getWhere() == null && select.getGroupBy() == null && !aggregate
                && !select.isDistinct() && select.getOrderBy().isEmpty()) {
            // The processor skips the OFFSET itself, so the fetch must return both: LIMIT 10
            // OFFSET 20 fetches 30 rows. A filter, grouping or sort coming before the cut would
            // make a limit at the source drop needed rows.
            fetch.setLimit(select.getLimit() + select.getOffset());
        }
        return fetch;
    }

    /** The column name of a column node, else null. */
    private static String name(Object node) {
        return node instanceof ColumnRef ? ((ColumnRef) node).getName()
                : node instanceof SqlExpression.Column ? ((SqlExpression.Column) node).getName() : null;
    }

    private Result run(List<Map<String, Object>> input) throws Exception {
        // The rewrite must come before the labels are read, so the star is expanded and anonymous
        // columns are named first.
        rewrite();
        List<ColumnEntry> items = select.getColumnEntries();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            ColumnEntry item = items.get(i);
            if (item instanceof StarColumn) {
                // A star that the rewrite did not expand is an error.
                throw new SqlException("The * of the select list needs a FROM table.");
            }
            labels[i] = item.getAlias() != null ? item.getAlias() : item.getName();
        }
        check(labels);

        List<SqlRow> rows = new ArrayList<SqlRow>();
        for (Map<String, Object> values : input) {
            // Case-insensitive, so expressions find a value whatever case the source keys use.
            Map<String, Object> typed = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, Object> value : values.entrySet()) {
                typed.put(value.getKey(), typed(value.getValue(), find(value.getKey())));
            }
            SqlRow row = new SqlRow(typed, context);
            // WHERE runs on the typed values, before grouping.
            if (SqlEvaluator.matches(select.getWhere(), row)) {
                rows.add(row);
            }
        }
        // With no table and no input, one row with no values lets SELECT 1 return one row.
        if (select.getTables().isEmpty() && input.isEmpty()) {
            rows.add(new SqlRow(null, context));
        }
        rows = group(rows);

        List<Object[]> output = new ArrayList<Object[]>();
        List<SqlRow> outputRows = new ArrayList<SqlRow>();
        Set<List<Object>> seen = new HashSet<List<Object>>();
        for (SqlRow row : rows) {
            Object[] values = new Object[items.size()];
            List<Object> key = new ArrayList<Object>();
            for (int i = 0; i < values.length; i++) {
                ColumnEntry item = items.get(i);
                // A ColumnRef is evaluated itself; other entries are evaluated through their value
                // expression.
                values[i] = SqlEvaluator.value(item instanceof ColumnRef ? item : item.getValue(), row);
                key.add(SqlEvaluator.key(values[i]));
            }
            // DISTINCT keeps the first row for each key of values. outputRows stays parallel to
            // output, so ORDER BY expressions can use the source row.
            if (!select.isDistinct() || seen.add(key)) {
                output.add(values);
                outputRows.add(row);
            }
        }
        output = order(output, outputRows, labels);
        // Example: 5 rows, OFFSET 3, LIMIT 10 give rows 3 and 4; an OFFSET past the end gives
        // none. The copy keeps the result apart from the sorted list.
        int from = Math.min(select.getOffset(), output.size());
        int to = select.getLimit() < 0 ? output.size() : Math.min(output.size(), from + select.getLimit());
        output = new ArrayList<Object[]>(output.subList(from, to));
        return new Result(columns(labels, output), output);
    }

    /** The rules of the engine, in their order: star expansion, lone GROUP BY, anonymous aliases. */
    private void rewrite() throws Exception {
        List<Exception> errors = new ArrayList<Exception>();
        // Every table name resolves to the source columns.
        Catalog catalog = (catalogName, schemaName, table) -> source;
        new ColumnExpander(null, errors, true).apply(select, catalog, null);
        new EmptyGroupByRule(catalog, errors).run(select, null);
        new AliasRewriter(select, errors).run(select, null);
        if (!errors.isEmpty()) {
            // Only the first collected error is thrown.
            throw errors.get(0);
        }
    }

    /**
     * Fails on a column that the table does not have (ORDER BY may name an output label too);
     * gives the columns in expressions the types of the table's.
     */
    private void check(String[] labels) throws SqlException {
        // Without column metadata, nothing is checked or typed.
        if (source.length == 0) {
            return;
        }
        List<Object> nodes = new ArrayList<Object>();
        for (ColumnEntry item : select.getColumnEntries()) {
            walk(item instanceof ColumnRef ? item : item.getValue(), nodes);
        }
        walk(select.getWhere(), nodes);
        walk(select.getGroupBy(), nodes);
        walk(select.getHaving(), nodes);
        for (SelectStatement.SortKey key : select.getOrderBy()) {
            // An ORDER BY key that names an output label or position is not a table column.
            if (label(key.getOperand(), labels) < 0) {
                walk(key.getOperand(), nodes);
            }
        }
        for (Object node : nodes) {
            String name = name(node);
            if (name != null && find(name) == null) {
                throw new SqlException("42S22", "Unknown column '" + name + "' in table '" + select.getTableName() + "'.", null);
            }
            if (node instanceof SqlExpression.Column) {
                ((SqlExpression.Column) node).setSqlType(find(name).getType());
            }
        }
    }

    /** Collects the columns and aggregates under a node of the statement. */
    private static void walk(Object node, List<Object> out) {
        // A ColumnRef is added but not walked into; other entries are walked through their value.
        if (node instanceof ColumnRef || node instanceof SqlExpression.Column || node instanceof SqlExpression.Aggregate) {
            out.add(node);
        }
        if (node instanceof SqlExpression) {
            walk(((SqlExpression) node).getArgs(), out);
        } else if (node instanceof ColumnEntry && !(node instanceof ColumnRef)) {
            walk(((ColumnEntry) node).getValue(), out);
        } else if (node instanceof Condition) {
            walk(((Condition) node).getLeft(), out);
            walk(((Condition) node).getRight(), out);
        } else if (node instanceof List) {
            for (Object item : (List<?>) node) {
                walk(item, out);
            }
        }
    }

    private ColumnInfo find(String name) {
        return name == null ? null : byName.get(name);
    }

    /**
     * A value given as text in the type of its column: blank text is NULL; text that does not read
     * as the type stays text.
     */
    private static Object typed(Object value, ColumnInfo column) {
        // Only text is converted, and only for a known column that is not VARCHAR.
        if (!(value instanceof String) || column == null || column.getType() == Types.VARCHAR) {
            return value;
        }
        String text = ((String) value).trim();
        try {
            switch (column.getType()) {
                case Types.BOOLEAN:
                    // Text other than true or false stays text.
                    return text.isEmpty() ? null : text.equalsIgnoreCase("true") ? Boolean.TRUE
                            : text.equalsIgnoreCase("false") ? Boolean.FALSE : value;
                case Types.INTEGER:
                    return text.isEmpty() ? null : Integer.valueOf(text);
                case Types.BIGINT:
                    return text.isEmpty() ? null : Long.valueOf(text);
                case Types.DOUBLE:
                    return text.isEmpty() ? null : Double.valueOf(text);
                case Types.DECIMAL:
                    return text.isEmpty() ? null : new java.math.BigDecimal(text);
                case Types.DATE:
                case Types.TIMESTAMP:
                    return text.isEmpty() ? null : DateTime.parse(text, false, true);
                default:
                    return value;
            }
        } catch (NumberFormatException | SqlException e) {
            // Text that does not parse, such as "1.5" for INTEGER, stays text.
            return value;
        }
    }

    /**
     * The rows the select list is evaluated for: with GROUP BY or aggregates, one row per group
     * (the first row of the group, holding the group's rows) that passes HAVING; else the rows.
     */
    private List<SqlRow> group(List<SqlRow> rows) throws Exception {
        List<Object> nodes = new ArrayList<Object>();
        walk(select.getColumnEntries(), nodes);
        walk(select.getHaving(), nodes);
        for (SelectStatement.SortKey key : select.getOrderBy()) {
            walk(key.getOperand(), nodes);
        }
        boolean aggregates = false;
        for (Object node : nodes) {
            aggregates |= node instanceof SqlExpression.Aggregate;
        }
        // Without GROUP BY or aggregates, the rows pass through ungrouped.
        if (select.getGroupBy() == null && !aggregates) {
            return rows;
        }
        // Groups keep the order in which their first row appeared. Without GROUP BY, every row
        // shares the empty key and forms one group.
        Map<List<Object>, List<SqlRow>> groups = new LinkedHashMap<List<Object>, List<SqlRow>>();
        for (SqlRow row : rows) {
            List<Object> key = new ArrayList<Object>();
            if (select.getGroupBy() != null) {
                for (ColumnEntry entry : select.getGroupBy()) {
                    key.add(SqlEvaluator.key(SqlEvaluator.value(entry instanceof ColumnRef ? entry : entry.getValue(), row)));
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<SqlRow>()).add(row);
        }
        // Aggregates over no rows without GROUP BY still yield one group; with GROUP BY, no rows
        // give no groups.
        if (groups.isEmpty() && select.getGroupBy() == null) {
            groups.put(new ArrayList<Object>(), new ArrayList<SqlRow>());
        }
        List<SqlRow> result = new ArrayList<SqlRow>();
        for (List<SqlRow> members : groups.values()) {
            // An empty group is carried by a row with no values.
            SqlRow row = (members.isEmpty() ? new SqlRow(null, context) : members.get(0)).withGroup(members);
            if (SqlEvaluator.matches(select.getHaving(), row)) {
                result.add(row);
            }
        }
        return result;
    }

    /** The output position an ORDER BY key names (a number from 1, or an output label), else -1. */
    private static int label(Object operand, String[] labels) {
        if (operand instanceof LiteralValue && ((LiteralValue) operand).getValue() instanceof Long) {
            // ORDER BY 2 gives index 1; ORDER BY 0 gives -1.
            return (int) (long) (Long) ((LiteralValue) operand).getValue() - 1;
        }
        // A qualified column never names an output label.
        if (operand instanceof ColumnRef && ((ColumnRef) operand).getTable() == null) {
            for (int i = 0; i < labels.length; i++) {
                if (((ColumnRef) operand).getName().equalsIgnoreCase(labels[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Sorts by the ORDER BY keys; NULL comes first ascending and last descending. */
    private List<Object[]> order(List<Object[]> output, List<SqlRow> rows, String[] labels) throws Exception {
        List<SelectStatement.SortKey> keys = select.getOrderBy();
        if (keys.isEmpty()) {
            return output;
        }
        List<Object[]> sortable = new ArrayList<Object[]>();
        for (int r = 0; r < output.size(); r++) {
            Object[] values = new Object[keys.size() + 1];
            for (int k = 0; k < keys.size(); k++) {
                Object operand = keys.get(k).getOperand();
                int index = label(operand, labels);
                // && binds first, so a position literal below 1 fails, as does any index past the
                // select list.
                if (operand instanceof LiteralValue && index < 0 || index >= labels.length) {
                    throw new SqlException("The ORDER BY position " + ((LiteralValue) operand).getValue() + " is not in the select list.");
                }
                values[k] = index >= 0 ? output.get(r)[index] : SqlEvaluator.value(operand, rows.get(r));
            }
            // The output row rides in the last slot so it can be taken back after sorting.
            values[keys.size()] = output.get(r);
            sortable.add(values);
        }
        // Collections.sort is stable, so rows with equal keys keep their order.
        Collections.sort(sortable, (a, b) -> {
            for (int k = 0; k < keys.size(); k++) {
                // NULL is smallest, and negating for DESC puts it last.
                int c = a[k] == null ? (b[k] == null ? 0 : -1) : b[k] == null ? 1 : SqlEvaluator.compare(a[k], b[k]);
                if (c != 0) {
                    return keys.get(k).isDescending() ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<Object[]>();
        for (Object[] values : sortable) {
            sorted.add((Object[]) values[keys.size()]);
        }
        return sorted;
    }

    /**
     * The result columns: a table column keeps its metadata under its label; a computed column
     * takes the type of its expression, else of its first value. Dates become JDBC values.
     */
    private ColumnInfo[] columns(String[] labels, List<Object[]> rows) {
        ColumnInfo[] columns = new ColumnInfo[labels.length];
        for (int i = 0; i < labels.length; i++) {
            ColumnEntry item = select.getColumnEntries().get(i);
            ColumnInfo table = item instanceof ColumnRef ? find(item.getName()) : null;
            Object typed = item.getValue();
            // MIN and MAX keep the type of their operand: a table column's, or its expression's.
            if (typed instanceof SqlExpression.Aggregate && ((SqlExpression.Aggregate) typed).keepsType()) {
                typed = ((SqlExpression) typed).getArgs().get(0);
                table = typed instanceof SqlExpression.Column ? find(((SqlExpression.Column) typed).getName()) : null;
            }
            // Without a table column or an expression type, the first typed value decides; if no
            // value is typed, the type is "string".
            String type = table != null ? table.getDataTypeName() : typeName(typed);
            for (int r = 0; type == null && r < rows.size(); r++) {
                type = typeName(rows.get(r)[i]);
            }
            columns[i] = table != null ? new ColumnInfo(i, table) : new ColumnInfo(i, labels[i], type == null ? "string" : type);
            // The label replaces the column name, so an aliased column shows under its alias.
            columns[i].setProperty("ColumnName", labels[i]);
            // Dates are converted only after the type is fixed, because typeName reads the
            // DateTime class.
            for (Object[] row : rows) {
                if (row[i] instanceof DateTime) {
                    DateTime d = (DateTime) row[i];
                    row[i] = "date".equals(type) ? java.sql.Date.valueOf(java.time.LocalDate.of(d.getYear(), d.getMonth(), d.getDay()))
                            : TypeConverter.DEFAULT.convert(d);
                }
            }
        }
        return columns;
    }

    /** The schema type name of an expression (by its SQL type) or of a value (by its class), or null. */
    private static String typeName(Object node) {
        int type = node instanceof SqlExpression ? ((SqlExpression) node).getSqlType() : Types.OTHER;
        Object value = node instanceof LiteralValue ? ((LiteralValue) node).getValue() : node;
        // java.sql.Date extends java.util.Date, so it must be tested before the datetime branch.
        if (type == Types.DATE || value instanceof java.sql.Date) {
            return "date";
        } else if (type == Types.TIMESTAMP || value instanceof DateTime || value instanceof java.util.Date) {
            return "datetime";
        } else if (type == Types.INTEGER || value instanceof Integer) {
            return "int";
        } else if (type == Types.BIGINT || value instanceof Long) {
            return "long";
        } else if (type == Types.DOUBLE || value instanceof Double || value instanceof Float) {
            return "double";
        } else if (type == Types.DECIMAL || value instanceof java.math.BigDecimal) {
            return "decimal";
        } else if (type == Types.BOOLEAN || value instanceof Boolean) {
            return "boolean";
        } else if (type == Types.VARCHAR || value instanceof String) {
            return "string";
        }
        return null;
    }
}
