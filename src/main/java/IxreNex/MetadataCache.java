/*
 * Holds cached metadata for procedures, functions and tables, each with a LoadState that decides
 * whether a miss means the item is absent (Full) or only not yet loaded. Procedures and functions
 * live in maps keyed by normalized names. Tables live in one TableCache per upper-cased table type
 * or alias, created from the connection options. Callers store entries with putEntry, mark
 * completeness with setState and read with lookup, which returns null when the cache cannot answer
 * from what it holds; invalidate removes entries and lowers the state.
 */
package IxreNex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/** Caches metadata entries for procedures, functions and tables. */
class MetadataCache {
    /**
     * Empty, Partial or Full; setState never moves a state off Full, and only invalidate lowers
     * it.
     */
    private LoadState procedureState;
    private LoadState functionState;
    private Map<String, Object> procedures;
    private Map<String, Object> functions;
    /**
     * Keyed by upper-cased table type; each TableCache keeps its own state and entries.
     */
    private Map<String, TableCache> tables;
    private Connection connection;
    private ConnectionOptions options;

    /** Constructor */
    MetadataCache(
        Connection connection,
        ConnectionOptions options
    ) {
        this.connection = connection;
        this.options = options;
        procedureState = LoadState.Empty;
        functionState = LoadState.Empty;
        // Each map is synchronized and keeps insertion order. The invalidate and copy methods
        // replace these fields with synchronized maps too.
        procedures = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        functions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        tables = Collections.synchronizedMap(new LinkedHashMap<String, TableCache>());

        MetadataNames names = this.options.names;
        String[] types = names.getTableTypes();
        for (int pos = 0; pos < types.length; pos++) {
            // Keys are upper-cased so that later type lookups, which also upper-case, match
            // regardless of case; an alias with the same key as a type replaces that type's cache.
            tables.put(types[pos].toUpperCase(), new TableCache(types[pos], this.options));
        }

        types = names.getTableAliases();
        for (int pos = 0; pos < types.length; pos++) {
            tables.put(types[pos].toUpperCase(), new TableCache(types[pos], this.options));
        }
    }

    /**
     * Returns null when the cache cannot answer: when listing all entries (null name) or when a
     * name is not found, unless the state is Full. For example, with state Partial and the name
     * present, it returns that one entry; with state Full and the name absent, it returns an empty
     * list.
     */
    private static List<Object> filterEntries(LoadState state, String name, Map<String, Object> map) {
        List<Object> result = new ArrayList<Object>();
        if (name == null) {
            // Iterating a view of a synchronized map requires locking the map by hand.
            synchronized(map) {
                Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    result.add(iterator.next().getValue());
                }
            }
        } else {
            String normalizedName = StringUtil.normalizeKey(name);
            if (map.containsKey(normalizedName))
                result.add(map.get(normalizedName));
        }

        if (name == null
            && state != LoadState.Full)
        {
            return null;
        }

        if (result.size() == 0) {
            if (state != LoadState.Full) {
                return null;
            }
        }
        return result;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Removes the specified item from the metadata cache.*/
    public void invalidate(MetadataKind kind, String name) {
        if (kind == MetadataKind.Tables) {
            // Tables invalidates the TABLE cache and Views the VIEW cache, each only if that type
            // was configured.
            if (tables.containsKey("TABLE")) {
                TableCache cache = tables.get("TABLE");
                cache.invalidate(name);
            }
        } else if (kind == MetadataKind.Views) {
            if (tables.containsKey("VIEW")) {
                TableCache cache = tables.get("VIEW");
                cache.invalidate(name);
            }
        } else if (kind == MetadataKind.Procedures) {
            if (name != null) {
                name = StringUtil.normalizeKey(name);
                // The entry is removed from a copy that then replaces the field; the state drops
                // to Partial because the set is no longer complete.
                Map<String, Object> map = MapUtil.copyMap(procedures);
                map.remove(name);
                procedures = map;
                procedureState = LoadState.Partial;
            } else {
                // Without a name, all entries are dropped and the state returns to Empty.
                procedures = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
                procedureState = LoadState.Empty;
            }
        } else if (kind == MetadataKind.Functions) {
            if (name != null) {
                name = StringUtil.normalizeKey(name);
                Map<String, Object> map = MapUtil.copyMap(functions);
                map.remove(name);
                functions = map;
                functionState = LoadState.Partial;
            } else {
                functions = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
                functionState = LoadState.Empty;
            }
        }
    }

