/**
 * Grid of 2D wave vectors sampled every 20 pixels from the "ff" frame data.
 */
public final class WaveField implements Handler {

	/** Number of horizontal samples. */
	private static int gridCols;

	/** Number of vertical samples. */
	private static int gridRows;

	/** Pixel spacing between samples. */
	private static int cellSize;

	/** Wave vector data stored as (dx, dy) pairs. */
	private static float[] waveData;

	/** Temp buffer for pixel sampling. */
	private static float[] sampleBuffer = new float[2];

	/**
	 * Initialize the wave field from asset data.
	 *
	 * @param assetData NamedAsset holding the "ff" frame data
	 * @param width     target field width in pixels
	 * @param height    target field height in pixels
	 */
	public static void initWaves(NamedAsset assetData, int width, int height) {
		cellSize = 20;
		// Rounds up so partial cells at the right and bottom edges still get a sample; e.g. a
		// width of 101 gives 6 columns.
		gridCols = (width + cellSize - 1) / cellSize;
		gridRows = (height + cellSize - 1) / cellSize;
		// Two floats per cell.
		waveData = new float[gridCols * gridRows << 1];
		loadWaveTable((FrameData) assetData.findByName("ff"));
	}

	/**
	 * Load wave vectors from frame data: the first sampled component is the angle as a
	 * fraction of a full turn, the second the magnitude (scaled by 20).
	 *
	 * @param frameData frame data containing wave data, may be null
	 */
	public static void loadWaveTable(FrameData frameData) {
		// With null frame data the field keeps all zero vectors.
		if (frameData != null) {
			for (int y = 0; y < gridRows; y++) {
				for (int x = 0; x < gridCols; x++) {
					frameData.getPixel(sampleBuffer, x * cellSize, y * cellSize);
					// Channel 0 in 0..1 maps to 0..2π, and channel 1 maps to a magnitude of 0..20.
					float angle = sampleBuffer[0] * 3.1415927F * 2.0F;
					float magnitude = 20.0F * sampleBuffer[1];
					int idx = (y * gridCols + x) << 1;
					waveData[idx] = (float) Math.cos(angle) * magnitude;
					waveData[idx + 1] = (float) Math.sin(angle) * magnitude;
				}
			}
		}
	}

	/**
	 * Sample the wave vector at the given pixel position.
	 *
	 * @param out output vector (dx, dy)
	 * @param x   pixel x coordinate
	 * @param y   pixel y coordinate
	 */
	public static void sampleWave(float[] out, float x, float y) {
		// The cast truncates toward zero, so x in (-20, 0) still maps to column 0 instead of
		// falling outside.
		int col = (int) (x / cellSize);
		int row = (int) (y / cellSize);
		if (col >= 0 && row >= 0 && col < gridCols && row < gridRows) {
			int idx = (row * gridCols + col) << 1;
			out[0] = waveData[idx];
			out[1] = waveData[idx + 1];
		} else {
			out[0] = 0.0F;
			out[1] = 0.0F;
		}
		// The vector is negated while the reverse control of mode 5 is held.
		if (GameSession.controlHeld && GameSession.controlMode == 5) {
			out[0] = -out[0];
			out[1] = -out[1];
		}
	}

}
