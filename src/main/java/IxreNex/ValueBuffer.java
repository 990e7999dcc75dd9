package IxreNex;

import java.util.Arrays;

/** The values a stateful node keeps between rows, in a fixed number of slots. */
public class ValueBuffer {
    private final Value[] slots;

    public ValueBuffer(int size) {
        // Every slot stays null until it is set.
        slots = new Value[size];
    }

    public int size() {
        return slots.length;
    }

    public Value get(int index) {
        // An index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
        return slots[index];
    }

    public void set(int index, Value value) {
        slots[index] = value;
    }

    /** A buffer of the new size holding the old buffer's values that fit. */
    public static ValueBuffer resize(int size, ValueBuffer old) {
        ValueBuffer buffer = new ValueBuffer(size);
        // Shrinking drops the last slots and growing leaves the new ones null: resizing 3 slots to
        // 5 keeps 3.
        System.arraycopy(old.slots, 0, buffer.slots, 0, Math.min(size, old.slots.length));
        return buffer;
    }
}
