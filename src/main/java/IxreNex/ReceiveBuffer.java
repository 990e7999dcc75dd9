package IxreNex;

import java.io.ByteArrayOutputStream;

/**
 * Bytes received and not yet handled.
 */
class ReceiveBuffer extends ByteArrayOutputStream {
    public void append(byte[] data) {
        write(data, 0, data.length);
    }

    /** The backing array; only the first getLength() bytes are data. */
    public byte[] getBuffer() {
        // This is the live array, not a copy: a later write may replace it, and remove shifts its
        // contents.
        return buf;
    }

    public int getLength() {
        return count;
    }

    public void clear() {
        reset();
    }

    /** Removes length bytes at offset, moving the rest forward. */
    public void remove(int offset, int length) {
        // Example: with 10 bytes, remove(2, 3) moves bytes 5..9 to 2..6 and leaves 7. If offset +
        // length exceeds getLength(), the copy count is negative and arraycopy throws.
        System.arraycopy(buf, offset + length, buf, offset, count - offset - length);
        count -= length;
    }
}
