package IxreNex;

/** Builds errors of a given category. */
public final class SqlErrors {
    private SqlErrors() {
    }

    /** An error of the category with the formatted message. */
    public static SqlException create(ErrorCode category, String message, Object... args) {
        return ErrorHandler.create(new ErrorInfo.Builder().category(category).message(message, args).build());
    }

    /** An error of the category carrying the throwable's message and code, caused by it. */
    public static SqlException wrap(Throwable ex, ErrorCode category) {
        // Only a SqlException has a code to carry over; any other throwable gets code 0.
        int code = ex instanceof SqlException ? ((SqlException) ex).getCode() : 0;
        return ErrorHandler.wrap(ex, new ErrorInfo(category, code, ExceptionUtil.getMessage(ex)));
    }
}
