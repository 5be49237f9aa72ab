public final class FlameData extends DataBlock implements Handler {
    private static int maxIntensity = 255;  // unsigned byte max value
    private int screenWidth, screenHeight;
    private int gridWidth, gridHeight;
    private byte[] intensities;  // gridWidth*gridHeight*2 bytes

    public FlameData(String name) {
        super(name, "FFData");
        setGridSize(10, 10);
    }

    /**
     * Reset logical screen to usual size.
     */
    public final void resetScreenSize() {
        screenWidth = 360;
        screenHeight = 640;
    }

    /**
     * Set flame size in cells for x and y.
     * Implicitly clears its heatmap.
     *
     * @param width width
     * @param height height
     */
    public final void setGridSize(int width, int height) {
        this.gridWidth = width;
        this.gridHeight = height;
        reallocateBuffer();
    }


    /**
     * Map from grid to logical screen.
     */
    public final int scaleX(int value) {
        return screenWidth * value / gridWidth;
    }


    /**
     * Map from grid to logical screen.
     */
    public final int scaleY(int value) {
        return screenHeight * value / gridHeight;
    }

    /**
     * Number of flame cells horizontally.
     */
    public final int getGridWidth() {
        return gridWidth;
    }

    /**
     * Number of flame cells vertically.
     */
    public final int getGridHeight() {
        return gridHeight;
    }

    /**
     * Enter heat to screen coordinates.
     *
     * @param x
     * @param y
     * @param heat
     */
    public final void addHeat(float x, float y, float heat) {
        int cellX = (int) (gridWidth * x / screenWidth),
                cellY = (int) (gridHeight * y / screenHeight);
        if (cellX >= 0 && cellX < gridWidth && cellY >= 0 && cellY < gridHeight) {
            if (heat < 0)
                heat += 1;
            int offset = indexOf(cellX, cellY);
            for (int i = 0; i < 2; ++i) {
                float value = i == 0 ? heat : 1;
                value = ConfigReader.clamp(value, 0, 1);
                intensities[offset + i] = (byte) (value * maxIntensity);
            }
        }
    }

    /**
     * Read the two values of the cell at screen coordinates into float[2].
     */
    public final void sampleHeat(float[] result, float x, float y) {
        int cellX = (int) (gridWidth * x / screenWidth),
                cellY = (int) (gridHeight * y / screenHeight);
        if (cellX < 0) cellX = 0;
        if (cellY < 0) cellY = 0;
        if (cellX >= gridWidth - 1) cellX = gridWidth - 1;
        if (cellY >= gridHeight - 1) cellY = gridHeight - 1;
        int i, offset = indexOf(cellX, cellY);
        for (i = 0; i < 2; ++i) {
            result[i] = 1f * (intensities[offset + i] & 0xff) / maxIntensity;
        }
    }

    // Shared routine to locate by x and y
    private int indexOf(int cellX, int cellY) {
        return (cellY * gridWidth + cellX) << 1;
    }

    /**
     * Reallocate byte buffer with flame size, or reset heatmap buffer to zero.
     */
    public final void reallocateBuffer() {
        int size = (gridWidth * gridHeight) << 1;
        // Could be we have already a buffer "as required"
        // Otherwise we need allocate a new buffer
        if (intensities != null && intensities.length == size) {
            for (int i = intensities.length; --i >= 0; intensities[i] = 0) ;
            return;
        }
        intensities = new byte[size];
    }

    public final void readData(DataReader bin) {
        if (bin.readBoolean()) {
            setGridSize(bin.readShort(), bin.readShort());
            int size = bin.readInt();
            if (intensities == null || intensities.length != size)
                intensities = new byte[size];
            bin.readBytes(intensities, size);
        }
    }
}
