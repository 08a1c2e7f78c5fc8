import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The more-games screens, started with two links and one entry without a link in setting 5:
 * paging with 4 and 6, the message of the entry without a link, opening a link and coming back.
 */
public class MoreGamesTest {

    /** The URLs the phone was asked to open (MicroEmulator reports them as messages). */
    private static final Vector opened = new Vector();

    @BeforeClass
    public static void startGame() throws Exception {
        // Registered before the start, so no message from the run is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                opened.addElement(text);
            }
        });
        // Setting 5 holds three entries split by !.!, the last without a URL; DCHOC-2 ends up as
        // car= in the links.
        GameHarness.start("DCHOC-2: demo",
            "DCHOC-5: http://one.example/get?g=1!.!http://two.example/get?g=2!.!nolink");
        assertTrue(GameHarness.waitForScreen(16, 30000));
    }

    private static boolean shown(int item) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("isAllowed", Object[].class, int.class, int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, GameHarness.context(), 16, item)).booleanValue();
    }

    private static void waitForPage(int index) throws Exception {
        // Up to 1 s, 50 waits of 20 ms, for the shown entry to change.
        for (int i = 0; i < 50 && (AdRequester.activeGroup == null || AdRequester.pendingIndex != index); i++) {
            Thread.sleep(20);
        }
        assertEquals(index, AdRequester.pendingIndex);
    }

    @Test
    public void linksArePagedOpenedAndTheVisitIsKept() throws Exception {
        boolean[] flags = (boolean[]) GameHarness.context()[12];
        // Before any visit item 1 is shown and item 6 hidden; a visit swaps them.
        assertTrue(shown(1));
        assertFalse(shown(6));

        // the first visible item is the blinking "more games": it opens screen 20
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(20, 10000));
        assertEquals(3, AdRequester.entries.length);
        // Each link gets aid, clk, car and lng appended.
        assertEquals("http://one.example/get?g=1&aid=4&clk=0&car=demo&lng=en", AdRequester.entries[0]);
        assertEquals("nolink", AdRequester.entries[2]);
        waitForPage(0);

        // 4 wraps to the last entry; 5 on an entry without a link shows its message, back returns
        GameHarness.press(Canvas.KEY_NUM4);
        waitForPage(2);
        GameHarness.press(Canvas.KEY_NUM5);
        // -2 is the message page of the entry without a link.
        waitForPage(-2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitForPage(2);

        // 6 wraps to the first entry; 6 again and 5 open the second link
        GameHarness.press(Canvas.KEY_NUM6);
        waitForPage(0);
        GameHarness.press(Canvas.KEY_NUM6);
        waitForPage(1);
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(16, 10000));
        // Gives the emulator time to report the opened URL.
        Thread.sleep(200);
        String url = "http://two.example/get?g=2&aid=4&clk=0&car=demo&lng=en";
        assertTrue(opened.toString(), opened.toString().indexOf(url) != -1);

        // back on the main menu: the visited item 6 has the focus and the visit is saved
        Method focus = GameScreen.class.getDeclaredMethod("getFocusIndex", Object[].class);
        focus.setAccessible(true);
        assertEquals(6, focus.invoke(null, GameHarness.page()[18]));
        // flags[2] records the visit, which is saved as the settings byte 1.
        assertTrue(flags[2]);
        assertFalse(shown(1));
        assertTrue(shown(6));
        assertArrayEquals(new byte[]{1}, GameScreen.loadRecordStore("settings"));
    }
}
