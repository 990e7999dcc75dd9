package IxreNex;

/**
 * Describes a cipher (the sizes it takes and its parameters) and holds its key and nonce/IV; it
 * makes the engines that encrypt and decrypt with them.
 */
abstract class BaseCipher {
    protected KeySizeRange[] keySizes = new KeySizeRange[0];
    protected KeySizeRange[] nonceSizes = new KeySizeRange[0];
    protected KeySizeRange[] blockSizes = new KeySizeRange[0];
    protected int keyBits;
    protected int defaultNonceBits;
    protected int ivBits;
    protected int blockBits;
    protected int macLength;
    protected int parallelism;
    protected int iterations;
    protected int cipherMode;
    protected int paddingMode;
    private byte[] key;
    private byte[] nonce;

    public abstract CipherEngine createEncryptor(byte[] key, byte[] nonce) throws CryptoException;

    public abstract CipherEngine createDecryptor(byte[] key, byte[] nonce) throws CryptoException;

    /** Sets a fresh random key of the default size. */
    public abstract void generateKey() throws CryptoException;

    /** Sets a fresh random nonce of the default size. */
    public abstract void generateNonce() throws CryptoException;

    public void initEncryptionKey() throws CryptoException {
        generateKey();
    }

    public void initIvKey() throws CryptoException {
        generateNonce();
    }

    public void setKey(byte[] value) throws CryptoException {
        key = checked(value, keySizes, "key");
    }

    public void setKeyBytes(byte[] value) throws CryptoException {
        setKey(value);
    }

    public void setNonce(byte[] value) throws CryptoException {
        nonce = checked(value, nonceSizes, "nonce");
    }

    /** Sets the IV, which is one block long. */
    public void setIvBytes(byte[] value) throws CryptoException {
        nonce = checked(value, blockSizes, "IV");
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return createEncryptor(key, nonce).process(data);
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        return createDecryptor(key, nonce).process(data);
    }

    private static byte[] checked(byte[] value, KeySizeRange[] sizes, String what) throws CryptoException {
        for (KeySizeRange range : sizes) {
            if (range.contains(value.length * 8)) {
                return value;
            }
        }
        throw new CryptoException("Invalid " + what + " size: " + value.length * 8 + " bits.");
    }
}
