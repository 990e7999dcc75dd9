package IxreNex;

/** What a running query gives its functions: the connection, its text encoding, converter and log. */
public class QueryContext {
    /**
     * May be null, which getLogger allows for.
     */
    private final ConnectionMetadata connection;
    private final String encoding;

    public QueryContext(ConnectionMetadata connection, String encoding) {
        this.connection = connection;
        this.encoding = encoding;
    }

    public ConnectionMetadata getConnection() {
        return connection;
    }

    /** The charset name that byte positions are counted in. */
    public String getEncoding() {
        return encoding;
    }

    public TypeConverter getConverter() {
        // Every context gets the same shared converter; the connection does not choose it.
        return TypeConverter.DEFAULT;
    }

    /** The connection's message log, or null without a connection. */
    public MessageLog getLogger() {
        return connection == null ? null : connection.getMessageLog();
    }
}
