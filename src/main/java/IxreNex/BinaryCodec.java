package IxreNex;

import java.util.HexFormat;

/** Reads binary values given as text: hexadecimal digits, optionally prefixed with 0x. */
final class BinaryCodec {
    private BinaryCodec() {
    }

    /**
     * Surrounding blanks and one 0x prefix are dropped. An odd digit count or a non-hex character
     * makes parseHex throw IllegalArgumentException.
     */
    static byte[] parse(String text) {
        String hex = text.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        return HexFormat.of().parseHex(hex);
    }
}
