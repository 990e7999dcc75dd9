/*
 * Decodes one BER tag-length-value element from a byte array, either in one pass through decode or
 * step by step through decodeAt. decodeAt reads the header with readHeader, checks the tag, copies
 * the content with readContent and records the end offset through readEndMarker. Progress lives in
 * instance fields (lengthKnown, complete, the offsets), so calling decodeAt again on a longer
 * buffer resumes where the header or content was cut short. Once complete, further calls return
 * the offset unchanged. encode writes content and tag back out through a ByteSink, and a static
 * table maps OID strings to short attribute names for lookupOidName.
 */
package IxreNex;

import java.util.Hashtable;

/**
 * An ASN.1 BER–style decoder for a single tag-length-value element.
 * Subclasses may override the actual parsing and conversion logic.
 */
class AsnDecoder
{
    // --- Static Registry Data ---
    public static Hashtable<String, String> oidNames = new Hashtable<>();

    // --- Instance Fields ---
    int expectedTag = 5;                    // Expected tag pattern for decoding
    byte[] content = new byte[0];           // Decoded content bytes
    boolean strictTagCheck = true;          // Whether to enforce matching tags during decoding
    boolean valid = true;                   // Validity flag for the decoded structure
    int headerLength = 0;                   // Number of header bytes (Tag + Length bytes)
    int readTag = 0;                        // Last read tag value
    int contentLength = 0;                  // Length of the content in bytes
    boolean indefinite = false;             // True if using ASN.1 indefinite length form
    boolean lengthKnown = false;            // True once the header has been read
    boolean complete = false;               // True if the object parsing is complete
    /**
     * Set from the offset passed to decodeAt before the header is read, so getSlice and
     * hasMoreContent measure from the tag byte.
     */
    private int startOffset = 0;            // Offset in the byte buffer where parsing started
    private int endOffset = 0;              // End offset after parsing complete object

    // --- Static Initialization: OID Registry Setup ---
    static
    {
        // Filled once when the class loads into the shared oidNames table, so lookupOidName can
        // answer before any instance exists.
        OidRegistry.register(oidNames, "1.2.840.113549.1.9.1", "E");
        OidRegistry.register(oidNames, "2.5.4.3", "CN");
        OidRegistry.register(oidNames, "2.5.4.6", "C");
        OidRegistry.register(oidNames, "2.5.4.7", "L");
        OidRegistry.register(oidNames, "2.5.4.8", "S");
        OidRegistry.register(oidNames, "2.5.4.9", "STREET");
        OidRegistry.register(oidNames, "2.5.4.10", "O");
        OidRegistry.register(oidNames, "2.5.4.11", "OU");
        OidRegistry.register(oidNames, "2.5.4.12", "T");
        OidRegistry.register(oidNames, "2.5.4.17", "PostalCode");
        OidRegistry.register(oidNames, "2.5.4.20", "Phone");
        OidRegistry.register(oidNames, "2.5.4.4", "SN");
        OidRegistry.register(oidNames, "2.5.4.42", "G");
        OidRegistry.register(oidNames, "2.5.4.43", "I");
        OidRegistry.register(oidNames, "0.9.2342.19200300.100.1.25", "DC");
        OidRegistry.register(oidNames, "0.9.2342.19200300.100.1.1", "UID");
        OidRegistry.register(oidNames, "2.5.4.5", "SERIALNUMBER");
    }

    // === Public Static Utilities ===

    /**
     * Returns a friendly name for a given OID, or null if not found.
     */
    public static String lookupOidName(String oid)
    {
        return OidRegistry.lookup(oidNames, oid);
    }

    // === Public Instance API ===

    public void decode(byte[] data)
    {
        setValid(true);
        // decode takes data[0] as the tag and stores it as expectedTag, so a later encode writes
        // back the same tag; data must hold at least two bytes.
        int tag = data[0] & 0xFF;
        setExpectedTag(tag);

        int lengthBytes = data[1] & 0xFF;
        // Below 128 the second byte is itself the length; otherwise its low seven bits count the
        // length octets that follow, which are skipped, not read. E.g. 04 82 01 00 gives 2 length
        // octets and content from index 4. In both forms content runs to the end of data, not to
        // the encoded length.
        if (lengthBytes < 128) {
            // Short form
            content = ByteUtils.slice(data, 2, data.length - 2);
        } else {
            // Long form
            int contentOffset = 2 + (lengthBytes & 0x7F);
            content = ByteUtils.slice(data, contentOffset, data.length - contentOffset);
        }
    }

    public void setExpectedTag(int tag) {
        this.expectedTag = tag;
    }

