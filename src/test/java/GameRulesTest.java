import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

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
        for (int step = 0; step <= 110; step++) {
            game.handleStep(step);
        }
        g = Image.createImage(176, 220).getGraphics();
    }

    @After
    public void unload() {
        game.clearLevel();
    }

    /** One 33 ms frame; a hint that opens (result 4) is paged on with fire. */
    private int frame() {
        int result = game.update(33);
        game.render(g);
        if (result == 4) {
            game.onKeyEvent(53, 0);
        }
        return result;
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void enemiesSpawnUpToTheCapAndHitOneBlowAtATimeUntilTheRoundEnds() throws Exception {
        Vector enemies = (Vector) field("enemies");
        int hits = 0;
        for (int i = 0; i < 6000 && Labels.health > 0; i++) {
            int before = Labels.health;
            frame();
            assertTrue(enemies.size() <= Labels.maxEnemies + 1);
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
        game.onKeyEvent(53, 0);
        assertEquals(9, frame());
    }

    @Test
    public void shieldPickupKeepsEnemiesFromHurtingUntilItRunsOut() throws Exception {
        Vector objects = (Vector) field("unmovedObjects");
        int[] player = (int[]) ((Object[]) field("playerData"))[4];
        for (int i = 0; i < objects.size(); i++) {
            int[] object = (int[]) ((Object[]) objects.elementAt(i))[4];
            if (object[6] == 226) {
                player[0] = object[0] - 20;
                player[1] = object[1] + 8;
            }
        }
        game.onKeyEvent(54, 0);
        for (int i = 0; i < 10; i++) {
            frame();
        }
        game.onKeyEvent(54, 1);
        assertTrue(((Boolean) field("weaponTwoActive")).booleanValue());
        for (int i = 0; i < 10; i++) {
            frame();
        }
        int health = Labels.health;
        for (int i = 0; i < 300; i++) {
            frame();
        }
        assertEquals(health, Labels.health);
        for (int i = 0; i < 100; i++) {
            frame();
        }
        assertFalse(((Boolean) field("weaponTwoActive")).booleanValue());
    }
}
