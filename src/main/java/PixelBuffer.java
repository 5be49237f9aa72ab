/**
 * Logical bitmap for pixel mapping.
 */
final public class PixelBuffer {

  private int wordsPerRow;
  private int totalWords;
  public int[] bits;

  /**
   * Constructor.
   */
  public PixelBuffer() {
  }

  public static boolean containsPoint(int[] rect, int px, int py) {
    return px >= rect[0] && py >= rect[1] && px < rect[0] + rect[2] && py < rect[1] + rect[3];
  }

  /**
   * Allocate a bit buffer for w by h pixels.
   */
  public PixelBuffer(int w, int h) {
    // Row stride in words, large enough to hold w bits
    wordsPerRow = ((w - 1) & ~31) + 1;
    totalWords = wordsPerRow * h;
    bits = new int[totalWords];
  }

  /**
   * Query a bit at the (x, y) location.
   * Returns 0 outside the buffer.
   */
  public final int getBit(int x, int y) {
    int index = y * wordsPerRow + (x >> 5);
    if (index >= 0 && index < totalWords) {
      return (bits[index] >> (x & 31)) & 1;
    }
    return 0;
  }

  /**
   * Set a bit at the (x, y) location.
   */
  private void setBit(int x, int y) {
    int index = y * wordsPerRow + (x >> 5);
    if (index >= 0 && index < totalWords) {
      bits[index] |= (1 << (x & 31));
    }
  }

  // Mark pixels of an image that have alpha >= 128 and black color
  public final void stampImage(int imageId, int x, int y) {
    stampRegion(imageId, x, y, ScreenGraphics.getImageWidth(imageId), ScreenGraphics.getImageHeight(imageId));
  }

  // Mark pixels of a w by h region of an image that have alpha >= 128 and black color
  public final void stampRegion(int imageId, int x, int y, int w, int h) {
    int i, j, c;
    for (i = 0; i < w; i++) {
      for (j = 0; j < h; j++) {
        if ((c = ScreenGraphics.getPixel(imageId, i, j)) >>> 24 >= 128 && (c & 0xFFFFFF) == 0) {
          setBit(x + i, y + j);
        }
      }
    }
  }

  // Same as stampImage, but mirrored horizontally
  public final void stampFlipped(int imageId, int x, int y) {
    int w = ScreenGraphics.getImageWidth(imageId), h = ScreenGraphics.getImageHeight(imageId);
    for (int i = 0; i < w; i++) {
      for (int j = 0; j < h; j++) {
        int c;
        if ((c = ScreenGraphics.getPixel(imageId, w - 1 - i, j)) >>> 24 >= 128 && (c & 0xFFFFFF) == 0) {
          setBit(x + i, y + j);
        }
      }
    }
  }

}
