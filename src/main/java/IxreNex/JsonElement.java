/*
 * Parses JSON text into a tree of TextNode children and writes it back as compact JSON. A private
 * Reader walks the string once, its shared position advanced by each step, and builds objects and
 * arrays recursively, naming each object member by its key and leaving array items and the root
 * unnamed. getText gives a string its unescaped value, a number or boolean its text as read, and
 * an object or array its JSON text rebuilt by write.
 */
package IxreNex;

/**
 * A parsed JSON value: an object (its members are the named children), an array (its items are
 * the children), or a string, number, true, false or null. The text of an object or array is its
 * JSON text, that of a string its unescaped value.
 */
public class JsonElement extends TextNode {
    /** The kinds of JSON value. */
    public enum Kind { OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL }

    /**
     * Fixed when the value is read; containers hold null text and get their children from the
     * Reader.
     */
    private final Kind kind;

    private JsonElement(String name, Kind kind, String text) {
        super(name, text);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isContainer() {
        return kind == Kind.OBJECT || kind == Kind.ARRAY;
    }

    @Override
    public String getText() {
        // Containers store no text, so theirs is serialized anew on every call.
        return isContainer() ? toString() : super.getText();
    }

    /** Parses JSON text; throws on text that is not a single JSON value. */
    public static JsonElement parse(String json) throws SqlException {
        Reader r = new Reader(json);
        JsonElement value = r.value(null);
        r.skipBlanks();
        // Only blanks may follow the value: for "1 2", value reads "1", skipBlanks stops at index
        // 2, and 2 < 3 throws.
        if (r.pos < json.length()) {
            throw r.error();
        }
        return value;
    }

    /** The JSON text of the value. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out);
        return out.toString();
    }

    /**
     * Writes without whitespace, commas between children, and object members as quoted name and
     * colon; numbers and booleans go out as read, and a null, whose text is null, as "null".
     */
    private void write(StringBuilder out) {
        switch (kind) {
            case OBJECT:
            case ARRAY:
                out.append(kind == Kind.OBJECT ? '{' : '[');
                for (int i = 0; i < getChildCount(); i++) {
                    JsonElement child = (JsonElement) getChild(i);
                    if (i > 0) {
                        out.append(',');
                    }
                    if (kind == Kind.OBJECT) {
                        out.append(JsonWriter.quote(child.getName())).append(':');
                    }
                    child.write(out);
                }
                out.append(kind == Kind.OBJECT ? '}' : ']');
                break;
            case STRING:
                out.append(JsonWriter.quote(super.getText()));
                break;
            default:
                out.append(super.getText() == null ? "null" : super.getText());
        }
    }

    /** A recursive-descent reader over the text. */
    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        /**
         * Reports pos + 1, so the first character is position 1.
         */
        SqlException error() {
            return new SqlException("Invalid JSON at position " + (pos + 1) + ".");
        }

        void skipBlanks() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Takes the member name for object members and null for array items and the root.
         */
        JsonElement value(String name) throws SqlException {
            skipBlanks();
            if (pos >= s.length()) {
                throw error();
            }
            char c = s.charAt(pos);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                JsonElement e = new JsonElement(name, object ? Kind.OBJECT : Kind.ARRAY, null);
                pos++;
                skipBlanks();
                // An empty container must close at once; "[1,]" fails, since the value after the
                // comma starts at "]" and reads an empty word.
                if (pos < s.length() && s.charAt(pos) == (object ? '}' : ']')) {
                    pos++;
                    return e;
                }
                while (true) {
                    String member = null;
                    if (object) {
                        skipBlanks();
                        // Keys must be quoted strings, as string() starts by expecting '"'.
                        member = string();
                        skipBlanks();
                        expect(':');
                    }
                    e.addChild(value(member));
                    skipBlanks();
                    // After each child comes either a comma, which reads the next child, or the
                    // closing bracket.
                    if (pos < s.length() && s.charAt(pos) == ',') {
                        pos++;
                        continue;
                    }
                    expect(object ? '}' : ']');
                    return e;
                }
            }
            if (c == '"') {
                return new JsonElement(name, Kind.STRING, string());
            }
            int start = pos;
            // A bare word runs up to a structural character, a quote or whitespace, so "truex" is
            // one word and fails.
            while (pos < s.length() && "{}[],:\"".indexOf(s.charAt(pos)) < 0 && !Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            String word = s.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                return new JsonElement(name, Kind.BOOLEAN, word);
            }
            if (word.equals("null")) {
                return new JsonElement(name, Kind.NULL, null);
            }
            // Numbers follow JSON's form: "-0.5e3" passes, while "01", "+1" and "1." fail.
            if (word.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
                return new JsonElement(name, Kind.NUMBER, word);
            }
            // Moves back so the error names where the word starts.
            pos = start;
            throw error();
        }

        void expect(char c) throws SqlException {
            if (pos >= s.length() || s.charAt(pos) != c) {
                throw error();
            }
            pos++;
        }

        String string() throws SqlException {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return b.toString();
                }
                // A backslash as the last character falls to the else, and the missing closing
                // quote then throws.
                if (c == '\\' && pos < s.length()) {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 'r': b.append('\r'); break;
                        case 't': b.append('\t'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u':
                            if (pos + 4 > s.length()) {
                                throw error();
                            }
                            try {
                                // Four hex digits give one char; a pair of escaped surrogates
                                // gives two chars.
                                b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            } catch (NumberFormatException ex) {
                                throw error();
                            }
                            pos += 4;
                            break;
                        // Any other escaped character, such as a quote, backslash or slash, is
                        // kept as it stands.
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
            // Reached when the text ends before the closing quote.
            throw error();
        }
    }
}
