import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The game's life as the phone drives it: the start through loading, splash and intro to the main
 * menu, interruptions (the MIDlet paused and started again, the canvas hidden by another screen),
 * and quitting. The tests run in name order on the one started game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void t1StartShowsSplashAndIntroThenTheMainMenu() throws Exception {
        GameHarness.start();
        Vector screens = new Vector();
        long end = System.currentTimeMillis() + 20000;
        // Records each new nonzero screen id while polling for the intro (18); 0 means no screen
        // yet.
        while (!GameHarness.waitForScreen(18, 20) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Integer id = new Integer(GameHarness.screen());
            if (id.intValue() != 0 && !screens.contains(id)) {
                screens.addElement(id);
            }
        }
        assertEquals("[17, 18]", screens.toString());

        // the intro is string 70 wrapped into lines (its "\n" marks break them); 5 skips its 5 s
        String[] lines = (String[]) GameHarness.context()[5];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(i > 0 ? " " : "").append(lines[i].trim());
        }
        // The resource holds a backslash and an n as break marks. The regex drops each mark with
        // its spaces, so joining the trimmed lines with single spaces gives the same text.
        assertEquals(GameScreen.readStringResource(70).replaceAll(" *\\\\n *", " "),
            text.toString());
        GameHarness.press(Canvas.KEY_NUM5);
        // The wait is 3 s, under the intro's 5 s, so reaching the menu shows that 5 skipped the
        // intro.
        assertTrue(GameHarness.waitForScreen(16, 3000));

        // the splash and intro group is released; the menu offers OK on the left soft key
        assertNull(GameHarness.context()[5]);
        assertNull(GameHarness.context()[6]);
        assertEquals(1, GameHarness.softKey(0));
    }

    @Test
    public void t2InterruptionPausesTheRoundButNotTheMenu() throws Exception {
        // on the main menu the game only comes back
        MIDletBridge.getMIDletAccess(Screen.app).pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess(Screen.app).startApp();
        Thread.sleep(300);
        assertEquals(16, GameHarness.screen());

        // in a round, a call hides the canvas: when it is shown again the pause page is up
        assertTrue(GameHarness.toRound());
        GameHarness.hold(Canvas.KEY_NUM6, 300);
        // Player x and the ground object count are kept to tell a resumed round from a reloaded
        // one.
        int[] player = (int[]) ((Object[]) field(GameScreen2.class, null, "playerData"))[4];
        int x = player[0];
        int objects = ((Vector) field(GameScreen2.class, null, "groundObjects")).size();
        Display display = Display.getDisplay(Screen.app);
        Displayable canvas = display.getCurrent();
        // Showing another Displayable hides the canvas, as an incoming call would.
        display.setCurrent(new Form("Call"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        assertTrue(GameHarness.waitForScreen(7, 3000));

        // Back resumes the same round: the level is not loaded again
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(24, 5000));
        player = (int[]) ((Object[]) field(GameScreen2.class, null, "playerData"))[4];
        assertEquals(x, player[0]);
        assertEquals(objects, ((Vector) field(GameScreen2.class, null, "groundObjects")).size());

        // Pause, Main menu, "Leave the round?" Yes: the main menu
        assertTrue(GameHarness.skipHints());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(7, 3000));
        GameHarness.choose(6);
        assertTrue(GameHarness.waitForScreen(4, 3000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 5000));
    }

    @Test
    public void t3QuitConfirmedEndsTheMidletAndItsFrameLoop() throws Exception {
        // Back on the "Quit the game?" popup keeps the game, with Quit still focused
        GameHarness.choose(11);
        assertTrue(GameHarness.waitForScreen(5, 3000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameHarness.waitForScreen(16, 3000));
        assertEquals(11, GameHarness.focus());

        GameHarness.choose(11);
        assertTrue(GameHarness.waitForScreen(5, 3000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        Thread loop = (Thread) field(Screen.class, Screen.app, "loop");
        // The frame loop has to end by itself within 5 s of Quit.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(31, GameHarness.screen());
        assertTrue(Screen.state.exitRequested);
        // The emulator no longer runs this app as its current MIDlet.
        assertNotSame(Screen.app, MIDletBridge.getCurrentMIDlet());
    }
}
