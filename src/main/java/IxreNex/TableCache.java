package IxreNex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cached tables of one table type, by normalized name, in the order they were put. */
class TableCache {
    private final String type;
    private final Map<String, Object> entries = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** How much of the type is cached; MetadataCache sets it. */
    LoadState state = LoadState.Empty;

    TableCache(String type, ConnectionOptions options) {
        this.type = type;
    }

    String getType() {
        return type;
    }

    /** Adds or replaces an entry; a replaced entry moves to the end. */
    void put(String name, Object entry) {
        String key = StringUtil.normalizeKey(name);
        // Removing first moves a replaced entry to the end, which a re-put alone would not do in a
        // LinkedHashMap.
        entries.remove(key);
        entries.put(key, entry);
    }

    /** Removes one entry (the state drops to Partial), or with a null name all (Empty). */
    void invalidate(String name) {
        if (name == null) {
            entries.clear();
            state = LoadState.Empty;
        } else {
            entries.remove(StringUtil.normalizeKey(name));
            // One missing entry means the type is no longer fully cached.
            state = LoadState.Partial;
        }
    }

    /**
     * The entries named (all with a null name), or null when the cache cannot answer for sure:
     * listing all needs a Full state, and a named miss is a sure answer only when Full.
     */
    List<Object> lookup(String name) {
        List<Object> result = new ArrayList<Object>();
        if (name == null) {
            if (state != LoadState.Full) {
                return null;
            }
            // Iterating a synchronized map needs its lock, or a concurrent put can break the copy.
            synchronized (entries) {
                result.addAll(entries.values());
            }
            return result;
        }
        Object entry = entries.get(StringUtil.normalizeKey(name));
        if (entry != null) {
            result.add(entry);
        } else if (state != LoadState.Full) {
            return null;
        }
        return result;
    }
}
