package IxreNex;

/** Name comparisons that ignore case, with null ordered first. */
public final class Comparisons {
    private Comparisons() {
    }

    public static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts first: compare(null, "a") is -1 and two nulls compare equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareToIgnoreCase(b);
    }

    public static boolean areEqual(String a, String b) {
        return compare(a, b) == 0;
    }
}
