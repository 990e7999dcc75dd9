package IxreNex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Turns a JSON response into records, one per element found at the repeat paths ("jsonpath"):
 * the element's fields by name (nested objects as "parent_child"), "json:repeatElementName" (the
 * last segment of its path), the values of the element map (paths inside the element, or
 * document values such as "/json/totalCount" added to every record) and aggregated paths kept as
 * JSON text. Each record goes to the context's deliver.
 */
public class JsonParser extends JsonDocumentParser {
    /** Info mode: a response without elements still gives one record, marked emptyItem=0. */
    public static final int INFO_MODE = 1;

    private boolean includeRoot = true;
    private int mode;
    private boolean trimValues;
    private boolean useVectorItems = true;
    private Hashtable<String, String> aggregatePaths = new Hashtable<String, String>();
    private boolean detectTypes;
    private String subPath;
    private Hashtable<String, String> elementMap = new Hashtable<String, String>();
    private String[] repeatPaths = new String[0];
    private boolean allRepeatElementTags = true;
    /**
     * Filled by handle and never cleared; names found again in a later document are replaced.
     */
    private final Hashtable<String, Vector<String>> values = new Hashtable<String, Vector<String>>();

    public JsonParser(CommandContext context) {
        super(context);
    }

    /** With the root included, field names carry the element name as prefix ("columns_id"). */
    public void setIncludeRoot(boolean includeRoot) {
        this.includeRoot = includeRoot;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTrimValues(boolean trimValues) {
        this.trimValues = trimValues;
    }

    /**
     * With vector items, an array of objects inside an element gives indexed values per field
     * ("cells_value" at 0..n-1); without, the array is kept as JSON text.
     */
    public void setUseVectorItems(boolean useVectorItems) {
        this.useVectorItems = useVectorItems;
    }

    /** Paths (key) whose JSON text is kept whole under a name (value). */
    public void setAggregatePaths(Hashtable<String, String> pathToTag) {
        this.aggregatePaths = pathToTag;
    }

    /** With type detection, JSON null is a missing value; without, it is the text "null". */
    public void setDetectTypes(boolean detectTypes) {
        this.detectTypes = detectTypes;
    }

    /** A path under the repeat path whose items are the records, the parent giving mapped values. */
    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    /**
     * @param pathToName            value paths (key) read under a name (value)
     * @param paths                 the repeat paths
     * @param allRepeatElementTags  whether nested objects and arrays of an element are written too
     */
    public void setElementMap(Hashtable<String, String> pathToName, String[] paths, boolean allRepeatElementTags) {
        this.elementMap = pathToName;
        this.repeatPaths = paths;
        this.allRepeatElementTags = allRepeatElementTags;
    }

    /** The document values of the element map (outside every repeat path), by name. */
    public Hashtable<String, Vector<String>> getValues() {
        return values;
    }

    @Override
    protected void handle(JsonElement document) throws SqlException {
        List<List<String>> repeats = new ArrayList<List<String>>();
        for (String p : repeatPaths) {
            repeats.add(segments(p));
        }
        for (Map.Entry<String, String> entry : elementMap.entrySet()) {
            List<String> segs = segments(entry.getKey());
            boolean inRepeat = false;
            for (List<String> r : repeats) {
                // A map path counts as inside a repeat only when it extends that path (any case).
                // A path equal to a repeat path is read as a document value.
                inRepeat |= startsWith(segs, r) && segs.size() > r.size();
            }
            if (!inRepeat) {
                Vector<String> found = new Vector<String>();
                for (JsonElement node : find(document, segs, 1)) {
                    found.add(value(node));
                }
                if (!found.isEmpty()) {
                    values.put(entry.getValue(), found);
                }
            }
        }
        boolean any = false;
        for (List<String> r : repeats) {
            // The sub path applies only when it extends this repeat path. Otherwise the repeat
            // elements themselves are the records.
            List<String> sub = subPath == null ? null : segments(subPath);
            boolean nested = sub != null && startsWith(sub, r) && sub.size() > r.size();
            for (JsonElement element : find(document, r, 1)) {
                if (!nested) {
                    any = true;
                    context.deliver(record(element, r, null, null));
                    continue;
                }
                // Selection resumes at the first segment past the repeat path, relative to the
                // element.
                for (JsonElement item : find(element, sub, r.size())) {
                    any = true;
                    context.deliver(record(item, sub, element, r));
                }
            }
        }
        // Runs in info mode only when no repeat path found any element.
        if (!any && mode == INFO_MODE) {
            PropertyBag empty = new PropertyBag();
            addValues(empty);
            empty.set("emptyItem", "0");
            context.deliver(empty);
        }
    }

    private static List<JsonElement> find(JsonElement node, List<String> segs, int index) {
        List<JsonElement> out = new ArrayList<JsonElement>();
        select(node, segs, index, out);
        return out;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        if (path.size() < prefix.size()) {
            return false;
        }
        for (int i = 0; i < prefix.size(); i++) {
            if (!path.get(i).equalsIgnoreCase(prefix.get(i))) {
                return false;
            }
        }
        return true;
    }

    private PropertyBag record(JsonElement element, List<String> path, JsonElement parent, List<String> parentPath) {
        PropertyBag rec = new PropertyBag();
        String name = path.get(path.size() - 1);
        rec.set("json:repeatElementName", name);
        if (element.getKind() == JsonElement.Kind.OBJECT) {
            flatten(element, path, includeRoot ? name + "_" : "", rec, -1);
        } else {
            // A non-object element, such as a string in an array, is stored under the last
            // segment's name.
            rec.set(name, value(element));
        }
        mapValues(element, path, rec);
        if (parent != null) {
            // Parent values are added after the item's own values.
            mapValues(parent, parentPath, rec);
        }
        // Document values use set, so they replace same-named fields of the element, and only
        // their first value is used.
        addValues(rec);
        return rec;
    }

    /** Adds the element map values whose paths lie under the element's path. */
    private void mapValues(JsonElement element, List<String> path, PropertyBag rec) {
        for (Map.Entry<String, String> entry : elementMap.entrySet()) {
            List<String> segs = segments(entry.getKey());
            // For example, map path "/json/items/price" with repeat "/json/items" is read from the
            // element at segment 2 (json is 0, items is 1).
            if (startsWith(segs, path) && segs.size() > path.size()) {
                for (JsonElement node : find(element, segs, path.size())) {
                    rec.add(entry.getValue(), value(node));
                }
            }
        }
    }

    private void addValues(PropertyBag rec) {
        for (Map.Entry<String, Vector<String>> v : values.entrySet()) {
            rec.set(v.getKey(), v.getValue().get(0));
        }
    }

    private void flatten(JsonElement node, List<String> path, String prefix, PropertyBag rec, int index) {
        for (int m = 0; m < node.getChildCount(); m++) {
            JsonElement v = (JsonElement) node.getChild(m);
            String key = v.getName();
            List<String> childPath = new ArrayList<String>(path);
            childPath.add(key);
            String tag = aggregateTag(childPath);
            if (tag != null) {
                // Aggregation is checked before the kind, so an aggregated object or array is kept
                // as JSON text under prefix plus tag instead of being flattened.
                write(rec, prefix + tag, v.getText(), index);
            } else if (v.getKind() == JsonElement.Kind.OBJECT) {
                // Without all tags, nested objects and arrays are skipped and only scalar fields
                // remain.
                if (allRepeatElementTags) {
                    flatten(v, childPath, prefix + key + "_", rec, index);
                }
            } else if (v.getKind() == JsonElement.Kind.ARRAY) {
                if (!allRepeatElementTags) {
                    continue;
                }
                // Inside an indexed item, a nested array is not expanded again; its JSON text is
                // stored at that index.
                if (!useVectorItems || index >= 0) {
                    write(rec, prefix + key, v.getText(), index);
                    continue;
                }
                for (int i = 0; i < v.getChildCount(); i++) {
                    JsonElement item = (JsonElement) v.getChild(i);
                    if (item.getKind() == JsonElement.Kind.OBJECT) {
                        // "cells":[{"value":1},{"value":2}] with prefix "rows_" gives
                        // rows_cells_value "1" at 0 and "2" at 1.
                        flatten(item, childPath, prefix + key + "_", rec, i);
                    } else {
                        rec.setValueAt(prefix + key, value(item), i);
                    }
                }
            } else {
                write(rec, prefix + key, value(v), index);
            }
        }
    }

    private String aggregateTag(List<String> path) {
        for (Map.Entry<String, String> entry : aggregatePaths.entrySet()) {
            List<String> segs = segments(entry.getKey());
            // Matches only a path of equal length with the same segments, in any case.
            if (segs.size() == path.size() && startsWith(segs, path)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void write(PropertyBag rec, String key, String value, int index) {
        if (index < 0) {
            rec.set(key, value);
        } else {
            rec.setValueAt(key, value, index);
        }
    }

    private String value(JsonElement node) {
        if (node.getKind() == JsonElement.Kind.NULL) {
            // Trimming applies only to non-null values.
            return detectTypes ? null : "null";
        }
        return trimValues ? node.getText().trim() : node.getText();
    }
}
