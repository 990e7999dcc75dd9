package IxreNex;

/**
 *  Request handler created with an optional configuration.
 */
public class DefaultRequestHandler extends BaseRequestHandler
{
    public DefaultRequestHandler()
    {
        // A null configuration is passed on to the base handler.
        this(null);
    }

    public DefaultRequestHandler(HandlerConfig cfg)
    {
        super(cfg);
    }
}
