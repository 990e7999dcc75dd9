package IxreNex;

import java.security.SecureRandom;

/**
 * Fresh key material: a given number of random bytes.
 */
class Units {
    /**
     * One shared generator for all callers; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Units() {
    }

    /** Returns {@code count} bytes from a secure random source. */
    static byte[] newBytes(int count) {
        // A count of zero gives an empty array.
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
