/*
 * Sets up a CipherSpec for AES with a fixed 128-bit block and IV and a 256-bit default key. It
 * creates block encryptors and decryptors from the stored block size, cipher mode and padding
 * mode. The key and IV initialisers allocate byte arrays sized from the bit counts.
 */
package IxreNex;

public class AesCipherSpec extends CipherSpec
{
  public AesCipherSpec()
  {
    // Keys of 128, 192 or 256 bits; the block size is fixed at 128 bits.
    keySizes = new SizeRange[]
    {
        new SizeRange(128, 256, 64),
    };
    blockSizes = new SizeRange[]
    {
        new SizeRange(128, 128, 0),
    };
    ivBits = 128;
    blockBits = 128;
    keyBits = 256;
    cipherMode = 1;
    paddingMode = 1;
  }

  @Override
  public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException
  {
    return new BlockDecryptor(key, iv, cipherMode, paddingMode, blockBits);
  }

  @Override
  public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException
  {
    return new BlockEncryptor(key, iv, cipherMode, paddingMode, blockBits);
  }

  @Override
  public void initEncryptionKey() throws CryptoException
  {
    // Converts bits to bytes: 256 / 8 gives a 32-byte key.
    setKeyBytes(Units.newBytes(keyBits / 8));
  }

  @Override
  public void initIvKey() throws CryptoException
  {
    // 128 / 8 gives a 16-byte IV.
    setIvBytes(Units.newBytes(ivBits / 8));
  }

  @Override
  public void setKeyBytes(byte[] value) throws CryptoException
  {
    super.setKeyBytes(value);
  }
}
