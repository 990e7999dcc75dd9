package IxreNex;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Detects the data type of columns from sample values. Each column key keeps one type; every
 * sample widens it as needed (int, long, double; date, datetime; anything mixed becomes string).
 * A column with no sample and no registered type is a string.
 */
public class DateTypeDetector {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd"};
    /**
     * These are tried after the preferred formats, and the date form is tried before the datetime
     * forms.
     */
    private static final String[] DATETIME_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    private final DetectorOptions options;
    /**
     * Column keys are case-sensitive. This is a plain HashMap, so concurrent calls need outside
     * locking.
     */
    private final HashMap<String, String> types = new HashMap<String, String>();

    public DateTypeDetector(DetectorOptions options) {
        this.options = options;
    }

    /** Sets the type of a column, replacing what was detected so far. */
    public void register(String column, String type) {
        types.put(column, type);
    }

    /** Widens the column's type by one sample value; empty values give no evidence. */
    public void addSample(String column, String value) {
        // Blank values return before the lookup, so they never turn a column into string.
        if (value == null || value.trim().length() == 0) {
            return;
        }
        String current = types.get(column);
        String found = typeOf(value.trim());
        // The first sample sets the type outright. A type registered as null or empty counts as
        // unset.
        types.put(column, current == null || current.length() == 0 ? found : widen(current, found));
    }

    /** Adds the sample and returns the column's type after it. */
    public String convert(String column, String value) {
        addSample(column, value);
        return detectType(column);
    }

    /** The column's type so far. */
    public String detectType(String column) {
        String type = types.get(column);
        // A column never sampled, or registered with a null or empty type, reads as string.
        return type == null || type.length() == 0 ? "string" : type;
    }

    private String typeOf(String value) {
        // true and false match regardless of case.
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return "boolean";
        }
        // Up to 18 digits always fit in a long, so parseLong cannot overflow. For example,
        // 2147483648 gives long, and 19 digits fall through to double.
        if (value.matches("[+-]?\\d{1,18}")) {
            long n = Long.parseLong(value);
            return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? "int" : "long";
        }
        // Accepts forms such as 1., .5, -3 and 1e10.
        if (value.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return "double";
        }
        // Preferred patterns are tried before the built-in ones. The first that parses decides
        // date or datetime by whether it holds H, h, K, k, m or s.
        for (String pattern : options.preferredDateFormats) {
            if (parses(value, pattern)) {
                return pattern.matches(".*[HhKkms].*") ? "datetime" : "date";
            }
        }
        for (String pattern : DATE_FORMATS) {
            if (parses(value, pattern)) {
                return "date";
            }
        }
        for (String pattern : DATETIME_FORMATS) {
            if (parses(value, pattern)) {
                return "datetime";
            }
        }
        return "string";
    }

    private static boolean parses(String value, String pattern) {
        try {
            // The pattern is trimmed. A malformed pattern throws IllegalArgumentException and
            // counts as no match.
            SimpleDateFormat format = new SimpleDateFormat(pattern.trim());
            // Strict parsing, so 2024-02-30 does not parse.
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // The whole value must be consumed. For example, 2024-01-15 10:00 fails yyyy-MM-dd
            // because text is left over.
            return format.parse(value, pos) != null && pos.getIndex() == value.length();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * For example, int then double gives double, date then datetime gives datetime, and int then
     * date gives string. boolean widens only with boolean.
     */
    private static String widen(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        int na = numberRank(a);
        int nb = numberRank(b);
        if (na > 0 && nb > 0) {
            // The higher numeric rank wins: int < long < double.
            return na > nb ? a : b;
        }
        if ((a.equals("date") || a.equals("datetime")) && (b.equals("date") || b.equals("datetime"))) {
            return "datetime";
        }
        // string absorbs everything, so once a column is string it stays string until register
        // resets it.
        return "string";
    }

    private static int numberRank(String type) {
        return type.equals("int") ? 1 : type.equals("long") ? 2 : type.equals("double") ? 3 : 0;
    }
}
