/**
 * Creates a chunk from a type and a name, and registers finished chunks.
 */
public interface DataRegistry2 {
    ChunkData createData(String type, String name);

    void register(ChunkData data);
}
