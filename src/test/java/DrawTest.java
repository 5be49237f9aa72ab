import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every screen draws without an exception, in portrait and in landscape. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest {

    /** Checks the screen on top draws: no exception so far, and more than one colour shown. */
    private static void drawn(int screen) {
        GameDriver.go(screen);
        long end = System.currentTimeMillis() + 5000;
        boolean varied = false;
        while (!varied && System.currentTimeMillis() < end) {
            GameDriver.sleep(300);
            int[] px = GameDriver.pixels();
            for (int i = 1; i < px.length && !varied; i++) varied = px[i] != px[0];
        }
        assertNull("screen " + screen, GameDriver.failure);
        assertTrue("screen " + screen + " shows one colour", varied);
    }

    /**
     * In landscape the results give the level's best with its label in one centred row: the
     * row's white text is wider than the label and centred on the screen.
     */
    private static void bestShown() {
        int w = MenuTest.w(), y = 138 - (MapRenderer.roundToInt(25) - 2) + MapRenderer.roundToInt(90), half = ScreenGraphics.getFontHeight(2) / 2;
        int label = ScreenGraphics.getStringWidth(2, ResourceLoader.getString(332) + " ");
        int x0 = w, x1 = -1;
        for (int i = 0; i < 10 && (x1 - x0 <= label || Math.abs(x0 + x1 - w) > 4); i++) {
            GameDriver.sleep(300);
            int[] px = GameDriver.pixels();
            x0 = w;
            x1 = -1;
            for (int r = y - half; r < y + half; r++) {
                for (int x = w / 4; x < w * 3 / 4; x++) {
                    int p = px[r * w + x];
                    if ((p >> 16 & 255) > 200 && (p >> 8 & 255) > 200 && (p & 255) > 200) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                    }
                }
            }
        }
        assertTrue(x0 + ".." + x1, x1 - x0 > label && Math.abs(x0 + x1 - w) <= 4);
    }

    /** From the title demo, through every menu screen, a level, its pause menu and its results. */
    private static void walk() {
        drawn(17);
        GameDriver.tap(MenuTest.w() / 2, MenuTest.h() - 50);
        drawn(7);
        MenuTest.tapWidget(1, 2);
        drawn(9);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 5);
        drawn(8);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 9);
        drawn(14);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 8);
        drawn(10);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 7);
        drawn(12);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.go(7);
        MenuTest.tapWidget(1, 1);
        drawn(16);
        MenuTest.pauseByKey();
        drawn(13);
        MenuTest.tapWidget(5, 1);
        drawn(17);
        MenuTest.playLevel(false);
        drawn(6);
        if (MapRenderer.getFlipped()) bestShown();
        GameDriver.tap(5, MenuTest.h() - 5);
        GameDriver.go(7);
    }

    @Test
    public void a_portrait() {
        GameDriver.start();
        drawn(15);
        walk();
    }

    @Test
    public void b_landscape() throws Exception {
        GameDriver.start();
        GameDriver.resize(640, 360);
        for (int i = 0; i < 50 && ScreenGraphics.getTargetWidth() != 640; i++) GameDriver.sleep(100);
        assertEquals("the game takes the new size", 640, ScreenGraphics.getTargetWidth());
        assertTrue("the flipped layout", MapRenderer.getFlipped());
        GameDriver.key(GameDriver.SOFT_LEFT);
        walk();
    }
}
