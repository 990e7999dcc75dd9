package IxreNex;

import java.util.Vector;

/** A script variable: named attributes, child variables. */
public interface VariableNode {
    VariableNode getChild(String name, boolean readOnly);

    String getAttribute(String attributeName, boolean readOnly);

    void setAttribute(String attributeName, String value);

    /** The names of the attributes at the level. */
    Vector getAttributeNames(String levelText, boolean readOnly);
}
