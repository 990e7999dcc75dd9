package IxreNex;

/**
 * Reads a JSON document and finds its nodes by path: segments "name", "name[i]" or "[i]" (the
 * i-th child of the node reached so far), separated by "/"; empty segments are skipped. In JSON
 * mode paths start at "/json". Indexes count from 0 when zero-based is set, else from 1.
 */
public class JsonTextReader {
    private final Object lock;
    private TextNode root;
    private boolean jsonMode;
    private boolean zeroBased;

    /** A reader of the text (none when null); loads and finds hold the lock. */
    public JsonTextReader(String text, Object lock) throws SqlException {
        this.lock = lock;
        if (text != null) {
            load(text);
        }
    }

    public void setJsonMode(boolean jsonMode) {
        this.jsonMode = jsonMode;
    }

    public void setZeroBased(boolean zeroBased) {
        this.zeroBased = zeroBased;
    }

    public void load(String text) throws SqlException {
        synchronized (lock) {
            root = JsonElement.parse(text);
        }
    }

    /** The node of the path, or null when the document has none there. */
    public TextNode find(String path) {
        synchronized (lock) {
            TextNode node = root;
            boolean atRoot = jsonMode;
            for (String seg : path.split("/")) {
                seg = seg.trim();
                if (seg.isEmpty()) {
                    continue;
                }
                int b = seg.indexOf('[');
                String name = b < 0 ? seg : seg.substring(0, b);
                if (atRoot) {
                    // The first segment names the document itself.
                    if (!name.equals("json")) {
                        return null;
                    }
                    atRoot = false;
                } else if (!name.isEmpty()) {
                    node = node.getChild(name);
                }
                if (node != null && b >= 0) {
                    int index;
                    try {
                        index = Integer.parseInt(seg.substring(b + 1, seg.indexOf(']', b)).trim()) - (zeroBased ? 0 : 1);
                    } catch (RuntimeException e) {
                        return null;
                    }
                    node = index >= 0 && index < node.getChildCount() ? node.getChild(index) : null;
                }
                if (node == null) {
                    return null;
                }
            }
            return atRoot ? null : node;
        }
    }
}
