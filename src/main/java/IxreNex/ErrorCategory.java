package IxreNex;

/** The error categories under the name some callers use; each one is an {@link ErrorCode}. */
public final class ErrorCategory {
    /**
     * This is the same constant as ErrorCode.SQL, so the two compare equal with ==.
     */
    public static final ErrorCode SQL = ErrorCode.SQL;

    private ErrorCategory() {
    }
}
