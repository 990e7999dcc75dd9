package IxreNex;

/**
 * Parses the home listing and walks it in document order as a token stream for a
 * {@link JsonFolderHandler}, which builds one record per sheet, report, template, dashboard,
 * folder and workspace.
 */
public class JsonHomeParser extends JsonDocumentParser {
    private final JsonStreamHandler handler;

    public JsonHomeParser(CommandContext context) throws SqlException {
        super(context);
        this.handler = new JsonFolderHandler(context);
    }

    @Override
    protected void handle(JsonElement node) throws SqlException {
        // The document is ended once per root node, so a root path matching several nodes ends it
        // several times.
        walk(node);
        handler.endDocument();
    }

    private void walk(JsonElement node) {
        if (node.isContainer()) {
            boolean object = node.getKind() == JsonElement.Kind.OBJECT;
            handler.onToken(object ? "{" : "[");
            for (int i = 0; i < node.getChildCount(); i++) {
                if (object) {
                    // Each member's name goes out as a token before its value; array items have
                    // none.
                    handler.onToken(node.getChild(i).getName());
                }
                walk((JsonElement) node.getChild(i));
            }
            handler.onTokenEnd(object ? "}" : "]");
        } else {
            // A string gives its unescaped value; a JSON null gives a null value.
            handler.onValue(node.getText());
        }
    }
}
