package IxreNex;

/**
 * Runs a request command with the given settings as its properties and hands each record of the
 * response to a receiver. {@link CommandContext} is the runner.
 */
public interface RequestRunner {
    /**
     * Failures reach the caller as SqlException.
     */
    void execute(MetadataQueryHandler command, PropertyBag settings, ConnectionAware receiver) throws SqlException;
}
