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

            int[] data = new int[4];
            for (int j = 0; j < data.length; j++) {
                data[j] = in.readInt();
            }

            // params is never read from the stream, so every factory gets both offsets set to 0.
            int[] params = new int[2];

            int size = in.readInt();
            int[] extra = null;
            if (size > 0) {
                extra = new int[size];
                for (int j = 0; j < size; j++) {
                    extra[j] = in.readInt();
                }
            }

            if (DataRegistry.instance == null) DataRegistry.instance = new DataRegistry();
            DataRegistry registry = DataRegistry.instance;

            int[] finalExtra = extra;
            DataFactory factory = registry.getDataLoader(key);
            // registry.getDataLoader(key) must return a factory for every key in the stream, since
            // its bounds are written without a null check.
            SystemUtil.copy(data, 0, factory.bounds, 0, 4);

            int p0 = params[0];
            int p1 = params[1];
            factory.offsets[0] = p0;
            factory.offsets[1] = p1;
            factory.indices = finalExtra;

            // Insert the factory with key 0 into the table, growing it when full
            SortedList table = entryTable;
            // When full, capacity doubles. This relies on a nonzero starting capacity, since count
            // 0 would double to 0.
            if (table.count == table.keys.length) {
                int newLength = table.count << 1;
                int[] newKeys = new int[newLength];
                int[] newLinks = new int[newLength];
                Object[] newValues = new Object[newLength];
                SortedList.initArrays(newKeys, newLinks, newValues);
                SystemUtil.copy(table.keys, 0, newKeys, 0, table.count);
                SystemUtil.copy(table.next, 0, newLinks, 0, table.count);
                SystemUtil.copy(table.values, 0, newValues, 0, table.count);
                table.keys = newKeys;
                table.next = newLinks;
                table.values = newValues;
            }

            int slot = -1;
            // The first unused slot is taken, and every entry is stored with key 0.
            for (int s = 0; s < table.next.length; s++) {
                if (!table.isUsed(s)) {
                    table.keys[s] = 0;
                    table.values[s] = factory;
                    table.next[s] = -1;
                    slot = s;
                    break;
                }
            }
            table.count++;

            // Link the new slot in before the first entry with a negative key
            int previous = -1;
            int current;
            // Key 0 is never negative, so the walk passes every existing nonnegative entry and
            // links the new one before the first negative key, or at the tail.
            for (current = table.head; current != -1 && table.keys[current] >= 0; current = table.next[current]) {
                previous = current;
            }
            if (current != -1) {
                if (previous != -1) {
                    table.next[previous] = slot;
                    table.next[slot] = current;
                } else {
                    table.next[slot] = table.head;
                    table.head = slot;
                }
            } else if (table.head != -1) {
                table.next[table.tail] = slot;
                table.tail = slot;
            } else {
                table.head = slot;
                table.tail = slot;
            }
        }
    }
}
