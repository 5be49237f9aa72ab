/**
 * Base for named data chunks that carry a type name and fill themselves from a DataStream.
 */
public abstract class ChunkData {
    public String name;

    public String typeName;

    public ChunkData(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    public abstract void load(DataStream dataStream);
}
