package IxreNex;

/**
 * Block cipher that transforms 8-byte blocks with a four-int round key.
 */
class BlockCipherMode
    extends BlockCipher
{
    private int[] roundKeys = new int[4];
    private int counterWidth = 32;
    private int counterOffset = 0;

    BlockCipherMode(byte [] key, byte [] iv, int secMode, int ivLen, int modeLen, 
        int remoteIp, int port)
    {
        super(iv, 8, 8, secMode, ivLen, port);
        CipherCore.loadKey(key, roundKeys);
        // The mode length and remote address are handed straight to the transform as counter width
        // and offset.
        counterWidth = modeLen;
        counterOffset = remoteIp;
        // Marked ready at once because the key is loaded in the constructor.
        keyed = true;
        initialized = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        CipherCore.transform(block, roundKeys, counterWidth, counterOffset);
    }
}
