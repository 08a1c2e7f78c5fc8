import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus used with the phone's keys: moving the focus, selecting with 5 or the left soft key,
 * going back with the right soft key, the help pages, the options and the pause page of a round.
 * The tests run in name order on one started game, each starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // Returns at once if this JVM already started the game; all tests here share that one
        // game.
        GameHarness.start();
        // Up to 30 s to reach the main menu, screen 16.
        assertTrue(GameHarness.waitForScreen(16, 30000));
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int playerX() throws Exception {
        return ((int[]) ((Object[]) field("playerData"))[4])[0];
    }

    @Test
    public void t1KeysMoveTheFocusSelectAndGoBack() throws Exception {
        // Play, item 2, has the focus on arrival.
        assertEquals(2, GameHarness.focus());
        GameHarness.press(Canvas.KEY_NUM8);
        assertEquals(3, GameHarness.focus());
        GameHarness.press(Canvas.KEY_NUM2);
        GameHarness.press(Canvas.KEY_NUM2);
        // up from Play wraps to Quit, past the hidden items
        assertEquals(11, GameHarness.focus());
        GameHarness.press(Canvas.KEY_NUM8);
        assertEquals(2, GameHarness.focus());

        // 5 opens Help; Back (right soft key) returns with the focus on Help
        GameHarness.choose(5);
        assertTrue(GameHarness.waitForScreen(14, 3000));
        // Help shows no left soft key and Back (5) on the right.
        assertEquals(-1, GameHarness.softKey(0));
        assertEquals(5, GameHarness.softKey(1));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 3000));
        assertEquals(5, GameHarness.focus());

        // OK (left soft key) opens Options; Back returns to Options on the main menu
        GameHarness.press(Canvas.KEY_NUM8);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForScreen(2, 3000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 3000));
        assertEquals(8, GameHarness.focus());
    }

    @Test
    public void t2HelpPagesShowTheWeaponTextsAndFlipWith4And6() throws Exception {
        GameHarness.choose(5);
        assertTrue(GameHarness.waitForScreen(14, 3000));
        // While Help is open, context[7] holds the four help pages' sprites.
        assertEquals(4, ((Object[]) GameHarness.context()[7]).length);
        Object[] help = (Object[]) GameHarness.page()[18];
        for (int i = 0; i < 4; i++) {
            Object[] page = ((Object[][]) help[9])[i];
            String[] lines = ((String[][]) page[26])[7];
            StringBuffer text = new StringBuffer(lines[0]);
            for (int j = 1; j < lines.length; j++) {
                text.append(' ').append(lines[j]);
            }
            // Strings 91 to 94 mark line breaks as a backslash and n; the literal "\\\\n" is the
            // regex matching that pair.
            assertEquals(GameScreen.readStringResource(91 + i).replaceAll("\\\\n", " "), text.toString());
        }
        assertEquals(0, GameHarness.focus());
        // Help opens on page 0; 6 moves one page on, 4 one back.
        GameHarness.press(Canvas.KEY_NUM6);
        GameHarness.press(Canvas.KEY_NUM6);
        assertEquals(2, GameHarness.focus());
        GameHarness.press(Canvas.KEY_NUM4);
        assertEquals(1, GameHarness.focus());

        // leaving help frees its pages' sprites
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 3000));
        assertNull(GameHarness.context()[7]);
    }

    @Test
    public void t3OptionsShowAboutAndLeavingThemSavesTheSettings() throws Exception {
        // Deleting the store first shows that the record checked below is written on leaving
        // Options.
        RecordStore.deleteRecordStore("settings");
        GameHarness.choose(8);
        assertTrue(GameHarness.waitForScreen(2, 3000));
        // this build hides the option items 0-4: About is the one shown
        int[] kinds = (int[]) ((Object[]) GameHarness.page()[18])[14];
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, kinds[i]);
        }
        // With items 0 to 4 hidden, the focus starts on About, item 5.
        assertEquals(5, GameHarness.focus());
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(1, 3000));
        assertEquals("Full version", ((String[][]) ((Object[]) GameHarness.page()[18])[26])[0][0]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(2, 3000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 3000));
        // written again on leaving Options (the links were not visited)
        assertArrayEquals(new byte[]{0}, GameScreen.loadRecordStore("settings"));
    }

    @Test
    public void t4PauseSoftKeyOpensThePausePageAndResumeGoesOn() throws Exception {
        assertTrue(GameHarness.toRound());
        // The ground object count shows after resuming that it is the same round.
        int objects = ((Vector) field("groundObjects")).size();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(7, 3000));
        assertTrue(GameScreen2.paused);
        assertEquals(1, GameHarness.softKey(0));
        assertEquals(5, GameHarness.softKey(1));

        // Help from the pause page goes back to the pause page
        GameHarness.choose(5);
        assertTrue(GameHarness.waitForScreen(14, 3000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(7, 3000));

        // Resume (OK on the first item): the same round, and the player walks again
        GameHarness.press(Canvas.KEY_NUM2);
        assertEquals(0, GameHarness.focus());
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForScreen(24, 5000));
        assertEquals(objects, ((Vector) field("groundObjects")).size());
        // Resuming shows the round's hints again, so they are skipped before walking.
        assertTrue(GameHarness.skipHints());
        assertFalse(GameScreen2.paused);
        int x = playerX();
        // 300 ms with 6 held must move the player right.
        GameHarness.hold(Canvas.KEY_NUM6, 300);
        assertTrue(playerX() > x);
    }
}
