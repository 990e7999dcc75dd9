package IxreNex;

/**
 * A request handler with its configuration; a null configuration is an empty one.
 */
public class BaseRequestHandler {
    protected final HandlerConfig config;

    public BaseRequestHandler(HandlerConfig config) {
        this.config = config == null ? new HandlerConfig() : config;
    }
}
