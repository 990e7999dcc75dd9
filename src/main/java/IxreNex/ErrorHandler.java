package IxreNex;

/** Turns error descriptions and caught throwables into SqlException. */
public final class ErrorHandler {
    private ErrorHandler() {
    }

    /** The exception the description gives. */
    public static SqlException create(ErrorInfo info) {
        return new SqlException(info, null);
    }

    /** The exception the description gives, caused by the throwable. */
    public static SqlException wrap(Throwable cause, ErrorInfo info) {
        return new SqlException(info, cause);
    }

    /** The throwable itself when it is a SqlException, else an INTERNAL error caused by it. */
    public static SqlException wrap(Throwable ex) {
        // An existing SqlException is returned as it is, so wrapping twice never adds a layer or
        // changes its category.
        if (ex instanceof SqlException) {
            return (SqlException) ex;
        }
        // Code 0; when the throwable has no message, its class name is used.
        return new SqlException(ErrorCode.INTERNAL, 0, ExceptionUtil.getMessage(ex), ex);
    }
}
