package IxreNex;

/** Codes that notices in the MessageLog are tagged with. */
public final class MessageCodes {
    /**
     * Only the constants are used; the class is never instantiated.
     */
    private MessageCodes() {
    }

    /** A function failed and gave NULL. */
    public static final String FUNCTION_ERROR = "FUNC";
}
