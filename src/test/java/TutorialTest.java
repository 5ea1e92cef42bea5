import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tutorial from the start submenu: its goals are met by the player's moves (J05). */
public class TutorialTest {
    @Test
    public void tutorialLoadsAndAnswersTheFirstMetGoalWithItsSuccessTextThenSetsTheNext() {
        Phone.toTitle();
        GameScreen g = Phone.screen();
        Phone.choose(g.itemMenu, 1);
        Phone.choose(g.bottomPanel, 1);
        boolean success = false;
        long end = System.currentTimeMillis() + 30000;
        while (!(success && GameScreen.gameState == 11 && g.goalAction == 2) && System.currentTimeMillis() < end) {
            int s = GameScreen.gameState;
            if (s == 14) {
                success |= String.join("", GameScreen.choiceLabels).contains("操作成功");
                Phone.tap(Phone.SOFT2);
            } else if (s == 12) {
                Phone.tap(Phone.FIRE);
            } else if (s == 11 && GameScreen.scriptState == 4 && g.goalAction == 0) {
                Phone.hold(Phone.RIGHT, () -> g.goalReached, "a walk");
            } else {
                Phone.sleep(50);
            }
        }
        assertTrue("the walk goal was not answered", success);
        assertEquals(2, g.goalAction);
    }
}
