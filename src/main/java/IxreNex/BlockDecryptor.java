package IxreNex;

import javax.crypto.Cipher;

/**
 * AES decryption through javax.crypto; the modes are those of {@link BlockEncryptor}.
 */
class BlockDecryptor extends BlockEncryptor {
    BlockDecryptor(byte[] key, byte[] iv, int cipherMode, int paddingMode, int blockBits) throws CryptoException {
        // The key, IV, modes and blockBits used to encrypt decrypt the result.
        super(Cipher.DECRYPT_MODE, key, iv, cipherMode, paddingMode, blockBits);
    }
}
