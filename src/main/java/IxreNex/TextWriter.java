package IxreNex;

/**
 * A path-built document that also writes text to an output target.
 */
public class TextWriter extends JsonWriter {
    private final OutputTarget out;

    public TextWriter(OutputTarget out) {
        this.out = out;
    }

    /** Sends the text to the target; with no target the text goes nowhere. */
    public void write(String text) {
        if (out != null) {
            out.write(text);
        }
    }

    public void newLine() {
        // The platform's separator, so output differs between systems.
        write(System.lineSeparator());
    }
}
