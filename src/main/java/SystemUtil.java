/*
 * Gathers MIDlet-wide helpers: timing from a start mark, an exit flag, a shared random source,
 * array copying and clearing, property lookup, and opening a URL through the platform. init must
 * run before openUrl and before getProperty is given a non-sys key, because both use the stored
 * MIDlet.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class SystemUtil implements Defaults, Services {
  public static boolean exitRequested;
  public static Random random = new Random();
  private static MIDlet midlet;
  private static long freeMemInitial;
  private static long startMillis = System.currentTimeMillis();

  public static void init(MIDlet app, long freeMem) {
    midlet = app;
    freeMemInitial = freeMem;
    startMillis = System.currentTimeMillis();
  }

  public static long now() {
    return System.currentTimeMillis();
  }

  public static long elapsed() {
    return System.currentTimeMillis() - startMillis;
  }

  public static void requestExit() {
    exitRequested = true;
  }

  public static void copy(Object src, int srcPos, Object dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  public static void clear4(int[] values) {
    for(int i = 0; i < 4; ++i) {
      values[i] = 0;
    }

  }

  public static int nextRandom(int bound) {
    // The unsigned shift drops the sign so the modulo is never negative: bound 6 gives 0 to 5, and
    // bound 0 throws ArithmeticException.
    return (random.nextInt() >>> 1) % bound;
  }

  public static Object getProperty(String key) {
    if (key.equals("sys.platform")) {
      return System.getProperty("microedition.platform");
    } else if (key.equals("sys.user_name")) {
      return System.getProperty("user.name");
    } else {
      // Only the three sys. keys are answered locally; any other key is looked up as an
      // application property of the MIDlet.
      return key.equals("sys.free_mem_initial") ? new Long(freeMemInitial) : midlet.getAppProperty(key);
    }
  }

  public static void openUrl(String url) {
    // Garbage collection runs before the URL is handed over; a ConnectionNotFoundException is
    // swallowed, so a failure stays silent.
    System.gc();

    try {
      midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
    }
  }
}
