/*
 * Decrypts CBC data with XTEA. The key is loaded into four round-key ints at construction, and
 * decrypting() makes BlockCipher XOR the chain after each transform. processBlock runs
 * CipherCore.inverse with the given cycles and sum start.
 */
package IxreNex;

/**
 * The decrypting counterpart of {@link BlockCipherMode}: same parameters, XTEA deciphering in CBC.
 */
class BlockCipherModeAlt extends BlockCipher {
    private final int[] roundKeys = new int[4];
    private final int cycles;
    private final int sumStart;

    BlockCipherModeAlt(byte[] key, byte[] iv, int lanes, int passes, int cycles, int sumStart, int ivBits) {
        super(iv, 8, 8, lanes, passes, ivBits);
        CipherCore.loadKey(key, roundKeys);
        this.cycles = cycles;
        this.sumStart = sumStart;
        keyed = true;
        initialized = true;
    }

    @Override
    protected boolean decrypting() {
        return true;
    }

    @Override
    protected void processBlock() {
        CipherCore.inverse(block, roundKeys, cycles, sumStart);
    }
}
