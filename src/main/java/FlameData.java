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
     * @param sx width
     * @param sy height
     */
    public final void setGridSize(int sx, int sy) {
        this.gridWidth = sx;
        this.gridHeight = sy;
        reallocateBuffer();
    }


    /**
     * Map from grid to logical screen.
     */
    public final int scaleX(int sx) {
        return screenWidth * sx / gridWidth;
    }


    /**
     * Map from grid to logical screen.
     */
    public final int scaleY(int sy) {
        return screenHeight * sy / gridHeight;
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
        int dx = (int) (gridWidth * x / screenWidth),
                dy = (int) (gridHeight * y / screenHeight);
        if (dx >= 0 && dx < gridWidth && dy >= 0 && dy < gridHeight) {
            if (heat < 0)
                heat += 1;
            int offset = indexOf(dx, dy);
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
        int dx = (int) (gridWidth * x / screenWidth),
                dy = (int) (gridHeight * y / screenHeight);
        if (dx < 0) dx = 0;
        if (dy < 0) dy = 0;
        if (dx >= gridWidth - 1) dx = gridWidth - 1;
        if (dy >= gridHeight - 1) dy = gridHeight - 1;
        int i, offset = indexOf(dx, dy);
        for (i = 0; i < 2; ++i) {
            result[i] = 1f * (intensities[offset + i] & 0xff) / maxIntensity;
        }
    }

    // Shared routine to locate by x and y
    private int indexOf(int dx, int dy) {
        return (dy * gridWidth + dx) << 1;
    }

    /**
     * Reallocate byte buffer with flame size, or reset heatmap buffer to zero.
     */
    public final void reallocateBuffer() {
        int size = (gridWidth * gridHeight) << 1;
        // Could be we have already a buffer "as required"
        // Otherwise we need allocate a new buffer
        if (intensities != null && intensities.length == size) {
            byte[] array = intensities;
            for (int i = array.length; --i >= 0; array[i] = 0) ;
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
