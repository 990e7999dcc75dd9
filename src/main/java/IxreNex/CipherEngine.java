package IxreNex;

/**
 * One keyed encryption or decryption, made by a cipher spec for a key and nonce/IV.
 */
interface CipherEngine {
    /** Transforms the whole message and returns the result. */
    byte[] process(byte[] data) throws CryptoException;
}
