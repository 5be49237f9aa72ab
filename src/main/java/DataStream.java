/**
 * Big-endian byte buffer with one position and one limit, used for both writing and reading.
 * Writes grow the array by doubling through ensureCapacity and raise the limit to the end of the
 * write. flip then sets the limit to the position and rewinds, so the written bytes can be read
 * back, and clear rewinds to the full array. Reads advance the position without comparing it to
 * the limit; remaining reports the bytes left before the limit.
 */
public final class DataStream {
    private byte[] buffer;

    private int limit;

    private int position;

    public DataStream(byte mark) {
        buffer = new byte[1];
        limit = buffer.length;
    }

    public DataStream() {
        buffer = new byte[1024];
        limit = buffer.length;
    }

    public final int remaining() {
        return limit - position;
    }

    /**
     * After writing, this makes the written bytes readable from the start, and remaining then
     * gives their count.
     */
    public final void flip() {
        limit = position;
        position = 0;
    }

    public final void clear() {
        position = 0;
        limit = buffer.length;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    public final boolean readBoolean() {
        return readByte() > 0;
    }

    /**
     * Values are big-endian, so the bytes 0x01 0x02 read as 258.
     */
    public final short readShort() {
        return (short) ((buffer[position++] & 255) << 8 | buffer[position++] & 255);
    }

    public final int readInt() {
        return (buffer[position++] & 255) << 24 | (buffer[position++] & 255) << 16 | (buffer[position++] & 255) << 8 | buffer[position++] & 255;
    }

    public final void writeInt(int value) {
        ensureCapacity(position + 4);

        buffer[position++] = (byte) (value >> 24 & 255);

        buffer[position++] = (byte) (value >> 16 & 255);

        buffer[position++] = (byte) (value >> 8 & 255);

        buffer[position++] = (byte) (value & 255);
    }

    // The leading one bits of the first byte (up to 3) give the total length as a power of two.
    private int readVarInt() {
        byte b = buffer[position++];

        int mark;
        for(mark = 0; mark < 3 && (b & 128 >> mark) != 0; mark++);

        // For a first byte of 0x81, mark is 1, the kept bits give 0x01, and one more byte follows,
        // so a next byte of 0x2C yields 0x12C, which is 300.
        int value = b & 255 >> mark;
        int bytes = 1 << mark;

        while(--bytes > 0) value = value << 8 | buffer[position++] & 255;

        return value;
    }

    public final void writeVarInt(int value) {
        int mark = 0;

        int mask = 128;

        // mask goes 128, 16384, 2^28, so values under 128 take one byte, under 16384 two, under
        // 2^28 four. For 300 the loop stops at mark 1 and writes 0x81 0x2C, which readVarInt turns
        // back into 300.
        while(mark < 3 && (value & ~(mask - 1)) != 0) {
            mask *= mask;
            mark++;
        }
        switch(mark) {
            case 0:
                ensureCapacity(position + 1);
                buffer[position++] = (byte) value;
                break;
            case 1:
                value |= 32768;
                ensureCapacity(position + 2);
                buffer[position++] = (byte) ((value >> 8) & 255);
                buffer[position++] = (byte) (value & 255);
                break;
            case 2:
                // The top two bits set to 11 mark the four-byte form.
                writeInt(-1073741824 | value);
                break;
            default:
                // Values too large for four bytes, and negative ones, take the eight-byte form:
                // the 111 marker with three zero bytes, then the value, which the reader keeps as
                // its low 32 bits.
                writeInt(-536870912);
                writeInt(value);
                break;
        }
    }

    public final String readString() {
        // The length and each character are varints, so every character below 128 costs one byte.
        int length = readVarInt();
        char[] chars = new char[length];

        for(int i = 0; i < length; i++) chars[i] = (char) readVarInt();

        return new String(chars);
    }

    public final void readBytes(byte[] dest, int count) {
        System.arraycopy(buffer, position, dest, 0, count);
        position += count;
    }

    public final void writeBytes(byte[] bytes, int count) {
        ensureCapacity(position + count);
        System.arraycopy(bytes, 0, buffer, position, count);
        position += count;
    }

    public final String toString() {
        return super.toString();
    }

    private void ensureCapacity(int min) {
        // The limit rises to the end of the write even when the array is big enough. Growth
        // doubles the capacity, so 1024 becomes 2048 for a minimum of 1025.
        if(limit < min) limit = min;
        int cap;
        if((cap = buffer.length) >= min) return;

        for(; cap < min; cap <<= 1);

        byte[] n = new byte[cap];
        System.arraycopy(buffer, 0, n, 0, buffer.length);
        buffer = n;
    }
}
