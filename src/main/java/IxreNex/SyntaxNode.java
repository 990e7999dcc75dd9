package IxreNex;

/** A node of parsed SQL, with the text it was parsed from. */
public class SyntaxNode {
    private final String text;

    public SyntaxNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
