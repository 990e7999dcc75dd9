package IxreNex;

/** Options of a {@link DateTypeDetector}. */
public class DetectorOptions {
    /**
     * Date patterns (SimpleDateFormat syntax) tried before the ISO forms; a pattern with an hour,
     * minute or second field detects a datetime, any other a date.
     */
    public String[] preferredDateFormats = new String[0];
}
