import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menus of the running MIDlet, driven by taps and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final Vector urls = new Vector();

    @BeforeClass
    public static void start() {
        GameDriver.start();
        GameDriver.go(17);
        // Records the URLs the MIDlet hands to the platform instead of opening a browser.
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            urls.addElement(a[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(emulator, a);
                    }
                }));
        GameDriver.tap(180, 560);
        GameDriver.go(7);
    }

    /** Taps the middle of the active widget of a group with the given action. */
    static void tapWidget(int group, int action) {
        for (int i = 0; i < 99; i++) {
            Widget w = MainMenuScreen.widgets[i];
            if (w.active && w.group == group && w.actionId == action) {
                GameDriver.tap(w.x + w.width / 2, w.y + w.height / 2);
                return;
            }
        }
        fail("no widget " + group + "/" + action + " on screen " + GameDriver.screen());
    }

    static int w() {
        return ScreenGraphics.getTargetWidth();
    }

    static int h() {
        return ScreenGraphics.getTargetHeight();
    }

    /**
     * Plays the running level to its end as a player would, looking where the units are: to win,
     * each line cuts off a group of one kind; to lose, each line passes beside all units (while
     * they are of more than one kind) and resolves none, until the lines run out. Then leaves the
     * end banner for the results.
     */
    static void playLevel(boolean win) {
        GameDriver.go(17);
        long end = System.currentTimeMillis() + 30000;
        while (GameDriver.screen() == 17 && System.currentTimeMillis() < end) {
            if (SudokuGame.isPopupShown()) {
                GameDriver.tap(180, 320);
                continue;
            }
            int[] cut = null;
            // Lines across x, across y, and the two diagonals, which cut off a corner.
            for (int dir = 0; dir < 4 && cut == null; dir++) {
                int mapW = ScreenGraphics.getImageWidth(MapRenderer.mapHandle), mapH = ScreenGraphics.getImageHeight(MapRenderer.mapHandle);
                float dx = dir == 0 ? 1 : dir == 1 ? 0 : dir == 2 ? 0.7071f : -0.7071f, dy = dir == 0 ? 0 : dir == 1 ? 1 : 0.7071f;
                float lo = Math.min(0, dx * mapW) + Math.min(0, dy * mapH), hi = Math.max(0, dx * mapW) + Math.max(0, dy * mapH);
                Vector units = new Vector();
                for (Entity e = EntityPool.nextInList(null, 2); e != null; e = EntityPool.nextInList(e, 2)) {
                    int i = 0;
                    while (i < units.size() && along((Entity) units.elementAt(i), dx, dy) < along(e, dx, dy)) i++;
                    units.insertElementAt(e, i);
                }
                if (units.isEmpty()) break;
                float m = Float.NaN;
                boolean oneKind = true;
                for (int k = 1; k < units.size(); k++) oneKind &= SpriteUtil.getType((Entity) units.elementAt(k)) == SpriteUtil.getType((Entity) units.elementAt(0));
                if (win == oneKind) {
                    float first = along((Entity) units.firstElement(), dx, dy), last = along((Entity) units.lastElement(), dx, dy);
                    // Midway in the wider margin, so units that wander while the line is drawn stay on their side.
                    if (first - lo > 60 && first - lo >= hi - last) m = (lo + first) / 2;
                    else if (hi - last > 60) m = (last + hi) / 2;
                }
                for (int i = 0; win && i + 1 < units.size() && Float.isNaN(m); i++) {
                    float a = along((Entity) units.elementAt(i), dx, dy), b = along((Entity) units.elementAt(i + 1), dx, dy);
                    boolean low = true, high = true;
                    for (int k = 1; k < units.size(); k++) {
                        boolean same = SpriteUtil.getType((Entity) units.elementAt(k)) == SpriteUtil.getType((Entity) units.elementAt(k - 1));
                        if (k <= i) low &= same;
                        if (k > i + 1) high &= same;
                    }
                    if (b - a >= 40 && (low || high)) m = (a + b) / 2;
                }
                if (!Float.isNaN(m)) {
                    // The line's chord across the map, from its point q nearest the map's centre along u.
                    float s = m - along(mapW / 2f, mapH / 2f, dx, dy);
                    float[] q = {mapW / 2f + s * dx, mapH / 2f + s * dy}, u = {dy, -dx}, size = {mapW, mapH};
                    float t0 = -1e9f, t1 = 1e9f;
                    for (int i = 0; i < 2; i++) {
                        if (u[i] == 0) continue;
                        float a = -q[i] / u[i], b = (size[i] - q[i]) / u[i];
                        t0 = Math.max(t0, Math.min(a, b));
                        t1 = Math.min(t1, Math.max(a, b));
                    }
                    // A stroke about the chord's middle, well inside the map.
                    float mid = (t0 + t1) / 2, half = Math.min((t1 - t0) / 2 - 40, (t1 - t0) / 2 * 0.7f);
                    if (half >= 25) cut = new int[] {(int) (q[0] + (mid - half) * u[0]), (int) (q[1] + (mid - half) * u[1]),
                            (int) (q[0] + (mid + half) * u[0]), (int) (q[1] + (mid + half) * u[1])};
                }
                // A flipped map is turned a quarter: map point (x, y) shows at (y, mapW - x).
                for (int i = 0; cut != null && i < 4 && MapRenderer.getFlipped() && MapRenderer.flipEnabled; i += 2) {
                    int x = cut[i];
                    cut[i] = cut[i + 1];
                    cut[i + 1] = mapW - x;
                }
            }
            if (cut != null) GameDriver.drag(cut[0], cut[1], cut[2], cut[3], 4);
            else GameDriver.sleep(100);
        }
        GameDriver.go(18);
        assertEquals(win, GameSession.roundWon);
        GameDriver.tap(180, 320);
        GameDriver.go(6);
    }

    private static float along(Entity e, float dx, float dy) {
        return along(e.position[0], e.position[1], dx, dy);
    }

    private static float along(float x, float y, float dx, float dy) {
        return x * dx + y * dy;
    }

    /** Opens the pause menu of the running level by its key, skipping its intro and any hint. */
    static void pauseByKey() {
        if (GameDriver.screen() == 16) GameDriver.sleep(700);
        for (int i = 0; i < 30 && GameDriver.screen() != 13; i++) {
            if (GameDriver.screen() == 16) GameDriver.key(GameDriver.FIRE);
            else if (SudokuGame.isPopupShown()) GameDriver.tap(180, 320);
            else GameDriver.key(GameDriver.SOFT_RIGHT);
        }
        GameDriver.go(13);
    }

    /** Quits the running level to the main menu: its pause menu's corner button, confirmed. */
    static void quitToMenu() {
        pauseByKey();
        GameDriver.tap(w() - 5, h() - 5);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(7);
    }

    @Test
    public void a_mainMenu() throws Exception {
        // sound: each tap cycles the volume 1 -> 2 -> 3 -> off -> 1
        int vol = MainScreen.volumeLevel;
        tapWidget(1, 3);
        assertEquals((vol + 1) % 4, MainScreen.volumeLevel);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertEquals("keys reach the same button", (vol + 2) % 4, MainScreen.volumeLevel);
        while (MainScreen.volumeLevel != 1) tapWidget(1, 3);
        assertTrue(MainScreen.soundOn);
        // the two text pages, left by the corner button and by a key
        tapWidget(1, 5);
        GameDriver.go(8);
        GameDriver.tap(w() - 5, h() - 5);
        GameDriver.go(7);
        tapWidget(1, 9);
        GameDriver.go(14);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        // progress board and back; the board's picture is its own image, not the map's
        tapWidget(1, 8);
        GameDriver.go(10);
        assertTrue(((Integer) ResourcesTest.field(MainMenuScreen.class, null, "bgImage")).intValue() != MapRenderer.mapHandle);
        tapWidget(3, 2);
        GameDriver.go(7);
        // link dialog: cancel keeps the menu, OK hands the URL to the platform
        tapWidget(1, 7);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        assertEquals(0, urls.size());
        tapWidget(1, 7);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(7);
        assertEquals(ResourceLoader.getString(86), urls.lastElement());
        // play starts the highest unlocked level
        tapWidget(1, 1);
        GameDriver.go(16);
        assertEquals(SudokuGame.highestUnlocked, GameSession.playState);
    }

    @Test
    public void b_pauseMenu() {
        pauseByKey();
        tapWidget(5, 1);
        GameDriver.go(17);
        GameDriver.tap(w() - 20, h() - 20);
        GameDriver.go(13);
        int vol = MainScreen.volumeLevel;
        tapWidget(5, 3);
        assertEquals((vol + 1) % 4, MainScreen.volumeLevel);
        // restart: cancel, then confirm
        tapWidget(5, 2);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(13);
        tapWidget(5, 2);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(16);
        assertEquals(1, GameSession.playState);
        quitToMenu();
    }

    @Test
    public void c_results() {
        tapWidget(1, 1);
        playLevel(false);
        // the board and back to the results
        tapWidget(4, 4);
        GameDriver.go(10);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(6);
        // retry plays the same level again
        tapWidget(4, 2);
        GameDriver.go(16);
        assertEquals(1, GameSession.playState);
        playLevel(false);
        // the corner button leads to the menu
        GameDriver.tap(5, h() - 5);
        GameDriver.go(7);
        // after a win, next plays the level after it
        tapWidget(1, 1);
        playLevel(true);
        assertEquals(2, SudokuGame.highestUnlocked);
        tapWidget(4, 1);
        GameDriver.go(16);
        assertEquals(2, GameSession.playState);
        quitToMenu();
    }

    @Test
    public void d_levelWheel() {
        // progress as a save with three unlocked levels restores it
        SudokuGame.highestUnlocked = 3;
        tapWidget(1, 2);
        GameDriver.go(9);
        int sel = MainMenuScreen.getSelectedIndex();
        GameDriver.key(GameDriver.DOWN);
        GameDriver.sleep(500);
        assertEquals((sel + 1) % 3, MainMenuScreen.getSelectedIndex());
        tapWidget(2, 4);
        GameDriver.sleep(500);
        assertEquals((sel + 2) % 3, MainMenuScreen.getSelectedIndex());
        tapWidget(2, 1);
        GameDriver.go(16);
        assertEquals((sel + 2) % 3 + 1, GameSession.playState);
        pauseByKey();
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(7);
    }

    @Test
    public void z_exitWithSave() {
        GameDriver.go(7);
        while (MainScreen.volumeLevel != 2) tapWidget(1, 3);
        GameDriver.tap(w() - 5, h() - 5);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        assertFalse(SystemUtil.exitRequested);
        GameDriver.tap(w() - 5, h() - 5);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.sleep(500);
        assertTrue("the game closes", SystemUtil.exitRequested);
        DataStream saved = new DataStream((byte) 0);
        assertTrue(Countdown.loadState(saved));
        saved.readString();
        assertEquals(3, saved.readInt());
        saved.readInt();
        saved.readInt();
        assertEquals("the volume chosen last is saved", 2, saved.readInt());
    }
}
