public final class FixedPoint {
    public static int subtractFixed(int destination, int source) {
        return ((destination - source) << 15) >> 16;
    }

    /** 19.13 fixed point to int, rounding down. */
    public static int toInt(int value) {
        return value >> 13;
    }

    public static void renderSprite(int graphics, int[] sprite) {
        ScreenGraphics.drawImage(graphics, sprite[0] + subtractFixed(sprite[2], ScreenGraphics.getImageWidth(graphics)), 0 + (sprite[1] + subtractFixed(sprite[3], ScreenGraphics.getImageHeight(graphics))));
    }
}
