package IxreNex;

/** Paths into JSON documents. */
public final class JsonPaths {
    private JsonPaths() {
    }

    /**
     * Turns a dotted path such as "$.a.b[x].c" or "a.b[x].c" into the document path
     * "/json/a/b[x]/c"; a path already under "/json" is kept.
     */
    public static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        if (p.startsWith("$")) {
            p = p.substring(1);
        }
        p = p.replace('.', '/');
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p.equals("/json") || p.startsWith("/json/") || p.startsWith("/json[") ? p : "/json" + p;
    }
}
