package IxreNex;

/** Helpers for reporting caught throwables. */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The throwable's message, or its class name when it has none. */
    public static String getMessage(Throwable ex) {
        String msg = ex.getMessage();
        // An empty message counts as none, so the result is never empty.
        return msg == null || msg.isEmpty() ? ex.getClass().getName() : msg;
    }
}
