package IxreNex;

/** Builds errors from a message with {0}-style arguments, by category. */
public final class ErrorFactory2 {
    private ErrorFactory2() {
    }

    /** A SQL error with the formatted message. */
    public static SqlException create(String message, Object... args) {
        return SqlErrors.create(ErrorCode.SQL, message, args);
    }

    /** An error about the SQL statement. */
    public static SqlException statementError(String message, Object... args) {
        // Uses the same SQL category as create; nothing marks the error as being about a
        // statement.
        return create(message, args);
    }

    /** An error about the connection settings. */
    public static SqlException connectionError(String message, Object... args) {
        return SqlErrors.create(ErrorCode.CONNECTION, message, args);
    }

    /** An error about a table name that names no known table. */
    public static SqlException tableNameError(String message, Object... args) {
        return SqlErrors.create(ErrorCode.METADATA, message, args);
    }

    /** A SQL error with the formatted message, caused by the throwable. */
    public static SqlException wrap(Throwable cause, String message, Object... args) {
        // The builder leaves the category at SQL and the code at 0, whatever the cause is.
        return ErrorHandler.wrap(cause, new ErrorInfo.Builder().message(message, args).build());
    }

    /** The same error (category and code) under another message, caused by the original. */
    public static SqlException withMessage(SqlException ex, String message) {
        return ErrorHandler.wrap(ex, ex.setCategory(ex.getCategory()).message(message).build());
    }
}
