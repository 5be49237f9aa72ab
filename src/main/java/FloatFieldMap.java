/**
 * A field map resource, can be used for field resources in the game,
 * such as flow and heat maps.
 * 
 * Each cell is stored as two bytes.
 */
public final class FloatFieldMap
extends ChunkData
implements Handler {

	private int logicalWidth, logicalHeight, gridWidth, gridHeight;
	private byte[] data;

	public FloatFieldMap(String name) {
		super(name, "FFData");
		resize(10, 10);
	}

	public final void setLogicalSize() {
		logicalWidth = 240;
		logicalHeight = 320;
	}
	
	public final void resize(int width, int height) {
		gridWidth = width;
		gridHeight = height;
		clearData();
	}
	
	public final int toGridX(int value) {
		// Integer maths; the logical size is 0 until setLogicalSize runs, so every mapped position
		// is then 0.
		return (logicalWidth * value / gridWidth);
	}

	public final int toGridY(int value) {
		return (logicalHeight * value / gridHeight);
	}
	
	public final int getGridWidth() {
		return gridWidth;
	}
	
	public final int getGridHeight() {
		return gridHeight;
	}
	
	public final void setCell(float x0, float y0, float f) {
		// Maps a logical position to a cell; positions outside the grid are ignored.
		int x = (int) (gridWidth * x0 / logicalWidth);
		int y = (int) (gridHeight * y0 / logicalHeight);
		if (x < 0 || x >= gridWidth || y < 0 || y >= gridHeight) { 
			return;
		}
		if (f < 0) {
			// Wraps a negative fraction into 0..1, e.g. -0.25 becomes 0.75.
			f = 1.0F + f;
		}
		float g = f;
		int index = indexOf(x, y);
		for (int i = 0; i < 2; i++) {
			// first byte holds the value, second one is always full
			f = i == 0 ? g : 1.0F;
			data[index + i] = (byte) (ConfigReader.clamp(f, 0, 1) * maxValue);
		}
	}
	
	/**
	 * Fills the given array with the two values of the cell at the given position.
	 */
	public final void sampleCell(float[] array, float x0, float y0) {
		int x = (int) (gridWidth * x0 / logicalWidth);
		int y = (int) (gridHeight * y0 / logicalHeight);
		if (x < 0) { x = 0; }
		if (y < 0) { y = 0; }
		// Clamps to the last row or column, so an out-of-range sample reads the edge cell.
		if (x >= gridWidth - 1) { x = gridWidth - 1; }
		if (y >= gridHeight - 1) { y = gridHeight - 1; }
		int index = indexOf(x, y);
		for (int i = 0; i < 2; i++) {
			array[i] = 1.0F * (data[index + i] & 0xFF) / maxValue;
		}
	}
	
	private int indexOf(int x, int y) {
		// Two bytes per cell in row-major order.
		return ((y * gridWidth + x) << 1);
	}
	
	public final void clearData() {
		int length = gridWidth * gridHeight << 1;
		if (data == null || data.length != length) {
			data = new byte[length];
		} else {
			for (int i = data.length; --i >= 0; data[i] = 0);
		}
	}

	public final void load(DataStream reader) {
		if (!reader.readBoolean()) {
			return;
		}
		// Reads width and then height; the byte array is then sized from the remaining data, not
		// from the grid.
		resize(reader.readInt(), reader.readInt());
		int length = reader.remaining();
		if (data == null || data.length != length) {
			data = new byte[length];
		}
		reader.readBytes(data, data.length);
	}
	
	private static int maxValue = 0xFF;
}
