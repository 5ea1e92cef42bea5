/*
 * Drives the title menu and its submenus with Phone key helpers and checks GameScreen's static
 * state after each step. Each test starts at the title with purchases declined. The after-hook
 * backs out to 103 so the next test starts from there. The music player is read by reflection.
 */
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class TitleMenuTest {
    private GameScreen g;

    @Before
    public void title() {
        // confirmPurchase returns this flag, so every offer is declined unless a test sets it.
        GameConfig.paid = false;
        Phone.toTitle();
        g = Phone.screen();
    }

    @After
    public void back() {
        // At most four back taps, stopping once at 103, so a test that ended deep in a submenu
        // cannot loop here forever.
        for (int i = 0; i < 4 && GameScreen.gameState != 103; i++) {
            Phone.tap(Phone.SOFT2);
        }
    }

    @Test
    public void startEntryOpensSubmenuAndBackReturns() {
        Phone.choose(g.titleMenu, 1);
        assertEquals(105, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(103, GameScreen.gameState);
    }

    @Test
    public void stageSelectListsFourStagesAndLockedStageOfferDeclinedReturns() {
        Phone.choose(g.titleMenu, 1);
        Phone.choose(g.levelMenu, 0);
        assertEquals(106, GameScreen.gameState);
        // Four stages are listed, and stage index 1 begins locked.
        assertEquals(4, GameScreen.recordSettings[2]);
        assertEquals(0, GameScreen.stageUnlocked[1]);
        Phone.choose(g.chapterMenu, 1);
        // A locked stage opens the offer, and cheatLevel keeps 106, the stage select state to
        // return to.
        assertEquals(110, GameScreen.gameState);
        assertEquals(106, g.cheatLevel);
        // Entry 0 asks for the purchase; with paid false it is declined, so the list returns and
        // the stage stays locked.
        Phone.choose(g.cheatMenu, 0);
        assertEquals(106, GameScreen.gameState);
        assertEquals(0, GameScreen.stageUnlocked[1]);
        // Fire on the still-highlighted locked stage reopens the offer.
        Phone.tap(Phone.FIRE);
        assertEquals(110, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(106, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(105, GameScreen.gameState);
    }

    @Test
    public void paidOfferUnlocksAllStages() {
        Phone.choose(g.titleMenu, 1);
        Phone.choose(g.levelMenu, 0);
        Phone.choose(g.chapterMenu, 3);
        // Set only after the offer opens, since the flag is read when entry 0 is accepted.
        GameConfig.paid = true;
        Phone.choose(g.cheatMenu, 0);
        assertEquals(106, GameScreen.gameState);
        // One accepted offer unlocks every stage, not just the chosen one.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen.stageUnlocked);
    }

    @Test
    public void helpMenuShowsIntroControlsWithActingFigureAndAbout() {
        Phone.choose(g.titleMenu, 2);
        assertEquals(33, GameScreen.gameState);
        Phone.choose(g.aboutMenu, 0);
        assertEquals(107, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(33, GameScreen.gameState);
        Phone.choose(g.aboutMenu, 1);
        assertEquals(104, GameScreen.gameState);
        Phone.tap(Phone.DOWN);
        // The acting figure changes asynchronously, so the test polls until row 1 shows the chop
        // action.
        Phone.waitFor(() -> g.menuActor.action == 3, "chop shown for row 1");
        Phone.tap(Phone.DOWN);
        Phone.waitFor(() -> g.menuActor.action == 4, "thrust shown for row 2");
        Phone.tap(Phone.SOFT2);
        assertEquals(33, GameScreen.gameState);
        Phone.choose(g.aboutMenu, 2);
        assertEquals(107, GameScreen.gameState);
        // assertSame demands the very string object from GameConfig, not an equal copy.
        assertSame(GameConfig.aboutText, GameScreen.lastMessage);
        Phone.tap(Phone.SOFT2);
        assertEquals(33, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(103, GameScreen.gameState);
    }

    @Test
    public void soundScreenTogglesMusicAndReturnsToTitle() throws Exception {
        Phone.choose(g.titleMenu, 3);
        assertEquals(34, GameScreen.gameState);
        // Music starts off; right turns it on and starts the player, and left turns it off,
        // leaving the player PREFETCHED rather than closed.
        assertEquals(0, GameScreen.recordSettings[0]);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, GameScreen.recordSettings[0]);
        assertEquals(Player.STARTED, music().getState());
        Phone.tap(Phone.LEFT);
        assertEquals(0, GameScreen.recordSettings[0]);
        assertEquals(Player.PREFETCHED, music().getState());
        Phone.tap(Phone.SOFT2);
        assertEquals(103, GameScreen.gameState);
    }

    /** The player of the current music track. */
    private static Player music() throws Exception {
        // Reads Engine's player field from GameScreen.musicPlayer; setAccessible lets the test
        // read it whatever its access modifier.
        java.lang.reflect.Field f = Engine.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(GameScreen.musicPlayer);
    }
}
