import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress kept in the record store outlives the program: two runs of the game, each in its own JVM. */
public class RestartTest {

    @Test
    public void progressSurvivesRestart() throws Exception {
        File home = home();
        String first = runChild(home, "first");
        assertTrue(first, first.indexOf("SAVED") >= 0);
        String second = runChild(home, "report");
        assertTrue(second, second.indexOf("LOADED hi=7 best=4321 vol=2 sound=true") >= 0);
    }

    static File home() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        return home;
    }

    /** Runs Child in a new JVM with a file record store kept under home; returns what it printed. */
    static String runChild(File home, String... args) throws Exception {
        String[] cmd = new String[6 + args.length];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-Djava.awt.headless=true";
        cmd[2] = "-Duser.home=" + home.getAbsolutePath();
        cmd[3] = "-cp";
        cmd[4] = System.getProperty("java.class.path");
        cmd[5] = Child.class.getName();
        System.arraycopy(args, 0, cmd, 6, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuffer out = new StringBuffer();
        for (String line; (line = in.readLine()) != null;) {
            if (!line.startsWith("\t")) out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    /**
     * One run of the game with a file record store. "first": turns the sound up from the menu and
     * quits with the exit dialog, which saves; "seed KIND": saves progress through the game's writer,
     * then spoils record 1 of "asema" as KIND says and ends; "report": prints what the start loaded.
     */
    public static class Child {
        public static void main(String[] a) throws Exception {
            GameDriver.start("file");
            if (!GameDriver.waitScreen(17, 15000)) exit("NO TITLE " + GameDriver.failure);
            if (a[0].equals("first")) {
                GameDriver.tap(180, 560);
                if (!GameDriver.waitScreen(7, 5000)) exit("NO MENU");
                // as a won level leaves them: level 7 open, a best time on level 3
                SudokuGame.highestUnlocked = 7;
                SudokuGame.levelBestTimes[3] = 4321;
                MenuTest.tapWidget(1, 3);
                GameDriver.key(GameDriver.SOFT_RIGHT);
                if (!GameDriver.waitScreen(12, 5000)) exit("NO DIALOG");
                GameDriver.key(GameDriver.SOFT_LEFT);
                GameDriver.sleep(1000);
                exit(SystemUtil.exitRequested ? "SAVED" : "NOT ENDED");
            } else if (a[0].equals("seed")) {
                synchronized (MIDletBridge.getCurrentMIDlet()) {
                    SudokuGame.highestUnlocked = 5;
                    MainScreen.volumeLevel = 3;
                    PopupManager2.shownMessages.words[0] = 6;
                    SudokuGame.puzzleState.clear();
                    SudokuGame.puzzleState.add(11);
                    SudokuGame.puzzleState.add(22);
                    SudokuGame.puzzleState.add(33);
                    MainScreen.saveProgress();
                    RecordStore rs = RecordStore.openRecordStore("asema", true);
                    byte[] data = rs.getRecord(1);
                    // the version tag is a length byte and one byte per char
                    int size = data.length;
                    if (a[1].equals("foreign")) data[data[0]]++;
                    if (a[1].equals("cutList")) size -= 8;
                    if (a[1].equals("cutAfterCells")) size = 1 + data[0] + 4 * (4 + 81 * 7);
                    rs.setRecord(1, data, 0, size);
                    rs.closeRecordStore();
                }
                exit("SEEDED");
            }
            exit("LOADED hi=" + SudokuGame.highestUnlocked + " best=" + SudokuGame.levelBestTimes[3] + " vol=" + MainScreen.volumeLevel
                    + " sound=" + MainScreen.soundOn + " list=" + SudokuGame.puzzleState.size() + (SudokuGame.puzzleState.size() > 0 ? ":" + SudokuGame.puzzleState.get(0) : "")
                    + " bits=" + PopupManager2.shownMessages.words[0] + " failure=" + GameDriver.failure);
        }

        private static void exit(String s) {
            System.out.println(s);
            System.exit(0);
        }
    }
}
