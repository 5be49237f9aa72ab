/*
 * Adapts a full-screen MIDP Canvas to a shared Listener and to SerialLink. Visibility changes
 * pause or start the listener, painting is handed to it, and key and pointer events go out as
 * numbered commands. setListener must run before the canvas is shown or painted, because those
 * callbacks use the listener with no null check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Screen {
    /**
     * Static, so the most recent setListener call serves every instance.
     */
    private static Listener game;

    public final void setListener(Listener game) {
        GameCanvas.game = game;
        setFullScreenMode(true);
    }

    public final Canvas getCanvas() {
        return this;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so repaintAndWait returns only after
     * the frame has been drawn.
     */
    public final void repaintAndWait() {
        repaint();
        serviceRepaints();
    }

    public final void hideNotify() {
        game.pauseApp();
    }

    public final void showNotify() {
        game.startApp();
    }

    public final void keyPressed(int keyCode) {
        // Sends both the raw key code and the value KeyMapper maps it to.
        SerialLink.sendCommandArgs(48, keyCode, KeyMapper.map(this, keyCode));
    }

    public final void keyReleased(int keyCode) {
        SerialLink.sendCommandArgs(49, keyCode, KeyMapper.map(this, keyCode));
    }

    public final void pointerPressed(int x, int y) {
        SerialLink.sendPacket(64, x, y);
    }

    public final void pointerReleased(int x, int y) {
        SerialLink.sendPacket(65, x, y);
    }

    public final void pointerDragged(int x, int y) {
        SerialLink.sendPacket(67, x, y);
    }

    public final void paint(Graphics graphics) {
        game.paint(graphics);
    }
}
