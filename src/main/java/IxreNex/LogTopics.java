package IxreNex;

/** Topics that messages in the MessageLog are tagged with. */
public final class LogTopics {
    private LogTopics() {
    }

    /** Evaluation of expressions and functions. */
    public static final String EVALUATION = "EVAL";
}
