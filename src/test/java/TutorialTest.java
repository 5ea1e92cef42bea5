/*
 * Plays the tutorial from the start submenu by reacting to each game state until state 36. Success
 * messages are counted and dismissed, prompts are fired past, and each goal is met with held or
 * tapped keys.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The tutorial from the start submenu: its goals are met by the player's moves. */
public class TutorialTest {
    @Test
    public void everyGoalMetIsAnsweredWithItsSuccessTextAndTheTutorialMenuEntersStageOne() {
        Phone.toTitle();
        GameScreen g = Phone.screen();
        Phone.choose(g.titleMenu, 1);
        Phone.choose(g.levelMenu, 1);
        int successes = 0;
        // A 90-second deadline ends the loop if the tutorial stalls, so the asserts fail instead
        // of hanging.
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.gameState != 36 && System.currentTimeMillis() < end) {
            int s = GameScreen.gameState;
            if (s == 14) {
                successes += String.join("", GameScreen.textLines).contains("操作成功") ? 1 : 0;
                Phone.tap(Phone.SOFT2);
            } else if (s == 12) {
                Phone.tap(Phone.FIRE);
            } else if (s == 11 && GameScreen.scriptState == 4) {
                meet(g);
            } else {
                Phone.sleep(50);
            }
        }
        assertEquals("goals answered", 6, successes);
        assertEquals(36, GameScreen.gameState);
        Phone.choose(g.tutorialMenu, 1);
        Phone.playOn();
        assertEquals("/s1.pak", g.stagePackName);
    }

    /** Makes the move the goal asks for: walk, dash, chop, thrust, sweep or dash thrust. */
    private static void meet(GameScreen g) {
        if (g.goalAction == 0) {
            Phone.hold(Phone.RIGHT, () -> g.goalReached, "a walk");
        } else if (g.goalAction == 2) {
            // The tap before the hold makes a second press of the same direction, which the dash
            // goal needs.
            Phone.tap(Phone.LEFT);
            Phone.hold(Phone.LEFT, () -> g.goalReached, "a dash");
        } else if (g.goalAction == 4 && g.goalPhase == 1) {
            Phone.tap(Phone.RIGHT);
            Phone.hold(Phone.RIGHT, () -> {
                // Fire only while dashing and with no key queued, so each fire lands as a dash
                // thrust.
                if (g.dashing && !GameScreen.keyPending) {
                    Phone.tap(Phone.FIRE);
                }
                return g.goalReached;
            }, "a dash thrust");
        } else {
            // Every other goal, including action 4 outside phase 1, is met by five fire taps.
            for (int i = 0; i < 5; i++) {
                Phone.tap(Phone.FIRE);
            }
        }
        // The pause lets the goal's result message appear before the loop reads the state again.
        Phone.sleep(800);
    }
}
