package IxreNex;

/**
 * A JsonWriter that takes its values with a JsonOptions kind.
 */
public class JsonBuilder extends JsonWriter {
    public void add(String path, String value, int option) throws SqlException {
        putTyped(path, value, option);
    }
}
