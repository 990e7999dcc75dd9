package IxreNex;

/**
 * An OpenPGP signature subpacket: its type, the signature version it belongs to, whether it is
 * critical, and its data. {@link #toString()} writes a header line into the shared {@link #text}
 * buffer, indented by {@code indent} tabs; subclasses append the decoded data.
 */
class SignatureSubpacket {
    protected int type;
    protected int version;
    protected boolean critical;
    protected int indent = 2;
    protected final Text text = new Text();
    private byte[] data;

    protected void init(int type, int version, boolean critical) {
        this.type = type;
        this.version = version;
        this.critical = critical;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The buffer belongs to the instance, so clearing it keeps repeated calls from stacking
        // text.
        text.clear();
        // Type 2, v4, critical, 4 bytes gives a line break, two tabs, then "Subpacket type 2 (v4
        // signature), critical, 4 bytes". Null data counts as 0 bytes.
        text.append("\r\n" + "\t".repeat(indent) + "Subpacket type " + type + " (v" + version + " signature)"
            + (critical ? ", critical" : "") + ", " + (data == null ? 0 : data.length) + " bytes");
        return text.asString();
    }

    /** Text buffer the description is built in. */
    static class Text {
        private final StringBuilder buffer = new StringBuilder();

        void clear() {
            buffer.setLength(0);
        }

        void append(String s) {
            buffer.append(s);
        }

        String asString() {
            return buffer.toString();
        }
    }
}
