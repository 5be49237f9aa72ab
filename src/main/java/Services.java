public interface Services {
  /**
   * The single shared screen instance, created once when the interface is initialized.
   */
  Screen screen = new GameCanvas();
}
