/**
 * Packs a fixed count of bits into 32-bit words, bit i sitting at position i & 31 of word i >> 5.
 * resize allocates a fresh zeroed array, clearAll zeroes it in place, and the single-bit methods
 * index it directly.
 */
public final class BitArray {
    public int length;
    public int[] words;

    public BitArray(int length) {
        this.resize(length);
    }

    public final void resize(int length) {
        // Word count rounds up: length 33 gives (32 >> 5) + 1 = 2 words, length 0 gives (-1 >> 5)
        // + 1 = 0.
        this.words = new int[((length - 1) >> 5) + 1];
        this.length = length;
    }

    public final void clearAll() {
        int j, wordCount = ((this.length - 1) >> 5) + 1;
        for (j = 0; j < wordCount; j++)
            this.words[j] = 0;
    }

    public final void setBit(int index) {
        this.words[index >> 5] |= 1 << (index & 31);
    }

    public final void clearBit(int offset) {
        this.words[offset >> 5] &= ~(1 << (offset & 31));
    }

    public final int getBit(int index) {
        return this.words[index >> 5] >> (index & 31) & 1;
    }

    public final boolean isSet(int position) {
        if (((this.words[position >> 5] >> (position & 31)) & 1) != 0)
            return true;
        return false;
    }

    public final String toString() {
        int i = this.length;
        char[] result = new char[i];
        // Filled from the end, so bit 0 becomes the first character.
        while (i-- > 0)
            result[i] = (char) ('0' + this.getBit(i));
        return new String(result);
    }
}
