package IxreNex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keeps secret property values (such as passwords) out of plain sight: an encoded value is the
 * marker "ENC:" followed by the Base64 form of the value's UTF-8 bytes. This hides a value from a
 * casual look only; it is not encryption.
 */
public final class SecretCodec {
    private static final String PREFIX = "ENC:";

    private SecretCodec() {
    }

    /** True when the value carries the encoded marker. */
    public static boolean isEncoded(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /** The encoded form of the value; a value already encoded is returned as it is. */
    public static String encode(String value) {
        // A value that already starts with "ENC:", even a plain one, is never encoded twice.
        if (isEncoded(value)) {
            return value;
        }
        // A null value throws NullPointerException here. Example: "abc" encodes to "ENC:YWJj".
        return PREFIX + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The plain value of an encoded one; other values are returned as they are. */
    public static String decode(String value) {
        if (!isEncoded(value)) {
            return value;
        }
        // Text after the marker that is not Base64 makes the decoder throw
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
