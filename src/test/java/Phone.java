import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet once per test run in MicroEmulator's headless device at 240x320 and
 * presses keys through the canvas the way the emulator's keypad does.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once; extra arguments go to MicroEmulator before the MIDlet name. */
    static synchronized void start(String... extra) {
        if (!started) {
            started = true;
            java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--usesystemclassloader",
                    "--resizableDevice", "240", "320"));
            args.addAll(java.util.Arrays.asList(extra));
            args.add("AppController");
            org.microemu.app.Headless.main(args.toArray(new String[0]));
        }
    }

    static GameScreen screen() {
        return (GameScreen) javax.microedition.lcdui.Display.getDisplay(AppController.instance).getCurrent();
    }

    /** Starts the game if needed and leaves it on the title menu. */
    static void toTitle() {
        start();
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.gameState != 103) {
            if (System.currentTimeMillis() > end) {
                fail("title menu not reached, state " + GameScreen.gameState);
            }
            if (GameScreen.gameState == 34 || GameScreen.gameState == 102) {
                press(SOFT2);
            } else {
                sleep(100);
            }
        }
    }

    /** Holds a key for two frames, then releases it, as a short press on the keypad. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        sleep(200);
        display.keyReleased(key);
        sleep(200);
    }

    /** Holds a key until the condition holds, then releases it. */
    static void hold(int key, java.util.function.BooleanSupplier until, String what) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            waitFor(until, what);
        } finally {
            display.keyReleased(key);
        }
        sleep(100);
    }

    /** Answers dialogue (12) and texts (14, 108) until the level stands in play (11) for a moment. */
    static void playOn() {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; sleep(100)) {
            int s = GameScreen.gameState;
            quiet = s == 11 && GameScreen.scriptState != 4 ? quiet + 1 : 0;
            if (s == 12) {
                tap(FIRE);
            } else if (s == 14 || s == 108) {
                tap(SOFT2);
            }
        }
        if (GameScreen.gameState != 11) {
            fail("play not reached, state " + GameScreen.gameState);
        }
    }

    /** Quits a running level through the pause menu and waits for the title or the stage list. */
    static GameScreen leaveLevel() {
        waitFor(() -> screen() != null, "the game screen");
        GameScreen g = screen();
        if (GameScreen.gameState == 11) {
            tap(SOFT1);
            choose(g.pauseMenu, 3);
        }
        waitFor(() -> GameScreen.gameState == 103 || GameScreen.gameState == 106 || GameScreen.gameState == 34
                || GameScreen.gameState == 102, "title or stage list");
        return g;
    }

    /** From the title or the stage list, picks stage 1 in the stage list, which starts loading it (13). */
    static void chooseStageOne(GameScreen g) {
        if (GameScreen.gameState != 106) {
            toTitle();
            choose(g.titleMenu, 1);
            choose(g.levelMenu, 0);
        }
        choose(g.chapterMenu, 0);
    }

    static void waitState(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.gameState != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + state + " not reached, state is " + GameScreen.gameState);
            }
            sleep(50);
        }
    }

    /** Presses a key and releases it as soon as the game thread has handled it (events are queued). */
    static void tap(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        long end = System.currentTimeMillis() + 300;
        while (!GameScreen.keyPending && System.currentTimeMillis() < end) {
            sleep(5);
        }
        end += 2000;
        while (GameScreen.keyPending && System.currentTimeMillis() < end) {
            sleep(5);
        }
        display.keyReleased(key);
    }

    /** Moves the highlight of a menu down to row k, then presses fire. */
    static void choose(MenuPanel menu, int k) {
        for (int i = 0; menu.selection != k && i < 8; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    static void waitFor(java.util.function.BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(what + " did not happen, state " + GameScreen.gameState);
            }
            sleep(50);
        }
    }

    /**
     * Runs a script line through the game's own interpreter on the game thread: appends it to the
     * idle script and lets stepScript play it, then waits until the script is idle again.
     */
    @SuppressWarnings("unchecked")
    static void script(String line) {
        waitFor(() -> GameScreen.scriptState == 5, "idle script");
        try {
            java.lang.reflect.Field code = GameScreen.class.getDeclaredField("scriptLines");
            java.lang.reflect.Field pos = GameScreen.class.getDeclaredField("scriptPos");
            code.setAccessible(true);
            pos.setAccessible(true);
            java.util.Vector<Object> v = (java.util.Vector<Object>) code.get(null);
            pos.setInt(null, v.size());
            v.addElement(line);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        GameScreen.scriptState = 3;
        waitFor(() -> GameScreen.scriptState == 5, "script " + line);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
