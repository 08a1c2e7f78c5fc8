/*
 * Checks the rules of a round by driving a fresh GameScreen2 directly instead of through the
 * menus. Each test builds a round by running the loading steps 0 through 110 with tutorialStage
 * preset to 2. It then advances the round with frame(), which updates by 33 ms, renders offscreen
 * and pages past any hint. Keys are fed through onKeyEvent, with 0 and then 1 paired as press and
 * release. The state is read through reflection on GameScreen2's static fields. The game started
 * by the harness is paused once per class, so its own thread runs no frames alongside the test's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of a round on the shipped level, played through GameScreen2's own loading steps, update,
 * render and keys (the tutorial already done), while the started game itself is paused.
 */
public class GameRulesTest {

    /**
     * A new instance per test, but the round data it fills lives in static fields shared by every
     * instance.
     */
    private GameScreen2 game;
    private Graphics g;

    @BeforeClass
    public static void startAndPause() throws Exception {
        GameHarness.startPaused();
    }

    @Before
    public void loadRound() {
        game = new GameScreen2();
        game.tutorialStage = 2;
        // Inclusive bounds: 111 steps, 0 through 110, run in order.
        for (int step = 0; step <= 110; step++) {
            game.handleStep(step);
        }
        // Offscreen 176 by 220 target, so rendering runs its full code path without anything
        // reaching the display.
        g = Image.createImage(176, 220).getGraphics();
    }

    @After
    public void unload() {
        // The enemies, objects and flags are static, so without this the next test's round would
        // start on this one's leftovers.
        game.clearLevel();
    }

    /** One 33 ms frame; a hint that opens (result 4) is paged on with fire. */
    private int frame() {
        int result = game.update(33);
        game.render(g);
        if (result == 4) {
            game.onKeyEvent(Canvas.KEY_NUM5, 0);
        }
        return result;
    }

    /**
     * Only static fields can be read here (get(null)); the instance field projectileReturning is
     * read separately with the game as target.
     */
    private static Object field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void enemiesSpawnUpToTheCapAndHitOneBlowAtATimeUntilTheRoundEnds() throws Exception {
        Vector enemies = (Vector) field("enemies");
        int hits = 0;
        // At most 6000 frames, about 198 s of game time at 33 ms each; the loop stops as soon as
        // health reaches 0.
        for (int i = 0; i < 6000 && Labels.health > 0; i++) {
            int before = Labels.health;
            frame();
            // One enemy over maxEnemies is tolerated in any single frame.
            assertTrue(enemies.size() <= Labels.maxEnemies + 1);
            // The health lost during this one frame; several hits in one frame would make it
            // exceed the upper bound below.
            int blow = before - Labels.health;
            if (blow > 0) {
                // one enemy hit per update: damageRange min .. max - 1 of kind 1 or 2
                assertTrue(blow >= Labels.damageRange[1][0] && blow <= Labels.damageRange[2][1] - 1);
                hits++;
            }
        }
        assertTrue(hits > 1);
        assertTrue(Labels.health <= 0);
        assertTrue(GameScreen2.gameOver);
        for (int i = 0; i < 5; i++) {
            frame();
        }
        // the score card (state 10) closes with fire and the round reports 9
        game.onKeyEvent(Canvas.KEY_NUM5, 0);
        assertEquals(9, frame());
    }

    /** Turns the player right, puts it left of the pickup of the kind and walks it in with 6. */
    private void pickUp(int kind) throws Exception {
        // A press and one frame with the release turn the player right without moving it far
        // before it is repositioned.
        game.onKeyEvent(Canvas.KEY_NUM6, 0);
        frame();
        game.onKeyEvent(Canvas.KEY_NUM6, 1);
        Vector objects = (Vector) field("unmovedObjects");
        int[] player = (int[]) ((Object[]) field("playerData"))[4];
        for (int i = 0; i < objects.size(); i++) {
            int[] object = (int[]) ((Object[]) objects.elementAt(i))[4];
            if (object[6] == kind) {
                // Places the player 20 px left of and 8 px below the pickup; for example, a pickup
                // at (300, 120) puts the player at (280, 128), which is then walked right for 10
                // frames. If several objects share the kind, the last one in the vector is used.
                player[0] = object[0] - 20;
                player[1] = object[1] + 8;
            }
        }
        game.onKeyEvent(Canvas.KEY_NUM6, 0);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        game.onKeyEvent(Canvas.KEY_NUM6, 1);
    }

    /** One frame; every tenth the player turns to the nearest enemy with a key, as a player does. */
    private void frameFacingEnemies(int i) throws Exception {
        Vector enemies = (Vector) field("enemies");
        int[] player = (int[]) ((Object[]) field("playerData"))[4];
        int key = 0;
        int nearest = Integer.MAX_VALUE;
        // The i % 10 == 0 test sits in the loop condition, so on nine frames out of ten no enemy
        // is scanned and no key is sent.
        for (int k = 0; k < enemies.size() && i % 10 == 0; k++) {
            int[] enemy = (int[]) ((Object[]) enemies.elementAt(k))[2];
            int dx = enemy[0] - player[0];
            int dy = enemy[1] - player[1];
            if (Math.abs(dx) + Math.abs(dy) < nearest) {
                nearest = Math.abs(dx) + Math.abs(dy);
                // Picks the axis of the larger Manhattan component; for example, dx = 30 and dy =
                // -10 gives key 6, and ties such as dx = dy = 15 go to the vertical key 8.
                key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            }
        }
        if (key != 0) {
            game.onKeyEvent(key, 0);
        }
        frame();
        if (key != 0) {
            game.onKeyEvent(key, 1);
        }
    }

