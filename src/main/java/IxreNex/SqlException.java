package IxreNex;

import java.util.Collections;
import java.util.Map;

/**
 * The driver's checked error. JDBC methods throw it as java.sql.SQLException; it carries the
 * category and numeric code that the error builders give it.
 */
public class SqlException extends java.sql.SQLException {
    private ErrorCode category = ErrorCode.SQL;
    private int code;
    /**
     * Every error starts out fatal until setFatal(false) is called.
     */
    private boolean fatal = true;
    private Map<String, String> properties = Collections.emptyMap();

    public SqlException(String message) {
        super(message);
    }

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }

    public SqlException(String sqlState, String message, Throwable cause) {
        // An empty SQLState is stored as null.
        super(message, sqlState == null || sqlState.isEmpty() ? null : sqlState, cause);
    }

    public SqlException(ErrorCode category, int code, String message, Throwable cause) {
        // The code is also passed as SQLException's vendor code, so getErrorCode returns it.
        super(message, null, code, cause);
        // A null category falls back to SQL.
        this.category = category == null ? ErrorCode.SQL : category;
        this.code = code;
    }

    /** Builds the exception an ErrorInfo describes, with its properties. */
    SqlException(ErrorInfo info, Throwable cause) {
        this(info.getCategory(), info.getCode(), info.getMessage(), cause);
        // The description's properties replace the empty default.
        this.properties = info.getProperties();
    }

    public ErrorCode getCategory() {
        return category;
    }

    public int getCode() {
        return code;
    }

    public boolean isFatal() {
        return fatal;
    }

    /**
     * Returns this so a caller can write throw e.setFatal(false).
     */
    public SqlException setFatal(boolean fatal) {
        this.fatal = fatal;
        return this;
    }

    /** The message text alone, as given when the error was built. */
    public String getMessageText() {
        return getMessage();
    }

    /** A named detail of the error (such as "exception.code"), or null. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    /**
     * Starts a description of this error (code, message, properties) under another category, to
     * be built and wrapped around a cause.
     */
    public ErrorInfo.Builder setCategory(ErrorCode category) {
        // Code, message and every property carry over; only the category changes. The caller
        // builds the result.
        ErrorInfo.Builder b = new ErrorInfo.Builder().code(code).category(category).message(getMessage());
        for (Map.Entry<String, String> e : properties.entrySet()) {
            b.property(e.getKey(), e.getValue());
        }
        return b;
    }
}
