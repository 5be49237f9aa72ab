/**
 * Holds a byte array with a read offset and a limit, packed into one Object array: slot 0 is the
 * int pair offset and limit, and slot 1 is the bytes. readByte advances the offset. When the
 * offset passes the limit, it raises the limit and grows the array if needed, so such a read
 * returns whatever byte lies there (zero in newly grown space). readChar joins two reads
 * big-endian.
 */
public final class ByteStream {
    public Object[] buffers;

    public ByteStream() {
        buffers = new Object[]{new int[]{0, 4}, new byte[4]};
    }

    public ByteStream(byte[] data) {
        buffers = new Object[]{new int[]{0, data.length}, data};
    }

    private byte[] getBytes() {
        return (byte[]) buffers[1];
    }

    public final int getLimit() {
        return ((int[]) buffers[0])[1];
    }

    public final byte readByte() {
        int offset = ((int[]) buffers[0])[0]++;

        if(offset + 1 > getLimit()) {
            int curLen = getBytes().length;
            if(offset + 1 > curLen) {
                int newLen;
                // Doubles the length until it exceeds the offset, for example 4 becomes 8 for
                // offset 4; an empty array starts from 1.
                for(newLen = MathUtil.max(curLen, 1); newLen <= offset + 1; newLen <<= 1);
                byte[] old = getBytes();
                byte[] n = new byte[newLen];
                SystemUtil.copy(old, 0, n, 0, curLen);
                buffers[1] = n;
            }
            ((int[]) buffers[0])[1] = offset + 1;
        }
        return getBytes()[offset];
    }

    public final char readChar() {
        // The first byte is the high half, so bytes 0x12 then 0x34 give the char 0x1234.
        return (char) ((readByte() & 255) << 8 | readByte() & 255);
    }

    public final String toString() {
        return super.toString();
    }
}
