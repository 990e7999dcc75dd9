package IxreNex;

/** Options of a connection that its metadata cache follows. */
public class ConnectionOptions {
    /** The table types the cache keeps a table cache for. */
    public final MetadataNames names;

    public ConnectionOptions(MetadataNames names) {
        // The field is final, but the MetadataNames object is not copied.
        this.names = names;
    }
}
