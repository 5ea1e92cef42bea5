/*
 * Plays stage 1 through the emulated keypad and checks the static GameScreen state and the hero p.
 * Every test first reloads the stage from wherever the previous test stopped, because all the
 * tests share one running MIDlet. Extra enemies, allies, pickups and the boss come from script
 * lines run by add(), which finds the new actor by comparing the actor slots before and after the
 * line runs. The walking test shows the direction codes: 1 down, 2 left, 3 up and 4 right.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The player, enemies, allies and the boss on a freshly loaded stage 1.
 * Actors the stage has not where a test needs them are added by running script lines through the
 * game's own interpreter.
 */
public class CombatTest {
    /**
     * Set again in each play(), because JUnit builds a new instance for each test.
     */
    private GameScreen g;
    /**
     * Read after playOn, so it is the hero of the stage that was just loaded.
     */
    private Actor p;

    /** Loads stage 1 afresh from wherever the last test left the game and clears its opening. */
    @Before
    public void play() {
        // A test may leave purchases turned on, so this resets them; paid offers are then declined
        // unless a test turns them on again.
        GameConfig.paid = false;
        Phone.start();
        // Quits the level through the pause menu if one is in play, then waits for the title or
        // the stage list.
        g = Phone.leaveLevel();
        Phone.chooseStageOne(g);
        Phone.playOn();
        p = GameScreen.player;
    }

    /** Runs one script line and returns the actor it added. */
    private Actor add(String line) {
        // Only the slots that existed before the line ran are compared, from slot 1 upward. The
        // first slot whose reference changed holds the new actor.
        Actor[] before = GameScreen.actors.clone();
        Phone.script(line);
        for (int i = 1; i < before.length; i++) {
            if (GameScreen.actors[i] != before[i]) {
                return GameScreen.actors[i];
            }
        }
        // No slot changed, so the script line added nothing.
        throw new AssertionError("no actor from " + line);
    }

    private int count(int kind) {
        int n = 0;
        // Counts slots 1 through actorCount inclusive and skips empty slots.
        for (int i = 1; i <= g.actorCount; i++) {
            n += GameScreen.actors[i] != null && GameScreen.actors[i].kind == kind ? 1 : 0;
        }
        return n;
    }

    /** Spends 25 rage on the first special and waits until the hero stands idle again. */
    private void spendRage() {
        // The star key starts the first special. With a full bar, rage drops from 100 to 75, as
        // the specials test checks.
        Phone.tap(Canvas.KEY_STAR);
        // Waits until play (11) and an idle hero (action 1), so the next step starts from a
        // standing hero.
        Phone.waitFor(() -> GameScreen.gameState == 11 && p.action == 1, "the special to end");
    }

