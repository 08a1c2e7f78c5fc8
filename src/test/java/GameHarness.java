import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM through its own start (DCCarrots in MicroEmulator,
 * headless, record stores in memory) and drives it with key presses as the phone would deliver them.
 * Each test class runs in a JVM of its own (see the pom), so it may start with its own descriptor.
 */
final class GameHarness {

    /**
     * Key codes sent for the left and right soft keys; they are negative, apart from the positive
     * Canvas digit codes.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    private GameHarness() {
    }

    /** Starts the game with the given descriptor properties ("DCHOC-5: ..." lines), or none. */
    static synchronized void start(String... jadLines) throws Exception {
        // Only the first call in a JVM starts the emulator; later calls return at once and their
        // jadLines are ignored.
        if (started) {
            return;
        }
        started = true;
        // With no descriptor lines, DCCarrots starts with record stores in memory, so no settings
        // outlive the JVM.
        String[] args = {"--usesystemclassloader", "--rms", "memory", "DCCarrots"};
        if (jadLines.length > 0) {
            File jad = File.createTempFile("game", ".jad");
            // The emulator is handed this path, so the file is kept until the JVM exits.
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            for (String line : jadLines) {
                out.write(line + "\n");
            }
            out.close();
            args = new String[]{"--usesystemclassloader", "--rms", "memory", "DCCarrots",
                "--propertiesjad", jad.getAbsolutePath()};
        }
        Headless.main(args);
    }

    /**
     * Starts the game, lets it build its screens, then pauses it through the host, so that a test
     * can call the game's code with nothing else drawing or playing at the same time.
     */
    static void startPaused() throws Exception {
        start();
        long end = System.currentTimeMillis() + 20000;
        while (page() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // page() turns non-null before every screen is built; the extra second lets that finish
        // before the pause.
        Thread.sleep(1000);
        // Pausing through the host stops the game's own loop from drawing or playing while a test
        // calls its code.
        MIDletBridge.getMIDletAccess(Screen.app).pauseApp();
        Thread.sleep(200);
    }

    /** The screen entered last (GameScreen.activeScreen). */
    static int screen() throws Exception {
        return staticInt(GameScreen.class, "activeScreen");
    }

    /** Waits until the screen is entered; false after timeoutMs. */
    static boolean waitForScreen(int id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The screen id is set on entry while the change may still run, so both must hold.
            if (screen() == id && !transitioning()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** true while the menu engine loads or changes screens. */
    static boolean transitioning() throws Exception {
        Object[] page = page();
        // A missing page counts as transitioning; otherwise word 13 of page[14] is nonzero during
        // a change.
        return page == null || ((int[]) page[14])[13] != 0;
    }

    /** The screen state built by DCCarrots (its activeScene). */
    static Object[] page() throws Exception {
        // Null until DCCarrots exists, so callers can poll from the start.
        if (Screen.app == null) {
            return null;
        }
        Field f = DCCarrots.class.getDeclaredField("activeScene");
        f.setAccessible(true);
        return (Object[]) f.get(Screen.app);
    }

    /** The context record of the screens (page[16]). */
    static Object[] context() throws Exception {
        return (Object[]) page()[16];
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 60);
    }

    /** Holds a key down for ms (as a player walks), then lets a few frames run. */
    static void hold(int keyCode, int ms) throws Exception {
        // the display that got the press gets the release, also when the key ended the MIDlet
        DisplayAccess display = MIDletBridge.getMIDletAccess(Screen.app).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        // The 120 ms after the release let frames run before the caller reads any state.
        Thread.sleep(120);
    }

    /** Presses the keys of a number such as "9662" in turn. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The digit codes are consecutive: '7' gives KEY_NUM0 + 7, which is KEY_NUM7.
            press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    /** The focused item of the current page, -1 when the screen has no page or no focus. */
    static int focus() throws Exception {
        Object[] frame = (Object[]) page()[18];
        return frame == null ? -1 : ((int[]) frame[28])[45];
    }

    /** Moves the focus down with 8 to the item and selects it with 5. */
    static void choose(int item) throws Exception {
        // At most 12 presses; if the item never takes the focus, 5 still selects whatever has it.
        for (int i = 0; i < 12 && focus() != item; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    /** From the main menu into a round (Play), past its opening hints. */
    static boolean toRound() throws Exception {
        // Item 2 is Play on the main menu, and screen 24 is the round.
        choose(2);
        return waitForScreen(24, 20000) && skipHints();
    }

    /** Presses Skip on the round's hints until the Pause soft key shows; false after 20 s. */
    static boolean skipHints() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (softKey(1) != 9 && System.currentTimeMillis() < end) {
            // Skip (14) is pressed only while it shows, so no other right soft-key command is
            // sent.
            if (softKey(1) == 14) {
                press(RIGHT_SOFT);
            }
            Thread.sleep(50);
        }
        return softKey(1) == 9;
    }

    /** The command shown on the left (0) or right (1) soft key, -1 when none. */
    static int softKey(int side) throws Exception {
        return staticInt(GameScreen.class, side == 0 ? "leftSlot" : "rightSlot");
    }

    static int staticInt(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver reads a static field; an instance field would throw.
        return f.getInt(null);
    }
}
