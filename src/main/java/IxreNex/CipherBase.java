package IxreNex;

/**
 * Cipher that transforms part of a buffer in place, one block at a time: each step copies the next
 * bytes into {@code block}, lets {@link #processBlock()} transform it and copies it back. A streaming
 * cipher also takes a shorter last block.
 */
abstract class CipherBase {
    protected final byte[] content;
    protected final byte[] block;
    protected final int step;
    protected final int start;
    protected final int length;
    protected final int mode;
    /**
     * Both ready and keyed must be set before run, or it throws.
     */
    protected boolean ready;
    protected boolean keyed;
    protected boolean streaming;

    CipherBase(byte[] content, int blockSize, int step, int start, int length, int mode) {
        this.content = content;
        this.block = new byte[blockSize];
        this.step = step;
        this.start = start;
        this.length = length;
        this.mode = mode;
    }

    protected abstract void processBlock() throws Exception;

    /** Transforms content[start, start + length) in place. */
    public void run() throws CryptoException {
        if (!ready || !keyed) {
            throw new CryptoException("Cipher is not initialized.");
        }
        // With length 20 and step 8, a block cipher rejects the run and a streaming one transforms
        // 8, 8 and then 4 bytes.
        if (!streaming && length % step != 0) {
            throw new CryptoException("Length " + length + " is not a multiple of the block size " + step + ".");
        }
        for (int pos = start, end = start + length; pos < end; pos += step) {
            // n is below step only for the last block of a streaming run.
            int n = Math.min(step, end - pos);
            System.arraycopy(content, pos, block, 0, n);
            try {
                processBlock();
            } catch (Exception e) {
                // Any transform failure becomes a CryptoException that keeps the cause; blocks
                // before it are already changed in content.
                throw new CryptoException("Block transform failed: " + e.getMessage(), e);
            }
            System.arraycopy(block, 0, content, pos, n);
        }
    }
}
