import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The shipped menu resources read by the game's own readers: the screen definition (r1 entry 0),
 * the soft-key command list (r1 entry 226) and the strings (l0_0). The game is started, taken to
 * the main menu and then paused, so nothing else reads resources meanwhile.
 */
public class MenuResourcesTest {

    /**
     * Ids 0 to 16 are pages, 17 to 32 rows and 33 on links; a row's index is its id minus PAGES.
     */
    private static final int PAGES = 17, ROWS = 16, LINKS = 9;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        GameHarness.start();
        // Up to 100 waits of 200 ms; the splash and intro screens (17, 18) are moved on with 5.
        for (int i = 0; i < 100 && !GameHarness.waitForScreen(16, 200); i++) {
            if (GameHarness.screen() == 17 || GameHarness.screen() == 18) {
                GameHarness.press(Canvas.KEY_NUM5);
            }
        }
        assertTrue(GameHarness.waitForScreen(16, 1000));
        // Paused so the game reads no resources while the tests call the same readers.
        MIDletBridge.getMIDletAccess(Screen.app).pauseApp();
        Thread.sleep(200);
    }

    @Test
    public void screenDefinitionParsesAndEveryAutomaticStepLeadsOn() {
        Object[] state = new Object[19];
        // 65536 is resource r1, entry 0: the screen definition.
        GameScreen.parseData(state, 65536, new Object[13]);
        int[] counts = (int[]) state[14];
        assertEquals(PAGES, counts[2]);
        assertEquals(ROWS, counts[4]);
        assertEquals(LINKS, counts[6]);
        assertEquals(17, counts[1]);

        short[] commands = (short[]) state[7];
        // -1 marks a command that leads nowhere.
        assertEquals(-1, commands[0]);
        assertEquals(7, commands[5]);
        assertEquals(16, commands[17]);

        // splash, intro and trial screens go on with the first command of their row
        int[][] rows = (int[][]) state[0];
        int[] automatic = {17, 18, 21, 22, 26, 27};
        for (int i = 0; i < automatic.length; i++) {
            // Screen 21, for example, is rows[4].
            int[] row = rows[automatic[i] - PAGES];
            assertTrue(row.length > 0);
            assertTrue(commands[row[0]] != -1);
        }
        // both ways out of every link open a screen or a further link
        int[][] links = (int[][]) state[1];
        for (int i = 0; i < LINKS; i++) {
            assertTrue(commands[links[i][0]] != -1);
            assertTrue(commands[links[i][1]] != -1);
        }
        // game over (9) goes on through a link
        assertTrue(commands[9] >= PAGES + ROWS);
    }

    @Test
    public void mainMenuPageIsBuiltWithLabelsAndSoftKeys() throws Exception {
        // Slot 16 of page[5] is the built main menu page.
        Object[] menu = ((Object[][]) GameHarness.page()[5])[16];
        assertNotNull(menu);
        String[][] lines = (String[][]) menu[26];
        int[] kinds = (int[]) menu[14];
        // without trial and links the trial item 0 and the more-games items 1 and 6 are hidden
        int[] hidden = {0, 1, 4, 6, 7, 10};
        for (int i = 0; i < hidden.length; i++) {
            assertEquals(-1, kinds[hidden[i]]);
        }
        assertEquals("Play", lines[2][0]);
        assertEquals("Best times", lines[3][0]);
        int[] shown = {5, 8, 9, 11};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(0, kinds[shown[i]]);
            assertTrue(lines[shown[i]][0].length() > 0);
        }
        assertEquals(1, ((int[]) menu[13])[0]);

        // the soft-key commands that the code shows have their labels (DCCarrots step 4)
        Field f = GameScreen.class.getDeclaredField("properties");
        f.setAccessible(true);
        Hashtable properties = (Hashtable) f.get(null);
        int[] softKeys = {1, 2, 5, 6, 7, 9, 14};
        for (int i = 0; i < softKeys.length; i++) {
            // Labels are keyed 0x01000000 | command; key 0x03000000 | 5 maps command 5 to 2.
            String label = (String) properties.get(new Integer(0x01000000 | softKeys[i]));
            assertTrue(label != null && label.length() > 0);
        }
        assertEquals(new Integer(2), properties.get(new Integer(0x03000000 | 5)));
    }

    @Test
    public void stringsTheCodeReadsDecode() {
        int[] ids = {2, 13, 21, 23, 43, 49, 57, 58, 65, 66, 67, 68, 69, 70, 75, 76, 77, 78, 88,
            91, 92, 93, 94, 95, 96, 97, 98, 101, 102, 105, 106, 107, 108, 109, 110, 111};
        for (int i = 0; i < ids.length; i++) {
            String s = GameScreen.readStringResource(ids[i]);
            assertTrue("string " + ids[i], s != null && s.length() > 0);
        }
        // The first argument takes the place of the string's token.
        assertEquals("Launches left: 3",
            GameScreen.replaceTokens(GameScreen.readStringResource(106), new String[]{"3"}));
        // A negative id gives an empty string, not null.
        assertEquals("", GameScreen.readStringResource(-2));
    }
}
