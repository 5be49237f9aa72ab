/**
 * Keeps the last pointer event (type 64, 65 or 67 and its position) seen by the screen on top.
 */
public final class PointerTracker {
    private static int lastType;
    private static int lastX;
    private static int lastY;

    public static void reset() {
        lastType = 0;
        lastX = 0;
        lastY = 0;
    }

    public static void handleEvent(int type, int x, int y) {
        lastType = type;
        lastX = x;
        lastY = y;
    }
}
