import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a drawn line and the end checks apply: on units placed between two frames of a level,
 * and on shipped levels with the special kinds, played as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinLossTest {
    @BeforeClass
    public static void openLevel() {
        GameDriver.start();
        assertTrue(GameDriver.waitScreen(17, 15000));
        PlayTest.openLevelFromDemo();
        PlayTest.startPlay();
    }

    /** Puts exactly the given units {kind, x, y} on the map; with lastSpawned no more are to come. */
    private static void place(int[][] units, boolean lastSpawned) {
        synchronized (PlayTest.loop()) {
            Entity next;
            for (Entity e = EntityPool.nextInList(null, 2); e != null; e = next) {
                next = EntityPool.nextInList(e, 2);
                EntityPool.destroy(e.index);
            }
            for (int i = 0; i < units.length; i++) {
                Entity u = EntityPool.create(1, GameSession.unitList.channel);
                u.intData[0] = units[i][0];
                u.intData[3] = u.intData[6] = 30;
                u.position[0] = units[i][1];
                u.position[1] = units[i][2];
                u.state = 1;
                u.age = GameSession.unitList.elapsed;
            }
            if (lastSpawned) GameSession.remainingSlots = 0;
        }
    }

    /** Quits the running level to the menu, and plays the given level as the highest unlocked one. */
    private static void openFromMenu(int level) {
        MenuTest.quitToMenu();
        SudokuGame.highestUnlocked = level;
        MenuTest.tapWidget(1, 1);
        GameDriver.go(16);
        PlayTest.startPlay();
    }

    private static void expectLoss(int message, int level) {
        assertTrue(GameDriver.waitScreen(6, 8000));
        assertEquals(ResourceLoader.getString(message), GameSession.statusMessage);
        assertFalse(SudokuGame.pendingRecord);
        assertEquals(level, SudokuGame.highestUnlocked);
        assertEquals(0, SudokuGame.levelBestTimes[level]);
        GameDriver.sleep(1000);
        GameDriver.tap(180, 512);
        assertTrue(GameDriver.waitScreen(16, 8000));
        PlayTest.startPlay();
    }

    @Test
    public void b_lineResolvesOnlySidesOfOneKind() {
        int steps = SudokuGame.stepCount;
        final int lines = SudokuGame.correctCount;
        // Two kinds on the left, an r9 (kind 13) without its partner rs1 (kind 8) on the right:
        // neither side goes, and hint 223 tells so.
        place(new int[][] {{0, 60, 200}, {1, 60, 420}, {13, 300, 300}}, false);
        GameDriver.drag(180, 160, 180, 460, 5);
        assertTrue(PlayTest.waitFor(2000, new PlayTest.Cond() {
            public boolean ok() {
                return SudokuGame.correctCount == lines + 1;
            }
        }));
        assertEquals(steps, SudokuGame.stepCount);
        assertEquals(3, EntityPool.countList(2));
        assertTrue(PlayTest.hintShown(223));
        // A hint takes no press for 500 ms. With nothing left to spawn, the round goes on while
        // the r9 has its rs1.
        place(new int[][] {{13, 100, 200}, {8, 260, 400}}, true);
        GameDriver.sleep(600);
        assertTrue(SudokuGame.pendingRecord);
        // r9 with its rs1 on the left, r2 with an s2 (kind 12) on the right: both sides go, and
        // with the last unit of the spawn order resolved too the level is won.
        place(new int[][] {{13, 60, 200}, {8, 60, 420}, {1, 300, 200}, {12, 300, 420}}, false);
        GameDriver.drag(180, 160, 180, 460, 5);
        assertTrue(GameDriver.waitScreen(6, 8000));
        assertEquals(GameSession.totalSlots, SudokuGame.stepCount);
        assertEquals(2, SudokuGame.highestUnlocked);
        assertNull(GameDriver.failure);
    }

    @Test
    public void c_boxLevelResolvesOnlyUnitsInTheirBoxes() {
        // Levels 2 to 4 are won at once: every unit of the level is one kind, left of one line.
        for (int level = 2; level <= 4; level++) {
            GameDriver.sleep(1000);
            GameDriver.tap(180, 512);
            assertTrue(GameDriver.waitScreen(16, 8000));
            PlayTest.startPlay();
            if (level == 3) {
                // One line resolving three units on level 3 brings up hint 227, and the clock
                // stands still while it shows.
                place(new int[][] {{0, 60, 200}, {0, 60, 420}, {1, 300, 300}}, false);
                GameDriver.drag(180, 160, 180, 460, 5);
                assertTrue(PlayTest.hintShown(227));
                int clock = SudokuGame.elapsedTicks;
                GameDriver.sleep(500);
                assertEquals(clock, SudokuGame.elapsedTicks);
                GameDriver.tap(180, 320);
                assertFalse(SudokuGame.isPopupShown());
            }
            int[][] units = new int[GameSession.totalSlots - SudokuGame.stepCount][];
            for (int i = 0; i < units.length; i++) units[i] = new int[] {0, 60, 150 + 80 * i};
            place(units, true);
            GameDriver.drag(180, 160, 180, 460, 5);
            assertTrue(GameDriver.waitScreen(6, 8000));
            assertEquals(level + 1, SudokuGame.highestUnlocked);
        }
        GameDriver.sleep(1000);
        GameDriver.tap(180, 512);
        assertTrue(GameDriver.waitScreen(16, 8000));
        PlayTest.startPlay();
        assertEquals(5, GameSession.playState);
        assertEquals(2, GameSession.targetBoxMode);
        // With target boxes the end checks are off, so s2 units alone lose nothing.
        place(new int[][] {{12, 100, 200}, {12, 260, 400}}, true);
        GameDriver.sleep(600);
        assertTrue(SudokuGame.pendingRecord);
        // Above the line r1 and r2 sit in their own boxes (top left, top right) and go; below it
        // an r1 outside its box stays.
        place(new int[][] {{0, 95, 205}, {1, 265, 205}, {0, 95, 450}}, true);
        GameDriver.drag(60, 350, 300, 350, 5);
        assertTrue(PlayTest.waitFor(2000, new PlayTest.Cond() {
            public boolean ok() {
                return SudokuGame.stepCount == 2;
            }
        }));
        GameDriver.sleep(300);
        assertEquals(2, SudokuGame.stepCount);
        assertEquals(1, EntityPool.countList(2));
        assertTrue(PlayTest.hintShown(231));
        assertNull(GameDriver.failure);
    }

    @Test
    public void d_shippedLevelsAreLostAsTheirKindsRule() {
        openFromMenu(13);
        // Level 13 holds an r9 (kind 13) and its partners rs1 (kind 8): all partners resolved
        // without it, it can no longer go.
        assertEquals(1, SpriteUtil.countType(13));
        PlayTest.playKeeping(13);
        expectLoss(321, 13);
        // Left alone, its life runs out; then no unit is left while places remain.
        assertTrue(PlayTest.waitFor(45000, new PlayTest.Cond() {
            public boolean ok() {
                return SpriteUtil.countType(13) == 0;
            }
        }));
        PlayTest.playKeeping(-1);
        expectLoss(320, 13);
        // Level 11 holds two s2 (kind 12), which go only with other units: kept apart, they are left.
        openFromMenu(11);
        PlayTest.playKeeping(12);
        expectLoss(319, 11);
        assertNull(GameDriver.failure);
    }
}
