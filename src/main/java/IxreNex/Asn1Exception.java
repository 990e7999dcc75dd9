package IxreNex;

/**
 * Error raised while encoding or decoding ASN.1 data, or by the components built on it; it carries a
 * numeric code. Unchecked, since decoders throw it where no {@code throws} stands.
 */
public class Asn1Exception extends RuntimeException {
    private final int code;

    public Asn1Exception(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
