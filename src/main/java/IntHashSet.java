/**
 * Int-keyed table holding a fixed number of ints per key (sprite rectangles, font glyphs); it
 * grows as keys are added.
 */
public final class IntHashSet {
    private final int valuesPerKey;
    private int[] keys;
    private boolean[] used;
    private int[] values;
    private int count;

    public IntHashSet(int valuesPerKey, int capacityHint) {
        this.valuesPerKey = valuesPerKey;
        int size = 8;
        while (size < capacityHint * 2) {
            size <<= 1;
        }
        allocate(size);
    }

    private void allocate(int size) {
        keys = new int[size];
        used = new boolean[size];
        values = new int[size * valuesPerKey];
        count = 0;
    }

    private int find(int key) {
        int mask = keys.length - 1;
        int slot = (key * 0x9E3779B1 >>> 16) & mask;
        while (used[slot] && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    /** Copies the first valuesPerKey ints of v, so the caller may reuse the array. */
    public void insert(int key, int[] v) {
        if ((count + 1) * 2 > keys.length) {
            int[] oldKeys = keys;
            boolean[] oldUsed = used;
            int[] oldValues = values;
            allocate(keys.length << 1);
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldUsed[i]) {
                    int slot = find(oldKeys[i]);
                    keys[slot] = oldKeys[i];
                    used[slot] = true;
                    System.arraycopy(oldValues, i * valuesPerKey, values, slot * valuesPerKey, valuesPerKey);
                    count++;
                }
            }
        }
        int slot = find(key);
        if (!used[slot]) {
            used[slot] = true;
            keys[slot] = key;
            count++;
        }
        System.arraycopy(v, 0, values, slot * valuesPerKey, valuesPerKey);
    }

    /** Fills out with the key's ints; false when the key is absent. */
    public boolean lookup(int key, int[] out) {
        int slot = find(key);
        if (!used[slot]) {
            return false;
        }
        System.arraycopy(values, slot * valuesPerKey, out, 0, valuesPerKey);
        return true;
    }
}
