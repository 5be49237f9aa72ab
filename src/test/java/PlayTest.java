import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays the running MIDlet: the title demo, a level won by touch, the key cursor, the control icon, the losses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
        assertTrue(GameDriver.waitScreen(17, 15000));
    }

    /** The lock the game loop holds for each tick, so state read under it is one frame's. */
    static Object loop() {
        try {
            Field f = SystemUtil.class.getDeclaredField("midlet");
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int introStep() throws Exception {
        Field f = GameSession.class.getDeclaredField("frameIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    static boolean waitFor(long ms, Cond c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) return false;
            GameDriver.sleep(20);
        }
        return true;
    }

    interface Cond {
        boolean ok();
    }

    /** From the title demo, through the menu's Play, to the intro text of the next level. */
    static void openLevelFromDemo() {
        GameDriver.tap(180, 581);
        assertTrue(GameDriver.waitScreen(7, 5000));
        GameDriver.tap(180, 265);
        assertTrue(GameDriver.waitScreen(16, 8000));
    }

    /** Skips the intro text and the opening hint, so lines are taken. */
    static void startPlay() {
        // A press in the first 600 ms of the text is not taken.
        GameDriver.sleep(800);
        GameDriver.tap(180, 320);
        assertTrue(GameDriver.waitScreen(17, 8000));
        waitFor(8000, new Cond() {
            public boolean ok() {
                if (SudokuGame.isPopupShown()) GameDriver.tap(180, 320);
                return !SudokuGame.isPopupShown();
            }
        });
        // A hint shown at the start takes no press for 500 ms either.
        GameDriver.sleep(600);
    }

    /**
     * Kind and place of each unit on the map. Units of kinds 13 to 16 wander across the map's
     * edges, so one near an edge is listed at its wrapped place too, where it may be by the time a
     * line is drawn.
     */
    static float[][] units() {
        synchronized (loop()) {
            int w = ScreenGraphics.getImageWidth(MapRenderer.mapHandle), h = ScreenGraphics.getImageHeight(MapRenderer.mapHandle);
            java.util.Vector u = new java.util.Vector();
            for (Entity e = EntityPool.nextInList(null, 2); e != null; e = EntityPool.nextInList(e, 2)) {
                float x = e.position[0], y = e.position[1];
                u.addElement(new float[] {e.intData[0], x, y});
                float wx = x < SpriteUtil.spawnMargin ? x + w : x > w - SpriteUtil.spawnMargin ? x - w : x;
                float wy = y < SpriteUtil.spawnMargin ? y + h : y > h - SpriteUtil.spawnMargin ? y - h : y;
                if (e.intData[0] >= 13 && (wx != x || wy != y)) u.addElement(new float[] {e.intData[0], wx, wy});
            }
            float[][] a = new float[u.size()][];
            u.copyInto(a);
            return a;
        }
    }

    /**
     * The units a line resolves, by the rules a player learns: a side whose units are all of one
     * kind resolves, kind 12 going with any kind and kinds 13 to 16 with their partner 8 to 11
     * only; -1 if it resolves a unit of the kind kept.
     */
    private static int resolves(float[][] u, double dx, double dy, double c, int kept) {
        int total = 0;
        for (int side = 0; side < 2; side++) {
            int kind = -1, n = 0;
            boolean pure = true, anchored = false, keeps = false;
            for (int i = 0; i < u.length; i++) {
                if (p(u[i], dx, dy) > c == (side == 0)) continue;
                int k = (int) u[i][0];
                n++;
                keeps |= k == kept;
                if (k == 12) continue;
                int partner = k >= 13 ? k - 5 : k;
                pure &= kind == -1 || kind == partner;
                kind = partner;
                anchored |= k < 13;
            }
            if (n > 0 && pure && anchored) {
                if (keeps) return -1;
                total += n;
            }
        }
        return total;
    }

    /**
     * Draws the line that resolves the most units now, none of the kind kept (-1 keeps none), with
     * every unit well clear of it; false if no such line fits on the screen.
     */
    static boolean drawResolvingLine(int kept) {
        float[][] u = units();
        if (u.length == 0) return false;
        int best = 0;
        int[] line = null;
        for (int a = 0; a < 180; a += 10) {
            double dx = Math.cos(Math.toRadians(a)), dy = Math.sin(Math.toRadians(a));
            double[] q = new double[u.length];
            for (int i = 0; i < u.length; i++) q[i] = p(u[i], dx, dy);
            java.util.Arrays.sort(q);
            double t = 180 * -dy + 320 * dx;
            for (int i = 0; i <= q.length; i++) {
                double c = i == 0 ? q[0] - 30 : i == q.length ? q[i - 1] + 30 : (q[i - 1] + q[i]) / 2;
                if (i > 0 && i < q.length && q[i] - q[i - 1] < 40) continue;
                int bx = (int) (dx * c - dy * t), by = (int) (dy * c + dx * t);
                int[] l = {(int) (bx + dy * 50), (int) (by - dx * 50), (int) (bx - dy * 50), (int) (by + dx * 50)};
                int n = resolves(u, dx, dy, c, kept);
                if (n > best && in(l[0], l[1]) && in(l[2], l[3])) {
                    best = n;
                    line = l;
                }
            }
        }
        if (line == null) return false;
        GameDriver.drag(line[0], line[1], line[2], line[3], 5);
        return true;
    }

    /** Draws one line with every unit on the same side of it. */
    static boolean drawMissingLine() {
        float[][] u = units();
        for (int a = 0; a < 360; a += 30) {
            double dx = Math.cos(Math.toRadians(a)), dy = Math.sin(Math.toRadians(a)), c = -1e9;
            for (int i = 0; i < u.length; i++) c = Math.max(c, p(u[i], dx, dy) + 30);
            double t = 180 * -dy + 320 * dx;
            int bx = (int) (dx * c - dy * t), by = (int) (dy * c + dx * t);
            if (in((int) (bx + dy * 50), (int) (by - dx * 50)) && in((int) (bx - dy * 50), (int) (by + dx * 50))) {
                GameDriver.drag((int) (bx + dy * 50), (int) (by - dx * 50), (int) (bx - dy * 50), (int) (by + dx * 50), 5);
                return true;
            }
        }
        return false;
    }

    /** Draws the lines that resolve the most units, none of the kind kept, until the round ends. */
    static void playKeeping(int kept) {
        long end = System.currentTimeMillis() + 40000;
        while (SudokuGame.pendingRecord && System.currentTimeMillis() < end) {
            if (!drawResolvingLine(kept)) GameDriver.sleep(200);
        }
    }

    /** True once a hint popup with the string of the given id is on the screen. */
    static boolean hintShown(final int id) {
        return waitFor(2000, new Cond() {
            public boolean ok() {
                synchronized (loop()) {
                    for (Entity e = EntityPool.nextInList(null, GameSession.popupList.channel); e != null;
                            e = EntityPool.nextInList(e, GameSession.popupList.channel)) {
                        if (e.state != 99) continue;
                        String text = "";
                        for (int i = 0; i < ((String[]) e.userData).length; i++) text += ((String[]) e.userData)[i];
                        if (text.replaceAll("\\s", "").equals(ResourceLoader.getString(id).replaceAll("\\s", ""))) return true;
                    }
                    return false;
                }
            }
        });
    }

    private static double p(float[] u, double dx, double dy) {
        return u[1] * dx + u[2] * dy;
    }

    private static boolean in(int x, int y) {
        return x > 20 && x < 340 && y > 70 && y < 550;
    }

    @Test
    public void a_titleDemoShowsHowToPanels() throws Exception {
        assertEquals(0, GameSession.playState);
        assertTrue(waitFor(5000, new Cond() {
            public boolean ok() {
                return EntityPool.countList(2) > 0;
            }
        }));
        final int first = introStep();
        // The panels take turns as the level clock runs (3 s each, with a short gap between).
        assertTrue(waitFor(10000, new Cond() {
            public boolean ok() {
                try {
                    return introStep() != first && introStep() % 2 == 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }));
        assertNull(GameDriver.failure);
    }

    @Test
    public void b_firstLevelShowsHints() {
        openLevelFromDemo();
        assertEquals(1, GameSession.playState);
        GameDriver.sleep(800);
        GameDriver.tap(180, 320);
        assertTrue(GameDriver.waitScreen(17, 8000));
        assertTrue(PopupManager2.isMessageShown(214));
        assertTrue(SudokuGame.isPopupShown());
        assertTrue(hintShown(214));
    }

    @Test
    public void c_levelIsWonByDrawnLines() throws Exception {
        startPlay();
        final int level = GameSession.playState;
        // The first line of level 1 resolves units: hint 222 and the effect sound of slot 2.
        while (!drawResolvingLine(-1)) GameDriver.sleep(200);
        assertTrue(hintShown(222));
        assertSame(ResourcesTest.clip(2), ResourcesTest.Audio.last);
        playKeeping(-1);
        assertTrue(GameDriver.waitScreen(6, 10000));
        assertEquals(GameSession.totalSlots, SudokuGame.stepCount);
        assertEquals(level + 1, SudokuGame.highestUnlocked);
        assertTrue(SudokuGame.levelBestTimes[level] > 0);
        assertEquals(SudokuGame.correctCount, SudokuGame.levelMinCorrect[level]);
        assertNull(GameDriver.failure);
    }

    @Test
    public void d_levelIsLostWhenTheLinesRunOut() throws Exception {
        GameDriver.tap(180, 512);
        assertTrue(GameDriver.waitScreen(16, 8000));
        startPlay();
        final int level = GameSession.playState;
        assertEquals(2, level);
        // Three of the level's four units are on the map, two of each kind at most, so a line
        // with all of them on one side resolves none: hint 217 and the effect sound of slot 3.
        while (!drawMissingLine()) GameDriver.sleep(100);
        assertTrue(hintShown(217));
        assertSame(ResourcesTest.clip(3), ResourcesTest.Audio.last);
        // With the sound turned off in the pause menu, lines start no sound.
        MenuTest.pauseByKey();
        while (MainScreen.soundOn) MenuTest.tapWidget(5, 3);
        MenuTest.tapWidget(5, 1);
        GameDriver.go(17);
        int starts = ResourcesTest.Audio.starts;
        long end = System.currentTimeMillis() + 30000;
        while (SudokuGame.pendingRecord && SudokuGame.correctCount < GameSession.lineLimit
                && System.currentTimeMillis() < end) {
            if (!drawMissingLine()) GameDriver.sleep(100);
        }
        assertEquals(starts, ResourcesTest.Audio.starts);
        assertTrue(GameDriver.waitScreen(6, 10000));
        assertEquals(ResourceLoader.getString(322), GameSession.statusMessage);
        assertEquals(0, SudokuGame.stepCount);
        assertEquals(level, SudokuGame.highestUnlocked);
        assertEquals(0, SudokuGame.levelBestTimes[level]);
        GameDriver.sleep(1000);
        GameDriver.tap(180, 512);
        assertTrue(GameDriver.waitScreen(16, 8000));
        startPlay();
        assertEquals(level, GameSession.playState);
    }

    @Test
    public void e_keyCursorDrawsALine() {
        final float x = Steering.position[0];
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT);
        assertTrue(waitFor(2000, new Cond() {
            public boolean ok() {
                return Steering.position[0] > x;
            }
        }));
        final int lines = SudokuGame.correctCount;
        GameDriver.key(GameDriver.FIRE);
        assertTrue(waitFor(3000, new Cond() {
            public boolean ok() {
                return SudokuGame.correctCount > lines;
            }
        }));
        GameDriver.sleep(300);
        assertEquals(lines + 1, SudokuGame.correctCount);
    }

    @Test
    public void f_controlIconSwitchesTheCurrent() {
        assertEquals(3, GameSession.controlMode);
        final boolean on = GameSession.flowOn;
        int icon = GameSession.getControlIconId();
        int[] r = MapRenderer.rectBounds;
        GameDriver.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
        assertTrue(waitFor(3000, new Cond() {
            public boolean ok() {
                return GameSession.flowOn != on;
            }
        }));
        assertTrue(GameSession.getControlIconId() != icon);
    }

    @Test
    public void g_levelIsLostWhenTheTimeRunsOut() {
        int level = GameSession.playState;
        assertTrue(GameDriver.waitScreen(6, GameSession.timeLimit * 2 + 10000));
        assertEquals(ResourceLoader.getString(323), GameSession.statusMessage);
        assertTrue(SudokuGame.elapsedTicks > GameSession.timeLimit);
        assertEquals(level, SudokuGame.highestUnlocked);
        assertEquals(0, SudokuGame.levelBestTimes[level]);
        assertNull(GameDriver.failure);
    }
}