    @Test
    public void heroWalksFourWaysStopsAtWallsAndActorsAndDashesWithTheCamera() {
        // This start point is the reference for each short press; each press also sets the
        // direction code.
        int x = p.posX, y = p.posY;
        Phone.press(Phone.DOWN);
        assertTrue(p.posY > y && p.direction == 1);
        Phone.press(Phone.UP);
        // Uses <= because the way back can pass the starting row.
        assertTrue(p.posY <= y && p.direction == 3);
        Phone.press(Phone.RIGHT);
        assertTrue(p.posX > x && p.direction == 4);
        Phone.press(Phone.LEFT);
        assertTrue(p.posX <= x && p.direction == 2);
        assertEquals(1, p.action);
        // The hitbox's left edge is posX + boxX. The hold ends once that edge is below 20 and the
        // hero has stopped walking.
        Phone.hold(Phone.LEFT, () -> p.posX + p.boxX < 20 && p.action == 1, "the wall on the left");
        Phone.sleep(300);
        // After 300 ms to settle, the edge lies in 16..19; for example, 18 & ~3 is 16. The + binds
        // tighter than &.
        assertEquals(16, p.posX + p.boxX & ~3);
        // posX >> 4 is the 16-pixel tile column. The line places a kind-5 actor in the hero's
        // column, three rows below, facing down.
        Actor tree = add("<5,d," + (p.posX >> 4) + "," + ((p.posY >> 4) + 3) + ",false");
        long t = System.currentTimeMillis() + 1500;
        Phone.hold(Phone.DOWN, () -> System.currentTimeMillis() > t, "a long walk down");
        // The bottom of the hero's box stops at or above the top of the tree's box, and less than
        // one speed step short of it.
        assertTrue(p.posY + p.boxY + p.boxHeight <= tree.posY + tree.boxY);
        assertTrue(p.posY + p.boxY + p.boxHeight + p.speed >= tree.posY + tree.boxY);
        Phone.sleep(600);
        // A tap just before the hold makes the held move a dash (action 2).
        Phone.tap(Phone.RIGHT);
        int[] dash = new int[1];
        // OR-ing keeps dash[0] nonzero once a dash speed has been seen. The hold also waits until
        // the camera has scrolled past -16, which is more than one tile.
        Phone.hold(Phone.RIGHT, () -> (dash[0] |= p.action == 2 ? p.speed : 0) != 0 && GameScreen.cameraX < -16,
                "a dash that scrolls the map");
        assertEquals(2 * p.baseSpeed, dash[0]);
        assertEquals(p.posX + GameScreen.cameraX, p.screenX);
        // The camera keeps the hero within one dash step of the screen centre, which is 120 on the
        // 240-pixel-wide device.
        assertTrue(Math.abs(p.screenX - ScreenCanvas.screenWidth / 2) <= 2 * p.baseSpeed);
        assertEquals(1, p.action);
        // a camera move of two tiles a frame on both axes, each way, keeps map offset 0 in the slot drawn first
        for (String move : new String[] {"=2,2,32", "=-2,-2,32"}) {
            Phone.script(move);
            Phone.sleep(300);
            assertEquals(0, g.colOrder[g.colWrap]);
            assertEquals(0, g.rowOrder[g.rowWrap]);
        }
    }

    @Test
    public void chopThrustSweepHurtAndKillAnEnemyThatSlidesAwayAndGivesRage() {
        // Spending rage first leaves 75, so the +5 from the kill shows as 80 and is not lost at a
        // cap.
        spendRage();
        assertEquals(75, p.rage);
        Actor enemy = add("<1,u," + (p.posX >> 4) + "," + ((p.posY >> 4) + 2) + ",false");
        // These are saved because the slot is emptied or reused once the dead enemy goes.
        int slot = enemy.id, hp = enemy.hp;
        List<Integer> chain = new ArrayList<>();
        boolean hurt = false;
        // Up to 60 taps, stopping once the enemy is dead (action 12) and the hero's actions have
        // passed 3, 4, 5 in a row, e.g. "[1, 3, 4, 5]".
        for (int i = 0; i < 60 && (enemy.action != 12 || !chain.toString().matches(".*3, 4, 5.*")); i++) {
            Phone.tap(Phone.FIRE);
            // Records only changes, so repeats of the same action collapse into one entry.
            if (chain.isEmpty() || chain.get(chain.size() - 1) != p.action) {
                chain.add((int) p.action);
            }
            // Actions 8 and 9 count as the enemy being hurt.
            hurt |= enemy.action == 8 || enemy.action == 9;
        }
        assertTrue(chain.toString(), chain.toString().matches(".*3, 4, 5.*"));
        assertTrue(hurt);
        assertEquals(12, enemy.action);
        assertEquals(0, enemy.hp);
        assertTrue(hp > 0);
        int y = enemy.posY;
        Phone.waitFor(() -> GameScreen.actors[slot] != enemy, "the dead enemy to go");
        // The body moved vertically before it was removed.
        assertTrue(enemy.posY != y);
        assertEquals(80, p.rage);
    }

