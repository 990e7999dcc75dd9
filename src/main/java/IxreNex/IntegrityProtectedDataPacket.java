/*
 * Renders a signature subpacket's feature flags as text. The base toString first fills the shared
 * text buffer, then each set bit of the first data byte appends a label.
 */
package IxreNex;

class IntegrityProtectedDataPacket extends SignatureSubpacket
{
  public IntegrityProtectedDataPacket()
  {
    // Passes 30, 4 and false to the base initializer and then fixes the indent at 3.
    init(30, 4, false);
    indent = 3;
  }

  @Override
  public String toString()
  {
    // The returned string is discarded; the call is made for its effect on text, which the labels
    // below extend.
    super.toString();
    final byte[] features = getData();    // features
    if (features != null && features.length > 0)
    {
      text.append("\r\n\t\t\tFeatures:");
      // Only the first data byte is examined; a byte of 9 has bits 1 and 8 set and lists [v1
      // SEIPD] and [v2 SEIPD].
      if ((features[0] & 1) != 0)
        text.append(" [v1 SEIPD]");
      if ((features[0] & 2) != 0)
        text.append(" [Reserved (AEAD Encrypted Data Packet (packet 20) and v5 SKESK)]");
      if ((features[0] & 4) != 0)
        text.append(" [Reserved (v5 Public Key and 32 octets fingerprint)]");
      if ((features[0] & 8) != 0)
        text.append(" [v2 SEIPD]");
    }
    return text.asString();
  }
}
