package IxreNex;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes that arrive in chunks into characters for a sink; a character split between two
 * chunks is kept until the rest of it arrives.
 */
public class CharDecoder {
    private final CharsetDecoder decoder;
    private final CharacterSink sink;
    /**
     * Bytes the last write could not decode yet, kept so the next write starts with them.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public CharDecoder(String charset, CharacterSink sink) {
        this.decoder = Charset.forName(charset).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.sink = sink;
    }

    public void write(byte[] data, int offset, int length) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
        in.put(pending).put(data, offset, length).flip();
        // UTF-8 gives at most one char per byte (maxCharsPerByte 1.0), so 5 bytes get room for 6
        // chars and the decode cannot run out of output.
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * (double) decoder.maxCharsPerByte()) + 1);
        decoder.decode(in, out, false);
        // decode stops before an incomplete tail, and in's position marks where that tail starts.
        pending = in;
        out.flip();
        if (out.hasRemaining()) {
            // After flip the position is 0, so remaining is the number of decoded chars.
            sink.onCharacters(out.array(), 0, out.remaining());
        }
    }
}
