import static org.junit.Assert.*;

import java.util.Iterator;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet's life on the device: start and paint, input, pause and resume, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {

    @Test
    public void a_startsAndPaints() {
        GameDriver.start();
        // the intro, then the title demo
        GameDriver.go(17);
        int[] px = GameDriver.pixels();
        int other = 0;
        for (int i = 0; i < px.length; i++) {
            if (px[i] != px[0]) other++;
        }
        assertTrue(other > px.length / 10);
        assertNull(GameDriver.failure);
    }

    @Test
    public void b_inputReachesTopScreen() {
        // a tap on the demo's button opens the menu, a key opens the exit dialog, another cancels it
        GameDriver.tap(180, 560);
        GameDriver.go(7);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        // Play starts the first level
        GameDriver.tap(180, 245);
        GameDriver.go(16);
        GameDriver.tap(180, 320);
        GameDriver.go(17);
        assertEquals(1, GameSession.playState);
        // presses count again once the level's opening hold is over
        GameDriver.sleep(1500);
    }

    @Test
    public void c_pauseAndResume() {
        // hidden, the loop stands still; shown again, it runs on the pause page
        GameDriver.canvas().hideNotify();
        GameDriver.sleep(200);
        int ticks = MainScreen.tickCounter;
        GameDriver.sleep(400);
        assertEquals(ticks, MainScreen.tickCounter);
        GameDriver.canvas().showNotify();
        GameDriver.go(13);
        GameDriver.sleep(200);
        assertTrue(MainScreen.tickCounter > ticks);
        // its left key goes back to the level
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.go(17);
        assertEquals(1, GameSession.playState);
    }

    @Test
    public void d_quitFromMainMenu() {
        Thread loop = null;
        for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry) i.next();
            StackTraceElement[] s = (StackTraceElement[]) e.getValue();
            for (int j = 0; j < s.length; j++) {
                if (s[j].getClassName().equals("GameMidlet") && s[j].getMethodName().equals("run")) loop = (Thread) e.getKey();
            }
        }
        assertNotNull(loop);
        // the pause corner, the pause page's exit dialog to the menu, the menu's exit dialog confirmed
        GameDriver.sleep(1000);
        GameDriver.tap(340, 620);
        GameDriver.go(13);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.go(7);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_LEFT);
        long end = System.currentTimeMillis() + 5000;
        while (loop.isAlive() && System.currentTimeMillis() < end) GameDriver.sleep(20);
        assertFalse(loop.isAlive());
        assertTrue(SystemUtil.exitRequested);
        // close ended every screen on the stack, and the MIDlet is gone
        assertEquals(-1, GameDriver.screen());
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        assertNull(GameDriver.failure);
    }
}
