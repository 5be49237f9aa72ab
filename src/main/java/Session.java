/**
 * Contract for a session that can be opened, closed, flushed and told of errors.
 */
public interface Session {
  void open();

  void close();

  int tick(long time);

  void render();

  boolean onError(int code, String text);
}
