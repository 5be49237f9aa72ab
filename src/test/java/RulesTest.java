import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The rules the jobs rest on: the screen stack's command queue, the saved record, resources, the v1.4 ids, the spawn order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void start() {
        GameDriver.start();
        assertTrue("title demo", GameDriver.waitScreen(17, 15000));
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.go(7);
    }

    /** Queues commands between two ticks, as a handler of the game does. */
    static void push(int[] ops) {
        synchronized (MIDletBridge.getCurrentMIDlet()) {
            for (int i = 0; i < ops.length; i += 2) {
                if (ops[i] == 1) CommandRunner.pushScreen(ops[i + 1]);
                if (ops[i] == 2) CommandRunner.popScreen(ops[i + 1]);
                if (ops[i] == 3) CommandRunner.replaceScreen(ops[i + 1]);
                if (ops[i + 1] == 12) MainMenuScreen.showDialog("?", 4);
            }
        }
    }

    @Test
    public void a_commandQueue() {
        // pushes apply in order: the later one ends on top
        push(new int[] {1, 14, 1, 8});
        GameDriver.go(8);
        // a pop uncovers the screen below
        push(new int[] {2, 0});
        GameDriver.go(14);
        // a replace swaps the top only: popping it leads back to the menu
        push(new int[] {3, 8});
        GameDriver.go(8);
        push(new int[] {2, 0});
        GameDriver.go(7);
        // onStep sees the dialog (old top) and the pop argument: 1 stays on the pause page
        push(new int[] {1, 13, 1, 12});
        GameDriver.go(12);
        push(new int[] {2, 1});
        GameDriver.go(13);
        // ... 4 leaves it for the menu, through commands queued by onStep itself
        push(new int[] {1, 12});
        GameDriver.go(12);
        push(new int[] {2, 4});
        GameDriver.go(7);
        GameDriver.sleep(300);
        assertEquals(7, GameDriver.screen());
        assertNull(GameDriver.failure);
    }

    @Test
    public void b_savedRecord() throws Exception {
        // a record cut inside the level list loads the part that is there
        File home = RestartTest.home();
        assertTrue(RestartTest.runChild(home, "seed", "cutList").indexOf("SEEDED") >= 0);
        String out = RestartTest.runChild(home, "report");
        assertTrue(out, out.indexOf("LOADED hi=5 best=0 vol=3 sound=true list=1:11 bits=6 failure=null") >= 0);
        // one that ends after the level records loads them, with no hint bits and no list
        home = RestartTest.home();
        RestartTest.runChild(home, "seed", "cutAfterCells");
        out = RestartTest.runChild(home, "report");
        assertTrue(out, out.indexOf("LOADED hi=5 best=0 vol=3 sound=true list=0 bits=0 failure=null") >= 0);
        // another version's record is not read: the defaults stand
        home = RestartTest.home();
        RestartTest.runChild(home, "seed", "foreign");
        out = RestartTest.runChild(home, "report");
        assertTrue(out, out.indexOf("LOADED hi=1 best=0 vol=1 sound=true") >= 0);
        assertTrue(out, out.indexOf("failure=null") >= 0);
    }

    @Test
    public void c_missingResource() {
        // absent ids read as empty: past either end of the string table, int table 1, blob 84
        assertEquals("", ResourceLoader.getString(376));
        assertEquals("", ResourceLoader.getString(-1));
        assertEquals(0, ResourceLoader.getInts(1).length);
        assertEquals(0, ResourceLoader.getBytes(84).length);
        assertTrue(ResourceLoader.getInts(26).length > 0);
        assertTrue(ResourceLoader.getString(100).length() > 0);
    }

    @Test
    public void d_v14Ids() {
        // the pause page (v1.4 code) names "Paused" and the level's text by their v1.0 ids
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.go(17);
        GameDriver.sleep(1000);
        GameDriver.canvas().hideNotify();
        GameDriver.canvas().showNotify();
        GameDriver.go(13);
        int w = ScreenGraphics.getTargetWidth();
        TextLayout text = new TextLayout();
        text.setFont(2);
        DialogRenderer.parseMarkup(text, "{ac}" + ResourceLoader.getString(124 + GameSession.playState), MainScreen.textFonts);
        text.layout(w - 48, false);
        // the page may take a few frames to show whole on a busy machine
        int[] title = null;
        int lines = 0;
        for (long end = System.currentTimeMillis() + 3000; lines != text.getLineCount() && System.currentTimeMillis() < end; ) {
            GameDriver.sleep(300);
            int[] px = GameDriver.pixels();
            title = band(px, w, 0);
            lines = 0;
            for (int[] b = band(px, w, title[3] + 1); b != null && b[2] < title[3] + 100; b = band(px, w, b[3] + 1)) lines++;
        }
        int width = ScreenGraphics.getStringWidth(3, ResourceLoader.getString(100));
        assertTrue(title[0] + ".." + title[1], Math.abs(title[0] - (w - width) / 2) <= 3 && Math.abs(title[1] - title[0] + 1 - width) <= 4);
        assertEquals(text.getLineCount(), lines);
        // the results board reads int table 26 (v1.4's 27)
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(12);
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 8);
        GameDriver.go(10);
        GameDriver.sleep(300);
        assertNull(GameDriver.failure);
    }

    /** A level's settings, one int a key, as a level file gives them. */
    private static ConfigReader level(String[] keys, int[] values) {
        LevelData data = new LevelData();
        data.allocate(1);
        data.keyStrings[0] = keys;
        data.byteData[0] = new byte[keys.length];
        data.objectData[0] = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            data.byteData[0][i] = 1;
            data.objectData[0][i] = new int[] {values[i]};
        }
        return new ConfigReader(data);
    }

    /** How many places of the spawn order GameSession builds for a level hold each kind; [0] counts empty ones. */
    private static int[] spawnKinds(ConfigReader level) throws Exception {
        Method build = GameSession.class.getDeclaredMethod("buildSpawnOrder");
        build.setAccessible(true);
        synchronized (PlayTest.loop()) {
            ConfigReader kept = GameSession.settings;
            GameSession.settings = level;
            try {
                build.invoke(null);
            } finally {
                GameSession.settings = kept;
            }
            int[] order = (int[]) ResourcesTest.field(GameSession.class, null, "spawnOrder");
            int[] n = new int[18];
            for (int i = 0; i < order.length; i++) n[order[i] + 1]++;
            return n;
        }
    }

    @Test(timeout = 30000)
    public void e_spawnOrder() throws Exception {
        // ten units, two of them timed (r9, kind 13): with no places before the last ten, the timed ones still get places
        assertArrayEquals(new int[] {0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0},
                spawnKinds(level(new String[] {"r1", "r2", "r9"}, new int[] {4, 4, 2})));
        // a total ("tc") above the timed units, with no other units to fill it: the level holds those alone
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0},
                spawnKinds(level(new String[] {"tc", "r9"}, new int[] {5, 2})));
    }

    /**
     * The first band of rows from y down holding text pixels (near white or near black, unlike the
     * page and the units): {min x, max x, first row, last row}, or null.
     */
    static int[] band(int[] px, int w, int y) {
        int[] b = null;
        for (; y < px.length / w; y++) {
            int x0 = w, x1 = -1;
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                int lo = Math.min(p >> 16 & 255, Math.min(p >> 8 & 255, p & 255));
                int hi = Math.max(p >> 16 & 255, Math.max(p >> 8 & 255, p & 255));
                if (lo > 200 || hi < 25) {
                    x0 = Math.min(x0, x);
                    x1 = x;
                }
            }
            if (x1 < 0 && b != null) return b;
            if (x1 < 0) continue;
            if (b == null) b = new int[] {x0, x1, y, y};
            b[0] = Math.min(b[0], x0);
            b[1] = Math.max(b[1], x1);
            b[3] = y;
        }
        return b;
    }
}
