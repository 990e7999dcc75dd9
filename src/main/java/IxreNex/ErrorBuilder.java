package IxreNex;

/** An ErrorInfo given as (category, code, message); its Builder takes the setter-style calls. */
public class ErrorBuilder extends ErrorInfo {
    public ErrorBuilder(ErrorCode category, int code, String message) {
        super(category, code, message);
    }

    /** ErrorInfo.Builder under setter names; the message is first resolved for overrides. */
    public static class Builder extends ErrorInfo.Builder {
        public Builder setCategory(ErrorCode category) {
            category(category);
            // Each setter returns this Builder type, so a chain keeps the setter names.
            return this;
        }

        public Builder setCode(int code) {
            code(code);
            return this;
        }

        /** Resolves the message text through the resolver's overrides, then substitutes the arguments. */
        public Builder setMessage(Resolver resolver, String message, Object... substitutions) {
            // Without a resolver the message is used as written.
            String text = resolver == null ? message : resolver.resolve(SettingKeys.PROPERTY_OVERRIDES, message);
            // The arguments are substituted after the override, so override text receives the same
            // arguments.
            message(text, substitutions);
            return this;
        }
    }
}
