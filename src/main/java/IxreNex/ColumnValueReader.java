package IxreNex;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads "name=value" pairs separated by semicolons, such as the ExtraInfo of a procedure column. */
class ColumnValueReader {
    Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text == null) {
            return values;
        }
        // Only the first = splits, so x=a=b gives x -> a=b. A repeated name replaces the value but
        // keeps its first position. a=1;b;;c = 2 gives a=1, b empty, c=2.
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            } else if (!pair.trim().isEmpty()) {
                values.put(pair.trim(), "");
            }
        }
        return values;
    }
}
