package IxreNex;

import java.util.Comparator;

/** A comparator whose rule matching can be switched off for a comparison. */
interface OrderingStrategy extends Comparator<Object> {
    /**
     * Turns rule matching back on for the comparisons that follow; disable turns it off.
     */
    void enable();

    void disable();
}
