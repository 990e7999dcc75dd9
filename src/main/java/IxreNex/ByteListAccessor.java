/*
 * Reads entries of the inherited items list back as byte arrays.
 */
package IxreNex;

class ByteListAccessor extends ListHolder {
  public byte[] getBytes(int index) {
    return (byte[]) items.get(index);
  }
}
