public final class FixedPoint {
    public static int subtractFixed(int destination, int source) {
        return ((destination - source) << 15) >> 16;
    }

    public static void renderSprite(int graphics, int[] sprite) {
        Gfx.drawImage(graphics, sprite[0] + subtractFixed(sprite[2], Gfx.getImageWidth(graphics)), 0 + (sprite[1] + subtractFixed(sprite[3], Gfx.getImageHeight(graphics))));
    }
}
