/*
 * Checks the game's saved progress by reaching private GameScreen methods and GameScreen2 fields
 * through reflection on the game the harness started. Each test writes the best-times table and
 * the player's row straight into the static fields. It then drives saving, loading, updating or
 * erasing, and compares the table and flags afterwards. Loading is tested through a fresh context
 * built by initState, so the values must come back from the "gamedata" record and not from memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saved data in the running game: the "gamedata" record written by saveGameData and read back by
 * the start-up (initState), the best-times table and erasing progress.
 */
public class SavedDataTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitForScreen(16, 30000));
    }

    /**
     * Takes the first declared GameScreen method with this name, whatever its parameters, and
     * invokes it as static with arg as its sole argument; a name with no match throws
     * NoSuchMethodException.
     */
    private static Object call(String name, Object arg) throws Exception {
        Method[] methods = GameScreen.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The field is made accessible; callers pass null for a static field or a GameScreen2 instance
     * for an instance field.
     */
    private static Field field(String name) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Replaces the best-times table as a whole, so each test starts from known rows whatever
     * earlier tests left behind.
     */
    private static void table(String[] times, String[] names, int playerRow) {
        Labels.times = times;
        Labels.timeLabels = names;
        GameScreen2.playerTimeRow = playerRow;
    }

    /** A start-up as the game does it: a new context, read from the record stores. */
    private static GameScreen2 startUp() {
        // initState fills the thirteen slots, and slot 4 holds the GameScreen2 it loaded.
        Object[] context = new Object[13];
        GameScreen.initState(context, null, GameScreen.headingStyle, GameScreen.textStyle);
        return (GameScreen2) context[4];
    }

    @Test
    public void gameDataIsReadBackAsWritten() throws Exception {
        Object[] context = GameHarness.context();
        GameScreen2 game = (GameScreen2) context[4];
        table(new String[]{"0:09:00", "0:05:00", "0:00:00"}, new String[]{"A", "B", "You"}, 2);
        GameScreen2.savedTime = "0:07:30";
        Labels.selectedTime = 3;
        Labels.timesDirty = true;
        game.tutorialStage = 2;
        field("rageHintShown").set(null, Boolean.TRUE);
        ((boolean[]) field("weaponHintShown").get(game))[4] = true;
        // With the running game's context this writes the record that startUp reads back below.
        call("saveGameData", context);

        byte[] record = GameScreen.loadRecordStore("gamedata");
        assertEquals(0, record[0]);
        // A fixed 26 bytes plus one byte per character of the saved time: 26 + 7 = 33.
        assertEquals(26 + "0:07:30".length(), record.length);

        // These three are cleared before loading, so finding them set again proves they came from
        // the record.
        Labels.selectedTime = 0;
        Labels.timesDirty = false;
        field("rageHintShown").set(null, Boolean.FALSE);
        GameScreen2 loaded = startUp();
        assertEquals(3, Labels.selectedTime);
        assertTrue(Labels.timesDirty);
        assertEquals(2, loaded.tutorialStage);
        assertEquals(Boolean.TRUE, field("rageHintShown").get(null));
        assertTrue(((boolean[]) field("weaponHintShown").get(loaded))[4]);
        // the saved best time takes its rank in the table
        assertArrayEquals(new String[]{"0:09:00", "0:07:30", "0:05:00"}, Labels.times);
        // The player's old row (0:00:00) is dropped and 0:07:30 fits between 0:09:00 and 0:05:00,
        // so row 1 gets the player's label, string 88.
        assertArrayEquals(new String[]{"A", GameScreen.readStringResource(88), "B"}, Labels.timeLabels);
        assertEquals(1, GameScreen2.playerTimeRow);
    }

    @Test
    public void aShortRecordErasesTheProgress() throws Exception {
        // Three bytes is shorter than the 26 fixed bytes a full record holds.
        GameScreen.saveRecordStore("gamedata", new byte[]{0, 0, 0}, 1);
        table(new String[]{"0:04:00", "0:02:00", "0:01:00"}, new String[]{"You", "B", "C"}, 0);
        GameScreen2.savedTime = "0:04:00";
        GameScreen2 loaded = startUp();
        assertNull(GameScreen.loadRecordStore("gamedata"));
        assertEquals(0, loaded.tutorialStage);
        assertEquals("0:00:00", GameScreen2.savedTime);
        // The player's row 0 (0:04:00) is removed, the other rows move up, and 0:00:00 fills the
        // last row, which becomes the player's.
        assertArrayEquals(new String[]{"0:02:00", "0:01:00", "0:00:00"}, Labels.times);
        assertEquals(2, GameScreen2.playerTimeRow);
    }

    @Test
    public void aLongerTimeMovesThePlayersRowUp() throws Exception {
        // "H:MM:SS" with one hour digit
        assertEquals(Long.valueOf(3723000L), call("parseTime", "1:02:03"));
        assertEquals(Long.valueOf(0L), call("parseTime", "00:00:00"));

        table(new String[]{"0:09:00", "0:05:00", "0:03:00", "0:01:00"}, new String[]{"A", "B", "C", "You"}, 3);
        GameScreen2.savedTime = "0:04:00";
        // The player's row 3 (0:01:00) goes, 0:04:00 lands below 0:05:00 at row 2, and C moves
        // down to row 3.
        call("updateRecords", GameHarness.context());
        assertArrayEquals(new String[]{"0:09:00", "0:05:00", "0:04:00", "0:03:00"}, Labels.times);
        assertEquals("C", Labels.timeLabels[3]);
        assertEquals(2, GameScreen2.playerTimeRow);

        // a shorter round leaves the table as it is
        GameScreen2.savedTime = "0:02:00";
        // 0:02:00 is shorter than the player's 0:04:00 now in row 2, so no row moves.
        call("updateRecords", GameHarness.context());
        assertArrayEquals(new String[]{"0:09:00", "0:05:00", "0:04:00", "0:03:00"}, Labels.times);
        assertEquals(2, GameScreen2.playerTimeRow);
    }

    @Test
    public void eraseCommandClearsTheProgress() throws Exception {
        Object[] context = GameHarness.context();
        GameScreen2 game = (GameScreen2) context[4];
        table(new String[]{"0:09:00", "0:06:00", "0:03:00"}, new String[]{"A", "You", "C"}, 1);
        GameScreen2.savedTime = "0:06:00";
        game.tutorialStage = 2;
        field("pickupHintShown").set(null, Boolean.TRUE);
        call("saveGameData", context);

        Method command = GameScreen.class.getDeclaredMethod("handleCommand", Object[].class, int.class);
        command.setAccessible(true);
        // Command 12 runs on the harness's page as a menu choice would; besides the record and
        // flags, it drops the player's row 0:06:00 and appends 0:00:00 as the new player row 2.
        command.invoke(null, GameHarness.page(), 12);
        assertNull(GameScreen.loadRecordStore("gamedata"));
        assertEquals(0, game.tutorialStage);
        assertEquals(Boolean.FALSE, field("pickupHintShown").get(null));
        assertArrayEquals(new String[]{"0:09:00", "0:03:00", "0:00:00"}, Labels.times);
        assertEquals(2, GameScreen2.playerTimeRow);
        assertTrue(GameHarness.waitForScreen(16, 10000));
    }
}
