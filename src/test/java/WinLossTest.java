import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules a drawn line and the end checks apply, on units placed between two frames of a level. */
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
            for (Entity e = EntityPool.nextInGroup(null, 2); e != null; e = next) {
                next = EntityPool.nextInGroup(e, 2);
                EntityPool.destroy(e.index);
            }
            for (int i = 0; i < units.length; i++) {
                Entity u = EntityPool.create(1, GameSession.projectileList.channel);
                u.intData[0] = units[i][0];
                u.intData[3] = u.intData[6] = 30;
                u.position[0] = units[i][1];
                u.position[1] = units[i][2];
                u.state = 1;
                u.age = GameSession.projectileList.elapsed;
            }
            if (lastSpawned) GameSession.remainingSlots = 0;
        }
    }

    private static void expectLoss(int message) {
        assertTrue(GameDriver.waitScreen(6, 8000));
        assertEquals(ResourceLoader.getString(message), GameSession.statusMessage);
        assertFalse(SudokuGame.pendingRecord);
        assertEquals(1, SudokuGame.highestUnlocked);
        assertEquals(0, SudokuGame.cellBestTimes[1]);
        GameDriver.sleep(1000);
        GameDriver.tap(180, 512);
        assertTrue(GameDriver.waitScreen(16, 8000));
        PlayTest.startPlay();
    }

    @Test
    public void a_roundIsLostWhenNoUnitCanBeResolved() {
        // The round goes on while an rs1 (kind 13) has its partner r9 (kind 8), and is lost without it.
        place(new int[][] {{13, 100, 200}, {8, 260, 400}}, true);
        GameDriver.sleep(600);
        assertTrue(SudokuGame.pendingRecord);
        place(new int[][] {{13, 100, 200}, {0, 260, 400}}, true);
        expectLoss(321);
        place(new int[][] {}, true);
        expectLoss(320);
        // s2 (kind 12) goes only with other units, so alone they are lost.
        place(new int[][] {{12, 100, 200}, {12, 260, 400}}, true);
        expectLoss(319);
        assertNull(GameDriver.failure);
    }

    @Test
    public void b_lineResolvesOnlySidesOfOneKind() {
        int steps = SudokuGame.stepCount;
        final int lines = SudokuGame.correctCount;
        // Two kinds on the left, a partnerless rs1 on the right: neither side goes.
        place(new int[][] {{0, 60, 200}, {1, 60, 420}, {13, 300, 300}}, false);
        GameDriver.drag(180, 160, 180, 460, 5);
        assertTrue(PlayTest.waitFor(2000, new PlayTest.Cond() {
            public boolean ok() {
                return SudokuGame.correctCount == lines + 1;
            }
        }));
        assertEquals(steps, SudokuGame.stepCount);
        assertEquals(3, EntityPool.countGroup(2));
        // rs1 with its r9 on the left, r2 with an s2 on the right: both sides go, and with the
        // last unit of the spawn order resolved too the level is won.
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
            int[][] units = new int[GameSession.totalSlots][];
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
        assertEquals(2, GameSession.wrapMode);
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
        assertEquals(1, EntityPool.countGroup(2));
        assertNull(GameDriver.failure);
    }
}
