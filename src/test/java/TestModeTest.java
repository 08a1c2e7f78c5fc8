import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hidden test mode, started with setting 16: the keys 9 6 6 2 4 3 on the main menu show the
 * test-mode dialog and turn on the test keys of a round (7 hurts, 9 heals, 1 adds time, 0 starts
 * rage); a round then ends without saving. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestModeTest {

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        // Setting 16 is read from stringTable slot 15.
        GameHarness.start("DCHOC-16: 1");
        assertTrue(GameHarness.waitForScreen(16, 30000));
    }

    private static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object game(String name) throws Exception {
        return field(GameScreen2.class, GameHarness.context()[4], name);
    }

    private static boolean testMode() throws Exception {
        // Slot 12 holds flags, and index 3 is test mode.
        return ((boolean[]) GameHarness.context()[12])[3];
    }

    private static void waitForState(int state) throws Exception {
        // Up to 100 polls of 50 ms, so 5 s.
        for (int i = 0; i < 100 && ((Integer) game("state")).intValue() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, ((Integer) game("state")).intValue());
    }

    @Test
    public void a_keysOnTheMainMenuShowTheDialogAndTurnOnTheTestKeys() throws Exception {
        // without setting 16 the same keys do nothing
        String[] settings = (String[]) field(GameScreen.class, null, "stringTable");
        // Restored in finally so the later tests keep setting 16 even if typing fails.
        settings[15] = null;
        try {
            GameHarness.type("966243");
        } finally {
            settings[15] = "1";
        }
        assertFalse(testMode());
        // Slot 11 holds the open dialog and is null when there is none.
        assertNull(GameHarness.context()[11]);

        // a wrong key first does not matter: the last six keys count
        GameHarness.type("1966243");
        assertTrue(testMode());
        assertEquals(Boolean.TRUE, game("cheatsEnabled"));
        Object[] dialog = (Object[]) GameHarness.context()[11];
        assertEquals(GameScreen.readStringResource(23), ((String[][]) dialog[26])[0][0]);
        // the dialog goes by itself after 2 seconds; the menu stays
        Thread.sleep(2300);
        assertNull(GameHarness.context()[11]);
        assertEquals(16, GameHarness.screen());
    }

    @Test
    public void b_testKeysChangeHealthTimeAndRageAndTheRoundIsNotSaved() throws Exception {
        assertTrue(GameHarness.toRound());
        GameHarness.type("77");
        // Each 7 takes 30 health and 9 gives back 50, so health is max-60 and then max-10.
        assertEquals(Labels.maxHealth - 60, Labels.health);
        GameHarness.type("9");
        assertEquals(Labels.maxHealth - 10, Labels.health);
        int time = ((Integer) game("elapsedMs")).intValue();
        GameHarness.type("1");
        // Key 1 adds at least 6000 ms.
        assertTrue(((Integer) game("elapsedMs")).intValue() >= time + 6000);
        GameHarness.type("0");
        assertEquals(Boolean.TRUE, field(GameScreen2.class, null, "rageMode"));
        // the first rage opens its hint
        waitForState(5);
        assertEquals(3002, DialogScript.getLastEventId());
        assertTrue(GameHarness.skipHints());

        // 7 until the health is gone: the score card, then the best times; test mode saves nothing
        GameHarness.type("7777777");
        waitForState(10);
        // the card waits for the player, also while the tutorial's reminder is due (every 5 s)
        Thread.sleep(5500);
        assertEquals(10, ((Integer) game("state")).intValue());
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue(GameHarness.waitForScreen(32, 10000));
        // Test mode writes no gamedata record.
        assertNull(GameScreen.loadRecordStore("gamedata"));
    }
}
