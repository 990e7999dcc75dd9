package IxreNex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a JSON response or schema as its readers see it: named attributes, each with one or
 * more text values, and, when built from JSON, the JSON value that paths are selected from.
 */
public class JsonNode {
    /**
     * LinkedHashMap keeps names in the order met in the JSON, and getAttributeNames returns them
     * in that order.
     */
    private final Map<String, List<String>> attributes = new LinkedHashMap<String, List<String>>();
    private JsonElement element;

    /** An element with no attributes yet. */
    public JsonNode() {
    }

    /**
     * The node of a JSON value. The members of an object become attributes: an array gives one
     * value per item, a nested object gives its members as "outer_inner" (e.g. hyperlink_url).
     */
    public static JsonNode fromElement(JsonElement element) {
        JsonNode node = new JsonNode();
        node.element = element;
        if (element.getKind() == JsonElement.Kind.OBJECT) {
            // Other values get no attributes but can still be selected from.
            node.addMembers("", element);
        }
        return node;
    }

    public static JsonNode parse(String json) throws SqlException {
        return fromElement(JsonElement.parse(json));
    }

    private void addMembers(String prefix, JsonElement object) {
        for (int i = 0; i < object.getChildCount(); i++) {
            JsonElement member = (JsonElement) object.getChild(i);
            String name = prefix + member.getName();
            if (member.getKind() == JsonElement.Kind.OBJECT) {
                // Nesting repeats the joining: {"a":{"b":{"c":1}}} gives "a_b_c".
                addMembers(name + "_", member);
            } else if (member.getKind() == JsonElement.Kind.ARRAY) {
                for (int j = 0; j < member.getChildCount(); j++) {
                    // Each item gives its text, an object item its JSON text and a null item a
                    // null value. An empty array adds no attribute, so countValues is 0 and
                    // getAttribute is null.
                    addAttribute(name, member.getChild(j).getText());
                }
            } else {
                addAttribute(name, member.getText());
            }
        }
    }

    /** Adds a value to the attribute. */
    public void addAttribute(String name, String value) {
        List<String> values = attributes.get(name);
        if (values == null) {
            attributes.put(name, values = new ArrayList<String>());
        }
        values.add(value);
    }

    /** The first value of the attribute, or null. */
    public String getAttribute(String name) {
        List<String> values = attributes.get(name);
        // A present list always holds at least one value, since it is created only when a value is
        // added.
        return values == null ? null : values.get(0);
    }

    /** The number of values of the attribute. */
    public int countValues(String name) {
        List<String> values = attributes.get(name);
        return values == null ? 0 : values.size();
    }

    /** The attribute names matching the pattern, where "*" stands for any text (e.g. "other:*"). */
    public List<String> getAttributeNames(String pattern) {
        // \Q..\E makes other regex characters match as written. For example, "other:*" gives
        // \Qother:\E.*\Q\E.
        String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
        List<String> names = new ArrayList<String>();
        for (String name : attributes.keySet()) {
            if (name.matches(regex)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * The value at a JSON path such as "$.a.b[0]" or "$['a']": the text of a string, number or
     * boolean, the JSON text of an object or array; null when the path finds nothing or a null.
     */
    public Object select(String path) throws SqlException {
        TextNode node = element;
        String p = path.trim();
        // The "$" is optional; without it, the first segment is a member name.
        int i = p.startsWith("$") ? 1 : 0;
        while (node != null && i < p.length()) {
            char c = p.charAt(i);
            if (c == '.') {
                int end = i + 1;
                // A dotted name runs to the next "." or "[", so a name containing a dot needs
                // ['a.b'].
                while (end < p.length() && p.charAt(end) != '.' && p.charAt(end) != '[') {
                    end++;
                }
                node = child(node, p.substring(i + 1, end));
                i = end;
            } else if (c == '[') {
                int end = p.indexOf(']', i);
                if (end < 0) {
                    throw new SqlException("Invalid JSON path " + path + ".");
                }
                String key = p.substring(i + 1, end).trim();
                if (key.startsWith("'") || key.startsWith("\"")) {
                    // The first and last characters are dropped as quotes.
                    node = child(node, key.substring(1, key.length() - 1));
                } else {
                    int index;
                    try {
                        index = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        throw new SqlException("Invalid JSON path " + path + ".");
                    }
                    // An index out of range, or on a non-array, gives null rather than an error.
                    node = ((JsonElement) node).getKind() == JsonElement.Kind.ARRAY && index >= 0
                            && index < node.getChildCount() ? node.getChild(index) : null;
                }
                i = end + 1;
            } else if (i == 0) {
                // A path without "$" starts with a member name.
                p = "." + p;
            } else {
                // For example, "$a" fails here, while "a" is read as ".a".
                throw new SqlException("Invalid JSON path " + path + ".");
            }
        }
        return node == null ? null : node.getText();
    }

    private static TextNode child(TextNode node, String name) {
        return ((JsonElement) node).getKind() == JsonElement.Kind.OBJECT ? node.getChild(name) : null;
    }
}
