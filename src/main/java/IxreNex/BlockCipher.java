/*
 * Runs CBC encryption or decryption over whole blocks; subclasses supply the single-block
 * transform in processBlock and choose the direction through decrypting. process copies each block
 * into the shared block buffer. When encrypting it XORs the block with its lane's chain before the
 * transform, and when decrypting after it. It then sets the chain to that block's ciphertext.
 * Subclasses must set keyed and initialized before process is called.
 */
package IxreNex;

/**
 * CBC mode over a block transform. Blocks are dealt round-robin to {@code lanes} chains that each
 * start from the first {@code ivBits / 8} bytes of the IV, zero-filled to a block; each block is
 * transformed {@code passes} times.
 */
abstract class BlockCipher implements CipherEngine {
    protected byte[] block;
    protected boolean keyed;
    protected boolean initialized;
    private final byte[] iv;
    private final int step;
    private final int lanes;
    private final int passes;

    BlockCipher(byte[] iv, int blockSize, int step, int lanes, int passes, int ivBits) {
        this.block = new byte[blockSize];
        this.iv = new byte[step];
        if (iv != null) {
            // Copies at most step bytes and no more than ivBits / 8; for example, step 8 with
            // ivBits 32 copies 4 IV bytes and leaves the other 4 zero.
            System.arraycopy(iv, 0, this.iv, 0, Math.min(step, Math.min(iv.length, ivBits / 8)));
        }
        this.step = step;
        this.lanes = lanes;
        this.passes = passes;
    }

    /** Transforms {@code block} one way: enciphers, or deciphers where {@link #decrypting()}. */
    protected abstract void processBlock() throws Exception;

    protected boolean decrypting() {
        return false;
    }

    @Override
    public byte[] process(byte[] data) throws CryptoException {
        if (!keyed || !initialized) {
            throw new CryptoException("Cipher is not initialized.");
        }
        if (data.length % step != 0) {
            throw new CryptoException("Data is not a whole number of blocks.");
        }
        // Chains restart from the IV on every call, so each call is a separate message. Block n
        // uses chain n % lanes; with 2 lanes, blocks 0, 2 and 4 share one chain.
        byte[][] chains = new byte[lanes][];
        for (int i = 0; i < lanes; i++) {
            chains[i] = iv.clone();
        }
        byte[] out = new byte[data.length];
        for (int pos = 0, n = 0; pos < data.length; pos += step, n++) {
            byte[] chain = chains[n % lanes];
            System.arraycopy(data, pos, block, 0, step);
            // When decrypting, the ciphertext is saved before the transform overwrites block,
            // because it becomes the next value of this lane's chain.
            byte[] cipherText = decrypting() ? block.clone() : null;
            if (!decrypting()) {
                xor(block, chain);
            }
            try {
                for (int i = 0; i < passes; i++) {
                    processBlock();
                }
            } catch (Exception e) {
                throw new CryptoException("Block transform failed: " + e.getMessage(), e);
            }
            if (decrypting()) {
                xor(block, chain);
            } else {
                cipherText = block.clone();
            }
            System.arraycopy(block, 0, out, pos, step);
            System.arraycopy(cipherText, 0, chain, 0, step);
        }
        return out;
    }

    private void xor(byte[] target, byte[] chain) {
        for (int i = 0; i < step; i++) {
            target[i] ^= chain[i];
        }
    }
}
