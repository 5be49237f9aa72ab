/*
 * Drives one running game from the title screen to the menu and checks, in method-name order, that
 * info pages show the string table's texts, that each level loads its own settings, that the sound
 * setting reaches the players, and that the error screen can end the game. Audio is a silent
 * MixerProvider whose mixer and lines are dynamic proxies that count starts and track which lines
 * are playing. field reads private members by reflection. All tests share the game's static state,
 * so each relies on where the one before it left the screens.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Screens show the string table's texts, levels load their own data, sound follows the setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourcesTest {

    /** A silent audio device (the test machine may have none), so MMAPI players open and start. */
    public static class Audio extends MixerProvider {
        /**
         * Lines started and not yet stopped or closed; both the handler and running() use it as
         * their lock.
         */
        static final Set running = new HashSet();
        static int starts;
        static Object last;
        /**
         * A single info object, shared by the provider and every mixer proxy.
         */
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "silent", "1") {};

        /**
         * Builds a proxy of the given interface: start, stop and close update the counters, a
         * mixer offers only Clip lines and hands out a fresh Clip proxy, and any other call
         * returns a zero, false or null of its return type.
         */
        static Object line(Class type) {
            return Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class[] {type}, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    String n = m.getName();
                    synchronized (running) {
                        if (n.equals("start")) {
                            starts++;
                            last = p;
                            running.add(p);
                        }
                        if (n.equals("stop") || n.equals("close")) running.remove(p);
                    }
                    if (n.equals("getMixerInfo")) return INFO;
                    if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == Clip.class);
                    if (n.equals("getLine")) return line(Clip.class);
                    // Identity hashCode and equals are what let HashSet find a proxy again; with
                    // the defaults below, equals would return false and remove would never
                    // succeed.
                    if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(p));
                    if (n.equals("equals")) return Boolean.valueOf(p == a[0]);
                    Class r = m.getReturnType();
                    if (r == boolean.class) return Boolean.FALSE;
                    // getMaxLines returns -1 because AudioSystem.NOT_SPECIFIED means the mixer
                    // sets no limit on lines.
                    if (r == int.class) return Integer.valueOf(n.equals("getMaxLines") ? -1 : 0);
                    if (r == long.class) return Long.valueOf(0);
                    if (r == float.class) return Float.valueOf(0);
                    return null;
                }
            });
        }

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }
    }

    /** The audio line of a sound slot's player. */
    static Object clip(int slot) throws Exception {
        Object player = ((Object[]) field(SoundPlayer.class, null, "players"))[slot];
        return field(player.getClass(), player, "clip");
    }

    @BeforeClass
    public static void start() {
        GameDriver.start();
        GameDriver.go(17);
        GameDriver.tap(180, 560);
        GameDriver.go(7);
    }

    /**
     * A null o reads a static field; getDeclaredField looks only in c itself, not in its
     * superclasses.
     */
    static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The words a text box holds, without spaces. */
    private static String words(TextLayout box) throws Exception {
        ObjectList items = (ObjectList) field(TextLayout.class, box, "items");
        StringBuffer b = new StringBuffer();
        // Only String items are kept; whitespace is stripped, so the layout's line breaks don't
        // affect the comparison.
        for (int i = 0; i < items.size(); i++) if (items.get(i) instanceof String) b.append(items.get(i));
        return b.toString().replaceAll("\\s", "");
    }

    /** String id of the table with the MIDlet's name, version and vendor put in, markup and spaces left out. */
    private static String table(int id) {
        String[] args = {"MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor"};
        String s = ResourceLoader.getString(id);
        // Fills the placeholders %0U, %1U and %2U in turn, so that for example %1U becomes the
        // MIDlet-Version property.
        for (int i = 0; i < 3; i++) s = s.replace("%" + i + "U", MIDletBridge.getAppProperty(args[i]));
        // Removes lowercase brace tags such as {ac}, so the text matches what words() reads back
        // from a laid-out box.
        return s.replaceAll("\\{[a-z]*\\}", "").replaceAll("\\s", "");
    }

    @Test
    public void a_texts() throws Exception {
        // Each menu entry opens a page whose label must hold one string id; SOFT_RIGHT then
        // returns to the menu (screen 7) for the next entry.
        MenuTest.tapWidget(1, 5);
        GameDriver.go(8);
        assertEquals(table(84), words((TextLayout) field(MainMenuScreen.class, null, "pageLabel")));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 9);
        GameDriver.go(14);
        assertEquals(table(85), words((TextLayout) field(MainMenuScreen.class, null, "pageLabel")));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 7);
        GameDriver.go(12);
        assertEquals(table(106), words((TextLayout) field(MainMenuScreen.class, null, "titleLabel")));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
    }

    @Test
    public void b_levels() throws Exception {
        // values from the level files: level 10 has six units, 9 lines, 58 s and target boxes (wm 1 = mode 2); level 1 four, 8, 52 s, none
        SudokuGame.highestUnlocked = 10;
        MenuTest.tapWidget(1, 1);
        GameDriver.go(16);
        assertEquals(10, GameSession.playState);
        // The session fields are static, and loading level 1 overwrites them, so level 10's values
        // are copied here and checked later.
        int[] ten = {GameSession.totalSlots, GameSession.lineLimit, GameSession.timeLimit, GameSession.targetBoxMode};
        MenuTest.pauseByKey();
        assertEquals("the pause page shows the level's text", table(134), words((TextLayout) field(MainMenuScreen.class, null, "footerLabel")));
        // Taps the bottom-right corner of the pause page to reach the dialog (12), then FIRE
        // confirms and returns to the menu.
        GameDriver.tap(MenuTest.w() - 5, MenuTest.h() - 5);
        GameDriver.go(12);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 2);
        GameDriver.go(9);
        // On the level list (screen 9), DOWN then FIRE starts level 1.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(16);
        assertEquals(1, GameSession.playState);
        assertArrayEquals(new int[] {6, 9, 58000, 2}, ten);
        assertArrayEquals(new int[] {4, 8, 52000, 0}, new int[] {GameSession.totalSlots, GameSession.lineLimit, GameSession.timeLimit, GameSession.targetBoxMode});
        MenuTest.quitToMenu();
    }

    private static int running() {
        synchronized (Audio.running) {
            return Audio.running.size();
        }
    }

    @Test
    public void c_sound() throws Exception {
        int[] ids = (int[]) field(SoundPlayer.class, null, "soundIds");
        int[] volumes = (int[]) field(SoundPlayer.class, null, "volumes");
        assertTrue(MainScreen.soundOn);
        assertEquals("the menu music", 4, ids[0]);
        assertTrue("the menu music plays", running() > 0);
        MenuTest.tapWidget(1, 3);
        assertEquals(2, MainScreen.volumeLevel);
        // Volume level 2 of 3, scaled to 65536: 2 * 65536 / 3 = 43690, applied to slot 0 and to
        // slot 3.
        assertEquals("the chosen volume reaches the player", 2 * 65536 / 3, volumes[0]);
        assertEquals(2 * 65536 / 3, volumes[3]);
        // Two more taps step the setting on until sound is off.
        MenuTest.tapWidget(1, 3);
        MenuTest.tapWidget(1, 3);
        assertFalse(MainScreen.soundOn);
        assertEquals("sound off stops the music", 0, running());
        // Saves the start count so that playing a level with sound off must add no starts.
        int starts = Audio.starts;
        MenuTest.tapWidget(1, 1);
        GameDriver.go(16);
        MenuTest.quitToMenu();
        assertEquals("nothing plays with sound off", starts, Audio.starts);
        // One more tap turns sound back on.
        MenuTest.tapWidget(1, 3);
        assertTrue(MainScreen.soundOn);
        MenuTest.tapWidget(1, 1);
        GameDriver.go(16);
        assertEquals("the level music", 6, ids[0]);
        assertTrue(running() > 0);
        // the track remembered on the pause page plays on, looped, when play resumes
        MenuTest.pauseByKey();
        MenuTest.tapWidget(5, 1);
        GameDriver.go(17);
        assertTrue(((boolean[]) field(SoundPlayer.class, null, "loops"))[0]);
        assertTrue(running() > 0);
    }

    @Test
    public void z_errorScreen() throws Exception {
        // Raising an error shows the message screen (1) with string 81. The method is named with z
        // so it runs last, because its button requests exit.
        Defaults.defaultImpl.onError(1, "x");
        GameDriver.go(1);
        assertEquals(table(81), words((TextLayout) field(MainScreen.class, MainScreen.instance, "messageBox")));
        assertFalse(SystemUtil.exitRequested);
        GameDriver.tap(180, 320);
        assertTrue("its button closes the game", SystemUtil.exitRequested);
    }
}
