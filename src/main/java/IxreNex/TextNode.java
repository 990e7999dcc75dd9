package IxreNex;

import java.util.ArrayList;
import java.util.List;

/** A node of a parsed text document: a name, a text value or child nodes. */
public class TextNode {
    private final String name;
    private final String text;
    private final List<TextNode> children = new ArrayList<TextNode>();

    public TextNode(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /** The member name, or null for an array item or the root. */
    public String getName() {
        return name;
    }

    /** The value of a leaf; null for a null value. */
    public String getText() {
        return text;
    }

    public int getChildCount() {
        return children.size();
    }

    public TextNode getChild(int index) {
        return children.get(index);
    }

    /** The first child of that name, or null. */
    public TextNode getChild(String childName) {
        for (TextNode child : children) {
            // Array items and the root, whose name is null, never match.
            if (childName.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    protected void addChild(TextNode child) {
        children.add(child);
    }
}
