package IxreNex;

/** Builds errors named by an identifier (such as "rsb:evaluation"), kept as the "exception.code" property. */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    /** A SQL error with the given identifier and formatted message. */
    public static SqlException create(String id, String message, Object... args) {
        // This form always uses the SQL category.
        return create(ErrorCode.SQL, id, message, args);
    }

    static SqlException create(ErrorCode category, String id, String message, Object... args) {
        // The identifier is stored in a property, not in the message, so callers read it back as
        // exception.code.
        return ErrorHandler.create(new ErrorInfo.Builder().category(category).message(message, args)
                .property("exception.code", id).build());
    }
}
