package IxreNex;

/**
 * A JsonWriter that takes its values with a JsonOptions kind.
 */
public class JsonBuilder extends JsonWriter {
}
