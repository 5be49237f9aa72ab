/*
 * Runs the game on one background thread: startApp shows the displayable of Services.screen and
 * starts that thread. The thread waits for a first paint, initialises the subsystems once, then
 * keeps calling Defaults.defaultImpl.tick and sleeping for the delay it returns. paint, the
 * Listener callback, hands the Graphics to ScreenGraphics and calls render once initialisation is
 * done. Both lock the MIDlet, so a tick and a render never overlap. Pause, resume and destroy
 * reach the loop through the paused flag, notify and gameThread.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Listener, Runnable {
	/**
	 * Read when the class loads, before the game allocates anything, and handed to
	 * SystemUtil.init.
	 */
	private static long initialMemory = Runtime.getRuntime().freeMemory();
	private static volatile boolean running = false;
	/**
	 * Set by startApp before the displayable is shown and cleared by the first paint with a
	 * positive size. run spins on repaintAndWait until then, so initialisation never starts before one
	 * paint has happened.
	 */
	private static volatile boolean renderPending = false;
	/**
	 * Identity of the live loop: run leaves once this no longer refers to its own thread, which
	 * happens when destroyApp sets it to null.
	 */
	private static Thread gameThread = null;
	private static int lastWidth;
	private static int lastHeight;
	private boolean paused = false;
	/**
	 * Time before which the backlight need not be set again; it is renewed every 4000 ms.
	 */
	private static long lightsUntil;

	protected synchronized void destroyApp(boolean unconditional) {
		SystemUtil.requestExit();
		this.paused = false;
		gameThread = null;
		// Wakes a loop blocked in the pause wait; since gameThread is now null, that wait ends and
		// the loop exits.
		this.notify();
	}

	public synchronized void pauseApp() {
		this.paused = true;
		SerialLink.sendCommand(18);
	}

	public synchronized void startApp() {
		this.paused = false;
		if (gameThread == null) {
			Services.screen.setListener(this);
			Display display = Display.getDisplay(this);
			renderPending = true;
			display.setCurrent(Services.screen.getCanvas());
			gameThread = new Thread(this);
			gameThread.start();
		} else {
			// A second startApp is a resume: the loop is parked in its pause wait and notify
			// releases it.
			SerialLink.sendCommand(19);
			this.notify();
		}
	}

	public void run() {
		Thread thread = gameThread;
		long time = 0L;
		if (!running) {
			while (renderPending) {
				Services.screen.repaintAndWait();
			}
			synchronized (this) {
				SystemUtil.init(this, initialMemory);
				lastWidth = ScreenGraphics.getTargetWidth();
				lastHeight = ScreenGraphics.getTargetHeight();
				ResourceLoader.init();
				ScreenGraphics.loadSprites();
				Defaults.defaultImpl.open();
				running = true;
			}
		}

		while (gameThread == thread && !SystemUtil.exitRequested) {
			Thread.yield();
			boolean doRepaint = true;
			synchronized (this) {
				if (gameThread != thread) {
					break;
				}
				// time is the deadline set by the previous tick. If tick returned 40 at 1000, time
				// is 1040 and a pass at 1010 sleeps 30 ms. The first pass has time 0 and never
				// sleeps. The sleep holds the lock, so paint waits as well.
				int sleepMs = (int) (time - SystemUtil.elapsed());
				if (time > 0L && sleepMs > 0) {
					try {
						Thread.sleep(sleepMs);
					} catch (InterruptedException ignored) {
					}
				}

				long now = SystemUtil.elapsed();
				int tickDelay;
				try {
					// A failing tick is retried once when handleError reports the error handled; a
					// second failure propagates.
					tickDelay = Defaults.defaultImpl.tick(now);
				} catch (Error e) {
					if (handleError(e)) {
						tickDelay = Defaults.defaultImpl.tick(now);
					} else {
						throw e;
					}
				} catch (RuntimeException e) {
					if (handleError(e)) {
						tickDelay = Defaults.defaultImpl.tick(now);
					} else {
						throw e;
					}
				}
				time = now + tickDelay;
				if (lightsUntil < now) {
					lightsUntil = now + 4000L;
					// Nokia DeviceControl sets light 0 to level 100, renewed every 4 s so the
					// backlight stays on while the loop runs.
					DeviceControl.setLights(0, 100);
				}

				// Blocks while paused until startApp or destroyApp calls notify; doRepaint is
				// cleared so the resumed pass does not repaint before the next tick.
				while (gameThread != null && this.paused) {
					doRepaint = false;
					try {
						this.wait();
					} catch (InterruptedException ignored) {
					}
				}
			}
			if (doRepaint && ScreenGraphics.isDirty()) {
				Services.screen.repaintAndWait();
				ScreenGraphics.clearDirty();
			}
		}

		if (SystemUtil.exitRequested) {
			Defaults.defaultImpl.close();
			WaitNotifier.wakeWaiter();
			this.notifyDestroyed();
		}
	}

	public final synchronized void paint(Graphics g) {
		if (!SystemUtil.exitRequested) {
			int width = Services.screen.getWidth();
			int height = Services.screen.getHeight();
			ScreenGraphics.setGraphics(g, width, height);
			if (width > 0 && height > 0) {
				if (running) {
					// Compared first against the target size read during initialisation, then
					// against the last painted size.
					if (width != lastWidth || height != lastHeight) {
						lastWidth = width;
						lastHeight = height;
						SerialLink.sendCommand(81);
					}
					try {
						Defaults.defaultImpl.render();
					} catch (Error e) {
						if (!handleError(e)) {
							throw e;
						}
					} catch (RuntimeException e) {
						if (!handleError(e)) {
							throw e;
						}
					}
				}
				renderPending = false;
			}
		}
	}

	public GameMidlet() {
		System.currentTimeMillis();
	}

	private static boolean handleError(Throwable e) {
		System.gc();
		// 1 for an OutOfMemoryError, 0 otherwise. It is passed to onError with the message, and
		// onError's answer decides whether the caller carries on or rethrows.
		int outOfMemory = 0;
		if (e instanceof OutOfMemoryError) {
			System.gc();
			outOfMemory = 1;
		}
		String message = e.getMessage();
		if (message != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(e.getClass().getName());
			sb.append(" : ");
			sb.append(message);
			sb.toString();
		} else {
			e.getClass().getName();
		}
		boolean handled = Defaults.defaultImpl.onError(outOfMemory, e.getMessage());
		System.gc();
		return handled;
	}
}
