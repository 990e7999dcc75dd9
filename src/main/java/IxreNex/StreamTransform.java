/*
 * Holds a StreamContext and defines encode, decode, encrypt, compress and decompress stages as
 * overridable methods that do nothing here. transformStream chains two of them. compressStream
 * writes into an in-memory buffer and collects intermediate vectors, then decompressStream reads
 * that buffer and writes to the real output. Overriding the stage methods gives the chain its
 * behaviour.
 */
package IxreNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamTransform
{
  private StreamContext context = null;

  public StreamTransform(final StreamContext context)
  {
    this.context = context;
  }

  protected void reset()
  {
  }

  protected void finish() throws ParseException
  {
  }

  public void encodeStream(InputStream  streamIn, OutputStream streamOut, final Vector encodings, final Vector outputVectors) throws ParseException
  {
  }

  public void decodeStream(InputStream  streamIn, OutputStream streamOut, final Vector encodings, final Vector outputVectors) throws ParseException
  {
  }

  public void encryptStream(InputStream  streamIn, OutputStream streamOut, final Vector encryptions, final Vector outputVectors) throws ParseException
  {
  }

  public void compressStream(InputStream  streamIn, OutputStream streamOut, final Vector compressions, final Vector outputVectors)
  {
  }

  public void decompressStream(InputStream  streamIn, OutputStream streamOut, final Vector compressions, final Vector outputVectors)
  {
  }

  public void transformStream(InputStream  streamIn, OutputStream streamOut, final Vector transforms, final Vector outputVectors)
  {
    // The whole output of the first stage is held in memory before the second stage starts.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Collects whatever compressStream adds and becomes the vector list that decompressStream
    // reads.
    Vector             intermediateVectors = new Vector();

    compressStream(streamIn, bos, transforms, intermediateVectors);

    // feed the intermediate result into the second stage
    ByteArrayInputStream is = new ByteArrayInputStream(bos.toByteArray());
    decompressStream(is, streamOut, intermediateVectors, outputVectors);
  }
}
