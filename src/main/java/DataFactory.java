/**
 * Layout element of a "ta" chunk: bounds in 360x640 space, anchor offsets (8192 = 1.0) and
 * indices. createData2 builds the data chunk for a type name, or null for an unknown type.
 */
public class DataFactory {
    public int[] bounds = new int[4];
    public int[] offsets = new int[2];
    public int[] indices;
    public int[] values;

    public static ChunkData createData2(String type, String name) {
        if (type.equals("ImageData")) {
            return new ImageDataLoader(name);
        }
        if (type.equals("TileData")) {
            return new TileMapData(name);
        }
        if (type.equals("BackgroundLayerData")) {
            return new BackgroundData(name, (byte) 0);
        }
        if (type.equals("CanvasData")) {
            return new CanvasDataLoader(name, (byte) 0);
        }
        if (type.equals("ConfigurationData")) {
            return new ConfigData(name);
        }
        return null;
    }
}
