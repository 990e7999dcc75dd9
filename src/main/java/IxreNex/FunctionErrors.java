package IxreNex;

/** Errors raised by SQL functions (category FUNCTION), and the message formatting all errors use. */
public final class FunctionErrors {
    private FunctionErrors() {
    }

    /** The error of the given kind (such as "Function") with the formatted message. */
    public static SqlException create(String kind, String message, Object... args) {
        return ErrorFactory.create(ErrorCode.FUNCTION, kind, message, args);
    }

    /**
     * Puts each argument in place of its {n} marker. Other text, single quotes included, is
     * kept as written; a marker with no argument stays as it is.
     */
    public static String format(String message, Object... args) {
        // Without arguments the message is returned untouched, markers included; a null message
        // stays null.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder(message.length() + 16);
        int i = 0;
        while (i < message.length()) {
            char c = message.charAt(i);
            // A marker is {, then digits, then the next }: "{0}" matches, while "{}" and "{ 0}" do
            // not.
            int close = c == '{' ? message.indexOf('}', i + 1) : -1;
            if (close > i + 1 && isDigits(message, i + 1, close)) {
                int n = Integer.parseInt(message.substring(i + 1, close));
                // A marker past the last argument is copied as text: with one argument, "{1}"
                // stays "{1}".
                if (n < args.length) {
                    // A null argument appends "null".
                    sb.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /** The message text of an error with no arguments. */
    public static String message(String message) {
        // With no arguments, format returns the message as given.
        return format(message);
    }

    private static boolean isDigits(String s, int from, int to) {
        // More than six digits is not a marker, which keeps parseInt from overflowing.
        if (to - from > 6) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
