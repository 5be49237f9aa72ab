/** Blends two RGB colours channel by channel. */
public final class ColorBlend {
    /** t is the share of c1 in 256ths. */
    public static int blend(int c0, int c1, int t) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = c0 >> shift & 255;
            int b = c1 >> shift & 255;
            result |= (a + ((b - a) * t >> 8)) << shift;
        }
        return result;
    }
}
