/*
 * Builds a javax.crypto AES Cipher from a mode index and a padding index, and runs each message
 * through doFinal. The constructor that takes a direction serves both this encrypting class and
 * its decrypting subclass.
 */
package IxreNex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption through javax.crypto. Cipher modes: 0 ECB, 1 CBC, 2 CFB, 3 OFB, 4 CTR; padding
 * modes: 0 none, 1 PKCS#5/7. The IV is the first {@code blockBits / 8} bytes of iv.
 */
class BlockEncryptor implements CipherEngine {
    private static final String[] MODES = { "ECB", "CBC", "CFB", "OFB", "CTR" };
    private static final String[] PADDINGS = { "NoPadding", "PKCS5Padding" };
    private final Cipher cipher;

    BlockEncryptor(byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockBits) throws CryptoException {
        this(Cipher.ENCRYPT_MODE, key, iv, cipherMode, paddingMode, blockBits);
    }

    protected BlockEncryptor(int direction, byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockBits)
        throws CryptoException {
        // A mode or padding index outside the tables, a key length AES rejects, or an IV too short
        // or null all land in the catch and become CryptoException.
        try {
            cipher = Cipher.getInstance("AES/" + MODES[cipherMode] + "/" + PADDINGS[paddingMode]);
            SecretKeySpec spec = new SecretKeySpec(key, "AES");
            // ECB takes no IV, so iv is not read in that case and may be null.
            if (cipherMode == 0) {
                cipher.init(direction, spec);
            } else {
                cipher.init(direction, spec, new IvParameterSpec(iv, 0, blockBits / 8));
            }
        } catch (Exception e) {
            throw new CryptoException("Cannot set up AES: " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] process(byte[] data) throws CryptoException {
        try {
            // doFinal returns the Cipher to its initialized state, so each call handles one whole
            // message with the same key and IV.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException("AES failed: " + e.getMessage(), e);
        }
    }
}
