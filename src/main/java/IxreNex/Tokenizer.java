package IxreNex;

import java.util.StringTokenizer;

/**
 * Splits a text at delimiter characters; empty tokens are skipped.
 */
class Tokenizer {
    private StringTokenizer tokens;

    public void tokenize(String text, String delimiters) {
        // Example: "a,,b" with delimiter "," gives "a" then "b".
        tokens = new StringTokenizer(text, delimiters);
    }

    public boolean hasMoreTokens() {
        // False before any tokenize.
        return tokens != null && tokens.hasMoreTokens();
    }

    public String nextToken() {
        return tokens.nextToken();
    }
}
