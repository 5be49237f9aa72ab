/**
 * Keeps a grid of two-byte cells, 10 by 10 by default, laid over a reference area that
 * setDefaultReferenceSize sets to 360 by 640. setPixel and getPixel map a point in reference space
 * to its cell. Each cell holds a value scaled to 0..255 in its first byte, and setPixel always
 * fills its second byte to full. load can replace both the grid size and the raw bytes from a
 * stream.
 */
public final class FrameData extends ChunkData implements Handler {
    private static int maxValue;

    private int referenceWidth;

    private int referenceHeight;

    private int gridWidth;

    private int gridHeight;

    private byte[] pixels;

    public FrameData(String name) {
        super(name, "FFData");
        setGridSize(10, 10);
    }

    public final void setDefaultReferenceSize() {
        referenceWidth = 360;
        referenceHeight = 640;
    }

    public final void setGridSize(int width, int height) {
        gridWidth = width;
        gridHeight = height;
        resetPixels();
    }

    public final int scaleX(int value) {
        return referenceWidth * value / gridWidth;
    }

    public final int scaleY(int value) {
        return referenceHeight * value / gridHeight;
    }

    public final int getGridWidth() {
        return gridWidth;
    }

    public final int getGridHeight() {
        return gridHeight;
    }

    public final void setPixel(float x, float y, float value) {
        // With reference width 360 and grid width 10, x = 200 lands in column 5, since 10 * 200 /
        // 360 = 5.55 truncates to 5.
        int pixelX = (int) (gridWidth * x / referenceWidth);

        int pixelY = (int) (gridHeight * y / referenceHeight);

        if(pixelX < 0 || pixelX >= gridWidth ||
                pixelY < 0 || pixelY >= gridHeight) return;

        // A negative value gets 1 added, so -0.25 is stored as 0.75; anything still outside 0..1
        // is then clamped.
        if(value < 0.0F) value++;

        int offset = indexOf(pixelX, pixelY);

        for(int b = 0; b < 2; b++) {
            float v = b == 0 ? value : 1.0F;
            pixels[offset + b] = (byte) (ConfigReader.clamp(v, 0.0F, 1.0F) * maxValue);
        }
    }

    public final void getPixel(float[] dest, float x, float y) {
        int pixelX = (int) (gridWidth * x / referenceWidth);

        int pixelY = (int) (gridHeight * y / referenceHeight);

        // Unlike setPixel, which ignores points off the grid, reads clamp such points to the
        // nearest edge cell.
        if(pixelX < 0) pixelX = 0;
        if(pixelY < 0) pixelY = 0;

        if(pixelX >= gridWidth - 1) pixelX = gridWidth - 1;

        if(pixelY >= gridHeight - 1) pixelY = gridHeight - 1;

        int offset = indexOf(pixelX, pixelY);

        for(int b = 0; b < 2; b++) {
            int val = pixels[offset + b] & 255;
            dest[b] = 1.0F * val / maxValue;
        }
    }

    private int indexOf(int x, int y) {
        // Cells take two bytes each in row-major order, so cell (3, 2) on a 10-wide grid starts at
        // byte (2 * 10 + 3) * 2 = 46.
        return (y * gridWidth + x) << 1;
    }

    public final void resetPixels() {
        int count = (gridWidth * gridHeight) << 1;

        // A matching array is reused and zeroed; any other size gets a fresh array.
        if(pixels == null || pixels.length != count) pixels = new byte[count];
        else {
            int i = pixels.length;
            while(--i >= 0) pixels[i] = 0;
        }
    }

    public final void load(DataStream in) {
        if(in.readBoolean()) {
            setGridSize(in.readShort(), in.readShort());

            // The byte count read from the stream sizes the pixel array directly.
            int bytes = in.readInt();

            if(pixels == null || pixels.length != bytes) pixels = new byte[bytes];
            in.readBytes(pixels, bytes);
        }
    }

    static {
        maxValue = 255;
    }
}
