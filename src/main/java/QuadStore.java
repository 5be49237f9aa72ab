/**
 * Stores records of four ints back to back in one IntList; add appends one record and returns its
 * index, the previous size divided by four.
 */
public final class QuadStore {
    private IntList store = new IntList();

    public final int add(int first, int second, int third, int fourth) {
        int index = store.size() / 4;
        store.add(first);
        store.add(second);
        store.add(third);
        store.add(fourth);
        return index;
    }
}
