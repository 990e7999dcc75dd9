/*
 * Decodes a stream of length-prefixed blocks and returns only the block contents, one byte at a
 * time. Each block starts with a length line that ends in a carriage return. read() parses that
 * line, prefetches up to 8192 bytes into a buffer, and then serves the block, switching to the
 * wrapped stream once the buffer is used up. After each block, two trailing bytes are discarded
 * before the next length line is read. A zero length ends the stream and a negative length throws.
 */
package IxreNex;

import java.io.IOException;
import java.io.InputStream;

class LengthPrefixedInputStream extends InputStream {
  private static final int BUFFER_SIZE = 8192;

  private int state;
  private InputStream in;
  private long blockSize;
  private long position;
  private boolean eof;
  private byte[] bytes;

  public LengthPrefixedInputStream(InputStream stream)  {
    state = 0;
    in = null;
    blockSize = 0L;
    position = 0L;
    eof = false;
    bytes = null;
    in = stream;
  }

  /**
   * Takes the byte at position from the prefetch buffer while position is inside it; otherwise it
   * drops the buffer and reads the wrapped stream. Masking with 255 keeps buffered bytes in
   * 0..255, so -1 signals only the end of the stream.
   */
  private int readByte() throws IOException {
    int result = 255;

    if (bytes != null && position < bytes.length) {
      result = bytes[(int) position] & result;
    } else {
      bytes = null;
      result = in.read();
    }

    return result;
  }

  @Override
  public int read() throws IOException {
    if (eof) {
      return -1;
    }

    while (true) {
      switch (state) {
        case 0:
          // In this state, we're reading the length line of the chunk.
          // Line feeds are skipped.
          {
            String lengthStr = "";

            while (true) {
              int ch = readByte();

              if (ch == -1) {
                eof = true;
                return -1;
              }

              if (ch == 13) {
                ch = readByte();
                if (ch != 10) {
                }

                blockSize = ByteUtils.toLong(lengthStr);

                if (blockSize == 0L) {
                  eof = true;
                  bytes = null;
                  return -1;
                }
                if (blockSize < 0L) {
                  eof = true;
                  bytes = null;
                  throw new IOException("Invalid chunk length: " + lengthStr);
                }
                position = 0L;
                // The buffer is capped at 8192 bytes, so for a 20000-byte block the first 8192
                // bytes come from it and the other 11808 come straight from the wrapped stream.
                bytes = new byte[(int) Math.min(blockSize, BUFFER_SIZE)];

                ch = in.read(bytes);
                if (ch <= 0) {
                  bytes = null;
                } else if (ch != bytes.length) {
                  // After a short read the buffer is cut to the bytes actually received, so
                  // readByte falls back to the stream at the right point.
                  bytes =
                      ByteUtils.slice(bytes, 0, ch);
                }
                state = 1;
                // Move on to reading the chunk contents.
                break;
              }
              if (ch == 10) {
                continue;
              }

              lengthStr = lengthStr + (char) ch;
            }
            break;
          }
        case 1:
          // In this state, we're reading the contents of the chunk.
          {
            if (position >= blockSize) {
              bytes = null;
              readByte();
              readByte();
              state = 0;
            } else {
              int ch = readByte();
              if (ch < 0) {
                eof = true;
                return ch;
              }
              ++position;
              return ch;
            }
            break;
          }
        default:
          return -1;
      }
    }
  }

  @Override
  public void close() throws IOException {
    bytes = null;
    in.close();
  }

  @Override
  public int available() throws IOException {
    if (eof) {
      return 0;
    }
    return in.available();
  }
}
