package IxreNex;

/**
 * An OBJECT IDENTIFIER element (tag 6); decoding and encoding are those of {@link AsnDecoder}.
 */
class StringCodec extends AsnDecoder {
    StringCodec() {
        // Decoding and encoding stay those of AsnDecoder; only the expected tag is set here.
        expectedTag = 0x06;
    }
}
