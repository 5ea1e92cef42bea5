/*
 * Opens the menus of a running stage 1 and checks the state each key or row leads to. SOFT1 opens
 * the pause menu (31) and SOFT2 opens the item menu (32), with its shop, weapons and current task.
 * Paid offers are first declined with GameConfig.paid false, then taken with it true. A test that
 * ends in play leaves the level running for the next test.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The menus of a running level, reached from stage 1. */
public class InPlayMenuTest {
    private GameScreen g;

    /**
     * Plays stage 1 from the title or the stage list (the unlocked stage starts loading in 13),
     * clearing any opening dialogue or text.
     */
    @Before
    public void play() {
        // Declines purchases by default, whatever the previous test left.
        GameConfig.paid = false;
        // The stage is reloaded only when the game is neither in play (11) nor loading (13).
        if (GameScreen.gameState != 11 && GameScreen.gameState != 13) {
            Phone.start();
            g = Phone.leaveLevel();
            Phone.chooseStageOne(g);
            assertEquals(13, GameScreen.gameState);
        }
        // Read every time, because each test instance starts with g unset even when the reload is
        // skipped.
        g = Phone.screen();
        Phone.playOn();
    }

    @Test
    public void pauseMenuResumesShowsControlsAndSoundAndQuitsToStageList() {
        // SOFT1 pauses (31), and SOFT2 resumes play (11).
        Phone.tap(Phone.SOFT1);
        assertEquals(31, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
        Phone.tap(Phone.SOFT1);
        // Pause row 1 opens 104; SOFT2 goes back to the pause menu.
        Phone.choose(g.pauseMenu, 1);
        assertEquals(104, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(31, GameScreen.gameState);
        Phone.choose(g.pauseMenu, 2);
        assertEquals(34, GameScreen.gameState);
        // Setting 0 toggles between 0 and 1: RIGHT turns 1 into 0, and LEFT turns it back.
        int music = GameScreen.recordSettings[0];
        Phone.tap(Phone.RIGHT);
        assertEquals(1 - music, GameScreen.recordSettings[0]);
        Phone.tap(Phone.LEFT);
        assertEquals(music, GameScreen.recordSettings[0]);
        Phone.tap(Phone.SOFT2);
        assertEquals(31, GameScreen.gameState);
        Phone.choose(g.pauseMenu, 0);
        assertEquals(11, GameScreen.gameState);
        Phone.tap(Phone.SOFT1);
        // Pause row 3 quits to the stage list (106).
        Phone.choose(g.pauseMenu, 3);
        Phone.waitState(106);
    }

    @Test
    public void helpersDeclinedChangeNothingAndPaidOnesTakeEffect() {
        // A copy to compare against after the declined purchases.
        byte[] stages = GameScreen.stageUnlocked.clone();
        // Without the ultimate, POUND shows a text (14).
        Phone.tap(Canvas.KEY_POUND);
        assertEquals(14, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(32, GameScreen.gameState);
        Phone.choose(g.itemMenu, 0);
        assertEquals(37, GameScreen.gameState);
        // With paid false, none of the four shop rows changes any state.
        for (int i = 0; i < 4; i++) {
            Phone.choose(g.shopPanel, i);
        }
        assertEquals(37, GameScreen.gameState);
        assertFalse(g.infiniteHealth || g.infiniteRage);
        assertArrayEquals(stages, GameScreen.stageUnlocked);
        assertEquals(0, GameScreen.cheatUnlocked[1]);
        GameConfig.paid = true;
        // With paid true, the four rows give infinite health and rage, full hp, all stages and
        // cheat flag 1.
        for (int i = 0; i < 4; i++) {
            Phone.choose(g.shopPanel, i);
        }
        assertTrue(g.infiniteHealth && g.infiniteRage);
        assertEquals(GameScreen.player.maxHp, GameScreen.player.hp);
        assertArrayEquals(new byte[] {1, 1, 1, 1}, GameScreen.stageUnlocked);
        assertEquals(1, GameScreen.cheatUnlocked[1]);
        // The countdown falling below 60 shows the timed boost is running.
        Phone.waitFor(() -> g.countdownSeconds < 60, "boost countdown");
        Phone.tap(Phone.SOFT2);
        assertEquals(32, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
        // Once bought, POUND starts the ultimate (51), which then returns to play.
        Phone.tap(Canvas.KEY_POUND);
        assertEquals(51, GameScreen.gameState);
        Phone.waitState(11);
    }

    @Test
    public void weaponMenuAsksToBuyUnownedAndOwnedOneChangesTheHero() {
        Phone.tap(Phone.SOFT2);
        Phone.choose(g.itemMenu, 1);
        assertEquals(35, GameScreen.gameState);
        // The highlight opens on the weapon in use.
        assertEquals(g.weaponIndex, g.weaponMenu.selection);
        int owned = GameScreen.recordSettings[3];
        // Setting 3 counts the owned weapons; choosing the first unowned row only asks to buy.
        if (owned < 4) {
            Phone.choose(g.weaponMenu, owned);
            assertEquals(35, GameScreen.gameState);
            assertEquals(owned, GameScreen.recordSettings[3]);
            GameConfig.paid = true;
            // With paid true, FIRE buys, and the count goes to 4.
            Phone.tap(Phone.FIRE);
            assertEquals(4, GameScreen.recordSettings[3]);
            assertEquals(35, GameScreen.gameState);
        }
        // Wraps around, e.g. weapon 3 gives 0.
        int next = (g.weaponIndex + 1) % 4;
        Object look = GameScreen.player.image;
        Phone.choose(g.weaponMenu, next);
        assertEquals(32, GameScreen.gameState);
        assertEquals(next, g.weaponIndex);
        assertTrue(look != GameScreen.player.image);
        // The menu's preview actor shares the hero's new image.
        assertSame(GameScreen.player.image, g.menuActor.image);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
    }

    @Test
    public void currentTaskShowsAsTextAndBackReturnsToItemMenu() {
        Phone.tap(Phone.SOFT2);
        // Item row 2 shows the current task as a text, with a heading as its first line.
        Phone.choose(g.itemMenu, 2);
        assertEquals(14, GameScreen.gameState);
        assertEquals("当前任务:", GameScreen.textLines[0]);
        Phone.tap(Phone.SOFT2);
        assertEquals(32, GameScreen.gameState);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
    }
}
