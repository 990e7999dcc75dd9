/*
 * Describes an error to raise as a category, a numeric code, a message and named string details,
 * fixed once the object is made. The public constructors give no details and default the category
 * to SQL. The nested Builder collects the same parts in any order, and build makes an ErrorInfo
 * from them.
 */
package IxreNex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Describes an error to raise: category, numeric code, message and named details. */
public class ErrorInfo {
    private final ErrorCode category;
    private final int code;
    private final String message;
    private final Map<String, String> properties;

    public ErrorInfo(int code, String message) {
        this(ErrorCode.SQL, code, message);
    }

    public ErrorInfo(ErrorCode category, int code, String message) {
        this(category, code, message, Collections.<String, String>emptyMap());
    }

    private ErrorInfo(ErrorCode category, int code, String message, Map<String, String> properties) {
        // A null category becomes SQL, so getCategory never returns null.
        this.category = category == null ? ErrorCode.SQL : category;
        this.code = code;
        this.message = message;
        this.properties = properties;
    }

    public ErrorCode getCategory() {
        return category;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    Map<String, String> getProperties() {
        return properties;
    }

    /** Builds an ErrorInfo step by step. */
    public static class Builder {
        /**
         * Defaults mean a builder with no category or code calls builds a SQL error with code 0.
         */
        private ErrorCode category = ErrorCode.SQL;
        private int code;
        private String message;
        private final Map<String, String> properties = new LinkedHashMap<String, String>();

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder category(ErrorCode category) {
            this.category = category;
            return this;
        }

        /** Sets the message, putting the arguments in place of {0}, {1}, ... */
        public Builder message(String message, Object... args) {
            // The arguments are put into the text here, so the stored message is already final; a
            // later call replaces it.
            this.message = FunctionErrors.format(message, args);
            return this;
        }

        public Builder property(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public ErrorInfo build() {
            // Copies the details, so property calls made after build leave this result unchanged.
            // A repeated name keeps its first position and its last value.
            return new ErrorInfo(category, code, message, Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties)));
        }
    }
}