    @Test
    public void specialsCostRageTooLittleSaysSoAndTheUltimateClearsTheScreen() {
        // Rage drops from 100 to 75, so this special costs 25.
        Phone.tap(Canvas.KEY_STAR);
        assertEquals(51, GameScreen.gameState);
        assertEquals(75, p.rage);
        Phone.waitFor(() -> GameScreen.gameState == 11 && p.action == 13, "action 13 after the special");
        Phone.waitFor(() -> p.action == 1, "the end of action 13");
        assertEquals(0, p.specialType);
        // The second special costs 50: 75 becomes 25.
        Phone.tap(Canvas.KEY_NUM0);
        assertEquals(51, GameScreen.gameState);
        assertEquals(25, p.rage);
        Phone.waitFor(() -> GameScreen.gameState == 11 && p.action == 1, "the second special to end");
        // With 25 rage, the 50 cost is refused: state 14 shows a text and rage is unchanged.
        Phone.tap(Canvas.KEY_NUM0);
        assertEquals(14, GameScreen.gameState);
        assertEquals("怒气不足，请于道具菜单获取。", GameScreen.textLines[0]);
        assertEquals(25, p.rage);
        Phone.tap(Phone.SOFT2);
        // POUND asks for the ultimate, which is still locked here, so another text shows.
        Phone.tap(Canvas.KEY_POUND);
        assertEquals(14, GameScreen.gameState);
        assertEquals("超级必杀还没破解", GameScreen.textLines[0]);
        // The first SOFT2 closes the text; the second opens the item menu (32).
        Phone.tap(Phone.SOFT2);
        Phone.tap(Phone.SOFT2);
        Phone.choose(g.itemMenu, 0);
        // With paid set, shop rows 1 and 3 are bought; after that, POUND enters 51 instead of
        // showing a text.
        GameConfig.paid = true;
        Phone.choose(g.shopPanel, 1);
        Phone.choose(g.shopPanel, 3);
        Phone.tap(Phone.SOFT2);
        Phone.tap(Phone.SOFT2);
        assertEquals(11, GameScreen.gameState);
        // Two enemies at column 9, on rows 7 and 10, are the targets the ultimate must fell.
        Actor a = add("<1,l,9,7,false");
        Actor b = add("<1,l,9,10,false");
        Phone.tap(Canvas.KEY_POUND);
        assertEquals(51, GameScreen.gameState);
        Phone.waitState(52);
        Phone.waitState(11);
        assertEquals(12, a.action);
        assertEquals(12, b.action);
    }

    @Test
    public void enemiesGoForTheHostageTurnAsideAtWallsAlliesFollowTheGuideWalksPickupsHelp() {
        // Rage starts at 75 here, so the wine later brings it to 100.
        spendRage();
        int col = p.posX >> 4, row = p.posY >> 4;
        // An "o" line adds the hostage four columns right of the hero, and allyIndex then points
        // at its slot.
        Actor hostage = add("o9,r," + (col + 4) + "," + row + ",0");
        assertEquals(hostage.id, g.allyIndex);
        Actor enemy = add("<1,l," + (col + 8) + "," + row + ",false");
        // The enemy, eight columns away, walks to the hostage and hits it.
        Phone.waitFor(() -> hostage.hp < hostage.maxHp, "the enemy's blow on the hostage");
        Phone.waitFor(() -> Math.abs(hostage.posX - p.posX) <= 40, "the hostage to keep close");
        Phone.script("@" + enemy.id);
        // the hero stands left of the wall at columns 9-10, rows 5-6; an enemy right of it walks into it
        Phone.hold(Phone.RIGHT, () -> p.posX >= 110, "the hero right of the start");
        Phone.hold(Phone.UP, () -> p.posY <= 100, "the hero up by the wall");
        // Column 12, on the hero's row, is just right of the wall.
        Actor blocked = add("<1,l,12," + (p.posY >> 4) + ",false");
        Phone.waitFor(() -> blocked.detourSteps > 0, "a detour at the wall");
        int y = blocked.posY;
        assertTrue(blocked.direction == 1 || blocked.direction == 3);
        // The enemy's left box edge rounds to 176, e.g. 177 & ~1 = 176. That is the start of
        // column 11, against the wall's right side.
        assertEquals(11 * 16, blocked.posX + blocked.boxX & ~1);
        Phone.waitFor(() -> blocked.posY != y, "the step aside");
        // aiType 33 heads for its first waypoint along x
        Actor guide = add("t33,l," + ((p.posX >> 4) + 2) + ",3,false");
        int gx = guide.posX;
        // More than one tile to the right, heading right (direction 4).
        Phone.waitFor(() -> guide.posX > gx + 16, "the guide to walk right");
        assertEquals(4, guide.direction);
        // food heals by its hp and wine adds its rage; both vanish on touch
        p.hp = 40;
        Actor food = add("<11,d," + (p.posX >> 4) + "," + ((p.posY >> 4) + 2) + ",false");
        Actor wine = add("<17,d," + (p.posX >> 4) + "," + ((p.posY >> 4) + 4) + ",false");
        // Food lies two rows below and wine four rows below, so walking down until the wine is
        // gone passes the food first.
        Phone.hold(Phone.DOWN, () -> GameScreen.actors[wine.id] != wine, "the wine to be drunk");
        assertTrue(GameScreen.actors[food.id] != food);
        assertEquals(70, p.hp);
        assertEquals(30, p.healAmount);
        assertEquals(100, p.rage);
        // at the cap of 119 NPCs a summon adds none and the script goes on
        g.actorCount = 119;
        Phone.script("t33,l," + (p.posX >> 4) + ",3,false");
        assertEquals(119, g.actorCount);
    }

