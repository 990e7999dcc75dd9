package IxreNex;

/**
 * Cipher that processes the content in 64-byte chunks using a key stream.
 */
class ChunkedCipher extends CipherBase
{
    /**
     * Creates an instance of the class and initializes the key stream.
     * @param key The key.
     * @param content The content to transform.
     * @param start The starting offset.
     * @param length The length of bytes to process.
     * @param nonce The initialization vector.
     * @param counter The value passed to the key stream together with the initialization vector.
     */
    ChunkedCipher(byte[] key, byte[] content, int start, int length, long nonce, int counter)
    {
        // The content is processed in 64-byte blocks, each combined with the next part of the key
        // stream.
        super(content, 64, 64, start, length, 64);
        transformer = new KeyStream();
        // The same key, IV and counter always produce the same key stream, so the same call both
        // encrypts and decrypts.
        transformer.init(key, content, nonce, counter);
        streaming = true;
        ready = true;
        keyed = true;
    }

    /**
     * Transforms the content using the key stream that was initiated in the constructor.
     * @throws java.lang.Exception The error callback method is raised for encryption errors.
     */
    @Override
    protected void processBlock() throws Exception
    {
        transformer.apply(block);
    }

    /**
     * A key stream that generates the keys used for encryption/decryption.
     */
    private KeyStream transformer;
}
