import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The trial gate, started with a buy link (setting 10), a trial time (11) and two launches (12):
 * the notice with the launches left, the buy item of the main menu, the expired screen of a later
 * launch, a gate without a link, and buying, which hands the link to the phone and ends the game.
 * The tests run in name order; the last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {

    private static final String LINK = "http://buy.example/full";

    /** What MicroEmulator reports, among it the URLs the game asks the phone to open. */
    private static final Vector messages = new Vector();

    @BeforeClass
    public static void startToTheNotice() throws Exception {
        // The listener is added before the start, so anything reported during the start is kept
        // too.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        // Settings are passed as manifest lines; screen 21 is the trial notice, reached within at
        // most 100 waits of 200 ms, about 20 s.
        GameHarness.start("DCHOC-10: " + LINK, "DCHOC-11: 600", "DCHOC-12: 2");
        for (int i = 0; i < 100 && !GameHarness.waitForScreen(21, 200); i++) {
            // Screens 17 and 18 come before the notice and only go on with key 5.
            if (GameHarness.screen() == 17 || GameHarness.screen() == 18) {
                GameHarness.press(Canvas.KEY_NUM5);
            }
        }
    }

    /** The text a trial screen shows, its lines joined with spaces. */
    private static String text(Object[] screen) {
        return String.join(" ", ((String[][]) screen[26])[1]);
    }

    /** The screen the running gate shows, once its first tick has put it up. */
    private static Object[] shown(TrialScreen trial) throws Exception {
        // This waits at most 50 × 20 ms, about 1 s, and returns null if no screen came up.
        for (int i = 0; i < 50 && trial.currentScreen == null; i++) {
            Thread.sleep(20);
        }
        return trial.currentScreen;
    }

    /** A later launch as the start makes it: a new gate, counted in "pc", its first screen shown. */
    private static TrialScreen nextLaunch() {
        TrialScreen trial = new TrialScreen();
        // The key must be taken, and the first tick must return 0 and put up the gate's first
        // screen.
        assertTrue(trial.handleKey(2));
        assertEquals(0, trial.tick(0));
        return trial;
    }

    @Test
    public void a_noticeShowsTheLaunchesLeftAndTheMenuOffersBuying() throws Exception {
        assertTrue(GameHarness.waitForScreen(21, 1000));
        TrialScreen trial = (TrialScreen) GameHarness.context()[0];
        assertEquals("This is a trial version. Launches left: 2", text(shown(trial)));
        assertArrayEquals(new byte[]{1}, GameScreen.loadRecordStore("pc"));
        // setting 11 is read in seconds (nothing in the game uses it further)
        assertEquals(600000, trial.timeoutMillis);

        // OK goes on to the main menu, whose first item is "buy"
        assertEquals(1, GameHarness.softKey(0));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 10000));
        Object[] menu = ((Object[][]) GameHarness.page()[5])[16];
        assertEquals(0, ((int[]) menu[14])[0]);
        assertEquals(GameScreen.readStringResource(57), ((String[][]) menu[26])[0][0]);

        // the item opens the buy screen (23) with Buy and Back; Back returns to the menu
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(23, 10000));
        // Resource 58 keeps its line breaks as a literal backslash-n, while text() joins the lines
        // with spaces.
        assertEquals(GameScreen.readStringResource(58).replace("\\n", " "), text(shown(trial)));
        assertEquals(24, GameHarness.softKey(0));
        assertEquals(5, GameHarness.softKey(1));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 10000));
        // No link has been opened yet, because Back leaves the buy screen without buying.
        assertTrue(messages.isEmpty());
    }

    @Test
    public void b_pastTheLaunchLimitTheGateShowsTheExpiredScreen() {
        // launch 2 of 2 still shows the notice, with one launch left
        TrialScreen second = nextLaunch();
        assertEquals(0, second.screenIndex);
        assertEquals("This is a trial version. Launches left: 1", text(second.currentScreen));
        // launch 3 shows the expired screen: buy (24) or quit (6), nothing goes on to the game
        TrialScreen third = nextLaunch();
        // The start counted launch 1, and each nextLaunch call adds one, so the counts depend on
        // the name order of the tests.
        assertArrayEquals(new byte[]{3}, GameScreen.loadRecordStore("pc"));
        assertEquals(1, third.screenIndex);
        assertEquals("The trial has ended. Buy the full version now?", text(third.currentScreen));
        assertArrayEquals(new int[]{24, 6}, (int[]) third.currentScreen[13]);
        // The expired screen alone leaves this false; only buying sets it, as test d checks.
        assertFalse(third.expired);
    }

    @Test
    public void c_nolinkKeepsTheGateWithoutTheBuyCommand() throws Exception {
        Field f = GameScreen.class.getDeclaredField("stringTable");
        f.setAccessible(true);
        String[] settings = (String[]) f.get(null);
        // Setting 10 sits at index 9. The finally block puts the link back, because test d needs
        // it.
        settings[9] = "nolink";
        try {
            // This is launch 4, still counted, so the expired screen is shown without a buy key.
            TrialScreen expired = nextLaunch();
            assertTrue(expired.enabled);
            assertEquals(4, expired.getRequiredVersion());
            assertEquals("The trial has ended. " + GameScreen.readStringResource(110), text(expired.currentScreen));
            assertArrayEquals(new int[]{-1, 6}, (int[]) expired.currentScreen[13]);
        } finally {
            settings[9] = LINK;
        }
    }

    @Test
    public void d_buyHandsTheLinkToThePhoneAndEndsTheGame() throws Exception {
        // This relies on test a leaving the main menu up.
        assertTrue(GameHarness.waitForScreen(16, 1000));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(23, 10000));
        shown((TrialScreen) GameHarness.context()[0]);
        assertEquals(24, GameHarness.softKey(0));
        // pressed only: the game has ended before the key comes up
        MIDletBridge.getMIDletAccess(Screen.app).getDisplayAccess().keyPressed(GameHarness.LEFT_SOFT);
        Field loop = Screen.class.getDeclaredField("loop");
        loop.setAccessible(true);
        ((Thread) loop.get(Screen.app)).join(5000);
        assertFalse(((Thread) loop.get(Screen.app)).isAlive());
        assertTrue(((TrialScreen) GameHarness.context()[0]).expired);
        assertNotSame(Screen.app, MIDletBridge.getCurrentMIDlet());
        // This gives the report of the opened link time to reach the listener.
        Thread.sleep(200);
        assertTrue(messages.toString(), messages.toString().indexOf(LINK) != -1);
    }
}
