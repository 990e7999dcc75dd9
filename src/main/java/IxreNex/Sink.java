/*
 * Holds one mutable string in a reused buffer; every change empties the buffer first, and each
 * read or comparison works on a fresh copy of the text.
 */
package IxreNex;

/**
 * A piece of text that can be set, trimmed, compared and cleared.
 */
public class Sink {
    private final StringBuilder text = new StringBuilder();

    public String get() {
        return text.toString();
    }

    /**
     * A null value leaves the text empty rather than appending the word null.
     */
    public void set(String value) {
        text.setLength(0);
        if (value != null) {
            text.append(value);
        }
    }

    public void clear() {
        text.setLength(0);
    }

    public void trim() {
        set(text.toString().trim());
    }

    public int length() {
        return text.length();
    }

    public boolean textEquals(String value) {
        return text.toString().equals(value);
    }

    public boolean startsWith(String prefix) {
        return text.toString().startsWith(prefix);
    }
}
