package IxreNex;

/**
 * An OCTET STRING element (tag 4); decoding and encoding are those of {@link AsnDecoder}.
 */
class LengthCodec extends AsnDecoder {
    LengthCodec() {
        expectedTag = 0x04;
    }
}
