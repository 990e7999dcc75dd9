package IxreNex;

/**
 * Unchecked wrapper that public handles throw for an {@link Asn1Exception} from the component
 * behind them; the message is that of the wrapped error.
 */
public class StoreException extends RuntimeException {
    /**
     * The cause must not be null, since its message is read here.
     */
    public StoreException(Asn1Exception cause) {
        super(cause.getMessage(), cause);
    }
}
