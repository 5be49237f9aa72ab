/*
 * Display surface contract: an LCDUI Canvas, its width and height, a listener, and a
 * repaint-and-wait call.
 */
import javax.microedition.lcdui.Canvas;

public interface Screen {
    void setListener(Listener listener);

    Canvas getCanvas();

    void repaintAndWait();

    int getWidth();

    int getHeight();
}
