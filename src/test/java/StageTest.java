/*
 * Plays the stages from the start submenu through to the ending or the failure text. A daemon
 * thread adds every gameState it sees to seen, so states that pass in a few frames can still be
 * checked afterwards. beatEnemies ends a fight by calling the game's damageUnit on each enemy and
 * waiting for it to be removed, answering dialogue as it appears. Tests run in name order, so
 * stage 1 runs while the other stages are still locked.
 */
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The stages and the stage flow, played from the title, to the ending or the escort's loss. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // stage 1 first: the offer after it needs the other stages locked
public class StageTest {
    /**
     * A concurrent set, because watcher threads add to it while the test reads it.
     */
    private static final Set<Integer> seen = ConcurrentHashMap.newKeySet();
    private GameScreen g;

    /** Leaves any level through the pause menu and opens the start submenu (105). */
    @Before
    public void toStartMenu() {
        GameConfig.paid = false;
        Phone.start();
        g = Phone.leaveLevel();
        // From the stage list, SOFT2 leads to the start submenu; from the title, row 1 does.
        if (GameScreen.gameState == 106) {
            Phone.tap(Phone.SOFT2);
        } else {
            Phone.toTitle();
            Phone.choose(g.titleMenu, 1);
        }
        assertEquals(105, GameScreen.gameState);
        Thread watch = new Thread(() -> {
            while (true) {
                seen.add((int) GameScreen.gameState);
                Phone.sleep(5);
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Cleared after the watcher starts, so only states reached from here on count.
        seen.clear();
    }

    /** Beats the enemies one by one with the game's own damage rule, as hits would; returns how many. */
    private int beatEnemies() {
        int n = 0;
        Actor[] all;
        // The array is read again at each step, because it can be replaced, or be null, when the
        // stage ends.
        for (int i = 1; (all = GameScreen.actors) != null && i < all.length; i++) {
            Actor a = all[i];
            // Counts only living actors of camp 0 with a category below 100.
            if (a != null && a.camp == 0 && a.category < 100 && a.hp > 0) {
                // Damage equal to the actor's hp drops it to 0 in one call.
                g.damageUnit(a, a.hp, 0);
                int slot = i;
                waitAnswering(() -> {
                    Actor[] now = GameScreen.actors;
                    return now == null || now[slot] != a;
                }, "the beaten enemy to go");
                n++;
            }
        }
        return n;
    }

    /** Waits for the condition, answering any dialogue (12) that comes up meanwhile. */
    private static void waitAnswering(java.util.function.BooleanSupplier condition, String what) {
        Phone.waitFor(() -> {
            // Dialogue (12) would stall the game, so FIRE is tapped whenever it appears.
            if (GameScreen.gameState == 12) {
                Phone.tap(Phone.FIRE);
            }
            return condition.getAsBoolean();
        }, what);
    }

    @Test
    public void stageOneLoadsPlaysItsScenesAndWhenWonOffersTheOtherStagesThenReturnsToTheTitle() {
        Phone.choose(g.levelMenu, 0);
        Phone.choose(g.chapterMenu, 0);
        Phone.playOn();
        // Loading (13), dialogue (12), text (14) and 15 must each have appeared while the stage
        // opened.
        for (int s : new int[]{13, 12, 14, 15}) {
            assertTrue("state " + s + " not shown", seen.contains(s));
        }
        assertEquals("/s1.pak", g.stagePackName);
        assertEquals(3, beatEnemies());
        waitAnswering(() -> GameScreen.gameState == 110, "the offer after the win");
        // When stage 1 is won, the offer (110) shows with cheatLevel 127.
        assertEquals(127, g.cheatLevel);
        // Unpaid, the offer stays open and stage 2 stays locked.
        Phone.choose(g.cheatMenu, 0);
        assertEquals(110, GameScreen.gameState);
        assertEquals(0, GameScreen.stageUnlocked[1]);
        Phone.tap(Phone.SOFT2);
        Phone.waitFor(() -> GameScreen.gameState == 103 || GameScreen.gameState == 106, "the return to the title");
    }

    /** Opens stage k from the start submenu, unlocking the stages through the offer when they are locked. */
    private void openStage(int k) {
        // Paid, so the offer, if it shows, unlocks the stages.
        GameConfig.paid = true;
        Phone.choose(g.levelMenu, 0);
        Phone.choose(g.chapterMenu, k);
        if (GameScreen.gameState == 110) {
            Phone.choose(g.cheatMenu, 0);
            // Buying returns to the stage list, where the same row now opens the stage.
            assertEquals(106, GameScreen.gameState);
            Phone.choose(g.chapterMenu, k);
        }
        Phone.playOn();
    }

    @Test
    public void unlockedStagesTwoToFourLoadWithTheirEscortAndBossAndTheLastEndsTheGame() {
        openStage(1);
        // Chapter rows 1 to 3 load packs s2 to s4.
        String[] packs = {"/s2.pak", "/s3.pak", "/s4.pak"};
        for (int k = 1; k <= 3; k++) {
            if (k > 1) {
                Phone.choose(g.chapterMenu, k);
                Phone.playOn();
            }
            assertEquals(packs[k - 1], g.stagePackName);
            if (k == 1) {
                // On stage 2, the ally slot holds the escort, in camp 2.
                assertEquals(2, GameScreen.actors[g.allyIndex].camp);
            }
            if (k < 3) {
                // Stages 2 and 3 are quit through pause row 3, back to the stage list, where the
                // next row is chosen.
                Phone.tap(Phone.SOFT1);
                Phone.choose(g.pauseMenu, 3);
                Phone.waitState(106);
            }
        }
        Actor boss = GameScreen.actors[g.bossIndex];
        assertNotNull(boss);
        assertEquals(23, boss.kind);
        // Half its hp starts a dialogue (12), which playOn answers.
        g.damageUnit(boss, boss.hp / 2, 0);
        Phone.waitState(12);
        Phone.playOn();
        beatEnemies();
        waitAnswering(() -> GameScreen.gameState == 17, "the ending");
        // The ending text must scroll down by itself before FIRE leaves it.
        int top = scrollOf(g.messagePanel);
        Phone.waitFor(() -> scrollOf(g.messagePanel) > top, "the ending text to scroll");
        Phone.tap(Phone.FIRE);
        Phone.waitFor(() -> GameScreen.gameState == 103 || GameScreen.gameState == 106, "the return to the title");
    }

    private static int scrollOf(MenuPanel panel) {
        try {
            // Reads MenuPanel's private top field by reflection.
            java.lang.reflect.Field top = MenuPanel.class.getDeclaredField("top");
            top.setAccessible(true);
            return top.getInt(panel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unlockedStageTwoIsLostWhenItsEscortFalls() {
        openStage(1);
        Actor escort = GameScreen.actors[g.allyIndex];
        // Bringing the escort's hp to 0 ends stage 2 with a failure text (14), then goes back to
        // the title or the stage list.
        g.damageUnit(escort, escort.hp, 0);
        Phone.waitFor(() -> GameScreen.gameState == 14
                && String.join("", GameScreen.textLines).contains("随从阵亡"), "the failure text");
        Phone.waitFor(() -> GameScreen.gameState == 103 || GameScreen.gameState == 106, "the return to the title");
    }
}
