/*
 * Keyed block cipher whose processBlock runs CipherCore.transform over the current block with a
 * four-int key schedule, a cycle count and a sum start; the constructor does all setup and marks
 * the cipher keyed and initialized.
 */
package IxreNex;

class BlockCipherMode
    extends BlockCipher
{
    private int[] roundKeys = new int[4];
    private int cycles = 32;
    private int sumStart = 0;

    BlockCipherMode(byte [] key, byte [] iv, int lanes, int passes, int cycles, 
        int sumStart, int ivBits)
    {
        super(iv, 8, 8, lanes, passes, ivBits);
        CipherCore.loadKey(key, roundKeys);
        // The cycle count and sum start are handed straight to the transform.
        this.cycles = cycles;
        this.sumStart = sumStart;
        keyed = true;
        initialized = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        CipherCore.transform(block, roundKeys, cycles, sumStart);
    }
}
