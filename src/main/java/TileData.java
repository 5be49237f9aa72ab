/**
 * Grid of int tiles read as column count, row count, one skipped int, then rows times columns
 * values row by row.
 */
public final class TileData extends DataBlock {
    private int width;
    private int height;
    private int[][] tiles;

    public TileData(String name) {
        super(name, "TileData");
        tiles = null;
        width = 0;
        height = 0;
    }

    public final void readData(DataReader bin) {
        int columns = bin.readInt();
        int rows = bin.readInt();
        // The first read fixes the size; later reads keep the grid and drop tiles outside it, yet
        // still read every value so the stream stays aligned.
        if (tiles == null) {
            width = columns;
            height = rows;
            tiles = new int[rows][columns];
        }
        bin.readInt();
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int tile = bin.readInt();
                if (y < height && x < width)
                    tiles[y][x] = tile;
            }
        }
    }
}
