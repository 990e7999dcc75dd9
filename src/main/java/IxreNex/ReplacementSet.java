package IxreNex;

import java.util.Map;
import java.util.TreeMap;

/** Tables of a statement that stand for other tables (e.g. temporary tables), by name. */
public class ReplacementSet {
    /**
     * Keys ignore case, so names that differ only in case share one entry, and put replaces it.
     */
    private final Map<String, DateParser> tables = new TreeMap<String, DateParser>(String.CASE_INSENSITIVE_ORDER);

    public void put(String name, DateParser replacement) {
        tables.put(name, replacement);
    }

    public boolean contains(String name) {
        return tables.containsKey(name);
    }
}
