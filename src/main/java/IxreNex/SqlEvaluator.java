package IxreNex;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Evaluates parsed conditions and operands for a row, with SQL's three-valued logic: a
 * comparison with NULL is unknown (null), NOT unknown is unknown, and a row passes a WHERE only
 * when its condition is true. Values are compared as booleans when either is a boolean, as
 * numbers when either is a number, as dates when either is a date (text is read as a date),
 * else as text (case-sensitive). LIKE takes % and _ and ignores case.
 */
public final class SqlEvaluator {
    private SqlEvaluator() {
    }

    /** Whether the row passes the condition (a null condition passes every row). */
    public static boolean matches(Condition condition, SqlRow row) throws Exception {
        // An unknown (null) result fails the row just as false does.
        return condition == null || Boolean.TRUE.equals(test(condition, row));
    }

    /** The truth of the condition for the row: true, false or null (unknown). */
    public static Boolean test(Condition c, SqlRow row) throws Exception {
        Enum<?> op = c.getOperator();
        if (op == LogicalOp.Not) {
            Boolean b = test((Condition) c.getRight(), row);
            // NOT of unknown stays unknown.
            return b == null ? null : !b;
        }
        if (op == LogicalOp.And || op == LogicalOp.Or) {
            boolean and = op == LogicalOp.And;
            Boolean left = test((Condition) c.getLeft(), row);
            // A false side decides AND and a true side decides OR, so false AND x returns false
            // without evaluating x.
            if (left != null && left != and) {
                return left;
            }
            Boolean right = test((Condition) c.getRight(), row);
            if (right != null && right != and) {
                return right;
            }
            // When no side decides, any unknown side makes the result unknown: true AND null is
            // null, and false OR null is null. Otherwise both sides equal the identity (true for
            // AND, false for OR).
            return left == null || right == null ? null : and;
        }
        Object left = value(c.getLeft(), row);
        if (op == FilterOperator.IS_NULL) {
            // IS NULL is never unknown; IS NOT NULL is parsed as a NOT around it.
            return left == null;
        }
        if (op == FilterOperator.IN) {
            // An equal item makes the result true at once. Otherwise an item compared with NULL
            // makes it unknown, so 1 IN (2, NULL) is null and 1 IN (2, 3) is false.
            Boolean result = false;
            for (Object item : (List<?>) c.getRight()) {
                Boolean eq = compare(FilterOperator.EQUAL, left, value(item, row));
                if (Boolean.TRUE.equals(eq)) {
                    return true;
                }
                if (eq == null) {
                    result = null;
                }
            }
            return result;
        }
        return compare((FilterOperator) op, left, value(c.getRight(), row));
    }

    /** The value of an operand: a column (ColumnRef), a literal, a bound parameter or an expression. */
    public static Object value(Object operand, SqlRow row) throws Exception {
        if (operand instanceof ColumnRef) {
            ColumnRef ref = (ColumnRef) operand;
            // An unqualified column looks up with a null table alias.
            return row.get(ref.getTable() == null ? null : ref.getTable().getAlias(), ref.getName());
        }
        if (operand instanceof LiteralValue && ((LiteralValue) operand).getType() == ValueType.PARAMETER) {
            // A parameter that was left unbound at parse time reaches evaluation as this literal.
            throw new SqlException("No value was given for the parameter " + ((LiteralValue) operand).getValue() + ".");
        }
        if (operand instanceof Condition) {
            return test((Condition) operand, row);
        }
        // Any other operand must be an Expression, or the cast fails.
        return operand == null ? null : ((Expression) operand).evaluate(row);
    }

    /** The comparison of two values; null when either is null. */
    public static Boolean compare(FilterOperator op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        // LIKE compares the text forms of both values, so 12 LIKE '1%' is true.
        if (op == FilterOperator.LIKE) {
            return like(text(a), text(b));
        }
        int c = compare(a, b);
        switch (op) {
            case EQUAL: return c == 0;
            case NOT_EQUAL: return c != 0;
            case LESS: return c < 0;
            case LESS_OR_EQUAL: return c <= 0;
            case GREATER: return c > 0;
            // GREATER_OR_EQUAL and any operator not listed above take this branch.
            default: return c >= 0;
        }
    }

    /** Orders two non-null values by the coercion rules of the class. */
    public static int compare(Object a, Object b) {
        // The checks run in the order boolean, number, date. A side that will not convert, such as
        // 'yes' against true, makes the pair fall through to text comparison.
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        } else if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } else if (isDate(a) || isDate(b)) {
            DateTime x = date(a);
            DateTime y = date(b);
            if (x != null && y != null) {
                return Long.compare(x.getTicks(), y.getTicks());
            }
        }
        // Text order is String.compareTo, case-sensitive by UTF-16 unit, so 'B' sorts before 'a'.
        return text(a).compareTo(text(b));
    }

    /** SQL LIKE: % any text, _ one character, ignoring case. */
    public static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            // Every other character is quoted, so regex metacharacters in the pattern match
            // literally. % and _ have no escape.
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        // DOTALL lets % and _ match line breaks. matches() needs the whole value to match, so
        // 'abc' LIKE 'b' is false.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(value).matches();
    }

    /** The value as a number, or null when it is not one. */
    public static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            // A boolean never counts as a number here, even though bool reads 1 and 0 as booleans.
            return null;
        }
        try {
            // Everything else goes through its trimmed text: ' 12.5 ' reads as 12.5, and 'abc'
            // gives null.
            return new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String t = text(v).trim();
        // Only true and false (any case), 1 and 0 convert; '1.0' and 'yes' give null.
        return t.equalsIgnoreCase("true") || t.equals("1") ? Boolean.TRUE
                : t.equalsIgnoreCase("false") || t.equals("0") ? Boolean.FALSE : null;
    }

    private static boolean isDate(Object v) {
        return v instanceof DateTime || v instanceof java.util.Date;
    }

    private static DateTime date(Object v) {
        try {
            // A SqlException from conversion or parsing gives null, so compare falls back to text.
            return isDate(v) ? TypeConverter.DEFAULT.toDateTime(v, null) : DateTime.parse(text(v), false, false);
        } catch (SqlException e) {
            return null;
        }
    }

    private static String text(Object v) {
        return TypeConverter.toStringValue(v, "");
    }

    /** A key under which equal values (numbers such as 1 and 1.0, dates by instant) group and deduplicate together. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = decimal(v);
            // 1, 1.0 and 1.00 all become 1, and zero of any scale becomes BigDecimal.ZERO. A
            // number that decimal cannot read stays as it is.
            return d == null ? v : d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (isDate(v)) {
            return date(v).getTicks();
        }
        return v;
    }
}
