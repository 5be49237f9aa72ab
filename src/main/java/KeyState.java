/**
 * Keypad state per action code (see KeyMapper): bit 0 is set while the key is down, bit 1 when it
 * changed since the last endFrame, so 3 means pressed during this frame.
 */
public final class KeyState {
    private static int[] states = new int[12];

    /**
     * Event 48 presses and 49 releases the key of the given action.
     */
    public static void setKeyState(int event, int action) {
        int down = event == 48 ? 1 : 0;
        if ((states[action] & 1) != down) {
            states[action] = down | 2;
        }
    }

    public static boolean isDown(int action) {
        return (states[action] & 1) != 0;
    }

    public static int getKeyState(int action) {
        return states[action];
    }

    public static float getVerticalAxis() {
        return verticalAxis();
    }

    /**
     * -1 for left, 1 for right, 0 for neither or both.
     */
    public static int horizontalAxis() {
        return (isDown(4) ? 1 : 0) - (isDown(3) ? 1 : 0);
    }

    /**
     * -1 for up, 1 for down, 0 for neither or both.
     */
    public static int verticalAxis() {
        return (isDown(2) ? 1 : 0) - (isDown(1) ? 1 : 0);
    }

    public static boolean isSelectHeld() {
        return isDown(5);
    }

    public static void endFrame() {
        for (int i = 0; i < states.length; i++) {
            states[i] &= 1;
        }
    }

    public static void clearKeys() {
        for (int i = 0; i < states.length; i++) {
            states[i] = 0;
        }
    }
}
