package IxreNex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A node of the tree that XmlPathBuilder and JsonWriter build from paths. A node with children is
 * written as its children; only a node without children is written with its value.
 */
public class XmlNode extends PathNode {
    private String value;
    private boolean element;
    /** Reached with an [i] index in a path, so it is written as an array item. */
    private boolean array;
    /** The value is literal markup (a bare JSON literal), written without quoting or escaping. */
    private boolean raw;
    private final List<XmlNode> children = new ArrayList<XmlNode>();

    public XmlNode(String name, String value) {
        // A plain element with text, no attribute and no parent.
        this(name, value, null, null, true);
    }

    /**
     * When attr names an attribute, data is that attribute's value and the node's value is empty.
     * A non-null parent gets the node as its last child.
     */
    public XmlNode(String name, String data, String attr, XmlNode parent, boolean element) {
        super(name, null);
        // An empty attribute name counts as none, so data becomes the node's value.
        boolean hasAttr = attr != null && attr.length() > 0;
        this.value = hasAttr ? "" : data;
        this.element = element;
        if (hasAttr) {
            setAttribute(attr, data);
        }
        if (parent != null) {
            // addChild also sets this node's parent link.
            parent.addChild(this);
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setElement(boolean element) {
        this.element = element;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(boolean raw) {
        this.raw = raw;
    }

    public List<XmlNode> getChildren() {
        return children;
    }

    public XmlNode getChild(int index) {
        return children.get(index);
    }

    public void addChild(XmlNode child) {
        // The parent link is set before the child joins the list.
        child.setParent(this);
        children.add(child);
    }

    /** Drops the whole subtree and its parent links. */
    public void dispose() {
        // Children are disposed first and the list is cleared after the loop, since clearing
        // inside it would break the iteration.
        for (XmlNode child : children) {
            child.dispose();
        }
        children.clear();
        setParent(null);
    }

    /**
     * Writes the node as XML; children go on their own lines, each indented two spaces more. A
     * node that is not an element is written as its text alone.
     */
    public void writeTo(String indent, StringBuilder out) {
        // A non-element ignores indent, name, attributes and children. For example, the text "a<b"
        // is written as "a&lt;b".
        if (!element) {
            out.append(escape(value, false));
            return;
        }
        out.append(indent).append('<').append(getName());
        for (Map.Entry<String, String> a : getAttributes().entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
        }
        if (children.isEmpty()) {
            // A null or empty value gives a self-closing tag, so the two cannot be told apart in
            // the output.
            if (value == null || value.length() == 0) {
                out.append("/>");
            } else {
                // Raw values go out unescaped. A node with children never writes its own value.
                out.append('>').append(raw ? value : escape(value, false)).append("</").append(getName()).append('>');
            }
            return;
        }
        out.append('>');
        for (XmlNode child : children) {
            out.append('\n');
            child.writeTo(indent + "  ", out);
        }
        // The closing tag takes its own line at the node's indent. For example, at indent "" a
        // node a with one empty child b gives "<a>\n  <b/>\n</a>".
        out.append('\n').append(indent).append("</").append(getName()).append('>');
    }

    private static String escape(String s, boolean attribute) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                // Double quotes are escaped only in attributes, where they delimit the value.
                // Single quotes are never escaped, because attribute values are always wrapped in
                // double quotes.
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
