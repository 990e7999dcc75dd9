package IxreNex;

/**
 * The same size range as {@link KeySizeRange}, under the name the block ciphers use.
 */
class SizeRange extends KeySizeRange {
    SizeRange(int min, int max, int step) {
        // Adds nothing; the range rules are those of KeySizeRange.
        super(min, max, step);
    }
}
