package IxreNex;

/**
 * Block cipher that transforms each 8-byte unit using a key schedule and four substitution boxes.
 */
class KeyedBlockCipher extends CipherBase
{
    /**
     * Creates an instance of the class and initializes the key schedule.
     * @param key The key for initializing the key schedule.
     * @param content The contents to transform.
     * @param start Starting offset in the content buffer.
     * @param length Number of bytes to transform.
     * @param mode The cipher mode.
     */
    KeyedBlockCipher(byte[] key, byte[] content, int start, int length, int mode)
    {
        // Blocks are 8 bytes; the key schedule is 18 subkeys and four 256-entry substitution
        // tables filled from the key.
        super(content, 8, 8, start, length, mode);
        subkeys = new int[18];
        sBox0 = new int[256];
        sBox1 = new int[256];
        sBox2 = new int[256];
        sBox3 = new int[256];
        SBoxCipher.expandKey(key, subkeys, sBox0, sBox1, sBox2, sBox3);
        ready = true;
        keyed = true;
    }

    /**
     * Transform the current block using the key schedule; modes 3 and 4 decipher, all others encipher.
     * @throws java.lang.Exception The error callback method is raised for encryption errors.
     */
    @Override
    protected void processBlock() throws Exception
    {
        // Modes 3 and 4 decipher; every other mode enciphers.
        if (mode == 4 || mode == 3)
        {
            SBoxCipher.decipher(block, subkeys, sBox0, sBox1, sBox2, sBox3);
        }
        else
        {
            SBoxCipher.encipher(block, subkeys, sBox0, sBox1, sBox2, sBox3);
        }
    }

    /**
     * Controls the key schedule used during transformation.
     */
    private int[] subkeys;

    /**
     * An array of substitution values.
     */
    private int[] sBox0;

    /**
     * An array of substitution values.
     */
    private int[] sBox1;

    /**
     * An array of substitution values.
     */
    private int[] sBox2;

    /**
     * An array of substitution values.
     */
    private int[] sBox3;
}
