/**
 * Contract for a session that can be opened, closed, flushed and sent coded text messages.
 */
public interface Session {
  void open();

  void close();

  int tick(long time);

  void render();

  boolean handle(int code, String text);
}
