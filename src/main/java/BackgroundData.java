/**
 * Reads a background layer record by consuming one boolean and two ints, and keeps none of them.
 */
public final class BackgroundData extends ChunkData {
    public BackgroundData(String name, byte dummy) {
        this(name);
    }

    private BackgroundData(String name) {
        super(name, "BackgroundLayerData");
    }

    public final void load(DataStream in) {
        in.readBoolean();
        in.readInt();
        in.readInt();
    }
}
