/**
 * Holds the shared default session instance.
 */
public interface Defaults {

	/**
	 * Default session implementation.
	 */
	public Session defaultImpl = new MainScreen();

}
