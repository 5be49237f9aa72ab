/**
 * Reads a count-prefixed run of shape records from a DataReader into the shapes list, replacing
 * whatever it held before. Each record is an id, four bound values, a point count and that many
 * point values. When the lazily created ShapeRegistry returns a shape for the id, that shape's
 * bounds, origin and points are overwritten from the record. The shape is then written into the
 * first unused slot of the list's parallel keys, next and values arrays, which double in length
 * when full, and spliced into the chain that runs from head to tail through next.
 */
public final class CanvasData extends DataResource {
    public SortedList shapes = new SortedList(16);

    public CanvasData(String name, byte marker) {
        this(name);
    }

    private CanvasData(String name) {
        super(name, "CanvasData");
        new DataParser();
    }

    public final void loadCanvasData(DataReader reader) {
        shapes.clear();
        // A count of zero or below skips the loop and leaves the list empty.
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            int id = reader.readInt();
            int[] bounds = new int[4];
            for (int n = 0; n < bounds.length; n++) {
                bounds[n] = reader.readInt();
            }

            // the origin is not part of the data and stays zero
            int[] origin = new int[2];
            int pointCount = reader.readInt();
            int[] points = null;
            // With a point count of zero or below, points stays null and the shape's points are
            // set to null.
            if (pointCount > 0) {
                points = new int[pointCount];
                for (int n = 0; n < pointCount; n++) {
                    points[n] = reader.readInt();
                }
            }

            // Created on first use so that get can be called on it.
            if (ShapeRegistry.instance == null) {
                ShapeRegistry.instance = new ShapeRegistry();
            }

            Shape shape;
            if ((shape = ShapeRegistry.instance.get(id)) != null) {
                TimeSource.arraycopy(bounds, 0, shape.bounds, 0, 4);
                shape.origin[0] = origin[0];
                shape.origin[1] = origin[1];
                shape.points = points;
            }

            // When every slot is taken, all three arrays double, for example from 16 to 32, and
            // old entries keep their indices so existing next links stay valid.
            if (shapes.count == shapes.keys.length) {
                int capacity = shapes.count << 1;
                int[] keys = new int[capacity];
                int[] next = new int[capacity];
                Object[] values = new Object[capacity];
                SortedList.initArrays(keys, next, values);
                TimeSource.arraycopy(shapes.keys, 0, keys, 0, shapes.count);
                TimeSource.arraycopy(shapes.next, 0, next, 0, shapes.count);
                TimeSource.arraycopy(shapes.values, 0, values, 0, shapes.count);
                shapes.keys = keys;
                shapes.next = next;
                shapes.values = values;
            }

            // store the shape in the first free slot
            int slot = -1;
            int n = 0;
            while (n < shapes.next.length) {
                if (shapes.isUsed(n)) {
                    n++;
                    continue;
                }

                shapes.keys[n] = 0;
                shapes.values[n] = shape;
                shapes.next[n] = -1;
                slot = n;
                break;
            }

            shapes.count++;

            // link the slot in before the first entry with a negative key, else append it
            int previous = -1;
            int current;
            // Stops at the first entry with a negative key, with previous holding the entry before
            // it; reaching -1 means no such entry exists.
            for (current = shapes.head; current != -1 && shapes.keys[current] >= 0; current = shapes.next[current]) {
                previous = current;
            }

            if (current != -1) {
                if (previous != -1) {
                    shapes.next[previous] = slot;
                    shapes.next[slot] = current;
                } else {
                    shapes.next[slot] = shapes.head;
                    shapes.head = slot;
                }
            } else if (shapes.head != -1) {
                shapes.next[shapes.tail] = slot;
                shapes.tail = slot;
            } else {
                shapes.head = slot;
                shapes.tail = slot;
            }
        }
    }
}
