package IxreNex;

/**
 * A request to a {@link StoreHandle}: either the encoded store to load, or a new secret-key entry
 * (key size in bits, key algorithm, alias, description and, optionally, the JCA provider to make
 * the key with).
 */
public class StoreArgs {
    /**
     * A non-null payload makes the request a load; null makes it an add.
     */
    final byte[] payload;
    /**
     * In bits; passed to KeyGenerator.init as given.
     */
    final int keySize;
    final String algorithm;
    final String label;
    final String description;
    /**
     * Null takes the key generator from the first provider that offers the algorithm.
     */
    final String provider;

    public StoreArgs(byte[] payload) {
        this(payload, 0, null, null, null, null);
    }

    public StoreArgs(int keySize, String algorithm, String label, String description) {
        this(null, keySize, algorithm, label, description, null);
    }

    public StoreArgs(int keySize, String algorithm, String label, String description, String provider) {
        this(null, keySize, algorithm, label, description, provider);
    }

    private StoreArgs(byte[] payload, int keySize, String algorithm, String label, String description,
        String provider) {
        this.payload = payload;
        this.keySize = keySize;
        this.algorithm = algorithm;
        this.label = label;
        this.description = description;
        this.provider = provider;
    }
}
