/*
 * Surface a scene is shown on, exposing the current listener, the LCDUI canvas, its size and
 * repaint requests.
 */
import javax.microedition.lcdui.Canvas;

public interface Display {

  void setScene(Listener scene);

  Canvas getCanvas();

  void repaint();

  // Usual getters
  int getWidth();

  int getHeight();

}
