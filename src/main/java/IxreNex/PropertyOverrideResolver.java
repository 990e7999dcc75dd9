package IxreNex;

import java.util.Hashtable;

/**
 * Resolves property values, replacing them with configured overrides where present.
 */
public class PropertyOverrideResolver implements Resolver {
    /**
     * Shared instance, also passed as the message resolver in newError.
     */
    public static PropertyOverrideResolver defaultInstance = new PropertyOverrideResolver();

    private Hashtable<String, String> overrides = null;

    /** Constructor */
    protected PropertyOverrideResolver() {
        overrides = new Hashtable<String, String>();
    }

    /**
     * Resolves a property definition and returns the value to be used override resolution.
     * @param propName The name of the property to be resolved.
     * @param propValue The value of the property to be resolved.
     * @return The value to be used.
     */
    public String resolve(String propName, String propValue) {
        String val = propValue;
        // Only the overrides property is substituted. The value acts as the lookup key, and an
        // empty or missing override keeps the original value.
        if (propName.equals(SettingKeys.PROPERTY_OVERRIDES)) {
            String newVal = overrides.get(propValue);
            if (!StringUtil.isEmpty(newVal))
                val = newVal;
        }
        return val;
    }

    /**
     * Builds the error through ErrorHandler, resolving the message with the shared resolver.
     */
    public static SqlException newError(ErrorCode category, int code, String message, Object... substitutions) {
        return ErrorHandler.create(new ErrorBuilder.Builder()
                .setCategory(category)
                .setCode(code)
                .setMessage(PropertyOverrideResolver.defaultInstance, message, substitutions)
                .build());
    }
}
