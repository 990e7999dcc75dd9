package IxreNex;

/** Lookups in a replacement set. */
final class Replacements {
    private Replacements() {
    }

    /** Whether the table name is replaced; a null name or set replaces nothing. */
    static boolean isReplaced(String name, ReplacementSet replacements) {
        // The checks run in this order so that contains is never called with a null name or set; a
        // case-insensitive TreeMap would throw on a null key.
        return name != null && replacements != null && replacements.contains(name);
    }
}
