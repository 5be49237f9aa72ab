import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator (headless, 360x640) and drives it
 * through GameCanvas, as a user's keys and taps would.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    /** The first exception that escaped a game or emulator thread. */
    static volatile Throwable failure;

    static synchronized void start(String rms) {
        if (started) return;
        started = true;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (failure == null) failure = e;
                e.printStackTrace();
            }
        });
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--resizableDevice", "360", "640",
                "--appclassloader", "system", "GameMidlet", "--propertiesjad", "GameMidlet.jad"});
    }

    static void start() {
        start("memory");
    }

    static GameCanvas canvas() {
        return (GameCanvas) Services.screen;
    }

    /** The screen on top, or -1 while the stack is empty (before the start and after quitting). */
    static int screen() {
        try {
            return CommandRunner.currentScreen();
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the screen on top is the given one; false on time-out. */
    static boolean waitScreen(int id, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        sleep(100);
        return true;
    }

    /** Waits for the given screen on top, and fails the test if it doesn't come. */
    static void go(int screen) {
        if (!waitScreen(screen, 10000)) org.junit.Assert.fail("screen " + screen + " expected, on " + screen());
    }

    static void key(int code) {
        canvas().keyPressed(code);
        sleep(80);
        canvas().keyReleased(code);
        sleep(120);
    }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        sleep(80);
        canvas().pointerReleased(x, y);
        sleep(120);
    }

    static void drag(int x0, int y0, int x1, int y1, int steps) {
        canvas().pointerPressed(x0, y0);
        sleep(60);
        for (int i = 1; i <= steps; i++) {
            canvas().pointerDragged(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            sleep(40);
        }
        canvas().pointerReleased(x1, y1);
        sleep(120);
    }

    /** The pixels the emulator's display shows now, row by row. */
    static int[] pixels() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Turns the device to the given size as MicroEmulator's resizable device does: the new size, a
     * display image of that size (the headless one is made once), then the display is told, and the
     * canvas answers with code 81.
     */
    static void resize(int w, int h) {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        try {
            Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
            context.setAccessible(true);
            Object component = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
            Field image = component.getClass().getDeclaredField("displayImage");
            image.setAccessible(true);
            image.set(component, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        sleep(300);
    }
}
