package IxreNex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Helpers for the name-keyed maps of the metadata cache. */
public final class MapUtil {
    private MapUtil() {
    }

    /** A synchronized copy in the same order, taken while holding the source map's lock. */
    public static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        synchronized (map) {
            return Collections.synchronizedMap(new LinkedHashMap<K, V>(map));
        }
    }
}
