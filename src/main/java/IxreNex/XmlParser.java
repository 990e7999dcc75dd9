package IxreNex;

/**
 * XML parser settings and the decoding of entity and character references in text.
 */
class XmlParser {
    /** Set by the owner while it configures the parser. */
    boolean configuring;
    private final ParserListener listener;
    private final Object state;
    private boolean strict = true;
    private int mode;
    private char tagStart = '<';

    XmlParser(ParserListener listener, Object state) {
        this.listener = listener;
        this.state = state;
    }

    /**
     * In strict mode an unknown or unterminated reference, or a tag start in the text, is an error;
     * otherwise it is kept as written.
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTagStart(char tagStart) {
        this.tagStart = tagStart;
    }

    /** Replaces &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and &amp;#N; / &amp;#xH; in the text. */
    public String decode(String text) throws Asn1Exception {
        // Text without '&' comes back unchanged, even in strict mode when it holds the tag-start
        // character.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // A reference runs to the next ';' anywhere ahead. So "a & b;" tries " b" as a name,
            // fails, and handles the '&' as a plain character.
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String ref = end < 0 ? null : text.substring(i + 1, end);
            String value = ref == null ? null : entity(ref);
            if (value != null) {
                out.append(value);
                i = end + 1;
            } else {
                // Only '&' and the tag-start character are checked. Every other character is
                // copied as is.
                if ((c == '&' || c == tagStart) && strict) {
                    throw new Asn1Exception(301, "Invalid markup at position " + i + ".");
                }
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String entity(String ref) {
        if (ref.equals("lt")) return "<";
        if (ref.equals("gt")) return ">";
        if (ref.equals("amp")) return "&";
        if (ref.equals("quot")) return "\"";
        if (ref.equals("apos")) return "'";
        if (ref.startsWith("#")) {
            try {
                // Both forms are accepted: "#x41" and "#65" each give "A". A malformed number and
                // an out-of-range code point both throw IllegalArgumentException
                // (NumberFormatException is a subclass), so either counts as an unknown reference.
                int cp = ref.startsWith("#x") || ref.startsWith("#X")
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                return new String(Character.toChars(cp));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
