package IxreNex;

import java.util.Hashtable;

/** Helpers for hashtables. */
public final class TableUtil {
    private TableUtil() {
    }

    /** Stores the value under the key; a null value removes the key. */
    @SuppressWarnings("unchecked")
    public static void put(Hashtable table, Object key, Object value) {
        // Hashtable takes no null value, so null removes the key instead.
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    /** The value under the key, or null (also for a null key). */
    public static Object get(Hashtable table, Object key) {
        // Hashtable throws on a null key, so null is answered here.
        return key == null ? null : table.get(key);
    }
}
