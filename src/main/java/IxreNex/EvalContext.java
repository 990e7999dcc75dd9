package IxreNex;

/**
 * Handed to a function when the SELECT engine evaluates it: the query it runs in (owner), that
 * query's connection and encoding, and the format to apply to the result, if any.
 */
public class EvalContext {
    private final QueryContext owner;
    private final FormatInfo format;

    public EvalContext(QueryContext owner, FormatInfo format) {
        this.owner = owner;
        this.format = format;
    }

    public QueryContext getOwner() {
        return owner;
    }

    public ConnectionMetadata getConnection() {
        // Read from the owner on each call; a null owner throws NullPointerException here and in
        // getEncoding.
        return owner.getConnection();
    }

    public String getEncoding() {
        return owner.getEncoding();
    }

    /** The format for the result, or null. */
    public FormatInfo getFormat() {
        return format;
    }
}
