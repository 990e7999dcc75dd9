package IxreNex;

import java.util.LinkedHashMap;

/**
 * A named node of a path-built document with its attributes and parent; path patterns are matched
 * against it.
 */
public class PathNode {
    private final String name;
    private PathNode parent;
    /**
     * Attributes keep the order in which they were first set; setting a name again replaces the
     * value but keeps its place.
     */
    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

    public PathNode(String name, PathNode parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public PathNode getParent() {
        return parent;
    }

    protected void setParent(PathNode parent) {
        this.parent = parent;
    }

    /** The attribute value, or null when the node has no such attribute. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** Sets an attribute; an empty or null name sets nothing. */
    public void setAttribute(String name, String value) {
        // A null value is stored, so getAttribute returns null both for a missing attribute and
        // for one set to null.
        if (name != null && name.length() > 0) {
            attributes.put(name, value);
        }
    }

    /**
     * This is the live map; changes made through it skip the empty-name check of setAttribute.
     */
    protected LinkedHashMap<String, String> getAttributes() {
        return attributes;
    }
}
