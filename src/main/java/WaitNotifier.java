/**
 * Runnable that can wake a thread waiting on this class's monitor.
 */
public class WaitNotifier implements Runnable {

	/** Cached class object used as the monitor. */
	private static Class waitingClass;

	/**
	 * Wake one thread waiting on this class's monitor.
	 */
	public static synchronized void wakeWaiter() {
		// The class object is resolved lazily by name on first use and then reused.
		if (waitingClass == null) {
			waitingClass = loadClass("WaitNotifier");
		}
		// notify needs the class monitor to be held; the static synchronized method holds exactly
		// that monitor.
		waitingClass.notify();
	}

	/**
	 * Does nothing.
	 */
	public void run() { }

	/**
	 * Static class loader that rethrows as {@link NoClassDefFoundError}.
	 *
	 * @param name   fully-qualified class name
	 * @return resolved Class
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A lookup failure is rethrown as an Error, so callers need no checked handler.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
