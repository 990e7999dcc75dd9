package IxreNex;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the response parsers: takes the characters of a JSON body as they arrive, reads the
 * document when the body is complete (finish) and hands the node at the root path to the
 * subclass. The document is read by {@link JsonElement}.
 */
public abstract class JsonDocumentParser {
    protected final CommandContext context;
    /**
     * The body accumulates across write calls and is parsed only in finish, so a partial body is
     * never read.
     */
    private final StringBuilder text = new StringBuilder();
    private String rootPath = "";
    private String contentType = "application/json";

    protected JsonDocumentParser(CommandContext context) {
        this.context = context;
    }

    /** The path ("/json/a/b") of the node to handle; empty for the whole document. */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /** The content type the body is read as, named when it cannot be read. */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void write(char[] buffer, int start, int count) {
        text.append(buffer, start, count);
    }

    /** Reads the collected body and handles it; an empty body holds nothing to handle. */
    public void finish() throws SqlException {
        // A whitespace-only body counts as empty: no error check and no handle call.
        if (text.toString().trim().isEmpty()) {
            return;
        }
        JsonElement document;
        try {
            document = JsonElement.parse(text.toString());
        } catch (SqlException e) {
            // Gives, for example, "The response is not valid application/json: Invalid JSON at
            // position 5.".
            throw ErrorFactory2.wrap(e, "The response is not valid {0}: {1}", contentType, e.getMessage());
        }
        checkError(document);
        List<JsonElement> roots = new ArrayList<JsonElement>();
        // Selection starts at index 1 because segment 0 is "json", the document itself.
        select(document, segments(rootPath), 1, roots);
        for (JsonElement root : roots) {
            handle(root);
        }
    }

    protected abstract void handle(JsonElement node) throws SqlException;

    /**
     * Fails on a response that reports an error: a value at the error code path ("errorcodepath"
     * setting) that is not one of the ignored codes, with the message found at the error paths.
     */
    private void checkError(JsonElement document) throws SqlException {
        String codePath = context.getProperty("errorcodepath");
        if (StringUtil.isEmpty(codePath)) {
            return;
        }
        List<JsonElement> codes = new ArrayList<JsonElement>();
        select(document, segments(codePath), 1, codes);
        if (codes.isEmpty()) {
            return;
        }
        // Only the first match is checked; a missing or JSON-null code means no error. An object
        // code gives its JSON text.
        String code = codes.get(0).getText();
        // The default match is by substring, so ignored code "40" also ignores "404". EQUALS, in
        // any case, needs an exact match.
        boolean equals = "EQUALS".equalsIgnoreCase(context.getProperty("ignorederrorcodematch"));
        // Codes are ";"-separated. Empty entries are skipped, so an unset value ignores nothing.
        for (String ignored : StringUtil.valueOrDefault(context.getProperty("ignorederrorcodes"), "").split(";")) {
            if (!ignored.isEmpty() && (equals ? code.equals(ignored) : code.contains(ignored))) {
                return;
            }
        }
        String message = null;
        // The first path with a match gives the message; it stays null when none match.
        for (String path : StringUtil.valueOrDefault(context.getProperty("errorpaths"), "").split(";")) {
            List<JsonElement> found = new ArrayList<JsonElement>();
            select(document, segments(path), 1, found);
            if (message == null && !path.isEmpty() && !found.isEmpty()) {
                message = found.get(0).getText();
            }
        }
        throw ErrorFactory2.create("The server reported error {0}: {1}", code, message);
    }

    /** The segments of a path, always starting with the document root "json". */
    static List<String> segments(String path) {
        List<String> segs = new ArrayList<String>();
        segs.add("json");
        if (path != null) {
            for (String s : path.split("/")) {
                // Leading "json" segments are dropped, so "/json/a", "/a" and "a" all give [json,
                // a].
                if (!s.isEmpty() && !(segs.size() == 1 && s.equals("json"))) {
                    segs.add(s);
                }
            }
        }
        return segs;
    }

    /**
     * Adds the nodes at segs[index..] under node; arrays on the way are walked through, and an
     * array at the end gives its items. JSON nulls are left out.
     */
    static void select(JsonElement node, List<String> segs, int index, List<JsonElement> out) {
        if (node == null || node.getKind() == JsonElement.Kind.NULL) {
            return;
        }
        if (node.getKind() == JsonElement.Kind.ARRAY) {
            for (int i = 0; i < node.getChildCount(); i++) {
                JsonElement item = (JsonElement) node.getChild(i);
                // An array at the end of the path gives its non-null items, not itself. Otherwise
                // every item continues at the same index, so an array consumes no segment.
                if (index == segs.size()) {
                    if (item.getKind() != JsonElement.Kind.NULL) {
                        out.add(item);
                    }
                } else {
                    select(item, segs, index, out);
                }
            }
        } else if (index == segs.size()) {
            out.add(node);
        } else if (node.getKind() == JsonElement.Kind.OBJECT) {
            // A scalar with segments left gives nothing.
            select(child(node, segs.get(index)), segs, index + 1, out);
        }
    }

    /** The member of an object by name, matched exactly first and then without regard to case. */
    static JsonElement child(JsonElement node, String name) {
        // The first match in member order wins.
        TextNode exact = node.getChild(name);
        if (exact != null) {
            return (JsonElement) exact;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            if (name.equalsIgnoreCase(node.getChild(i).getName())) {
                return (JsonElement) node.getChild(i);
            }
        }
        return null;
    }
}
