package IxreNex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects DER output. Constructed values are opened with {@link #beginTag(int)} (or
 * {@link #startSequence()}) and closed with {@link #endTag()}; {@link #finish()} closes all that
 * are still open.
 */
class ByteSink {
    /**
     * Replaced whenever a constructed value opens or closes, so it always holds the innermost open
     * value.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Deque<ByteArrayOutputStream> outers = new ArrayDeque<>();
    private final Deque<Integer> tags = new ArrayDeque<>();

    public void writeTag(int tag) {
        out.write(tag);
    }

    /** Writes the length octets, then the value. */
    public void write(byte[] value) {
        int length = value.length;
        // Short form below 128. Otherwise 0x80 | count is followed by the length in big-endian
        // bytes; 300 gives 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write keeps only the low 8 bits, which selects one byte of the length.
                out.write(length >>> (8 * i));
            }
        }
        out.write(value, 0, length);
    }

    /** Writes one tag-length-value element. */
    public void write(byte[] value, int tag) {
        writeTag(tag);
        write(value);
    }

    public void writeTagged(byte[] value, int tag) {
        write(value, tag);
    }

    /** Writes bytes that are already encoded. */
    public void writeRaw(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    public void writeInteger(int value) {
        // toByteArray gives minimal two's-complement bytes, so 128 becomes 00 80 and -1 becomes
        // FF.
        write(BigInteger.valueOf(value).toByteArray(), 0x02);
    }

    /** Writes an OBJECT IDENTIFIER given in dotted form. */
    public void writeOid(String oid) {
        String[] parts = oid.split("\\.");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The first two arcs share one value, 40 * first + second: "1.2.840" gives 42, then 840 as
        // 0x86 0x48.
        for (int i = 1; i < parts.length; i++) {
            long arc = Long.parseLong(parts[i]);
            if (i == 1) {
                arc += 40 * Long.parseLong(parts[0]);
            }
            // At least one group, so an arc of 0 still writes the single byte 0x00.
            int groups = Math.max(1, (64 - Long.numberOfLeadingZeros(arc) + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                body.write((int) ((arc >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
            }
        }
        write(body.toByteArray(), 0x06);
    }

    /** Writes a bit string with no unused bits under the given tag. */
    public void writeBits(byte[] bits, int tag) {
        // The leading zero byte is the count of unused bits.
        byte[] value = new byte[bits.length + 1];
        System.arraycopy(bits, 0, value, 1, bits.length);
        write(value, tag);
    }

    public void beginTag(int tag) {
        // Each beginTag needs one endTag; the innermost open value closes first.
        outers.push(out);
        tags.push(tag);
        out = new ByteArrayOutputStream();
    }

    public void startSequence() {
        beginTag(0x30);
    }

    /** Closes the value opened last and writes it, tagged, to the enclosing output. */
    public void endTag() {
        // With nothing open, pop throws NoSuchElementException.
        byte[] inner = out.toByteArray();
        out = outers.pop();
        write(inner, tags.pop());
    }

    public ByteSink finish() {
        while (!tags.isEmpty()) {
            endTag();
        }
        return this;
    }

    /** Writes the finished output of another sink. */
    public void append(ByteSink other) {
        writeRaw(other.toByteArray());
    }

    public byte[] toByteArray() {
        // Closes every open value first, so any later write lands at the top level.
        finish();
        return out.toByteArray();
    }

    public Asn1Object toAsn1Object() {
        return new Asn1Object(toByteArray());
    }
}
