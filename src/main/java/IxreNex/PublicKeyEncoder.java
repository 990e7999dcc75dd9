/*
 * Writes an EC private key structure: an outer sequence with version 0, an algorithm identifier
 * naming id-ecPublicKey and the key's curve, then an octet string that holds an inner sequence
 * with version 1, the private key bytes and, when present, the public point.
 */
package IxreNex;

/**
 * Encodes an EC key: version, algorithm identifier and the key in an octet string.
 */
class PublicKeyEncoder
    extends AsnDecoder
{
    EcKey key;

    public PublicKeyEncoder()
    {
        expectedTag = 0x30;
    }

    @Override
    public void encode(ByteSink sink) throws Asn1Exception
    {
        // algorithm identifier: id-ecPublicKey and the curve
        ByteSink schemeSeq = new ByteSink();
        schemeSeq.startSequence();

        schemeSeq.writeOid("1.2.840.10045.2.1");
        schemeSeq.writeOid(key.getCurveOid());

        ByteSink keybits = new ByteSink();
        keybits.startSequence();          
        keybits.writeInteger(0x1);
        keybits.writeTagged(key.privateKey, 4); 
        if (key.hasPublicKey())
        {
            // The point goes in constructed context tag 0xa1 as a bit string (tag 3), placed after
            // the private key.
            byte[] publicPoint = key.getPublicKey(false);

            ByteSink combo = new ByteSink();
            combo.beginTag(0xa1);
            combo.writeBits(publicPoint, 3);
            combo.endTag();

            keybits.append(combo);
        }

        ByteSink privateKeyInfo = new ByteSink();
        privateKeyInfo.startSequence();
        privateKeyInfo.writeInteger(0x0);
        privateKeyInfo.append(schemeSeq.finish());
        privateKeyInfo.writeTagged(keybits.toByteArray(), 4);

        sink.append(privateKeyInfo.finish());
    }
}
