package IxreNex;

/**
 * Resolves an attribute value for queries that support only a single value or reject property
 * expressions that access array values.
 */
class SingleValueResolver implements ValueAccessor {
    /**
     * Find the value for the specified member values
     * @param attrValue The property values.
     * @param attrValues The property values loaded for substitution.
     * @return The attribute value from the formula.
     * @throws SqlException If the specified value corresponds to a property with multiple values
     * or does not exist.
     */
    public String get(String[] attrValue, String[] attrValues) throws SqlException {
        // More than one value is an error, with no fallback to the first value.
        if (attrValue.length > 1)
            throw ErrorFactory.create(
                "rsb:evaluation",
                "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.",
                new Object[0]);
        // An empty array and a null first element are both reported as a missing attribute.
        if (attrValue.length > 0 && attrValue[0] != null)
            return attrValue[0];
        throw ErrorFactory.create("rsb:evaluation", "The value of the attribute could not be accessed: The attribute does not exist.",
                new Object[0]);
    }
}
