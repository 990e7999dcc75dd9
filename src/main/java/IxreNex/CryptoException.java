package IxreNex;

/**
 * Error from a cipher: a key or nonce of a size the cipher does not take, or a failed transform.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so it shows in the stack trace.
        super(message, cause);
    }
}
