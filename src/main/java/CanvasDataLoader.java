/**
 * Loads "CanvasData" entries from a data stream and adds the
 * configured factories to an entry table.
 */
public final class CanvasDataLoader extends ChunkData {
    /** Table holding the loaded factories. */
    public SortedList entryTable = new SortedList(16);

    /**
     * Constructs a CanvasDataLoader with the given filename.
     * The {@code initFlag} parameter is ignored.
     */
    public CanvasDataLoader(String filename, byte initFlag) {
        this(filename);
    }

    private CanvasDataLoader(String filename) {
        super(filename, "CanvasData");
    }

    public final void load(DataStream in) {
        entryTable.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int key = in.readInt();

            int[] bounds = new int[4];
            for (int j = 0; j < bounds.length; j++) {
                bounds[j] = in.readInt();
            }

            // The offsets are never read from the stream, so every factory gets both set to 0.
            int[] offsets = new int[2];

            int indexCount = in.readInt();
            int[] indices = null;
            if (indexCount > 0) {
                indices = new int[indexCount];
                for (int j = 0; j < indexCount; j++) {
                    indices[j] = in.readInt();
                }
            }

            if (DataRegistry.instance == null) DataRegistry.instance = new DataRegistry();

            DataFactory factory = DataRegistry.instance.createElement(key);
            // The registry must return a factory for every key in the stream, since
            // its bounds are written without a null check.
            SystemUtil.copy(bounds, 0, factory.bounds, 0, 4);

            factory.offsets[0] = offsets[0];
            factory.offsets[1] = offsets[1];
            factory.indices = indices;

            // Insert the factory with key 0 into the table, growing it when full
            // When full, capacity doubles. This relies on a nonzero starting capacity, since count
            // 0 would double to 0.
            if (entryTable.count == entryTable.keys.length) {
                int newLength = entryTable.count << 1;
                int[] newKeys = new int[newLength];
                int[] newLinks = new int[newLength];
                Object[] newValues = new Object[newLength];
                SortedList.initArrays(newKeys, newLinks, newValues);
                SystemUtil.copy(entryTable.keys, 0, newKeys, 0, entryTable.count);
                SystemUtil.copy(entryTable.next, 0, newLinks, 0, entryTable.count);
                SystemUtil.copy(entryTable.values, 0, newValues, 0, entryTable.count);
                entryTable.keys = newKeys;
                entryTable.next = newLinks;
                entryTable.values = newValues;
            }

            int slot = -1;
            // The first unused slot is taken, and every entry is stored with key 0.
            for (int s = 0; s < entryTable.next.length; s++) {
                if (!entryTable.isUsed(s)) {
                    entryTable.keys[s] = 0;
                    entryTable.values[s] = factory;
                    entryTable.next[s] = -1;
                    slot = s;
                    break;
                }
            }
            entryTable.count++;

            // Link the new slot in before the first entry with a negative key
            int previous = -1;
            int current;
            // Key 0 is never negative, so the walk passes every existing nonnegative entry and
            // links the new one before the first negative key, or at the tail.
            for (current = entryTable.head; current != -1 && entryTable.keys[current] >= 0; current = entryTable.next[current]) {
                previous = current;
            }
            if (current != -1) {
                if (previous != -1) {
                    entryTable.next[previous] = slot;
                    entryTable.next[slot] = current;
                } else {
                    entryTable.next[slot] = entryTable.head;
                    entryTable.head = slot;
                }
            } else if (entryTable.head != -1) {
                entryTable.next[entryTable.tail] = slot;
                entryTable.tail = slot;
            } else {
                entryTable.head = slot;
                entryTable.tail = slot;
            }
        }
    }
}