    @Test
    public void theBossBarShowsOnSightAndBelowTwoThirdsTheBossTauntsAndSummonsTwoGuardsOnce() {
        // The boss is kind 23, at column 20 on the hero's row.
        Actor boss = add("<23,l,20," + (p.posY >> 4) + ",false");
        Phone.script("s23");
        assertTrue(g.bossMode);
        Phone.sleep(300);
        // The bar is not shown while the boss is still off screen.
        assertFalse(g.bossBarShown);
        Phone.hold(Phone.RIGHT, () -> g.bossBarShown, "the boss bar");
        // one blow from just above two thirds of its hp crosses the line
        for (int i = 0; i < 40 && GameScreen.gameState != 12; i++) {
            // Integer division: a maxHp of 300 gives 201, so any blow that does damage takes hp to
            // 200 or below.
            boss.hp = boss.maxHp * 2 / 3 + 1;
            Phone.tap(Phone.FIRE);
            Phone.sleep(150);
        }
        assertEquals(12, GameScreen.gameState);
        // The speech line starts with the speaker's name and ": ".
        assertTrue(GameScreen.speechLines[0].startsWith("曹仁: "));
        assertEquals(2, count(41));
        // Taps FIRE through the dialogue until play (11) resumes.
        for (int i = 0; i < 20 && GameScreen.gameState == 12; i++) {
            Phone.sleep(100);
            Phone.tap(Phone.FIRE);
        }
        assertEquals(11, GameScreen.gameState);
        // Half of maxHp is below two thirds again; the checks that follow show no second taunt and
        // no more guards.
        boss.hp = boss.maxHp / 2;
        int taken = boss.accumulatedDamage;
        for (int i = 0; i < 30 && boss.accumulatedDamage == taken; i++) {
            Phone.tap(Phone.FIRE);
            Phone.sleep(150);
        }
        assertTrue(boss.accumulatedDamage > taken);
        assertEquals(11, GameScreen.gameState);
        assertEquals(2, count(41));
    }

    @Test
    public void aFelledHeroMayReviveOnlyByPurchaseAndQuittingShowsTheFailureAndTheTitle() {
        // An enemy three columns to the right, with the hero at 1 hp, fells the hero with one
        // blow.
        add("<1,l," + ((p.posX >> 4) + 3) + "," + (p.posY >> 4) + ",false");
        p.hp = 1;
        Phone.waitState(18);
        assertEquals(12, p.action);
        // Frames are slowed to 240 ms while the hero falls (state 18). The menu (38) brings the
        // delay back to 80.
        assertEquals(240, GameScreen.frameDelay);
        Phone.waitState(38);
        assertEquals(80, GameScreen.frameDelay);
        // Without paid set, the revive row does nothing: the state stays 38 and hp stays at or
        // below 0.
        Phone.choose(g.reviveMenu, 0);
        assertEquals(38, GameScreen.gameState);
        assertTrue(p.hp <= 0);
        // Row 1 shows the failure text, then the game goes back to the title or the stage list.
        Phone.choose(g.reviveMenu, 1);
        assertEquals("游戏失败！", GameScreen.textLines[0]);
        Phone.waitFor(() -> GameScreen.gameState == 106 || GameScreen.gameState == 103, "the title");
    }
}
