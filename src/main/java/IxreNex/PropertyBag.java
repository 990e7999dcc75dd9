package IxreNex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Named string values, looked up without regard to case. Each name holds a list of values: the
 * plain getters read the first one, the indexed ones any position. Settings use it for indexed
 * entries ("elementmap:path" added once per mapping), parsers use it for one response record.
 * A name written with a trailing '#' names the same indexed entry as the name without it.
 * As a {@link JsonNode} its names are the node's attributes, so a record can be read as an element.
 */
public class PropertyBag extends JsonNode {
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private boolean multiValued;

    public PropertyBag() {
    }

    /** A copy of every name and value of another bag. */
    public PropertyBag(PropertyBag source) {
        for (Entry e : source.entries.values()) {
            for (String value : e.values) {
                // add keeps every value whatever the source's mode. The mode is copied afterwards,
                // so it only affects later loads.
                add(e.name, value);
            }
        }
        multiValued = source.multiValued;
    }

    private static final class Entry {
        final String name;
        final ArrayList<String> values = new ArrayList<String>();

        Entry(String name) {
            this.name = name;
        }
    }

    /**
     * "Path#", "PATH" and "path" all share the key "path". Only one trailing '#' is dropped.
     */
    private static String keyOf(String name) {
        if (name.endsWith("#")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.toLowerCase();
    }

    private Entry entry(String name, boolean create) {
        String key = keyOf(name);
        Entry e = entries.get(key);
        if (e == null && create) {
            // The stored name keeps the case of the first write and loses its '#'. Later writes in
            // another case reuse this entry.
            e = new Entry(name.endsWith("#") ? name.substring(0, name.length() - 1) : name);
            entries.put(key, e);
        }
        return e;
    }

    /** The first value of a name, or null. */
    public String get(String name) {
        return getValueAt(name, 0);
    }

    /** The value at an index of a name, or null when the name has fewer values. */
    public String getValueAt(String name, int index) {
        Entry e = entry(name, false);
        // A negative index throws rather than giving null.
        return e == null || index >= e.values.size() ? null : e.values.get(index);
    }

    /** The first value as a number, or -1 when it is missing or not a whole number. */
    public int getInt(String name) {
        try {
            // A missing name throws NullPointerException here and bad text throws
            // NumberFormatException. Both give -1, as does a stored "-1".
            return Integer.parseInt(get(name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Replaces every value of a name with one value. */
    public void set(String name, String value) {
        Entry e = entry(name, true);
        e.values.clear();
        e.values.add(value);
    }

    /** Adds one more value to a name (an indexed setting such as "elementmap:path"). */
    public void add(String name, String value) {
        entry(name, true).values.add(value);
    }

    /** Sets the value at an index, filling the positions before it with null. */
    public void setValueAt(String name, String value, int index) {
        Entry e = entry(name, true);
        // Positions between the old end and the index become null, and valueCount counts them.
        while (e.values.size() <= index) {
            e.values.add(null);
        }
        e.values.set(index, value);
    }

    public int valueCount(String name) {
        Entry e = entry(name, false);
        return e == null ? 0 : e.values.size();
    }

    public boolean contains(String name) {
        return entry(name, false) != null;
    }

    public void remove(String name) {
        entries.remove(keyOf(name));
    }

    @Override
    public void addAttribute(String name, String value) {
        add(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return get(name);
    }

    @Override
    public int countValues(String name) {
        return valueCount(name);
    }

    @Override
    public List<String> getAttributeNames(String pattern) {
        // Quotes the pattern literally and turns each '*' into ".*", so "elementmap:*" matches
        // "elementmap:path". Names are matched in the case they were first written in, unlike
        // lookups.
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        List<String> names = new ArrayList<String>();
        for (String name : keys()) {
            if (name.matches(regex)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Removes every name. */
    public void clear() {
        entries.clear();
    }

    /** The names in the order they were first written, in the case they were first written. */
    public List<String> keys() {
        ArrayList<String> names = new ArrayList<String>();
        for (Entry e : entries.values()) {
            names.add(e.name);
        }
        return names;
    }

    /**
     * With multiple values on, load adds the loaded values to those already held; otherwise a
     * loaded value replaces them.
     */
    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    /** Loads name/value pairs (String[2] lines, as a record collector gives them). */
    public void load(Vector lines) {
        for (Object line : lines) {
            // Each line must be a String[] of at least two. Without multiple values, a name
            // repeated in the lines keeps its last value.
            String[] pair = (String[]) line;
            if (multiValued) {
                add(pair[0], pair[1]);
            } else {
                set(pair[0], pair[1]);
            }
        }
    }
}
