/*
 * Encodes and decodes a constructed SEQUENCE that holds three components in a fixed order: a
 * StringCodec, a BoolCodec, then a LengthCodec. Encoding writes the raw bytes unchanged when they
 * are set; otherwise it writes the tag and then the joined component encodings. Decoding reads
 * each component in turn and returns early at the first incomplete one.
 */
package IxreNex;

class CompositeCodec extends AsnDecoder {
    StringCodec oid = new StringCodec();
    BoolCodec body = new BoolCodec();
    LengthCodec primitive = new LengthCodec();
    byte[] raw = null;

    public CompositeCodec() {
        // constructed SEQUENCE tag
        expectedTag = 48;
    }

    public void encode(ByteSink output) throws Asn1Exception {
        if (raw != null) {
            output.writeRaw(raw);
        }
        else {
            ByteSink inner = new ByteSink();
            oid.encode(inner);
            body.encode(inner);
            primitive.encode(inner);

            output.writeTag(expectedTag);
            output.write(inner.toByteArray());
        }
    }

    protected int readContent(byte[] buf, int pos) {
        int next = oid.decodeAt(buf, pos);
        if (!oid.complete)
            return next;

        next = body.decodeAt(buf, next);
        if (!body.complete)
            return next;

        next = primitive.decodeAt(buf, next);
        if (!primitive.complete)
            return next;

        return readEndMarker(buf, next);
    }
}
