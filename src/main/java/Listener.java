/*
 * Lifecycle and paint callbacks; GameMidlet registers itself with Services.screen as one.
 */
import javax.microedition.lcdui.Graphics;

public interface Listener {
    void pauseApp();
    void startApp();
    void paint(Graphics g);
}
