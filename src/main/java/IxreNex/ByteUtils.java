package IxreNex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Static helpers for byte arrays and the text read from them.
 */
class ByteUtils {
    private static final int PBKDF2_ITERATIONS = 10000;

    private ByteUtils() {
    }

    /** Copies length bytes from offset. */
    static byte[] slice(byte[] data, int offset, int length) {
        // If offset + length passes the end, the copy is padded with zeros. An offset beyond the
        // end throws ArrayIndexOutOfBoundsException, and a negative length throws
        // IllegalArgumentException.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Parses a decimal number, ignoring surrounding blanks. */
    static long toLong(String text) {
        return Long.parseLong(text.trim());
    }

    /** Decodes length bytes from offset as UTF-8. */
    static String toText(byte[] data, int offset, int length) {
        // Malformed UTF-8 sequences become U+FFFD and do not throw.
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** Text for a log: printable ASCII as is, every other byte as \xNN. */
    static String toPrintableString(byte[] data, int offset, int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            } else {
                // For example, a newline byte becomes \x0A.
                text.append(String.format("\\x%02X", b));
            }
        }
        return text.toString();
    }

    /** Derives a 256-bit key from a passphrase and salt (PBKDF2 with HMAC-SHA256). */
    static byte[] encode(String passphrase, byte[] salt) {
        try {
            // Changing the iteration count or the key length changes every derived key. A null
            // passphrase throws NullPointerException.
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // Unchecked, so callers need no throws clause.
            throw new IllegalStateException("PBKDF2 is not available: " + e.getMessage(), e);
        }
    }
}
