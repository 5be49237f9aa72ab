import javax.microedition.lcdui.Canvas;

/**
 * Turns MIDP key codes into the game's action codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 10 and
 * 11 the left and right soft keys, 0 for any other key.
 */
public final class KeyMapper {
    public static int map(Canvas canvas, int keyCode) {
        switch (keyCode) {
            case -6:
                return 10;
            case -7:
                return 11;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM4:
                return 3;
            case Canvas.KEY_NUM6:
                return 4;
            case Canvas.KEY_NUM5:
                return 5;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }
        return 0;
    }
}
