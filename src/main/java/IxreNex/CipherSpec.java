/*
 * Describes a cipher setup with fixed defaults: a 128-bit key, a 64-bit nonce, tag and MAC, and
 * parallelism and iterations of 1. createEncryptor builds a BlockCipherMode and createDecryptor
 * builds a BlockCipherModeAlt, each from the current tag size, nonce size, MAC length and cost
 * settings.
 */
package IxreNex;

public class CipherSpec extends BaseCipher {
    private int tagSize = 0;
    private int nonceSize = 0;

    public CipherSpec() {
        keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        nonceSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        tagSize = 64;
        defaultNonceBits = 64;

        macLength = 64;
        keyBits = 128;
        parallelism = 1;
        iterations = 1;
    }

    public void generateKey() throws CryptoException {
        // Bits are divided by 8 to get a byte count, so the 128-bit default gives a 16-byte key.
        setKey(Units.newBytes(keyBits / 8));
    }

    public void generateNonce() throws CryptoException {
        setNonce(Units.newBytes(defaultNonceBits / 8));
    }

    public void setTagSize(int tagSize) {
        this.tagSize = tagSize;
    }

    public void setNonceSize(int nonceSize) {
        this.nonceSize = nonceSize;
    }

    public CipherEngine createDecryptor(byte[] key, byte[] nonce) throws CryptoException {
        return new BlockCipherModeAlt(key, nonce, parallelism, iterations, tagSize, nonceSize, macLength);
    }

    public CipherEngine createEncryptor(byte[] key, byte[] nonce) throws CryptoException {
        return new BlockCipherMode(key, nonce, parallelism, iterations, tagSize, nonceSize, macLength);
    }
}
