package IxreNex;

import java.nio.charset.Charset;

/** Finds text within text, counting the position in characters or in encoded bytes. */
public final class TextSearch {
    private TextSearch() {
    }

    /**
     * The 0-based position of search in text, or -1. With units 0 the position counts
     * characters; otherwise it counts the bytes of the text before the match in the encoding.
     */
    public static int indexOf(String encoding, String text, String search, int units) {
        int idx = text.indexOf(search);
        // At -1 or 0 no text precedes the match, so the char and byte counts agree.
        if (idx <= 0 || units == 0) {
            return idx;
        }
        Charset cs = encoding == null ? Charset.forName("UTF-8") : Charset.forName(encoding);
        // Example: in "éa", "a" is at char 1 but byte 2 in UTF-8. A null encoding counts UTF-8
        // bytes.
        return text.substring(0, idx).getBytes(cs).length;
    }
}
