package IxreNex;

/** Resolves the value to use for a named property, e.g. applying configured overrides. */
public interface Resolver {
    /**
     * Gets the property name and its current value, and returns the value to use.
     */
    String resolve(String propName, String propValue);
}
