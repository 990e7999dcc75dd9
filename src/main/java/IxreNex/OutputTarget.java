package IxreNex;

/**
 * Where a TextWriter sends its text.
 */
public interface OutputTarget {
    void write(String text);
}