    private int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    @Test
    public void shieldPickupKeepsEnemiesFromHurtingUntilItRunsOut() throws Exception {
        pickUp(226);
        assertTrue(((Boolean) field("weaponTwoActive")).booleanValue());
        for (int i = 0; i < 10; i++) {
            frame();
        }
        // Health is sampled only after 10 settling frames, then must stay fixed for 300 frames
        // (about 10 s) while enemies are active.
        int health = Labels.health;
        for (int i = 0; i < 300; i++) {
            frame();
        }
        assertEquals(health, Labels.health);
        for (int i = 0; i < 100; i++) {
            frame();
        }
        // By 100 frames later the shield must have expired.
        assertFalse(((Boolean) field("weaponTwoActive")).booleanValue());
    }

    @Test
    public void weaponOneIsDrawnWhereItHitsOnTheWayOutAndBack() throws Exception {
        pickUp(228);
        assertTrue(((Boolean) field("weaponOneActive")).booleanValue());
        game.onKeyEvent(Canvas.KEY_NUM5, 0);
        // projectileReturning is an instance field, unlike the other fields read through field().
        Field returning = GameScreen2.class.getDeclaredField("projectileReturning");
        returning.setAccessible(true);
        boolean returned = false;
        for (int i = 0; i < 300 && ((Boolean) field("projectileActive")).booleanValue(); i++) {
            frame();
            returned |= returning.getBoolean(game);
            // On every frame the drawn position must equal the stored hit position, on the way out
            // as well as back.
            assertEquals(intField("projectileX"), intField("returnX"));
            assertEquals(intField("projectileY"), intField("returnY"));
        }
        assertTrue(returned);
        assertFalse(((Boolean) field("projectileActive")).booleanValue());
    }

    @Test
    public void restartTakesEveryPickupOffTheMap() throws Exception {
        Vector objects = (Vector) field("unmovedObjects");
        game.restartLevel();
        for (int i = 0; i < objects.size(); i++) {
            int kind = ((int[]) ((Object[]) objects.elementAt(i))[4])[6];
            // No object of kinds 221 through 232 inclusive may remain after the restart.
            assertTrue(kind < 221 || kind > 232);
        }
    }

    @Test
    public void everyKillDuringRageCountsForTheRageBonus() throws Exception {
        Vector enemies = (Vector) field("enemies");
        game.enableCheats();
        // Waits up to 600 frames for at least 3 enemies, so that rage has targets.
        for (int i = 0; i < 600 && enemies.size() < 3; i++) {
            frame();
        }
        int kills = intField("killCount");
        // test key 0 starts rage
        game.onKeyEvent(Canvas.KEY_NUM0, 0);
        for (int i = 0; i < 1000 && ((Boolean) field("rageMode")).booleanValue(); i++) {
            frameFacingEnemies(i);
        }
        assertTrue(intField("killCount") - kills > 1);
        // The kills made while rageMode stayed set must all be counted in rageKills.
        assertEquals(intField("killCount") - kills, intField("rageKills"));
    }

    @Test
    public void eachEnemyPlaysItsOwnHitEffectFromItsStart() throws Exception {
        Vector enemies = (Vector) field("enemies");
        IdentityHashMap hit = new IdentityHashMap();
        for (int i = 0; i < 3000 && hit.size() < 4; i++) {
            frameFacingEnemies(i);
            for (int k = 0; k < enemies.size(); k++) {
                Object[] enemy = (Object[]) enemies.elementAt(k);
                // An identity map counts each enemy record once even if records were equal; only
                // the first frame an enemy shows flag 3 is checked, and its sprite must be at
                // elapsed 0 then.
                if (((boolean[]) enemy[4])[3] && hit.put(enemy, enemy) == null) {
                    assertEquals(0, ((Sprite) enemy[1]).getElapsed());
                }
            }
        }
        assertEquals(4, hit.size());
    }

    @Test
    public void testKeyThreeKillsTheEnemyJustShot() throws Exception {
        Vector enemies = (Vector) field("enemies");
        game.enableCheats();
        IdentityHashMap health = new IdentityHashMap();
        int[] shot = null;
        for (int i = 0; i < 3000 && shot == null; i++) {
            frameFacingEnemies(i);
            for (int k = 0; k < enemies.size(); k++) {
                int[] enemy = (int[]) ((Object[]) enemies.elementAt(k))[2];
                // put returns the health seen on the previous frame, or null the first time the
                // enemy's array appears.
                Integer before = (Integer) health.put(enemy, Integer.valueOf(enemy[26]));
                // the aimed shot takes 35 to 44 points, an attack 3
                if (before != null && before.intValue() - enemy[26] >= 35 && enemy[26] > 0) {
                    // For example, a drop from 80 to 42 (38 points) with the enemy still alive
                    // qualifies; a drop of 3 never does.
                    shot = enemy;
                }
            }
        }
        assertTrue(shot != null);
        game.onKeyEvent(Canvas.KEY_NUM3, 0);
        assertEquals(2, shot[4]);
    }
}
