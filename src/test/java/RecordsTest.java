/*
 * Runs the game with records kept in files under a temporary home folder, changes them through the
 * menus, then starts a second JVM that prints the records it loaded. Phone.start does nothing once
 * the device is running in this JVM, so the --rms file arguments apply only when this class starts
 * it.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Runs the game with records on disk (--rms file, as the README's start command) under a fresh
 * home folder, and restarts it in a second JVM to read them back.
 */
public class RecordsTest {
    private static File home;

    @BeforeClass
    public static void startWithFileRecords() throws Exception {
        home = Files.createTempDirectory("records").toFile();
        // Set before the start, so the record files are created under the temporary folder.
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.toTitle();
    }

    @AfterClass
    public static void removeHome() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            // Reverse order deletes the files inside a folder before the folder itself.
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void firstRunDefaultsAndPaidUnlockSurviveRestart() throws Exception {
        // A fresh home has only stage 1 unlocked.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, GameScreen.stageUnlocked);
        GameScreen g = Phone.screen();
        Phone.choose(g.titleMenu, 1);
        Phone.choose(g.levelMenu, 0);
        // Chapter row 2 is locked, so choosing it opens the offer; buying row 0 with paid set
        // unlocks all four stages.
        Phone.choose(g.chapterMenu, 2);
        GameConfig.paid = true;
        Phone.choose(g.cheatMenu, 0);
        GameConfig.paid = false;
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen.stageUnlocked);
        Phone.tap(Phone.SOFT2);
        Phone.tap(Phone.SOFT2);
        // Same classpath and same home, so the child reads the files written here.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "RecordsTest$Restart").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        // Only the last line of the child's output is the printout; the emulator may write lines
        // before it.
        String last = out.trim().substring(out.trim().lastIndexOf('\n') + 1);
        // settings [0] (music) and [2] (stage count) are reset in memory at every start
        assertEquals("[0, 1, 4, 1] [1, 1, 1, 1] [0, 0]", last);
    }

    @Test
    public void hidingParksInPauseAndAnyKeyBringsBackTheState() {
        GameScreen g = Phone.screen();
        Display d = Display.getDisplay(AppController.instance);
        // Showing another screen hides the canvas, which parks the game in 53 and saves the
        // current state.
        d.setCurrent(new Form("other"));
        Phone.waitState(53);
        assertEquals(103, g.stateBeforeHide);
        d.setCurrent(g);
        // Showing the canvas again keeps 53 until a key is pressed.
        Phone.sleep(200);
        assertEquals(53, GameScreen.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(103, GameScreen.gameState);
    }

    /** The restarted phone: prints the three records as the constructor read them. */
    public static final class Restart {
        public static void main(String[] args) {
            Phone.start("--rms", "file");
            // Leaving state 0 is taken as the sign that the records have been read.
            Phone.waitFor(() -> GameScreen.gameState != 0, "game start");
            System.out.println(Arrays.toString(GameScreen.recordSettings) + " " + Arrays.toString(GameScreen.stageUnlocked)
                    + " " + Arrays.toString(GameScreen.cheatUnlocked));
            // System.exit ends the child JVM even while emulator threads are still running.
            System.exit(0);
        }
    }
}
