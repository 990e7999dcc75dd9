package IxreNex;

/**
 * Sizes in bits that a cipher takes: from min to max in steps of step (step 0: min only).
 */
class KeySizeRange {
    final int min;
    final int max;
    final int step;

    KeySizeRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }

    boolean contains(int bits) {
        if (bits < min || bits > max) {
            return false;
        }
        return step == 0 ? bits == min : (bits - min) % step == 0;
    }
}
