package IxreNex;

/**
 * A complete DER encoding (tag, length and value) of one ASN.1 element.
 */
class Asn1Object {
    final byte[] bytes;

    Asn1Object(byte[] bytes) {
        this.bytes = bytes;
    }
}
