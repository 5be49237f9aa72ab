/**
 * Bit-per-pixel mask for collision detection.
 */
public final class BitMask {

	/**
	 * Row stride in ints.
	 */
	private int rowStride;

	/**
	 * Total number of ints in the mask.
	 */
	private int dataSize;

	/**
	 * Bit storage organized as {@code int[]}. Each int packs 32 pixels.
	 */
	public int[] pixels;

	/**
	 * Constructor — allocates the pixel storage.
	 *
	 * @param w pixel width
	 * @param h pixel height
	 */
	public BitMask(int w, int h) {
		// (w-1 & ~31)+1 rounds w-1 down to a multiple of 32 and adds one; e.g. w=40 gives 33 ints
		// per row, not 2, so rows are much wider than w/32 needs.
		rowStride = (w - 1 & ~0x1f) + 1;
		dataSize = rowStride * h;
		this.pixels = new int[dataSize];
	}

	/**
	 * Query whether a specific pixel bit is set.
	 *
	 * @param x pixel column
	 * @param y pixel row
	 * @return 1 if the bit is set, 0 otherwise
	 */
	public final int getPixelBit(int x, int y) {
		// Only the flattened index is bounds-checked, so an x past the row width or a negative x
		// can land in an adjacent row instead of being rejected.
		int idx = y * rowStride + (x >> 5);
		if (idx < 0 || idx >= dataSize) return 0;
		return pixels[idx] >> (x & 0x1f) & 1;
	}

	/**
	 * Set a specific bit at pixel (x, y).
	 *
	 * @param x pixel column
	 * @param y pixel row
	 */
	private void setBit(int x, int y) {
		int idx = y * rowStride + (x >> 5);
		if (idx < 0 || idx >= dataSize) return;
		pixels[idx] |= 1 << (x & 0x1f);
	}

	/**
	 * Mark the opaque black pixels of the image {@code id} placed at (x, y).
	 *
	 * @param id image (content) id
	 * @param x destination x
	 * @param y destination y
	 */
	public final void markOpaqueSprite(int id, int x, int y) {
		markOpaquePixels(id, x, y, ScreenGraphics.getImageWidth(id), ScreenGraphics.getImageHeight(id));
	}

	/**
	 * Mark only opaque black pixels within the given dimensions.
	 *
	 * @param id image (content) id
	 * @param x destination x
	 * @param y destination y
	 * @param w width to check
	 * @param h height to check
	 */
	public final void markOpaquePixels(int id, int x, int y, int w, int h) {
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				int pixel = ScreenGraphics.getPixel(id, i, j);
				// Counts only pixels with alpha of at least 128 whose RGB is exactly zero.
				if ((pixel >>> 24) >= 128 && (pixel & 0xffffff) == 0) {
					setBit(x + i, y + j);
				}
			}
		}
	}

	/**
	 * Mark the opaque black pixels of the horizontally mirrored image {@code id} placed at (x, y).
	 *
	 * @param id image (content) id
	 * @param x destination x
	 * @param y destination y
	 */
	public final void markOpaqueMirrored(int id, int x, int y) {
		int w = ScreenGraphics.getImageWidth(id);
		int h = ScreenGraphics.getImageHeight(id);
		for (int sx = 0; sx < w; sx++) {
			for (int sy = 0; sy < h; sy++) {
				// Reads the source columns right to left, so the mark is mirrored horizontally.
				int pixel = ScreenGraphics.getPixel(id, w - 1 - sx, sy);
				if ((pixel >>> 24) >= 128 && (pixel & 0xffffff) == 0) {
					setBit(x + sx, y + sy);
				}
			}
		}
	}

	/**
	 * Leaves pixels null; the instance methods need the sized constructor.
	 */
	public BitMask() { }

	/**
	 * Format resource string 111, replacing "%0U" with the given number.
	 *
	 * @param number number to insert
	 * @return formatted string
	 */
	public static String formatIndex(int number) {
		StringBuffer sb = new StringBuffer(ResourceLoader.getString(111));
		StringUtil.replace(sb, "%0U", number);
		return sb.toString();
	}

	/**
	 * Format a resource string, replacing each "%nU" with {@code args[n]}.
	 *
	 * @param id resource string id
	 * @param args replacement values
	 * @return formatted string
	 */
	public static String formatArgs(int id, String[] args) {
		StringBuffer sb = new StringBuffer(ResourceLoader.getString(id));
		for (int i = 0; i < args.length; i++) {
			// Builds the pattern "%iU" for each index, so with ten or more args "%1U" also matches
			// the start of "%10U" and is replaced first.
			StringUtil.replaceAll(sb, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
		}
		return sb.toString();
	}

	/**
	 * Load the bytes of a resource into a data stream.
	 *
	 * @param stream stream to fill
	 * @param id resource id
	 */
	public static void writeResource(DataStream stream, int id) {
		stream.clear();
		byte[] data = ResourceLoader.getBytes(id);
		stream.writeBytes(data, data.length);
		// Flips after writing so the stream can be read from the start.
		stream.flip();
	}

}
