/**
 * Reads and writes big-endian values at a moving position in a byte array that writes grow by
 * doubling. Writes push limit up to cover what they wrote; flip then makes that end the limit and
 * rewinds so the bytes can be read back, and clear rewinds with the whole array as limit. Strings
 * are compact integers: a length, then one per character.
 */
public final class DataReader {

  private byte[] bytes;
  private int limit;
  private int position;

  public DataReader() {
    bytes = new byte[1];
    limit = bytes.length;
  }

  public DataReader(byte[] bytes) {
    this.bytes = bytes;
    this.limit = this.bytes.length;
  }

  public final int remaining() {
    return limit - position;
  }

  public final void flip() {
    limit = position;
    position = 0;
  }

  public final void clear() {
    position = 0;
    limit = bytes.length;
  }

  public final byte readByte() {
    return bytes[position++];
  }

  /**
   * returns true when a byte is greater than 0, otherwise false
   */
  public final boolean readBoolean() {
    if (readByte() > 0) return true;
    return false;
  }

  public final short readShort() {
    // The increments run left to right, so the first byte becomes the high byte.
    return (short) ((bytes[position++] & 0xff) << 8 | (bytes[position++] & 0xff));
  }

  public final char readChar() {
    return (char) ((bytes[position++] & 0xff) << 8 | (bytes[position++] & 0xff));
  }

  public final int readInt() {
    return (bytes[position++] & 0xff) << 24 |
        (bytes[position++] & 0xff) << 16 |
        (bytes[position++] & 0xff) << 8 |
        (bytes[position++] & 0xff);
  }

  public final void writeInt(int value) {
    ensureCapacity(position + 4);
    bytes[position++] = (byte) ((value >> 24) & 0xFF);
    bytes[position++] = (byte) ((value >> 16) & 0xFF);
    bytes[position++] = (byte) ((value >> 8) & 0xFF);
    bytes[position++] = (byte) (value & 0xFF);
  }

  // Leading one bits of the first byte give the length: 1, 2, 4 or 8 bytes
  private int readCompactInt() {
    int length = 0;
    byte first = bytes[position++];
    // Counts up to three leading one bits: first byte 0x2A gives 0, 0x85 gives 1, 0xC0 gives 2,
    // 0xE0 gives 3.
    while (length < 3 && (first & (0x80 >> length)) != 0)
      ++length;
    int value = first & (0xFF >> length);
    // The value spans 1 << length bytes, so 0, 1, 3 or 7 more are shifted in; bytes 0x81 0x2C
    // decode as (0x01 << 8) | 0x2C = 300. With seven more bytes the early ones shift out of the
    // int.
    int i = 1 << length;
    while (--i > 0)
      value = (value << 8) | (0xFF & bytes[position++]);
    return value;
  }

  public final void writeCompactInt(int value) {
    int length = 0;
    int test = 0x80;
    // Picks the shortest form as test squares from 0x80 to 0x4000 to 0x10000000: values 0..0x7F
    // take one byte, below 0x4000 two, below 0x10000000 four, larger or negative values eight.
    while (length < 3 && (value & (~(test - 1))) != 0) {
      ++length;
      test *= test;
    }
    switch (length) {
      case 0:
        ensureCapacity(position + 1);
        bytes[position++] = (byte) value;
        return;
      case 1:
        // Sets the 10 marker in the top two bits: 300 is written as 0x81 0x2C.
        value = value | 0x8000;
        ensureCapacity(position + 2);
        bytes[position++] = (byte) ((value >> 8) & 0xFF);
        bytes[position++] = (byte) (value & 0xFF);
        return;
      case 2:
        // The value is below 0x10000000, so the 110 pattern stays intact for the reader.
        value = value | 0xC0000000;
        writeInt(value);
        return;
      case 3:
        // Eight bytes: the 111 marker with three zero bytes, then the whole value.
        writeInt(0xE0000000);
        writeInt(value);
        return;
    }
  }

  public final String readString() {
    char[] data = new char[readCompactInt()];
    int i = 0;
    while (i < data.length) {
      data[i] = (char) readCompactInt();
      ++i;
    }
    return new String(data);
  }

  public final void readBytes(byte[] bytes, int size) {
    SystemUtil.copy(this.bytes, position, bytes, 0, size);
    position += size;
  }

  public final void writeBytes(byte[] bytes, int size) {
    ensureCapacity(position + size);
    SystemUtil.copy(bytes, 0, this.bytes, position, size);
    position += size;
  }

  public final String toString() {
    return super.toString();
  }

  private void ensureCapacity(int size) {
    // Raising limit here lets a later flip or remaining() include the bytes about to be written.
    if (limit < size) limit = size;
    int capacity = bytes.length;
    if (capacity < size) {
      // Doubles until the size fits: capacity 1 needing 4 goes to 2, then 4.
      while (capacity < size)
        capacity <<= 1;
      byte[] b = new byte[capacity];
      SystemUtil.copy(bytes, 0, b, 0, bytes.length);
      bytes = b;
    }
  }
}
