package IxreNex;

/**
 * A BOOLEAN element (tag 1); decoding and encoding are those of {@link AsnDecoder}.
 */
class BoolCodec extends AsnDecoder {
    BoolCodec() {
        // 0x01 is the universal ASN.1 BOOLEAN tag.
        expectedTag = 0x01;
    }
}
