package IxreNex;

import java.util.Vector;

/**
 * Builds an XML tree from XPath-like paths and values, then serializes it. Paths are walked from
 * the roots each call, so the order of addXPath calls decides node order.
 */
public class XmlPathBuilder {
    
    private boolean writeDeclaration = true;
    private boolean rowMode = false;
    protected Vector<XmlNode> roots;
    private XmlNode current;
    // reusable buffer for toString()
    StringBuilder buffer = new StringBuilder();

    public XmlPathBuilder() {
        roots = new Vector<XmlNode>();
    }

    public void addXPath(String xpath, String data) throws SqlException {
        addXPathValue(xpath, data, true);
    }

    public void addXPathValue(String xpath, String data, boolean isElement) throws SqlException {
        try {
            String[] tokens = StringUtil.split(xpath, false, '/');

            for (int i = 0; i < tokens.length; i++) {
                // may have / at beginning.
                if (tokens[i].equals("")) {
                    continue;
                }

                String name = elementName(tokens[i]);
                int repeatPtr = 0;
                if (tokens[i].indexOf('[') > -1) {
                    // Only tokens containing '[' are parsed; all others keep index 0.
                    repeatPtr = parsePredicateIndex(tokens[i]);
                }

                String attr = attributeName(tokens[i]);

                if (current == null) {
                    // find root
                    int rootIndex = 0;
                    for (int j = 0; j < roots.size(); j++) {
                        XmlNode root = roots.get(j);

                        if (rowMode) {
                            // If the node already has a Row element in it, we continue from that node.
                            if ((root.getChildren().size() > 0) && (root.getChild(0).getName().equals("Row"))) {
                                current = root;
                                break;
                            }

                        }
                        if (root.getName().equals(name)) {
                            if (repeatPtr == rootIndex) {
                                current = root;
                                break; // found
                            }
                            rootIndex++;
                        }
                    }

                    // Add the empty nodes (only in non-row mode)
                    while (!rowMode && rootIndex < repeatPtr) {
                        roots.add(new XmlNode(name, "", "", null, isElement));
                        rootIndex++;
                    }

                    if (current == null) {
                        // no matching root, so create one
                        current = new XmlNode(name, data, attr, null, isElement);
                        roots.add(current);
                    } else if (StringUtil.isEmpty(attr) == false) {
                        // we have an attribute, so add it to the matched root.
                        current.setAttribute(attr, data);
                    } else if (rowMode && repeatPtr > 0 && current.getChild(0).getName().equals("Row")) {
                        // If the first child is a row node in row mode and we have a repeat pointer, we
                        // add the current item in the next level, pointing to the current node.
                        XmlNode newNode = new XmlNode("Row", data, attr, null, isElement);
                        current.addChild(newNode);
                        current = newNode;
                    } else if (i == (tokens.length - 1)) {
                        // the path ends at the matched root, so its value is replaced.
                        current.setValue(data);
                        current.setElement(isElement);
                    }
                } else {
                    // look for the matching sibling index
                    int siblingIdx = -1;
                    boolean foundNamedSibling = false;
                    int idx = -1;

                    // find the sibling with the given name up to the requested index.
                    for (int j = 0; (siblingIdx < repeatPtr) && j < current.getChildren().size(); j++) {
                        if (current.getChild(j).getName().equals(name)) {
                            foundNamedSibling = true;
                            siblingIdx++;
                            idx = j;
                        }
                    }

                    // no sibling with this name: create the missing elements (just stubs at this point)
                    // and the requested one.
                    if (foundNamedSibling == false) {
                        // in row mode, move the roots matching the current node into Row nodes under the first root.
                        if (rowMode && roots.size() == repeatPtr && name.equals("Row")) {
                            // Each root whose name matches the current node becomes a Row under
                            // the first root. setSize(1) then drops every root but the first.
                            for (int j = 0; j < roots.size(); j++) {
                                XmlNode root = roots.get(j);

                                if (root.getName().equals(current.getName())) {
                                    XmlNode newHeader = new XmlNode("Row", root.getValue());
                                    XmlNode first = roots.get(0);
                                    first.addChild(newHeader);
                                    siblingIdx++;
                                }
                            }

                            roots.setSize(1);
                        }

                        // make missing nodes
                        while (siblingIdx < (repeatPtr - 1)) {
                            XmlNode missingNode = new XmlNode(name, "", "", null, isElement);
                            current.addChild(missingNode);
                            siblingIdx++;
                        }

                        // create the specified node
                        XmlNode newNode = new XmlNode(name, (StringUtil.isEmpty(attr) ? data : ""), null, null, isElement);
                        newNode.setAttribute(attr, (StringUtil.isEmpty(attr) == false ? data : ""));
                        current.addChild(newNode);
                        current = newNode; // mark ourselves for the next iteration.
                    } else if (siblingIdx == repeatPtr) {
                        // we found the correct entry above so we can test the path index
                        if (i == (tokens.length - 1)) {
                            current = current.getChild(idx);
                            if (StringUtil.isEmpty(attr) == false) {
                                current.setAttribute(attr, data);
                            } else {
                                current.setValue(data);
                            }

                            current.setElement(isElement);
                        } else {
                            current = current.getChild(idx);
                        }
                    } else if (siblingIdx < repeatPtr) {

                        if(rowMode == true && name.equals("Row")) {
                            // if we are in 'row' mode and the current row name is 'Row' then we need
                            // to create a new node. 
                            XmlNode newNode = new XmlNode(name, data, attr, null, isElement);
                            current.addChild(newNode);
                            // move to the new node unless this is the last token.
                        if(i != (tokens.length-1))
                        {
                            current = newNode; // mark ourselves for the next iteration.
                        }
                        } else if (rowMode && repeatPtr > 0 && current.getChild(0).getChildren().size() > 0 && current.getChild(0).getChild(0).getName().equals("Row")) {
                            // The tree already holds Row nodes, so step into the matched sibling and
                            // put the new row in a Row node there.
                            current = current.getChild(idx);
                            XmlNode newNode = new XmlNode("Row", data, attr, null, isElement);
                            current.addChild(newNode);
                            current = newNode;
                        } else {
                            // Create missing indice levels.
                            while (siblingIdx < (repeatPtr - 1)) {
                                XmlNode missingNode = new XmlNode(name, "", "", null, isElement);
                                current.addChild(missingNode);
                                siblingIdx++;
                            }
                            // create the specified node
                            XmlNode newNode = new XmlNode(name, data, attr, null, isElement);
                            current.addChild(newNode);
                            current = newNode; // mark ourselves for the next iteration.
                        }
                    } else {
                        // Reached when siblingIdx exceeds repeatPtr, which the loop bound should
                        // rule out.
                        throw ErrorHandler.create(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327685,
                                "XPath index is invalid.  You have skipped a repeated element."));
                    }
                }
            }

            // Each path starts again from the roots, so current must be null before the next call.
            current = null; // reset for the next xpath.
        } catch (SqlException ex) {
            // The next path starts from the roots even when this one failed mid-walk.
            current = null;
            // Any SqlException from the walk is rewrapped with a generic prefix and the same code.
            throw ErrorHandler.wrap(ex, new ErrorBuilder(ErrorCode.DATA_SOURCE, 327685, "Error adding XPath: " + ex.getMessageText()));
        }
    }

    /**
     * Disposes every root before dropping them, then resets the walk pointer and the buffer.
     */
    public void clear() throws SqlException {
        for (int i = 0; i < roots.size(); i++) {
            XmlNode root = roots.get(i);
            root.dispose();
        }

        roots.clear();
        current = null;
        buffer.setLength(0); // reset our buffer
    }

    private String attributeName(String token) {
        // Everything after the first '@' counts as the attribute name, and an empty string means
        // no attribute.
        int atIndex = token.indexOf('@');
        if (atIndex == -1) {
            return "";
        }
        return token.substring(atIndex + 1);
    }

    /**
     * Takes the text between the first '[' and the first ']'. If either is missing, the index is
     * 0. Text that is not an integer raises a DATA_SOURCE error.
     */
    private int parsePredicateIndex(String token) throws SqlException {
        int openBracket = token.indexOf('[');
        int closeBracket = token.indexOf(']');
        String repeatIndex = "0";
        if (openBracket >= 0 && closeBracket >= 0) {
            repeatIndex = token.substring(openBracket + 1, closeBracket);
        }

        try {
            return StringUtil.parseInt(repeatIndex);
        } catch (Exception ex) {
            throw ErrorHandler.create(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327685,
                    "Illegal XPath, predicate only supports indicies. XPath=" + token));
        }
    }

    private String elementName(String part) {

        int openBracket = part.indexOf('[');
        if (openBracket >= 0) {
            return part.substring(0, openBracket);
        }

        if (part.indexOf('@') >= 0) {
            return part.substring(0, part.indexOf('@'));
        }

        return part;
    }

    public void setWriteDeclaration(boolean writeDeclaration) {
        this.writeDeclaration = writeDeclaration;
    }

    public void setRowMode(boolean rowMode) {
        this.rowMode = rowMode;
    }

    @Override
    public String toString() {
        // The buffer is shared, so each call overwrites the earlier text and two threads must not
        // call this at once.
        buffer.setLength(0);
        if (writeDeclaration) {
            buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        }
        for (int i = 0; i < roots.size(); i++) {
            XmlNode root = roots.get(i);
            root.writeTo("", buffer);
        }

        return buffer.toString();
    }
}
