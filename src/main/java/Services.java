public interface Services {
  /**
   * The single shared handler instance, created once when the interface is initialized.
   */
  Screen handler = new GameCanvas();
}