    /** Sets the load state for an item type. */
    public void setState(
        MetadataKind kind,
        LoadState state,
        String[] types
    ) {
        if (kind == MetadataKind.Tables) {
            List<TableCache> matches = tablesNamed(types);
            for (TableCache cache : matches) {
                // A cache that is already Full stays Full; a weaker state cannot overwrite it.
                if (cache.state != LoadState.Full) {
                    cache.state = state;
                }
            }
        } else if (kind == MetadataKind.Procedures) {
            if (procedureState != LoadState.Full)
                procedureState = state;
        } else if (kind == MetadataKind.Functions) {
            if (functionState != LoadState.Full)
                functionState = state;
        }
    }

    /** Adds or updates an entry in the metadata cache. */
    public void putEntry(MetadataKind kind, String name, Object entry) {
        if (kind == MetadataKind.Tables) {
            TableCache cache = null;
            String type = ((ObjectContext)entry).getType();
            // An entry with no type goes to the TABLE cache; an unknown type is rejected with an
            // exception.
            if (type == null)
                type = "TABLE";
            else
                type = type.toUpperCase();
            if (tables.containsKey(type)) {
                cache = tables.get(type);
                cache.put(name, entry);
            } else {
                throw new IllegalArgumentException("The table type '" + type + "' is not supported!");
            }
        } else if (kind == MetadataKind.Procedures) {
            name = StringUtil.normalizeKey(name);
            // In an insertion-ordered map, removing the key first moves an existing name to the
            // end of the order instead of updating it in place.
            if (procedures.containsKey(name)) {
                procedures.remove(name);
                procedures.put(name, entry);
            } else {
                procedures.put(name, entry);
            }
        } else if (kind == MetadataKind.Functions) {
            name = StringUtil.normalizeKey(name);
            if (functions.containsKey(name)) {
                functions.remove(name);
                functions.put(name, entry);
            } else {
                functions.put(name, entry);
            }
        }
    }

    /** Looks up entries in the metadata cache. */
    public List<Object> lookup(
        MetadataKind kind,
        String name,
        String[] types
    ) {
        if (kind == MetadataKind.Procedures) {
            return getProcedures(name);
        }
        if (kind == MetadataKind.Functions) {
            return getFunctions(name);
        }
        if (kind == MetadataKind.Tables) {
            return getTablesMatching(name, types);
        }
        // Other kinds, such as Views, get null.
        return null;
    }

    private List<TableCache> tablesNamed(String[] types) {
        List<TableCache> matches = new ArrayList<TableCache>();
        // A null array, or a null first type, selects every table cache. Only the first element is
        // checked for null.
        if (types != null && types[0] != null) {
            // Unknown type names are skipped, so the result can be empty.
            for (int pos = 0; pos < types.length; pos++) {
                String type = types[pos].toUpperCase();
                if (tables.containsKey(type)) {
                    matches.add(tables.get(type));
                }
            }
        } else {
            synchronized (tables) {
                for (Entry<String, TableCache> match : tables.entrySet()) {
                    matches.add(match.getValue());
                }
            }
        }
        return matches;
    }

    private List<Object> getProcedures(String name) {
        return filterEntries(procedureState, name, procedures);
    }

    private List<Object> getFunctions(String name) {
        return filterEntries(functionState, name, functions);
    }

    private List<Object> getTablesMatching(
        String name,
        String[] types
    ) {
        List<Object> matches = new ArrayList<Object>();
        List<String> keys = new ArrayList<String>();
        // A null types array searches every table cache in map order.
        if (types == null) {
            synchronized (tables) {
                for (Entry<String, TableCache> match : tables.entrySet()) {
                    keys.add(match.getKey());
                }
            }
        } else {
            for (int pos = 0; pos < types.length; pos++) {
                keys.add(types[pos].toUpperCase());
            }
        }
        for (int pos = 0; pos < keys.size(); pos++) {
            String key = keys.get(pos);
            if (tables.containsKey(key)) {
                List<Object> tableCacheMatches = tables.get(key).lookup(name);
                // A null from any cache makes the whole lookup return null and discards the
                // matches gathered so far; for example, with types TABLE and VIEW, a null from
                // VIEW gives null even if TABLE matched.
                if (tableCacheMatches == null)
                    return null;
                matches.addAll(tableCacheMatches);
            }
        }
        return matches;
    }

    /** Creates a copy of the metadata cache with the original metadata. */
    public MetadataCache copy() {
        // The copy comes from the constructor; its table, procedure and function maps are then
        // replaced by MapUtil copies of this cache's maps, and both load states are carried over.
        MetadataCache copy = new MetadataCache(connection, options);
        copy.tables = MapUtil.copyMap(tables);
        copy.procedureState = procedureState;
        copy.procedures = MapUtil.copyMap(procedures);
        copy.functionState = functionState;
        copy.functions = MapUtil.copyMap(functions);
        return copy;
    }

    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
