/**
 * Linked list of slots in parallel arrays, kept in key order; a free slot has next == -2.
 */
public final class SortedList {
    /**
     * Not changed by clear's callers other than being reset to 0.
     */
    public int count;
    public int[] keys;
    public int[] next;
    public Object[] values;
    /**
     * head and tail are -1 while the list is empty.
     */
    public int head = -1;
    public int tail = -1;

    public SortedList(int capacity) {
        this.keys = new int[capacity];
        this.next = new int[capacity];
        this.values = new Object[capacity];
        clear();
    }

    public final void clear() {
        // Marks every slot free with next -2 and drops its value reference.
        initArrays(this.keys, this.next, this.values);
        this.count = 0;
        this.head = -1;
        this.tail = -1;
    }

    public final boolean isUsed(int index) {
        // A negative index, such as -1 for "no slot", counts as unused.
        return index >= 0 && this.next[index] != -2;
    }

    public static void initArrays(int[] keys, int[] next, Object[] values) {
        // keys and values must be at least as long as next.
        for (int i = 0; i < next.length; i++) {
            keys[i] = 0;
            next[i] = -2;
            values[i] = null;
        }
    }
}
