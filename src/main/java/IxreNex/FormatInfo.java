package IxreNex;

import java.util.Locale;

/** A result format: a DecimalFormat or SimpleDateFormat pattern and the locale (options) to apply it in. */
public class FormatInfo {
    public final String pattern;
    /**
     * Both fields are public and final, so a FormatInfo cannot change once built.
     */
    public final Locale options;

    public FormatInfo(String pattern, Locale options) {
        this.pattern = pattern;
        this.options = options;
    }
}
