package IxreNex;

/**
 * One segment of a path pattern: a node name, "*" (any node), "**" (any node, at any depth below)
 * or an attribute test "@name" or "@name=value" (quotes around the value are dropped).
 */
class SegmentMatcher {
    private String name;
    private String attribute;
    private String attributeValue;
    private boolean wildcard;
    private boolean recursive;

    public void reset() {
        name = null;
        attribute = null;
        attributeValue = null;
        wildcard = false;
        recursive = false;
    }

    /**
     * @return 0 for a valid segment, 1 for an empty one or an "@" without a name
     */
    public int parse(String text) {
        reset();
        String t = text == null ? "" : text.trim();
        if (t.startsWith("@")) {
            int eq = t.indexOf('=');
            // Example: "@id = 'a'" gives attribute "id" and value "a". "@=a" gives an empty
            // attribute, so 1 is returned.
            attribute = (eq < 0 ? t.substring(1) : t.substring(1, eq)).trim();
            if (eq >= 0) {
                // One leading and one trailing quote are dropped, each on its own, so "'a" also
                // becomes a.
                attributeValue = t.substring(eq + 1).trim().replaceAll("^['\"]|['\"]$", "");
            }
            return attribute.length() == 0 ? 1 : 0;
        }
        // A wildcard keeps its text as the name too.
        name = t;
        wildcard = t.equals("*");
        recursive = t.equals("**");
        return t.length() == 0 ? 1 : 0;
    }

    public boolean isWildcard() {
        return wildcard;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /** Whether the segment may match a node at any depth below a state's start: true for "**". */
    public boolean getCascade() {
        return recursive;
    }

    public boolean matches(PathNode path) {
        // An attribute segment never tests the node name. Without a value, it only needs the
        // attribute to be present.
        if (attribute != null) {
            return matchesAttribute(path);
        }
        // Names are compared with case.
        return wildcard || recursive || name.equals(path.getName());
    }

    public boolean matchesAttribute(PathNode path) {
        if (attribute == null) {
            return false;
        }
        String v = path.getAttribute(attribute);
        return v != null && (attributeValue == null || attributeValue.equals(v));
    }
}
