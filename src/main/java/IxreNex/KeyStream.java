package IxreNex;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ChaCha20 key stream (javax.crypto) with a 64-bit nonce and a block counter, handed out in 64-byte
 * blocks. The 64-bit nonce goes in the last eight bytes of the 96-bit nonce, so counters below 2^32
 * give the stream of the original 64-bit-nonce ChaCha20.
 */
class KeyStream {
    private byte[] stream;
    private int position;

    /**
     * Makes enough key stream for the whole buffer (rounded up to 64 bytes).
     * @param key 32-byte key
     * @param content the buffer the stream will be applied to
     * @param nonce the 64-bit nonce
     * @param counter the first block counter
     */
    void init(byte[] key, byte[] content, long nonce, int counter) {
        byte[] iv = new byte[12];
        for (int i = 0; i < 8; i++) {
            iv[4 + i] = (byte) (nonce >>> (8 * i));
        }
        try {
            Cipher cipher = Cipher.getInstance("ChaCha20");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(iv, counter));
            stream = cipher.doFinal(new byte[(content.length + 63) / 64 * 64]);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot start ChaCha20: " + e.getMessage(), e);
        }
        position = 0;
    }

    /** XORs the next 64 key stream bytes into the block. */
    void apply(byte[] block) {
        for (int i = 0; i < 64; i++) {
            block[i] ^= stream[position++];
        }
    }
}
