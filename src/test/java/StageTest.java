import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The tutorial, the stages and the stage flow, played from the title (J03, J05, J18, J19). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // stage 1 first: the offer after it needs the other stages locked
public class StageTest {
    private static final Set<Integer> seen = ConcurrentHashMap.newKeySet();
    private GameScreen g;

    /** Leaves any level through the pause menu and opens the start submenu (105). */
    @Before
    public void toStartMenu() {
        GameConfig.paid = false;
        Phone.start();
        g = Phone.leaveLevel();
        if (GameScreen.gameState == 106) {
            Phone.tap(Phone.SOFT2);
        } else {
            Phone.toTitle();
            Phone.choose(g.itemMenu, 1);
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
        seen.clear();
    }

    /** Beats the enemies one by one with the game's own damage rule, as hits would; returns how many. */
    private int beatEnemies() {
        int n = 0;
        for (int i = 1; i < GameScreen.actors.length; i++) {
            Actor a = GameScreen.actors[i];
            if (a != null && a.camp == 0 && a.category < 100 && a.hp > 0) {
                g.damageUnit(a, a.hp, 0);
                int slot = i;
                Phone.waitFor(() -> GameScreen.actors[slot] != a, "the beaten enemy to go");
                n++;
            }
        }
        return n;
    }

    @Test
    public void stageOneLoadsPlaysItsScenesAndWhenWonOffersTheOtherStagesThenReturnsToTheTitle() {
        Phone.choose(g.bottomPanel, 0);
        Phone.choose(g.chapterMenu, 0);
        Phone.playOn();
        for (int s : new int[]{13, 12, 14, 15}) {
            assertTrue("state " + s + " not shown", seen.contains(s));
        }
        assertEquals("/s1.pak", g.hintText);
        assertEquals(3, beatEnemies());
        Phone.waitFor(() -> {
            if (GameScreen.gameState == 12) {
                Phone.tap(Phone.FIRE);
            }
            return GameScreen.gameState == 110;
        }, "the offer after the win");
        assertEquals(127, g.cheatLevel);
        Phone.choose(g.cheatMenu, 0);
        assertEquals(110, GameScreen.gameState);
        assertEquals(0, GameScreen.stageUnlocked[1]);
        Phone.tap(Phone.SOFT2);
        Phone.waitFor(() -> GameScreen.gameState == 103 || GameScreen.gameState == 106, "the return to the title");
    }

    @Test
    public void unlockedStagesTwoToFourLoadWithTheirEscortAndBoss() {
        GameConfig.paid = true;
        Phone.choose(g.bottomPanel, 0);
        Phone.choose(g.chapterMenu, 1);
        Phone.choose(g.cheatMenu, 0);
        assertEquals(106, GameScreen.gameState);
        String[] packs = {"/s2.pak", "/s3.pak", "/s4.pak"};
        for (int k = 1; k <= 3; k++) {
            Phone.choose(g.chapterMenu, k);
            Phone.playOn();
            assertEquals(packs[k - 1], g.hintText);
            if (k == 1) {
                assertEquals(2, GameScreen.actors[g.allyIndex].camp);
            }
            if (k < 3) {
                Phone.tap(Phone.SOFT1);
                Phone.choose(g.mainMenu, 3);
                Phone.waitState(106);
            }
        }
        Actor boss = GameScreen.actors[g.headNpcSlot];
        assertNotNull(boss);
        assertEquals(23, boss.kind);
    }
}
