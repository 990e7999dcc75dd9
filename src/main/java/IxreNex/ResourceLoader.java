/*
 * Reads a named schema script through a parser bound to the default Smartsheet catalog. It keeps
 * only the attributes of the script's summary element, such as its name and the operations it
 * calls, and returns them in a Script. A missing script surfaces as the parser's own error.
 */
package IxreNex;

import java.util.Hashtable;

/** Loads the built-in schema scripts of the provider. */
public final class ResourceLoader {
    private ResourceLoader() {
    }

    /** The table-level attributes (those of the summary element) of a schema script. */
    public static Script loadScript(String name, Connection2 connection) throws SqlException {
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        try {
            RsdParser parser = new RsdParser(connection, null);
            for (JsonNode node : parser.parse(parser.load(name))) {
                if ("summary".equalsIgnoreCase(node.getAttribute("info:type"))) {
                    for (String attribute : node.getAttributeNames("*")) {
                        // Hashtable rejects null values, so attributes without a value are skipped
                        // instead of failing the load.
                        if (node.getAttribute(attribute) != null) {
                            attributes.put(attribute, node.getAttribute(attribute));
                        }
                    }
                }
            }
        } catch (SqlException e) {
            // Rethrown unchanged so that provider errors, such as a missing script, are not
            // wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e, "Failed to load the schema script {0}: {1}", name, e.getMessage());
        }
        return new Script(attributes);
    }

    /** What a script says of its table. */
    public static final class Script {
        private final Hashtable<String, String> attributes;

        Script(Hashtable<String, String> attributes) {
            this.attributes = attributes;
        }

        public Hashtable<String, String> getAttributes() {
            return attributes;
        }
    }
}
