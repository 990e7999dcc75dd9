package IxreNex;

/**
 * XTEA on an 8-byte block with a 128-bit key held as four ints. The round sum runs from a given
 * start for a given number of cycles (32 cycles from 0 is the usual XTEA).
 */
class CipherCore {
    /**
     * Added to sum once per cycle; int arithmetic wraps modulo 2^32, which the rounds rely on.
     */
    private static final int DELTA = 0x9E3779B9;

    private CipherCore() {
    }

    /** Reads the 16-byte key as four big-endian ints. */
    static void loadKey(byte[] key, int[] roundKeys) {
        // key needs at least 16 bytes and roundKeys at least 4 entries.
        for (int i = 0; i < 4; i++) {
            roundKeys[i] = readInt(key, i * 4);
        }
    }

    /** Enciphers the first 8 bytes of block in place. */
    static void transform(byte[] block, int[] k, int cycles, int sumStart) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = sumStart;
        for (int i = 0; i < cycles; i++) {
            // The key word comes from the low 2 bits of sum here and from bits 11 and 12 after the
            // add; inverse uses the same picks in reverse order.
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    /** Undoes {@link #transform} with the same key, cycles and start. */
    static void inverse(byte[] block, int[] k, int cycles, int sumStart) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        // Starts where transform ended: 32 cycles from 0 give 0xC6EF3720 after wrapping.
        int sum = sumStart + DELTA * cycles;
        for (int i = 0; i < cycles; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
        }
        writeInt(block, 0, v0);
        writeInt(block, 4, v1);
    }

    static int readInt(byte[] b, int off) {
        // & 0xFF keeps a negative byte from sign-extending over the higher bytes.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
