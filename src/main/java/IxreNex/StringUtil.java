package IxreNex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Null-safe string helpers used across the driver. */
public final class StringUtil {
    /** The platform line separator. */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    private StringUtil() {
    }

    /** True when both are null, or both are equal text, ignoring case when asked. */
    public static boolean matches(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            // Two nulls match; one null never matches text.
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /** Case-sensitive, null-safe equality. */
    public static boolean isEqual(String a, String b) {
        return matches(a, b, false);
    }

    /** Null-safe equality ignoring case. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return matches(a, b, true);
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The value itself, or the default when it is null or "". */
    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    /** The value itself, or the default when it is null. */
    public static String valueOrDefault(String s, String def) {
        return s == null ? def : s;
    }

    /** "true" (any case) or "1" is true, other text false; null or "" gives the default. */
    public static boolean toBoolean(String s, boolean def) {
        if (isEmpty(s)) {
            return def;
        }
        String v = s.trim();
        // Trimmed first, so " 1 " is true; "yes" and "0" are false.
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    public static String fromBoolean(boolean b) {
        return b ? "true" : "false";
    }

    public static String fromInt(int i) {
        return Integer.toString(i);
    }

    /** The integer the text gives; throws NumberFormatException when it gives none. */
    public static int parseInt(String s) {
        // Trims first, so " 42 " gives 42; null throws NullPointerException.
        return Integer.parseInt(s.trim());
    }

    /** The integer the text gives, or the default when it is missing or not a number. */
    public static int toInt(String s, int def) {
        try {
            // Null is checked here because parseInt would throw NullPointerException, which this
            // catch does not take.
            return s == null ? def : parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The number the text gives, or the default when it is missing or not a number. */
    public static double toDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Splits on every occurrence of the literal separator, keeping empty parts; null gives none. */
    public static String[] split(String s, String sep) {
        return split(s, false, sep);
    }

    /** Splits on the literal separator, dropping empty parts when removeEmpty is set. */
    public static String[] split(String s, boolean removeEmpty, String sep) {
        // A null text gives an empty array; "" gives one empty part, or none when removing
        // empties.
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int from = 0;
        while (true) {
            int at = s.indexOf(sep, from);
            // Example: "a,,b" split on "," gives "a", "", "b"; removing empties leaves "a", "b".
            String part = at < 0 ? s.substring(from) : s.substring(from, at);
            if (!removeEmpty || !part.isEmpty()) {
                parts.add(part);
            }
            if (at < 0) {
                break;
            }
            // The search resumes past the separator, so its characters never start the next part.
            from = at + sep.length();
        }
        return parts.toArray(new String[0]);
    }

    public static String[] split(String s, boolean removeEmpty, char sep) {
        return split(s, removeEmpty, String.valueOf(sep));
    }

    /** Trims every element in place and returns the array. */
    public static String[] trimAll(String[] values) {
        // The same array is changed and returned; null elements stay null.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                values[i] = values[i].trim();
            }
        }
        return values;
    }

    /** True when the text holds the part, ignoring case when asked. */
    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (text == null || part == null) {
            return false;
        }
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }

    /** True when an element of the array equals the value, ignoring case when asked. */
    public static boolean contains(String[] values, String value, boolean ignoreCase) {
        if (values != null) {
            for (String v : values) {
                if (matches(v, value, ignoreCase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Case-sensitive array membership. */
    public static boolean contains(String[] values, String value) {
        return contains(values, value, false);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // False when either is null.
        return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        // A suffix longer than the text gives a negative offset, for which regionMatches is false.
        return s != null && suffix != null
                && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Replaces every occurrence of the literal text; null stays null. */
    public static String replace(String s, String target, String replacement) {
        return s == null ? null : s.replace(target, replacement);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** The text with its first character upper-cased. */
    public static String capitalize(String s) {
        if (isEmpty(s)) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The key under which names are stored and looked up: the name in lower case. */
    public static String normalizeKey(String name) {
        return name == null ? null : name.toLowerCase();
    }

    /** The name with every character other than a letter, digit or underscore made an underscore. */
    public static String toSimpleName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return sb.toString();
    }

    /** A simple name usable as an element tag: one starting with a digit or empty gets a leading underscore. */
    public static String toTagName(String name) {
        String simple = toSimpleName(name);
        return simple.isEmpty() || Character.isDigit(simple.charAt(0)) ? "_" + simple : simple;
    }

    /**
     * The name, or the name with the first free suffix "_1", "_2", ... when the set already holds
     * it; the result is added to the set (in lower case when ignoreCase is set).
     */
    public static String makeUnique(Set<String> names, String name, boolean ignoreCase) {
        String result = name;
        // The suffix always goes on the original name. Example: a set holding "a" and "a_1" turns
        // "a" into "a_2". With ignoreCase the set must hold lower-case names.
        for (int counter = 1; names.contains(ignoreCase ? result.toLowerCase() : result); counter++) {
            result = name + "_" + counter;
        }
        names.add(ignoreCase ? result.toLowerCase() : result);
        return result;
    }

    /** The map's keys in sorted order. */
    public static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<String>();
        for (Object k : map.keySet()) {
            // Every key must be a String; another key type throws ClassCastException.
            keys.add((String) k);
        }
        Collections.sort(keys);
        return keys;
    }

    /** The text encoded as UTF-8 for a URL query. */
    public static String urlEncode(String s) {
        try {
            // Spaces become "+". UTF-8 is always supported, so the exception cannot occur.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies every value of every property into the target; without overwrite, properties the
     * target already holds are kept.
     */
    public static void copyProperties(PropertyBag from, PropertyBag to, boolean overwrite) {
        for (String key : from.keys()) {
            // Without overwrite, a key with any value in the target is skipped whole.
            if (!overwrite && to.valueCount(key) > 0) {
                continue;
            }
            for (int j = 0; j < from.valueCount(key); j++) {
                // Values are copied at the same indices.
                to.setValueAt(key, from.getValueAt(key, j), j);
            }
        }
    }

    /**
     * Records in the settings where the response reports errors: message paths, code paths,
     * error codes to ignore with the way they are matched, paths to ignore and the response format.
     */
    public static void configureErrors(PropertyBag settings, String[] messagePaths, String[] codePath,
            String[] codePaths, String[] ignoredCodes, String matchMode, String[] ignoredPathsA,
            String[] ignoredPathsB, String format) {
        settings.set("errorpaths", join(messagePaths));
        settings.set("errorcodepath", join(codePath));
        settings.set("errorcodepaths", join(codePaths));
        settings.set("ignorederrorcodes", join(ignoredCodes));
        settings.set("ignorederrorcodematch", matchMode);
        settings.set("ignorederrorpaths", join(ignoredPathsA));
        settings.set("ignorederrorpaths2", join(ignoredPathsB));
        settings.set("errorformat", format);
    }

    private static String join(String[] values) {
        // A null array is stored as ""; {"a", "b"} is stored as "a;b".
        return values == null ? "" : String.join(";", values);
    }
}
