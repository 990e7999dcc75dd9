package IxreNex;

/** Names of the settings read by the resolver classes. */
public final class SettingKeys {
    /** The property whose values are replaced by configured overrides. */
    public static final String PROPERTY_OVERRIDES = "PropertyOverrides";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private SettingKeys() {
    }
}
