package IxreNex;

/** The connection properties as the provider reads them; names ignore case. */
public interface ConnectionProperties {
    /** The value of the property, or null when it is not set. */
    String getProperty(String name);

    /**
     * Reads the named property as a boolean, with defaultValue as the fallback.
     */
    boolean getBoolean(String name, boolean defaultValue);
}
