/*
 * Implements Blowfish on state held in caller-owned arrays. expandKey fills the 18 subkeys and
 * four boxes, and encipher and decipher then transform one 8-byte block in place with that state.
 * Starting values come from a lazily built, shared table of pi's fraction bits.
 */
package IxreNex;

import java.math.BigInteger;

/**
 * Blowfish on an 8-byte block: 18 subkeys and four 256-entry substitution boxes, first filled with
 * the hexadecimal fraction digits of pi (worked out here once) and then mixed with the key.
 */
class SBoxCipher {
    private static int[] piWords;

    private SBoxCipher() {
    }

    /** Fills the subkeys and boxes from the key (1 to 56 bytes). */
    static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int[] pi = piWords();
        // The pi table holds the subkeys first and then the boxes, so the boxes start at offsets
        // 18, 18+256=274, 530 and 786.
        System.arraycopy(pi, 0, p, 0, 18);
        System.arraycopy(pi, 18, s0, 0, 256);
        System.arraycopy(pi, 274, s1, 0, 256);
        System.arraycopy(pi, 530, s2, 0, 256);
        System.arraycopy(pi, 786, s3, 0, 256);
        int k = 0;
        for (int i = 0; i < 18; i++) {
            int word = 0;
            for (int j = 0; j < 4; j++) {
                // Key bytes repeat in a cycle and are big-endian within each word: a 3-byte key
                // a,b,c gives the first word a,b,c,a. The key must be non-empty, because length
                // zero throws ArithmeticException from the modulo.
                word = (word << 8) | (key[k++ % key.length] & 0xFF);
            }
            p[i] ^= word;
        }
        byte[] block = new byte[8];
        int[][] targets = { p, s0, s1, s2, s3 };
        for (int[] target : targets) {
            for (int i = 0; i < target.length; i += 2) {
                // The block starts as zeros and each encryption feeds the next. So 521 encryptions
                // replace all 1042 words in order, each using the subkeys already updated.
                encipher(block, p, s0, s1, s2, s3);
                target[i] = CipherCore.readInt(block, 0);
                target[i + 1] = CipherCore.readInt(block, 4);
            }
        }
    }

    static void encipher(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int l = CipherCore.readInt(block, 0);
        int r = CipherCore.readInt(block, 4);
        for (int i = 0; i < 16; i++) {
            l ^= p[i];
            r ^= f(l, s0, s1, s2, s3);
            int t = l;
            l = r;
            r = t;
        }
        // Writing r before l undoes the swap of the last round.
        CipherCore.writeInt(block, 0, r ^ p[17]);
        CipherCore.writeInt(block, 4, l ^ p[16]);
    }

    static void decipher(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int l = CipherCore.readInt(block, 0);
        int r = CipherCore.readInt(block, 4);
        // These are the same rounds with the subkeys in reverse order, p[17] down to p[2], then
        // p[1] and p[0] as whitening.
        for (int i = 17; i > 1; i--) {
            l ^= p[i];
            r ^= f(l, s0, s1, s2, s3);
            int t = l;
            l = r;
            r = t;
        }
        CipherCore.writeInt(block, 0, r ^ p[0]);
        CipherCore.writeInt(block, 4, l ^ p[1]);
    }

    private static int f(int x, int[] s0, int[] s1, int[] s2, int[] s3) {
        // Addition wraps modulo 2^32 through int overflow, and >>> keeps the top byte in 0..255.
        return ((s0[x >>> 24] + s1[(x >>> 16) & 0xFF]) ^ s2[(x >>> 8) & 0xFF]) + s3[x & 0xFF];
    }

    /** The first 18 + 4 * 256 32-bit words of the fraction of pi, by Machin's formula. */
    private static synchronized int[] piWords() {
        if (piWords == null) {
            int words = 18 + 4 * 256;
            int bits = words * 32 + 64;
            // Machin's formula: pi = 16 atan(1/5) - 4 atan(1/239), scaled by 2^bits with 64 guard
            // bits to absorb truncation error.
            BigInteger pi = atan(5, bits).shiftLeft(4).subtract(atan(239, bits).shiftLeft(2));
            BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
            int[] result = new int[words];
            for (int i = 0; i < words; i++) {
                // intValue keeps the low 32 bits, so word i is the i-th 32-bit chunk counted from
                // the top of the fraction.
                result[i] = fraction.shiftRight((words - 1 - i) * 32).intValue();
            }
            piWords = result;
        }
        return piWords;
    }

    /** atan(1 / x) scaled by 2^bits. */
    private static BigInteger atan(int x, int bits) {
        BigInteger xx = BigInteger.valueOf((long) x * x);
        BigInteger power = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int n = 3, sign = -1; power.signum() != 0; n += 2, sign = -sign) {
            power = power.divide(xx);
            BigInteger term = power.divide(BigInteger.valueOf(n));
            sum = sign < 0 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }
}
