/**
 * Loads a grid of int tiles: a column count, a row count, one skipped int, then rows times columns
 * values row by row.
 */
public final class TileMapData extends ChunkData {
    private int columns;

    private int rows;

    private int[][] tiles;

    public TileMapData(String name) {
        super(name, "TileData");
        tiles = null;
        columns = 0;
        rows = 0;
    }

    public final void load(DataStream in) {
        int columns = in.readInt();

        int rows = in.readInt();
        // Only the first load sizes the grid. Later loads still read every value but keep only
        // those that fit inside the first size.
        if(tiles == null) {
            this.columns = columns;
            this.rows = rows;
            this.tiles = new int[rows][columns];
        }
        in.readInt();
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < columns; x++) {
                int v = in.readInt();
                if(y < this.rows && x < this.columns) tiles[y][x] = v;
            }
        }
    }
}
