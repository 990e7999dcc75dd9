package IxreNex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The metadata of one table or view: catalog, schema, name, type (TABLE or VIEW), description,
 * the schema script that defines it, whether it is read-only, its columns, and the attributes of
 * its schema (OTHER:OBJECTTYPE, OTHER:VIEWID, other:relativexpath, ...), matched ignoring case.
 */
public class ObjectContext {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String description;
    private final String script;
    private final boolean readOnly;
    private final List<ColumnInfo> columns;
    /**
     * Keys compare ignoring case, so "OTHER:OBJECTTYPE" and "other:objecttype" are one key. A
     * later put in another case replaces the value but keeps the first key's spelling.
     */
    private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public ObjectContext(String catalog, String schema, String name, String type, String description,
            String script, boolean readOnly, List<ColumnInfo> columns) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.description = description;
        this.script = script;
        this.readOnly = readOnly;
        // A null column list becomes an empty one; a given list is kept, not copied.
        this.columns = columns == null ? new ArrayList<ColumnInfo>() : columns;
    }

    /** A copy of the table info with the given attributes added (keys and values as strings). */
    public static ObjectContext withAttributes(ObjectContext info, Map<?, ?> attributes) {
        // The copy shares its column list with info; only the attributes map is new.
        ObjectContext copy = new ObjectContext(info.catalog, info.schema, info.name, info.type,
                info.description, info.script, info.readOnly, info.columns);
        // Old attributes go in first, so a given key overrides one of the same name in any case,
        // and a null value removes it.
        copy.attributes.putAll(info.attributes);
        for (Map.Entry<?, ?> e : attributes.entrySet()) {
            // Keys and values become text through String.valueOf; a null key becomes "null".
            copy.setAttribute(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return copy;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** TABLE or VIEW. */
    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getScript() {
        return script;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public void setAttribute(String key, String value) {
        // A null value removes the key, so getAttribute never returns a stored null.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /** The value of a schema attribute such as "OTHER:OBJECTTYPE", or null. */
    public String getAttribute(String key) {
        return attributes.get(key);
    }
}
