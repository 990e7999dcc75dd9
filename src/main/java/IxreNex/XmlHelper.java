package IxreNex;

import java.util.ArrayList;
import java.util.List;

/** Helpers that turn schema attributes and WHERE comparisons into request parts. */
public final class XmlHelper {
    private XmlHelper() {
    }

    /** True when the comma-separated operator list of a column (e.g. "=,<>") names the operator. */
    public static boolean supportsOperator(String supportedOperators, FilterOperator operator) {
        // Entries are trimmed, so a list written as "=, <>" still names "<>".
        String[] listed = StringUtil.trimAll(StringUtil.split(supportedOperators, true, ","));
        return StringUtil.contains(listed, operator.getText(), true);
    }

    /** The parameters as "?name=value&name=value", values URL-encoded when asked; none gives "". */
    public static String toQueryString(List<QueryParam> params, boolean encode) {
        return toQueryString(params, encode, true);
    }

    /** The parameters joined with '&', after a leading '?' when asked; none gives "". */
    public static String toQueryString(List<QueryParam> params, boolean encode, boolean leadingMark) {
        StringBuilder sb = new StringBuilder();
        for (QueryParam p : params) {
            // The first parameter gets '?' (or nothing), every later one '&'. For example, a=1 and
            // b=2 give "?a=1&b=2". Names are never encoded, only values.
            sb.append(sb.length() == 0 ? (leadingMark ? "?" : "") : "&").append(p.getName()).append('=')
                    .append(encode ? StringUtil.urlEncode(p.getValue()) : p.getValue());
        }
        return sb.toString();
    }

    /**
     * Matches a comparison of a mapped column with a literal (either way round) under the given
     * operator. On a match the first holder gets the column and the request name (the column's
     * nameAttribute, or its name), the second the literal's text.
     */
    public static boolean matchParams(Comparison comparison, ParamHolder column, ParamHolder value,
            ColumnMapper mapper, FilterOperator operator, String nameAttribute) {
        if (comparison.getOperator() != operator) {
            return false;
        }
        Object left = comparison.getLeft();
        Object right = comparison.getRight();
        // The column may stand on either side, so "5 = Qty" matches like "Qty = 5".
        ColumnRef ref = (ColumnRef) (left instanceof ColumnRef ? left : right instanceof ColumnRef ? right : null);
        // The literal is whatever sits opposite the column. When both sides are columns, this is a
        // ColumnRef and the check below fails.
        Object literal = left instanceof ColumnRef ? right : left;
        if (ref == null || !(literal instanceof LiteralValue)) {
            return false;
        }
        ColumnInfo info = mapper.findColumn(ref.getName());
        if (info == null) {
            return false;
        }
        // The holders are written only after every check passes, so a false result leaves them
        // untouched.
        column.column = info;
        // A missing or empty nameAttribute value falls back to the column's own name.
        column.value = StringUtil.defaultIfEmpty(info.getAttribute(nameAttribute), info.getName());
        evaluate((LiteralValue) literal, value);
        return true;
    }

    /** Puts the literal's value, as text, into the holder and returns the holder. */
    public static ParamHolder evaluate(LiteralValue literal, ParamHolder holder) {
        // A null literal, or one that evaluates to null, leaves null in the holder rather than the
        // text "null".
        Object v = literal == null ? null : literal.evaluate(null);
        holder.value = v == null ? null : String.valueOf(v);
        return holder;
    }

    /**
     * Fails when a request path keeps an unbound {placeholder}, naming the values that the
     * template with the fewest placeholders still needs.
     */
    public static void checkPlaceholders(String[] paths) throws SqlException {
        List<String> fewest = null;
        for (String path : paths) {
            List<String> names = new ArrayList<String>();
            // Each '{' looks for the next '}' after it. A '{' with no closing brace adds nothing.
            // For example, "/sheets/{sheetId}/rows/{rowId}" gives sheetId and rowId.
            for (int open = path.indexOf('{'); open >= 0; open = path.indexOf('{', open + 1)) {
                int close = path.indexOf('}', open);
                if (close > open) {
                    names.add(path.substring(open + 1, close));
                }
            }
            // Only paths with placeholders compete. On a tie the earlier path is kept, because the
            // test is strictly "fewer".
            if (!names.isEmpty() && (fewest == null || names.size() < fewest.size())) {
                fewest = names;
            }
        }
        // Nothing is thrown when no path has a placeholder. A single path with any placeholder is
        // enough to fail.
        if (fewest != null) {
            throw ErrorFactory2.create("The following values must be specified in the criteria: {0}.",
                    String.join(", ", fewest));
        }
    }
}