    public void setStrictTagCheck(boolean strict) {
        this.strictTagCheck = strict;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    public boolean isValid() {
        return valid;
    }

    public void encode(ByteSink sink) throws Asn1Exception
    {
        sink.write(content, expectedTag);
    }

    public void readAll(byte[] data) throws Asn1Exception
    {
        decodeAt(data, 0);
        // decodeAt returns without throwing when the header or content is cut short, so readAll
        // turns an element still incomplete after the whole array into error 447.
        if (!complete) {
            throw new Asn1Exception(447, "No more data.");
        }
    }

    public int decodeAt(byte[] data, int offset) throws Asn1Exception
    {
        if (complete) {
            return offset;
        }
        if (!lengthKnown) {
            startOffset = offset;
            offset = readHeader(data, offset);
            // Header not yet readable: the returned offset is either unchanged or stepped back to
            // the tag byte, so the caller can retry once more data has arrived.
            if (!lengthKnown) {
                return offset;
            }
            // A definite zero length (e.g. 05 00) finishes here, skipping both the tag check and
            // onComplete.
            if (!indefinite && contentLength == 0) {
                complete = true;
                return offset;
            }
            if (strictTagCheck) {
                checkTag();
            }
        }

        // Reached on the call that completes the header and on later calls while content is
        // pending, where lengthKnown already skips the header branch.
        int newOffset = readContent(data, offset);
        if (complete) {
            onComplete();
        }
        return newOffset;
    }

    protected int readContent(byte[] data, int offset)
    {
        if (indefinite) {
            throw new Asn1Exception(702, "Not implemented.");
        }

        // Content is taken only when all contentLength bytes are present; otherwise offset comes
        // back unchanged and complete stays false, so a later call with a longer array reads it.
        if (!lengthKnown || offset + contentLength > data.length) {
            return offset; // Incomplete
        }

        content = ByteUtils.slice(data, offset, contentLength);
        offset += contentLength;
        complete = true;
        // complete is set before readEndMarker, which also sets endOffset for getSlice.
        return readEndMarker(data, offset);
    }

    protected void onComplete()
    {
        // Hook for subclasses
    }

    protected void appendContent(byte[] newData, int offset, int length)
    {
        // Replaces content with a fresh array holding the old content followed by length bytes of
        // newData starting at offset.
        byte[] combined = new byte[content.length + length];
        System.arraycopy(content, 0, combined, 0, content.length);
        System.arraycopy(newData, offset, combined, content.length, length);
        content = combined;
    }

    public byte[] getSlice(byte[] data)
    {
        // endOffset is only set in readEndMarker, so this covers the whole element once decodeAt
        // has completed it.
        return ByteUtils.slice(data, startOffset, endOffset - startOffset);
    }

    public int readHeader(byte[] data, int offset)
    {
        // Fewer than two bytes cannot hold tag and length; returning offset unchanged leaves
        // lengthKnown false.
        if (data.length - offset < 2) {
            return offset;
        }

        int headerSize = 0;
        readTag = readUnsignedByte(data, offset++);
        headerSize += 1;

        // All five low bits set is the high-tag-number form, whose multi-byte tags are rejected
        // with error 305.
        if ((readTag & 0x1F) == 0x1F) {
            throw new Asn1Exception(305, "Unsupported version.");
        }

        int rawLength = readUnsignedByte(data, offset++);
        headerSize += 1;

        // With bit 0x20 masked off both bytes, a 00 00 pair counts as an end-of-contents marker
        // and marks the element complete with no length.
        complete = (readTag & ~0x20) == 0 && (rawLength & ~0x20) == 0;
        if (complete) {
            return offset;
        }

        if ((rawLength & 0x80) > 0) {
            // With the high bit set, the low seven bits count the length octets; a count of zero
            // means indefinite length.
            byte lengthOctets = (byte)(rawLength & ~0x80);
            indefinite = (lengthOctets == 0);

            if (indefinite) {
                lengthKnown = true;
                return offset;
            }

            // At most four octets are accepted so the shifted value fits an int; e.g. 30 82 01 00
            // gives contentLength 0x0100 = 256 and headerLength 4.
            if (lengthOctets > 4) {
                throw new Asn1Exception(446, "Error decoding.");
            }

            contentLength = 0;
            if (offset + lengthOctets > data.length) {
                // Not enough length octets yet: stepping back over the tag and first length byte
                // makes a retry reread the full header.
                return offset - 2;
            }

            for (int i = 0; i < lengthOctets; i++) {
                contentLength = (contentLength << 8) | readUnsignedByte(data, offset++);
                headerSize += 1;
            }
        } else {
            contentLength = rawLength;
        }

        lengthKnown = true;
        headerLength = headerSize;
        return offset;
    }

    protected int readUnsignedByte(byte[] data, int offset)
    {
        return data[offset] & 0xFF;
    }

    public byte[] getEncoded()
    {
        return toPrimitive().bytes;
    }

    public Asn1Object toPrimitive() throws Asn1Exception
    {
        ByteSink sink = new ByteSink();
        encode(sink);
        return sink.toAsn1Object();
    }

    protected void checkTag() throws Asn1Exception
    {
        // Bit 0x20 (constructed) is ignored on both sides, so an expected 0x10 matches a read
        // 0x30.
        int masked = (expectedTag & ~0x20);
        if ((readTag & ~0x20) != masked) {
            throw new Asn1Exception(222, "ASN type mismatch. Expected: " + expectedTag + " Found: " + readTag);
        }
    }

    public void adoptReadTag()
    {
        // Lets a caller accept whatever tag was read, so a later encode re-emits it.
        expectedTag = readTag;
    }

    public int readEndMarker(byte[] data, int offset)
    {
        if (indefinite) {
            // In indefinite form the element ends with two zero bytes; if fewer than two remain,
            // offset returns unchanged and nothing is marked complete.
            if (offset + 1 >= data.length) {
                return offset;
            }
            if (readUnsignedByte(data, offset) != 0 || readUnsignedByte(data, offset + 1) != 0) {
                throw new Asn1Exception(446, "Error decoding.");
            }
            offset += 2;
        }
        complete = true;
        endOffset = offset;
        return offset;
    }

    public boolean hasMoreContent(byte[] data, int offset)
    {
        if (indefinite) {
            // True until the next two bytes are the 00 00 terminator, which for indefinite length
            // signals the end of content.
            return offset + 1 >= data.length || (data[offset] & 0xFF) != 0 || (data[offset + 1] & 0xFF) != 0;
        } else {
            // For definite length, content ends at startOffset + headerLength + contentLength;
            // e.g. start 10, header 2, length 5 means more content while offset < 17.
            return offset < startOffset + headerLength + contentLength;
        }
    }
}
