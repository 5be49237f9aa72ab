/**
 * Helpers for 19.13 fixed-point values and for centring an image in an x, y, width, height
 * rectangle.
 */
public final class FixedPoint {
    public static int centerOffset(int space, int size) {
        // Half the spare space: space 100 and size 40 give (60 << 15) >> 16 = 30; a larger image
        // gives a negative offset.
        return ((space - size) << 15) >> 16;
    }

    /** 19.13 fixed point to int, rounding down. */
    public static int toInt(int value) {
        return value >> 13;
    }

    public static void renderSprite(int imageId, int[] rect) {
        ScreenGraphics.drawImage(imageId, rect[0] + centerOffset(rect[2], ScreenGraphics.getImageWidth(imageId)), rect[1] + centerOffset(rect[3], ScreenGraphics.getImageHeight(imageId)));
    }
}
