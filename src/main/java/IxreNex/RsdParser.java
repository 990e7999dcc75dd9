package IxreNex;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the schema scripts of SmartsheetSchemas. A script gives one "summary" element (info:type
 * summary) from rsb:info, then one element per attr ("data"), input ("input") and output
 * ("output"). Plain attributes are named info:*, such as info:name, info:datatype (xs:type),
 * info:description (desc), info:iskey (key), info:isreadonly (readonly); other:* attributes keep
 * their names. The summary also lists the methods of the script (info:methods, e.g.
 * "get,post"), the operation each one calls (info:op:get, ...; info:op for a script that calls
 * one without methods) and the attributes the script sets (set:operationName, ...).
 */
public class RsdParser {
    /**
     * Maps short script attribute names to info:* names, matched ignoring case; for example, desc
     * and description both become info:description.
     */
    private static final String[][] INFO_NAMES = {{"name", "info:name"}, {"xs:type", "info:datatype"},
            {"desc", "info:description"}, {"description", "info:description"}, {"key", "info:iskey"},
            {"readonly", "info:isreadonly"}, {"required", "info:required"}, {"columnsize", "info:columnsize"},
            {"references", "info:references"}, {"values", "info:values"}, {"default", "info:default"},
            {"precision", "info:precision"}, {"scale", "info:scale"}, {"title", "info:title"}};

    private final SmartsheetSchemas schemas;

    /**
     * @param connection the connection the scripts are read for
     * @param catalog    the catalog of the scripts; null for the Smartsheet catalog
     */
    public RsdParser(ConnectionMetadata connection, String catalog) throws SqlException {
        // A null catalog selects the Smartsheet schemas; any other catalog is looked up by its
        // name.
        this.schemas = catalog == null ? SmartsheetSchemas.getSmartsheetSchema() : SmartsheetSchemas.forCatalog(catalog);
    }

    /** The text of a script by file name (e.g. "Info_Users.rsd"), ignoring case. */
    public String load(String fileName) throws SqlException {
        String script = schemas.getRsdContent(fileName);
        // A missing script is reported as a table name error.
        if (script == null) {
            throw ErrorFactory2.tableNameError("The schema script '{0}' does not exist.", fileName);
        }
        return script;
    }

    /** The elements of a script: the summary first, then its columns and parameters in order. */
    public List<JsonNode> parse(String script) throws SqlException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(script))).getDocumentElement();
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e, "The schema script could not be parsed.");
        }
        List<JsonNode> result = new ArrayList<JsonNode>();
        // The summary is created and added before the walk, so it stays at index 0 even when
        // rsb:info comes late or is absent.
        JsonNode summary = new JsonNode();
        summary.addAttribute("info:type", "summary");
        result.add(summary);
        StringBuilder methods = new StringBuilder();
        // "*" returns every descendant element in document order at any depth, so nested elements
        // are visited too.
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // An api: prefix is treated as rsb:, so both spellings match the same tags.
            String tag = e.getTagName().replaceFirst("^api:", "rsb:");
            if (tag.equals("rsb:info")) {
                copyAttributes(e, summary);
            } else if (tag.equals("attr") || tag.equals("input") || tag.equals("output")) {
                JsonNode column = new JsonNode();
                // attr becomes data; input and output keep their tag as the type.
                column.addAttribute("info:type", tag.equals("attr") ? "data" : tag);
                copyAttributes(e, column);
                result.add(column);
            } else if (tag.equals("rsb:script") && e.hasAttribute("method")) {
                // Methods are lower-cased and joined with commas in document order; for example,
                // GET then POST gives "get,post".
                methods.append(methods.length() == 0 ? "" : ",").append(e.getAttribute("method").toLowerCase());
            } else if ((tag.equals("rsb:call") || tag.equals("rsb:push")) && e.hasAttribute("op")) {
                String method = methodOf(e);
                // A call with no enclosing method script is stored under the plain info:op key.
                summary.addAttribute(method == null ? "info:op" : "info:op:" + method, e.getAttribute("op"));
            } else if (tag.equals("rsb:set") && e.hasAttribute("attr")) {
                summary.addAttribute("set:" + e.getAttribute("attr"), e.getAttribute("value"));
            }
        }
        // When there are no method scripts, info:methods is left out rather than set empty.
        if (methods.length() > 0) {
            summary.addAttribute("info:methods", methods.toString());
        }
        return result;
    }

    /** The method of the rsb:script the element is in, lower-cased, or null outside one. */
    private static String methodOf(Element e) {
        // Walks up to the nearest ancestor that has a method, and stops at the document node,
        // which is not an Element.
        for (Node n = e.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            if (((Element) n).hasAttribute("method")) {
                return ((Element) n).getAttribute("method").toLowerCase();
            }
        }
        return null;
    }

    private static void copyAttributes(Element from, JsonNode to) {
        NamedNodeMap attributes = from.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            String name = a.getNodeName();
            // Namespace declarations are not script attributes, so they are skipped.
            if (name.startsWith("xmlns")) {
                continue;
            }
            for (String[] pair : INFO_NAMES) {
                // Names with no mapping, such as other:*, are kept unchanged.
                if (pair[0].equalsIgnoreCase(name)) {
                    name = pair[1];
                    break;
                }
            }
            to.addAttribute(name, a.getNodeValue());
        }
    }
}
