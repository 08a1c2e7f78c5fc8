import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A round played from the main menu with keys as a player presses them: the tutorial's hints at
 * the start of the first round, walking, the enemies and the auto-aim, the score card at game over
 * and the best-times table after it, then a second round. The tests run in name order, each
 * going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    /**
     * This lets waitFor poll checks that read fields by reflection and so throw checked
     * exceptions.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitForScreen(16, 30000));
    }

    private static Object field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // GameScreen2 fields are read on the running game's instance in context slot 4; the fields
        // of the other classes are static, so the null receiver is ignored.
        return f.get(c == GameScreen2.class ? GameHarness.context()[4] : null);
    }

    private static int state() throws Exception {
        return ((Integer) field(GameScreen2.class, "state")).intValue();
    }

    private static int[] player() throws Exception {
        return (int[]) ((Object[]) field(GameScreen2.class, "playerData"))[4];
    }

    private static Vector enemies() throws Exception {
        return (Vector) field(GameScreen2.class, "enemies");
    }

    private static int scrollX() throws Exception {
        return ((Integer) field(GameScreen2.class, "scrollXStatic")).intValue();
    }

    private static int scrollOffset() throws Exception {
        return ((Integer) field(DialogScript.class, "scrollOffset")).intValue();
    }

    private static boolean waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline test, so a check that passes late still returns true;
        // it polls every 20 ms.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Skips an open hint with its soft key and waits until play goes on. */
    private static void skipHint() throws Exception {
        // Only a hint whose right soft key reads 14 is skipped, so other state-5 dialogs stay
        // open.
        if (state() == 5 && GameHarness.softKey(1) == 14) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
            waitFor(() -> state() == 0, 5000);
        }
    }

    /** One step towards x, y: the key of the longer way, or of the other way when blocked. */
    private static void stepTowards(int x, int y) throws Exception {
        int dx = x - player()[0], dy = y - player()[1];
        int[] before = player().clone();
        boolean across = Math.abs(dx) > Math.abs(dy);
        // At most two holds of 60 ms. The longer axis goes first, and the other axis only if the
        // player did not move. A tie takes the vertical key, and with dx and dy both 0 it still
        // presses 2.
        for (int i = 0; i < 2 && before[0] == player()[0] && before[1] == player()[1]; i++, across = !across) {
            GameHarness.hold(across ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2), 60);
        }
    }

    @Test
    public void a_hintsOfTheFirstRoundPageScrollAndSkip() throws Exception {
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(24, 20000));
        // the intro hint (event 99, text 67) stops the round at its start; its soft key is skip
        assertTrue(waitFor(() -> state() == 5, 5000));
        assertEquals(99, DialogScript.getLastEventId());
        assertEquals(14, GameHarness.softKey(1));
        String[] lines = ((String[][]) field(DialogScript.class, "wrappedLines"))[0];
        assertTrue(lines.length == 3 && GameScreen.readStringResource(67).startsWith(lines[0]));

        // 8 and 2 scroll one line; 5 pages to the last two lines, then closes the hint
        GameHarness.press(Canvas.KEY_NUM8);
        assertEquals(1, scrollOffset());
        GameHarness.press(Canvas.KEY_NUM2);
        assertEquals(0, scrollOffset());
        GameHarness.press(Canvas.KEY_NUM5);
        assertEquals(1, scrollOffset());
        assertEquals(5, state());
        GameHarness.press(Canvas.KEY_NUM5);
        // the camera pans to the person to rescue, where hint 999 opens; its soft key skips it
        assertTrue(waitFor(() -> state() == 2, 2000));
        assertTrue(waitFor(() -> state() == 5, 5000));
        assertEquals(999, DialogScript.getLastEventId());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(waitFor(() -> state() == 0, 5000));
        assertEquals(9, GameHarness.softKey(1));

        // while nobody is rescued, hint 999 comes back after 5 seconds
        long shown = System.currentTimeMillis();
        assertTrue(waitFor(() -> state() == 5, 8000));
        assertEquals(999, DialogScript.getLastEventId());
        // Asserts more than 4 s, a second under the 5 s repeat, since polling and the hint's
        // closing add delay.
        assertTrue(System.currentTimeMillis() - shown > 4000);
        skipHint();
        assertEquals(0, state());
    }

    @Test
    public void b_playerWalksAndShootsWhileEnemiesAttack() throws Exception {
        assertEquals(24, GameHarness.screen());
        // each number key walks its way; the map scrolls with the player
        int[] keys = {Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM2};
        int[][] ways = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (int i = 0; i < keys.length; i++) {
            skipHint();
            int[] before = player().clone();
            int scroll = scrollX();
            GameHarness.hold(keys[i], 150);
            // (the first step after a turn still goes the old way: the update moves before it turns)
            int along = (player()[0] - before[0]) * ways[i][0] + (player()[1] - before[1]) * ways[i][1];
            int across = Math.abs((player()[0] - before[0]) * ways[i][1] + (player()[1] - before[1]) * ways[i][0]);
            assertTrue(along > 6 && across <= 6);
            if (i == 0) {
                // Walking right shifts the map left, so scrollX falls.
                assertTrue(scrollX() < scroll);
            }
        }
        assertEquals(0, enemies().size());

        // rescuing the person starts the enemies; they come on and attack
        Vector objects = (Vector) field(GameScreen2.class, "unmovedObjects");
        int[] rescue = null;
        for (int i = 0; i < objects.size(); i++) {
            int[] object = (int[]) ((Object[]) objects.elementAt(i))[4];
            if (object[6] == 1) {
                rescue = object;
            }
        }
        assertNotNull(rescue);
        // Up to 100 steps, skipping hints, until rescuedCount leaves 0.
        for (int i = 0; i < 100 && ((Integer) field(GameScreen2.class, "rescuedCount")).intValue() == 0; i++) {
            skipHint();
            stepTowards(rescue[0] + 8, rescue[1] + 12);
        }
        assertEquals(1, ((GameScreen2) GameHarness.context()[4]).tutorialStage);
        assertTrue(waitFor(() -> enemies().size() > 0, 3000));

        // the player shoots the nearest enemy in the way it faces: turn towards one until kills
        for (int i = 0; i < 300 && (((Integer) field(GameScreen2.class, "killCount")).intValue() == 0
            || Labels.health == Labels.maxHealth); i++) {
            skipHint();
            Vector enemies = enemies();
            // There are never more enemies than maxEnemies plus one.
            assertTrue(enemies.size() <= Labels.maxEnemies + 1);
            int[] nearest = null;
            for (int k = 0; k < enemies.size(); k++) {
                int[] enemy = (int[]) ((Object[]) enemies.elementAt(k))[2];
                if (nearest == null || Math.abs(enemy[0] - player()[0]) + Math.abs(enemy[1] - player()[1])
                    < Math.abs(nearest[0] - player()[0]) + Math.abs(nearest[1] - player()[1])) {
                    nearest = enemy;
                }
            }
            if (nearest != null && i % 10 == 0) {
                stepTowards(nearest[0], nearest[1]);
            }
            Thread.sleep(100);
        }
        assertTrue(((Integer) field(GameScreen2.class, "killCount")).intValue() > 0);
        assertTrue(Labels.health < Labels.maxHealth);
        assertEquals(2, ((GameScreen2) GameHarness.context()[4]).tutorialStage);
    }

    @Test
    public void c_gameOverShowsTheScoreCardAndTheTimeGoesIntoBestTimes() throws Exception {
        // shortened: the enemies take the last 30 points
        Labels.health = 30;
        assertTrue(waitFor(() -> {
            // Hints are skipped inside the check so they cannot stall the round.
            skipHint();
            return state() == 10;
        }, 60000));
        assertTrue(Labels.health <= 0);
        String time = GameScreen2.savedTime;
        assertTrue(time.matches("0:[0-5][0-9]:[0-5][0-9]") && !time.equals("0:00:00"));
        // the card's lines: title, kills, time, score and rescued, each under its label
        String[][] card = (String[][]) ((Object[]) field(GameScreen2.class, "scoreboard"))[26];
        assertEquals(GameScreen.readStringResource(75), card[1][0]);
        assertEquals("" + field(GameScreen2.class, "killCount"), card[4][0]);
        assertEquals(time, card[7][0]);
        assertEquals("1", card[13][0]);
        assertEquals(1, GameHarness.softKey(0));

        // 5 closes the card: the best times show the round's time in the player's row
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(32, 10000));
        assertEquals(time, Labels.times[GameScreen2.playerTimeRow]);
        assertEquals(GameScreen.readStringResource(88), Labels.timeLabels[GameScreen2.playerTimeRow]);
        assertNotNull(GameScreen.loadRecordStore("gamedata"));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(16, 10000));
    }

    @Test
    public void d_aSecondRoundStartsAtOnceWithoutTheTutorial() throws Exception {
        // back from the best times the focus is on their item: 2 goes up to Play
        GameHarness.press(Canvas.KEY_NUM2);
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(24, 20000));
        // The tutorial stage reached in the first round lets the enemies come at once with no
        // hint, and health is full again after the game over.
        assertTrue(waitFor(() -> enemies().size() > 0, 5000));
        assertEquals(0, state());
        assertEquals(Labels.maxHealth, Labels.health);
        assertArrayEquals(new int[]{275, 115}, new int[]{player()[0], player()[1]});
        assertEquals(9, GameHarness.softKey(1));
    }
}
