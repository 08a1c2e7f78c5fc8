/*
 * Runs a full-screen GameCanvas whose state is all static and shared: the key callbacks only
 * record keys in small queues, and processInputEvents later hands them to the attached Screen
 * through onKey. Content comes from packed resource files that hold a size, an entry count and an
 * offset table, with strings stored as byte indexes into a character map; small saves go to
 * one-record record stores. A data-driven screen system (parseData, runStep, prepareStates,
 * runStateMachine, handleCommand) moves between screens and loads the target pages over several
 * ticks while paintScreen draws a progress bar. Each page is an Object[30] whose slot 28 holds its
 * integer layout state and slot 29 its flags. layout sizes a page, paintMenu draws it, keyAction
 * turns keys into a pending event, and advance animates the page and returns that event.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import java.util.Vector;

public final class GameScreen extends GameCanvas {



    /**
     * Receives the lifecycle calls from showNotify and hideNotify, and every key and command
     * through onKey; attachMidlet replaces it on each call.
     */
    private static Screen midlet;

    private static GameScreen canvas; // canvas everything is drawn on

    private static Graphics graphics; // graphics context used for drawing

    /**
     * Character map decoded once from entry 0 of resource file l0_0. Each byte of a string entry
     * is an index into it, so a string entry of n bytes yields n chars.
     */
    private static char[] charBuffer;

    /**
     * Full bytes of the resource file named by loadedName. Offsets in its table count from the
     * start of the file, so readEntry can index this array directly. It is replaced whenever
     * another file is loaded.
     */
    private static byte[] resourceData;

    /**
     * Height of the soft key font plus six pixels; set by initResources and returned by
     * getFontHeight.
     */
    private static int fontHeight;

    /**
     * Bold small proportional font that renderSoftKeys draws its labels in.
     */
    private static Font font;

    private static String resourcePrefix; // prefix of resource paths

    private static String loadedName; // name of the resource file currently loaded

    /**
     * The 25 configuration strings, with setting k at index k - 1; filled by initResources and
     * read through getStringSetting.
     */
    private static String[] stringTable;

    /**
     * Maps Integer keys to command data. The low bits hold the command id and the top byte picks
     * the field: 0x00 resource id, 0x01 label, 0x02 image, 0x03 priority. Filled by putResource.
     */
    private static Hashtable properties;

    /**
     * Once lockRecords sets this, saveRecordStore writes only when it is called with action 1.
     */
    private static boolean recordsLocked;

    /**
     * Command ids shown on the left and right soft keys; -1 marks an empty slot.
     */
    private static int leftSlot, rightSlot;

    /**
     * Priorities of the commands in the two slots; showSoftKey compares them to decide which
     * command keeps a slot.
     */
    private static int rightPriority, leftPriority;

    /**
     * Soft key images. When one is null, the matching label is drawn as outlined text instead.
     */
    private static Image rightImage, leftImage;
    private static String leftLabel, rightLabel;

    /**
     * Text styles as built by initTextStyle: index 0 the Font, index 1 the text and outline
     * colours, index 2 the outline flag.
     */
    public static Object[] headingStyle;

    public static Object[] textStyle;

    private static TrialScreen trialScreen;

    private static Painter painter;

    /**
     * Saved with the game data. It is compared with the number of level names to tell when the
     * last level is done.
     */
    private static int currentLevel;
    /**
     * Chooses which of the two loading paths in runStep passes its steps to
     * GameScreen2.handleStep. It is set when a level is finished and cleared again after the last
     * one.
     */
    public static boolean paintEnabled;

    /** Set when the application was interrupted; a new round clears it. */
    public static boolean interruptFlag;

    /**
     * Reset to 0 with the game data, and raised to currentLevel - 1 by command 4.
     */
    private static int frameCount;

    /**
     * Cleared when a screen reports that it has been shown again (context flag 1).
     */
    public static boolean isAutoPlay;

    /**
     * Held keys in press order. lastHeld is the index of the newest one, or -1 when no key is
     * held. The array grows when full and is never made smaller.
     */
    private static int[] heldKeys;
    private static int lastHeld;
    /**
     * Press, release and repeat queues of five entries each, each paired with the index of its
     * newest entry (-1 when empty). Events beyond five before the next processInputEvents call are
     * dropped from the queue.
     */
    private static int[] pressQueue;
    private static int lastQueuedPress;
    private static int[] releaseQueue;
    private static int lastQueuedRelease;
    private static int[] repeatQueue;
    private static int lastQueuedRepeat;
    /**
     * These flags tell processInputEvents which queues hold events. The key callbacks set them and
     * processInputEvents clears them.
     */
    private static boolean hasRepeatedEvents;

    private static boolean hasPressedEvents, hasReleasedEvents;

    // set when the canvas is shown by the game itself, so the next showNotify is skipped
    private static boolean shownByGame;

    /**
     * Six-key sequence that, typed on screen 16, sets context flag 3 and opens a dialog. It is
     * compared with the mapped key codes kept in a ring buffer.
     */
    private static int[] keySequence;
    private static int menuIndex;
    private static int[] scores;
    private static int[] bestTimes;
    private static Object[][] pages;
    private static int[][] layouts;
    private static int[][] paths;
    private static int[] position;
    private static int[] indices = new int[0];
    private static Sprite leftButton;
    private static Sprite rightButton;
    private static Sprite topElement;
    private static Sprite bottomElement;
    private static boolean hasSelection;
    private static int selectionX;
    private static int selectionY;
    private static Sprite currentElement;
    private static Sprite nextElement;
    private static int offsetX;
    private static int offsetY;
    private static Object[] menuItems;
    private static Object[] optionItems;
    private static Object[] levelItems;
    private static Object[] hudItems;
    private static Object[] popupItems;
    private static int[] timings;

    static {
        // Empty defaults. The key sequence holds number key codes, which mapGameAction passes
        // through unchanged, so they can be compared with its results.
        layouts = new int[0][];
        paths = new int[0][];
        position = new int[2];
        scores = new int[1];
        bestTimes = new int[]{Integer.MAX_VALUE};
        keySequence = new int[]{KEY_NUM9, KEY_NUM6, KEY_NUM6, KEY_NUM2, KEY_NUM4, KEY_NUM3};
        hasPressedEvents = false;
        hasReleasedEvents = false;
        hasRepeatedEvents = false;
        resourcePrefix = "";
    }

    /**
     * Marks the next showNotify as caused by the game, so that it does not call startApp again.
     * The argument is not read.
     */
    public static void showDisplay(boolean z) {
        shownByGame = true;
        Display.getDisplay(Screen.app).setCurrent(canvas);
    }

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
        super(false);
        setFullScreenMode(true);

        // Each queue starts with five slots, and every last-index starts at -1 for an empty list.
        heldKeys = new int[5];
        pressQueue = new int[5];
        releaseQueue = new int[5];
        repeatQueue = new int[5];

        lastHeld = -1;
        lastQueuedPress = -1;
        lastQueuedRelease = -1;
        lastQueuedRepeat = -1;
    }

    /**
     * Adds keycode to the held-key list, which grows by one slot whenever it is full. Separately,
     * up to five presses per frame are queued in pressQueue for processInputEvents, and any
     * further presses in the same frame are dropped from the queue.
     */
    protected final void keyPressed(int keycode) {
        // Example: with five keys held, a sixth press grows heldKeys from five to six slots and
        // stores the key at index 5.
        lastHeld++;

        if (lastHeld >= heldKeys.length) {
            int[] temp = heldKeys;
            heldKeys = new int[temp.length + 1];
            System.arraycopy(temp, 0, heldKeys, 0, temp.length);
        }

        heldKeys[lastHeld] = keycode;

        // lastQueuedPress is never more than 4 after this, so pressQueue never needs to grow.
        if (lastQueuedPress < 4) {
            pressQueue[++lastQueuedPress] = keycode;
        }

        this.hasPressedEvents = true;
    }

    /**
     * Removes every copy of keycode from the held keys, keeps the order of the rest, then queues
     * the release. Example: held [A, B, A, C] with A released gives [B, C] and lastHeld 1.
     */
    protected final void keyReleased(int keycode) {
        int skip = 0;

        // skip counts matches found up to index i + skip, so heldKeys[i] takes the next entry
        // that is not a match. Entries after lastHeld - skip are left stale but are not read.
        for (int i = 0; i <= lastHeld; i++) {
            while (i + skip <= lastHeld && heldKeys[i + skip] == keycode) {
                skip++;
            }

            if (i + skip <= lastHeld) {
                heldKeys[i] = heldKeys[i + skip];
            }

        }
        lastHeld -= skip;

        // Like presses, at most five releases wait in the queue. Later ones are dropped, but the
        // held list above is still updated.
        if (lastQueuedRelease < 4) {
            releaseQueue[++lastQueuedRelease] = keycode;
        }
        hasReleasedEvents = true;
    }

    /**
     * Queues repeats of ordinary keys. The codes -6 and -7 are the ones that processInputEvents
     * treats as the two soft keys.
     */
    protected final void keyRepeated(int keycode) {

        // soft keys are not repeated
        if (keycode != -6 && keycode != -7) {
            if (lastQueuedRepeat < 4) {
                repeatQueue[++lastQueuedRepeat] = keycode;

            }
            // The flag is set only for keys other than the soft keys, so repeats of the soft keys
            // never reach onKey.
            hasRepeatedEvents = true;

        }

    }

    /**
     * Called when the canvas becomes visible. A show requested through showDisplay only clears
     * shownByGame; any other show resumes the application through startApp.
     */
    protected final void showNotify() {

        if (shownByGame) {
            shownByGame = false;
        } else {
            try {
                // Any Throwable from startApp is swallowed, so this platform callback never
                // throws.
                midlet.startApp();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Forwards to GameCanvas, which shows the off-screen buffer.
     */
    public final void paint(Graphics graphics) {
        // the host shows the flushed buffer through paint
        super.paint(graphics);
    }

    /**
     * Pauses the application whenever the canvas is hidden. Errors are ignored.
     */
    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the string with the given id. The top 16 bits pick the resource file l0_<n> and the
     * low 16 bits the entry in it. Example: id 0x00030007 reads entry 7 of l0_3. Any exception
     * while loading yields null.
     */
    public static String readStringResource(int id) {
        String result = null;

        // -1 stands for no string, -2 for the empty string
        if (id == 0xFFFFFFFF) {
            return null;
        } else if (id == 0xFFFFFFFE) {
            return "";
        }

        int stringId, recordId;
        DataInputStream dis;
        byte[] resourceBytes;

        try {

            // read char map
            if (charBuffer == null) {
                // Loading the character map switches the loaded file to l0_0. If the requested
                // string lives in another file, that file is read again below.
                loadResourceFile("l0_0");
                byte[] resourceBytes1 = readEntry(0);
                dis = new DataInputStream(new ByteArrayInputStream(resourceBytes1));
                // Entry 0 starts with two bytes that are not part of the map. The rest is one
                // modified UTF-8 string, whose chars form charBuffer.
                dis.readByte(); // skip header byte
                dis.readByte(); // skip header byte
                result = dis.readUTF();
                dis.close();
                charBuffer = result.toCharArray();
                // Cleared so that a failure further down returns null rather than the map text.
                result = null;
            }

            // read string
            recordId = id >>> 16;
            stringId = id & 0xFFFF;
            loadResourceFile("l0_" + recordId);
            resourceBytes = readEntry(stringId);
            // Each byte is masked to 0..255 before the lookup, so bytes above 127 still index the
            // upper part of the map.
            StringBuffer buffer = new StringBuffer(resourceBytes.length);
            for (int k = 0; k < resourceBytes.length; k++) {
                buffer.append(charBuffer[resourceBytes[k] & 0xFF]);
            }

            // return string
            result = buffer.toString();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads four bytes of resourceData as a big-endian int. Example: bytes 00 00 01 02 give 258.
     */
    private static int readBigEndianInt(int offset) {
        return (((resourceData[offset] & 0xFF) << 24) | ((resourceData[offset + 1] & 0xFF) << 16)
                | ((resourceData[offset + 2] & 0xFF) << 8) | (resourceData[offset + 3] & 0xFF));
    }

    /**
     * Copies entry resId out of the loaded file. The file holds its size at byte 0, the entry
     * count at byte 4 and one offset per entry from byte 8. An entry ends where the next one
     * begins, and the last one ends at the end of the file. Example: count 3, offsets 20, 30 and
     * 45, and 60 bytes in all give entries 1 and 2 a length of 15 each.
     */
    private static byte[] readEntry(int resId) {
        int len = resourceData.length;
        int entryCount = readBigEndianInt(4);
        int entryOffset = readBigEndianInt(8 + (resId << 2));
        int entryLen;
        if (resId == entryCount - 1) {
            entryLen = len - entryOffset;
        } else {
            entryLen = readBigEndianInt(8 + (resId << 2) + 4) - entryOffset;
        }
        byte[] resourceBytes = new byte[entryLen];
        System.arraycopy(resourceData, entryOffset, resourceBytes, 0, entryLen);
        return resourceBytes;
    }

    /**
     * Reads the named resource into resourceData unless it is already the loaded file. Returns
     * false when the resource is missing or reading throws; loadedName is then left null, so the
     * next call tries again.
     */
    private static boolean loadResourceFile(String name) {
        boolean success = false;

        // quick exit if the resource file is already loaded
        if (name.equals(loadedName)) {
            success = true;
        } else {
            Screen.dirty = true;
            // load resource file; its first four bytes hold the total size
            loadedName = null;
            // Both are cleared first, so a failed load never leaves the old file registered under
            // the new name.
            resourceData = null;
            try {
                resourceData = new byte[4];
                InputStream inputStream;
                if ((inputStream = canvas.getClass().getResourceAsStream(resourcePrefix + name)) != null) {
                    // The first four bytes give the size of the whole file, including those four
                    // bytes. The new array leaves its first four bytes at zero and reads the rest
                    // at their own offsets, so the offset table still matches.
                    inputStream.read(resourceData, 0, 4);
                    int size = readBigEndianInt(0);
                    int pos = 4;
                    resourceData = new byte[size];
                    // read may return fewer bytes than asked, so the loop continues until the
                    // array is filled.
                    while (pos < size) {
                        pos += inputStream.read(resourceData, pos, size - pos);
                    }
                    inputStream.close();
                    loadedName = name;
                    success = true;
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * From now on, only saves with action 1 reach the record stores.
     */
    public static void lockRecords() {
        recordsLocked = true;
    }

    /**
     * Copies an entry from resource file r<n>. The file number is in the top 16 bits of resId and
     * the entry index in the low 16 bits; -1 gives null.
     */
    public static byte[] readResourceBytes(int resId) {
        byte[] data = null;
        if (resId != 0xFFFFFFFF) {
            int i = resId >>> 16;
            int i2 = resId & 0xFFFF;
            loadResourceFile("r" + i);
            data = readEntry(i2);
        }
        return data;
    }

    /**
     * Same lookup as readResourceBytes, but it hands ByteReader.wrap the loaded file array
     * together with the entry's offset and length, instead of a copied entry.
     */
    public static ByteReader readResourceBuffer(int resId) {
        ByteReader byteBuffer = null;
        if (resId != 0xFFFFFFFF) {
            int i = resId >>> 16;
            int i2 = resId & 0xFFFF;
            loadResourceFile("r" + i);
            int len = resourceData.length;
            int count = readBigEndianInt(4);
            int entryOffset = readBigEndianInt(8 + (i2 << 2));
            int entryLen;
            if (i2 == count - 1) {
                entryLen = len - entryOffset;
            } else {
                entryLen = readBigEndianInt(8 + (i2 << 2) + 4) - entryOffset;
            }
            byteBuffer = ByteReader.wrap(resourceData, entryOffset, entryLen);
        }
        return byteBuffer;
    }

    /**
     * Wraps a copy of the entry in a DataInputStream; -1 gives null.
     */
    public static DataInputStream openResourceStream(int resId) {
        if (resId != 0xFFFFFFFF) {
            return new DataInputStream(new ByteArrayInputStream(readResourceBytes(resId)));
        } else {
            return null;
        }
    }

    /**
     * Decodes the entry as an image. -1 gives null, and data that is not an image makes
     * createImage throw.
     */
    public static Image loadImage(int resId) {
        if (resId != 0xFFFFFFFF) {
            byte[] buf = readResourceBytes(resId);
            return Image.createImage(buf, 0, buf.length);
        }
        return null;
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    public static int getFontHeight(){
        return fontHeight;
    }

    /**
     * Loads the 25 settings, the font and the drawing context. canvas must already exist (see
     * attachMidlet), since its class finds the resources and its Graphics is kept.
     */
    public static void initResources() {
        Screen.dirty = true;

        // store translated strings from JAR resource
        stringTable = new String[25];
        try {
            InputStream is;
            if ((is = canvas.getClass().getResourceAsStream(resourcePrefix + "p")) != null) {
                DataInputStream dis = new DataInputStream(is);
                try {
                    // Resource p holds pairs of a one-byte setting number (1 to 25) and a UTF
                    // string. The loop ends at the first exception: a number out of range ends it
                    // here with the stream closed, and the end of the data ends it through the
                    // outer catch.
                    for (;;) {
                        int i = dis.readByte();
                        stringTable[(i - 1)] = dis.readUTF();
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    dis.close();
                }
            }
        } catch (Exception e) {
        }

        // overwrite with translated strings from application descriptor (JAD file)
        String descKey;
        // Application properties with the numbered prefix take precedence, so setting i can be
        // changed in the descriptor without changing the resource.
        for (int i = (1); i <= 25; i++) {
            descKey = "DCHOC-" + i;
            String descString;
            if ((descString = Screen.app.getAppProperty(descKey)) != null) {
                stringTable[i - 1] = descString;
            }
        }
        // Reads a string only to fill charBuffer and load l0_0 now; the result is dropped.
        readStringResource(2);

        properties = new Hashtable();
        // No command is on either soft key yet.
        rightSlot = leftSlot = -1;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Two pixels are added three times, so a font 14 pixels high gives 20.
        fontHeight = font.getHeight() + 2 + 2 + 2;
        graphics = canvas.getGraphics();
    }

    /**
     * Places command keycode on a soft key. keycode must have been stored with putResource, since
     * its priority is unboxed. Mode 1 forces the left slot, and modes other than 0 and 1 the right
     * one. Mode 0 chooses by priority and moves a displaced command to the other slot. Example:
     * the left slot holds priority 1 and the new command has priority 0, so the old command moves
     * right and the new one goes left.
     */
    public static void showSoftKey(int keycode, int layoutMode) {
        int selectKey = -1;
        String label = (String) properties.get(new Integer(0x01000000 | keycode));
        Image image = (Image) properties.get(new Integer(0x02000000 | keycode));
        int priority = ((Integer) properties.get(new Integer(0x03000000 | keycode))).intValue();

        // true stores the command in the left slot, false in the right one
        boolean select = true;

        // make sure select has priority over screen specific commands
        if (layoutMode == 0) {
            // Priorities 0 and 1 ask for the left slot, and the lower number wins it. A command
            // that loses goes to the right slot and replaces whatever is there.
            boolean isLeftSlot = priority == 0 || priority == 1;
            if (isLeftSlot) {
                select = true;

                if (leftSlot != -1) {
                    if (priority < leftPriority) {
                        // if this command has a higher priority than the one that
                        // is already in the left command slot we get rid of it
                        selectKey = leftSlot;
                    } else {
                        select = false;
                    }
                } else if (rightSlot != -1) {

                }
            } else {
                // Other priorities ask for the right slot. They take it when it is free, or when
                // their priority is higher than the current one, which then moves left; otherwise
                // the new command goes to the left slot.
                if (rightSlot == -1) {
                    select = false;
                } else if (priority > rightPriority) {
                    selectKey = rightSlot;
                    select = false;
                }
            }

            // swap keys if necessary
            if (selectKey != -1) {
                // Both slots are emptied before the displaced command is placed again: mode 3
                // sends it right and mode 1 sends it left. The new command is then stored in the
                // slot it won.
                clearSoftKeys();
                if (select) {
                    showSoftKey(selectKey, 3);
                } else {
                    showSoftKey(selectKey, 1);
                }
            }

        } else if (layoutMode != 1) {
            select = false;
        }

        // store command
        if (select) {
            leftSlot = keycode;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;


        } else {
            rightSlot = keycode;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
        }

    }

    /**
     * Priority stored by putResource. The id must have been registered, since the value is
     * unboxed.
     */
    private static int getPriority(int type) {
        return ((Integer) properties.get(new Integer(0x03000000 | type))).intValue();
    }

    /**
     * Maps a key code to one of the number key codes that the menus use. Number keys, '*' and '#'
     * pass through. Other keys are mapped through their game action: FIRE to '5', UP to '2', DOWN
     * to '8', LEFT to '4', RIGHT to '6', and anything else to 0.
     */
    public static int mapGameAction(int keycode) {
        // do not map number keys or '*' or '#'
        if ((keycode >= '0' && keycode <= '9') || keycode == 42 || keycode == 35) {
            return keycode;
        }

        // return the mapped value
        int gameAction = 0;

        try {
            // This one code is never passed to getGameAction. It, and any code that makes
            // getGameAction throw, maps to 0.
            if (keycode != -11111) {
                gameAction = canvas.getGameAction(keycode);
            }
        } catch (Exception e) {
        }

        if (gameAction != 0) {
            return gameAction == Canvas.FIRE ? '5'
                    : gameAction == Canvas.UP ? '2' : gameAction == Canvas.DOWN ? '8'
                    : gameAction == Canvas.LEFT ? '4' : gameAction == Canvas.RIGHT ? '6' : 0;
        } else {
            return 0;
        }
    }

    /**
     * Empties both slots. The priorities stay set, but they are only compared while a slot is
     * filled.
     */
    public static void clearSoftKeys() {
        leftSlot = -1;
        leftImage = null;
        leftLabel = null;

        rightSlot = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Draws the Screen overlay first, then the soft keys on top of it, and finally flushes the
     * off-screen buffer to the display.
     */
    public static void renderSoftKeys() {
        midlet.drawOverlay(graphics);

        int ascent, right, width, height;
        Graphics gc;

        gc = graphics;

        gc.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        width = canvas.getWidth();
        height = canvas.getHeight();


        // Soft keys sit two pixels above the bottom edge. Images stand on that line, and text
        // labels use one pixel above it as their bottom.
        int softkeyY = height - 2;

        gc.setFont(font);

        if (leftSlot != -1) {
            if (leftImage != null) {
                gc.drawImage(leftImage, 2, softkeyY - leftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
                // Drawing the label in black at the four neighbouring positions and then in white
                // at the centre gives a one-pixel outline.
                right = 0;
                ascent = softkeyY - 1;
                // black outline, then the label in white
                gc.setColor(0x000000);
                gc.drawString(leftLabel, right + 2, ascent, Graphics.LEFT | Graphics.BOTTOM);
                gc.drawString(leftLabel, right + 3, ascent - 1, Graphics.LEFT | Graphics.BOTTOM);
                gc.drawString(leftLabel, right + 4, ascent, Graphics.LEFT | Graphics.BOTTOM);
                gc.drawString(leftLabel, right + 3, ascent + 1, Graphics.LEFT | Graphics.BOTTOM);
                gc.setColor(0xFFFFFF);
                gc.drawString(leftLabel, right + 3, ascent, Graphics.LEFT | Graphics.BOTTOM);

            }
        }

        if (rightSlot != -1) {
            if (rightImage != null) {
                // The right image is placed by its own width, so that its right edge lies two
                // pixels from the screen edge.
                gc.drawImage(rightImage, (width - 2) - rightImage.getWidth(), softkeyY - rightImage.getHeight(), Graphics.LEFT
                        | Graphics.TOP);
            } else {
                right = (width - 2);

                ascent = softkeyY - 1;

                gc.setColor(0x000000);
                gc.drawString(rightLabel, (right - 1), ascent, Graphics.RIGHT | Graphics.BOTTOM);
                gc.drawString(rightLabel, right, ascent - 1, Graphics.RIGHT | Graphics.BOTTOM);
                gc.drawString(rightLabel, (right + 1), ascent, Graphics.RIGHT | Graphics.BOTTOM);
                gc.drawString(rightLabel, right, ascent + 1, Graphics.RIGHT | Graphics.BOTTOM);
                gc.setColor(0xFFFFFF);
                gc.drawString(rightLabel, right, ascent, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }


        canvas.flushGraphics();
    }

    /**
     * Replaces store recordStoreName with one record holding data, or only deletes the store when
     * data is null. Saves are skipped once records are locked, unless action is 1. A new store
     * gives its first record id 1, which is the id loadRecordStore reads. Failures are ignored.
     */
    public static void saveRecordStore(String recordStoreName, byte[] data, int action) {
        Screen.dirty = true;

        if (!recordsLocked || action == 1) {
            // cleanup old record store
            try {
                // Deleting first means the new store holds only this one record. A missing store
                // makes the delete throw, which is ignored.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }

            // write record store
            if (data != null) {
                try {

                    RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                    try {
                        rs.addRecord(data, 0, data.length);
                    } finally {
                        // The store is closed even when addRecord fails.
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns record 1 of the store. The store is opened without being created, so a missing store
     * gives null, as does any read failure.
     */
    public static byte[] loadRecordStore(String recordStoreName) {
        Screen.dirty = true;

        // read bytes from record store
        byte[] bytes = null;

        try {

            RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);

            try {
                bytes = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return bytes;
    }


    /**
     * Stores the four fields of command type under the keys described at properties. The label is
     * read from resId at this point. A null image leaves in place any image stored earlier under
     * the same type.
     */
    public static void putResource(int type, int resId, Image image, int priority) {
        properties.put(new Integer(0x00000000 | type), new Integer(resId));
        properties.put(new Integer(0x01000000 | type), readStringResource(resId));
        if (image != null) {
            properties.put(new Integer(0x02000000 | type), image);
        }
        properties.put(new Integer(0x03000000 | type), new Integer(priority));
    }

    /**
     * Drains the three event queues. Presses of -6 and -7 run the command on the left or right
     * soft key with action 3, and other presses go to onKey with action 0. Releases use action 1
     * and leave out the soft keys; repeats use action 2.
     */
    public static void processInputEvents() {

        if (hasPressedEvents) {
            for (int i = 0; i <= lastQueuedPress; i++) {

                flushPressedKeys(3);

                int keycode = pressQueue[i];


                switch (keycode) {


                    // check for softkey press
                    case -6:
                        if (leftSlot != -1) {
                            midlet.onKey(leftSlot, 3);
                        }
                        break;
                    case -7:
                        if (rightSlot != -1) {
                            midlet.onKey(rightSlot, 3);
                        }
                        break;
                    default:
                        midlet.onKey(keycode, 0);

                        break;
                }

            }

            // The queue is reset after draining, so the next call starts empty.
            hasPressedEvents = false;
            lastQueuedPress = -1;
        }

        if (hasReleasedEvents) {
            for (int i = 0; i <= lastQueuedRelease; i++) {
                int keycode = releaseQueue[i];
                // drop the released key from the held keys
                int skip = 0;
                for (int j = 0; j <= lastHeld; j++) {
                    if (heldKeys[j] == keycode) {
                        skip++;
                    }
                    if (j + skip <= lastHeld) {
                        heldKeys[j] = heldKeys[j + skip];
                    }
                }
                lastHeld -= skip;
                // Releases of the soft keys are not forwarded; these keys act only through their
                // press, which runs the slot command.
                if (keycode != -6 && keycode != -7) {
                    midlet.onKey(keycode, 1);
                }
            }

            hasReleasedEvents = false;

            lastQueuedRelease = -1;
        }

        if (hasRepeatedEvents) {
            for (int i = 0; i <= lastQueuedRepeat; i++) {

                // Repeats go out unmapped, with action 2.
                midlet.onKey(repeatQueue[i], 2);
            }

            hasRepeatedEvents = false;
            lastQueuedRepeat = -1;
        }
    }

    /**
     * Mode 0 sends a release for every held key, oldest first, and empties the list; other modes
     * do nothing.
     */
    public static void flushPressedKeys(int mode) {

        if (mode == 0) {
            for (int i = 0; i <= lastHeld; i++) {
                midlet.onKey(heldKeys[i], 1);
            }
            lastHeld = -1;
        }

    }

    /**
     * Turns a ByteReader into the bytes to save. That is the stream content of a writer, the whole
     * buffer when the reader spans it, or a copy of the spanned part otherwise. A null reader
     * deletes the store.
     */
    private static void saveBuffer(String recordStoreName, ByteReader os, int action) {
        byte[] data;

        if (os != null) {

            if (!os.direct) {
                data = os.stream.toByteArray();
            } else if (os.offset == 0 && os.length == os.buffer.length) {
                data = os.buffer;
            } else {
                data = new byte[os.length];
                System.arraycopy(os.buffer, os.offset, data, 0, os.length);
            }
        } else {
            data = null;
        }
        saveRecordStore(recordStoreName, data, action);
    }

    /**
     * Reads record 1 of the store into a ByteReader that spans all its bytes; null when nothing is
     * stored.
     */
    private static ByteReader loadBufferFromRecord(String recordStoreName) {
        byte[] bytes;
        if ((bytes = loadRecordStore(recordStoreName)) != null) {
            return ByteReader.wrap(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * The canvas is created on the first call only, so every Screen shares it. The Screen itself
     * is replaced on each call.
     */
    public static void attachMidlet(Screen midlet1) {

        if (canvas == null) {
            canvas = new GameScreen();

        }
        midlet = midlet1;

    }

    public static TrialScreen getTrialScreen() {
        if (trialScreen == null) {
            trialScreen = new TrialScreen();
        }
        return trialScreen;
    }

    public static Painter getPainter() {
        if (painter == null) {
            painter = new Painter();
        }
        return painter;
    }

    /**
     * Replaces only the first occurrence. Example: "%U of %U" with "3" gives "3 of %U".
     */
    private static String replaceToken(String source, String token, String replacement) {
        StringBuffer buffer;
        int i;

        // replace first occurrence of token with replacement
        if ((i = source.indexOf(token)) >= 0) {
            buffer = new StringBuffer();
            buffer.append(source.substring(0, i));
            buffer.append(replacement);
            buffer.append(source.substring(i + token.length()));
            return buffer.toString();
        }
        return source;
    }

    /**
     * A single parameter fills %U. Several parameters fill %0U, %1U and so on, one occurrence
     * each. Example: "%0U/%1U" with {"5", "9"} gives "5/9". A null params array ends in the catch,
     * and the text comes back unchanged.
     */
    public static String replaceTokens(String text, String[] params) {
        String ret = text;
        String param = "";

        try {
            // get all values
            if (params.length == 1) {
                ret = replaceToken(ret, "%U", params[0]);
            } else {
                for (int i = 0; i < params.length; i++) {
                    param = "%" + i + "U";
                    ret = replaceToken(ret, param, params[i]);
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Setting 22 is a number that picks an entry in the third row of keys, and that entry is read
     * as a string id. -1 gives null and so an empty result, and a one-character string is dropped
     * too. A setting that is not a number throws NumberFormatException.
     */
    public static String getSoftKeyLabel(int keyID) {
        String key = null;

        int keys[][] = {
                {-1, -2, -2, -2, -2},
                {-1, -2, -2, -2, -1},
                {-1, 96, -2, 97, 98}
            };

        if ((key = getStringSetting(22)) != null) {
            int id = Integer.parseInt(key);
            key = readStringResource(keys[2][id]);
            if (key != null && key.length() == 1) {
                key = null;
            }
        }


        return (key != null) ? key : "";
    }

    /**
     * Returns setting cfg, counting from 1, or null when it is unset. Setting 5 is a list joined
     * by !.! whose items can each be replaced from the descriptor. It comes back null when every
     * item ends up as none.
     */
    public static String getStringSetting(int cfg) {
        String value;

        // return configured key
        value = stringTable[cfg - 1];
        if (cfg == 5) {
            String key1 = value;
            value = null;
            if (key1 != null) {
                int i3 = 0;
                boolean allNone = true;

                // key that marks an item as unset
                String value3 = stringTable[0x18];
                int end = 0;
                // elements count
                int len = 0;
                // Counts the items. Example: "a!.!b" has two items; a trailing separator adds
                // none, so "a!.!" has one.
                while (i3 < key1.length()) {
                    len++;
                    end = key1.indexOf("!.!", i3);
                    if (end == -1) {
                        end = key1.length();
                    }
                    i3 = end + ("!.!".length());
                }

                // elements data
                String[] data = new String[len];
                i3 = (0);

                // read out all values, the application descriptor overrides the defaults
                for (int i = 0; i < data.length; i++) {
                    // get current data
                    end = key1.indexOf("!.!", i3);
                    // if there's no separator read to the end
                    if (end == -1) {
                        end = key1.length();
                    }

                    String key2  = key1.substring(i3, end);


                    // Item i is replaced by the property with the numbered key and the suffix -i.
                    // An empty property is ignored, and one equal to setting 25 becomes none.
                    String descKey = "DCHOC-GMG" + "-" + i;
                    String descValue;
                    if ((descValue = Screen.app.getAppProperty(descKey)) != null && !descValue.equals("")) {
                        if (descValue.equals(value3)) {
                            descValue = "none";
                        }
                        key2 = descValue;
                    }

                    if (!key2.equals("none") && allNone) {
                        allNone = false;
                    }

                    // store item values
                    data[i] = key2;
                    // reset start offset
                    i3 = end + ("!.!".length());
                }
                // combine all items unless every one is none
                if (!allNone) {
                    value = data[(0)];
                    for (int j = (1); j < data.length; j++) {
                        value = value + "!.!" + data[j];
                    }
                }
            }
        }
        return value;

    }

    /**
     * Slot 9 holds ints and slot 12 holds flags. Saved data is read in the order level, selected
     * time, times flag, then the rest of the state. A save that is too short resets the game data.
     */
    public static void initState(Object[] context, DCCarrots carrots, Object[] heading, Object[] text) {

        // allocate context objects
        context[9] = new int[5];
        // Context slot 9 gets five counters: [0] the countdown of screen 18, [2] the dialog timer,
        // and [3] a focus index saved for screen 16 (-1 for none). Slot 12 gets twelve flags,
        // which updateScreen, onKeyEvent and handleCommand set and clear.
        context[12] = new boolean[12];

        // Slot 7 holds the sprites that initSlots creates for screen 14; null means they are not
        // created yet.
        context[7] = null;

        // init defaults for context objects
        ((int[]) context[9])[0] = 5000;
        ((boolean[]) context[12])[5] = false;
        ((int[]) context[9])[3] = -1;

        // allocate global instance
        headingStyle = heading;
        textStyle = text;

        // Slot 4 is the game, slot 1 the heading style, slot 3 the text style and slot 0 the trial
        // screen.
        context[4] = new GameScreen2();

        context[3] = text;
        context[1] = heading;

        // Flag 4 records whether setting 5 still has an item, which decides what isAllowed shows
        // on screen 16.
        boolean hasItemSetting = getStringSetting(5) != null;
        ((boolean[]) context[12])[4] = hasItemSetting;

        // Flag 5 marks required version 4, in which saveGameData writes nothing.
        context[0] = getTrialScreen();
        ((boolean[]) context[12])[5] = ((TrialScreen) context[0]).getRequiredVersion() == 4;
        ((boolean[]) context[12])[7] = ((TrialScreen) context[0]).handleKey(2);

        // init text style
        try {
            Font Font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Object[] localImage = new Object[3];
            initTextStyle(localImage, Font1, 0x00000000, 0xFFFFFFFF);
        } catch (Exception ioe) {
        }

        // read states
        ByteReader os;
        // The zero byte that saveGameData writes ahead of the fields is skipped.
        if ((os = loadBufferFromRecord("gamedata")) != null) {
            try {
                os.rewind();
                os.skip(1);
                // The fields follow in the order saveGameData writes them. A record that is too
                // short throws ArrayIndexOutOfBoundsException, and the data is then wiped.
                currentLevel = os.readInt();
                Labels.selectedTime = os.readInt();
                Labels.timesDirty = os.readBoolean();
                ((GameScreen2) context[4]).load(os);
            } catch (ArrayIndexOutOfBoundsException eofe) {
                resetGameData(context);
            }

        }

        // flag 3 unlocks everything
        if (((boolean[]) context[12])[3]) {
            currentLevel = (Labels.levelNames.length - 1);

            Labels.timesDirty = true;
            ((GameScreen2) context[4]).tutorialStage = 2;
        }

        // try update records
        try {
            // Moves the saved best time into its place among the stored times. A failure is
            // printed and start-up carries on.
            updateRecords(context);
        } catch (Exception e) {
            System.out.println("Time  " + e);
            e.printStackTrace();
        }

        // With equal start and end no row shifts; the player's row just gets savedTime and its
        // label.
        insertTime(GameScreen2.playerTimeRow, GameScreen2.savedTime, GameScreen2.playerTimeRow);

        // read settings
        if ((os = loadBufferFromRecord("settings")) != null) {
            // The settings store holds one boolean, flag 2, written by saveSettings.
            try {
                ((boolean[]) context[12])[2] = os.readBoolean();
            } catch (ArrayIndexOutOfBoundsException eofe) {
            }
        }

        readStringResource(-2);
    }


    private static int bestIndex;
    private static int animFrame;
    private static int count;
    /**
     * Height subtracted from the usable area when popups and dialogs are sized and placed.
     */
    private static int bottomMargin;
    /**
     * Screen id of the last updateScreen call, read by paintFrame.
     */
    private static int updatedScreen;
    /**
     * Placeholder tables for the index -1 animation record: emptyFrame gives it one never-ending
     * frame, and blankFrame its start time and alias entry.
     */
    private static int[] blankFrame = new int[1];
    private static int[] emptyFrame = {Integer.MAX_VALUE};
    private static Object[][] dialogTable;
    /**
     * Shared empty cell and command tables for frame entries that have none.
     */
    private static int[][] emptyLayouts = new int[0][];
    private static int[][] cellStyles = new int[0][];
    /**
     * Receives the two results of Sprite.registerSlice for each image command.
     */
    private static int[] selectionState = new int[2];
    private static int[] emptyArray = new int[0];
    private static int downArrowHeight;
    private static int leftArrowWidth;

    /**
     * Per-frame handler for the screen whose id is screenId. It returns -1 to stay on the current
     * screen; other values name the next screen or action. The flags in context[12] are one-shot
     * and are cleared as they are consumed.
     */
    private static int updateScreen(Object[] context, int screenId, int timeDelta) {
        // Remembered for paintFrame.
        updatedScreen = screenId;

        // Flag 6 is set on entering screen 24 and cleared on entering screens 2, 7 and 16. While
        // it is clear, every call asks for a redraw.
        if (!((boolean[]) context[12])[6]) {
            Screen.needsRedraw = true;
        }
        // Flag 8, set by requestMenuRedraw, makes this call return 0, which runStep passes to
        // handleCommand as command 0.
        if (((boolean[]) context[12])[8]) {
            ((boolean[]) context[12])[8] = false;
            return 0;
        }

        // Flag 1 is set by onScreenShown. On screen 24 it makes this call return command 5, unless
        // the game has an overlay open.
        if (((boolean[]) context[12])[1]) {
            ((boolean[]) context[12])[1] = false;

            if (screenId == 24 && !((GameScreen2) context[4]).isOverlayOpen()) {
                return 5;
            }

            if (isAutoPlay) {
                isAutoPlay = false;
            }
        }

        switch (screenId) {
            case 17:

                // Screen 17 ends on a key press (flag 0, set in onKeyEvent) or when its sprite is
                // finished. -2 runs the first command of the current row.
                if (((boolean[]) context[12])[0]
                        || ((Sprite) context[6]).isFinished()) {
                    ((boolean[]) context[12])[0] = false;
                    return -2;
                }
                ((Sprite) context[6]).advance(timeDelta);
                break;
            case 18:

                ((int[]) context[9])[0] -= timeDelta;

                // Screen 18 counts context[9][0] down from 5000 ms. With 100 ms steps it ends on
                // the 51st call, or on the call after a key press has set it to 0.
                if (((int[]) context[9])[0] < 0) {
                    return -2;
                }
                break;
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
                int result;

                // Any non-zero result from the trial screen ends these screens, and result 4 also
                // sets flag 5. Screen 23 goes back (-3); the others run the row's first command
                // (-2).
                if ((result = ((TrialScreen) context[0]).tick(timeDelta)) != 0) {
                    ((boolean[]) context[12])[5] = result == 4;
                    return screenId == 23 ? -3 : -2;
                }
                break;
            case 19:
            case 20:

            {
                Screen.needsRedraw = true;

                int resultPage = 0;
                int finished;

                // elapsedMs also drives the arrow movement that paintScreen draws.
                AdRequester.elapsedMs += timeDelta;

                // With no entries the screen closes at once.
                if (AdRequester.entries.length == 0) {
                    finished = 2;
                } else {
                    Object[] selectedGroup = null;

                    // selectedIndex picks the group to show: 0 or more is an entry, -1 the failed
                    // group and -2 the no-link group.
                    if (AdRequester.selectedIndex >= 0) {
                        selectedGroup = AdRequester.entryGroups[AdRequester.selectedIndex];
                    } else if (AdRequester.selectedIndex == -1) {
                        selectedGroup = AdRequester.failedGroup;
                    } else if (AdRequester.selectedIndex == -2) {
                        selectedGroup = AdRequester.noLinkGroup;
                    }

                    // The active group is advanced only while it is the selected one. The event it
                    // returns, if any, decides what happens next.
                    if (AdRequester.activeGroup != null && AdRequester.activeGroup == selectedGroup) {
                        int[] timing;

                        if ((timing = advance(AdRequester.activeGroup, timeDelta)) != null) {
                            // pendingIndex is the selection the group was started with. -2 returns
                            // to the entry saved earlier, and -1 closes. An entry's select command
                            // either switches to the no-link group, closes with result 1 when
                            // Screen.isFlagged accepts the link, or switches to the failed group.
                            // Any other event closes.
                            if (AdRequester.pendingIndex < 0) {
                                if (AdRequester.pendingIndex == -2) {
                                    AdRequester.selectedIndex = AdRequester.savedIndex;
                                } else {
                                    resultPage = 2;
                                }
                            } else if (timing[1] == AdRequester.selectCommand) {
                                if ((AdRequester.currentLink = AdRequester.entries[AdRequester.pendingIndex]).equals("nolink")) {
                                    AdRequester.savedIndex = AdRequester.pendingIndex;
                                    AdRequester.selectedIndex = -2;
                                } else if (Screen.isFlagged(AdRequester.currentLink)) {
                                    resultPage = 1;
                                } else {
                                    AdRequester.selectedIndex = -1;
                                }
                            } else {
                                resultPage = 2;
                            }
                        }
                    } else {
                        // a different group was selected: start playing it
                        AdRequester.pendingIndex = AdRequester.selectedIndex;
                        AdRequester.activeGroup = selectedGroup;
                        reset(selectedGroup);
                    }

                    // Closing resets both indexes to 0, clears the soft keys and drops every group
                    // and the cache, so the next visit starts over.
                    if (resultPage != 0) {
                        AdRequester.pendingIndex = 0;
                        AdRequester.selectedIndex = 0;
                        clearSoftKeys();
                        AdRequester.activeGroup = null;
                        AdRequester.entryGroups = null;
                        AdRequester.failedGroup = null;
                        AdRequester.noLinkGroup = null;
                        AdRequester.cache = null;
                        AdRequester.pendingGroup = null;
                    }

                    finished = resultPage;
                }

                // Both results leave through -3, going back one screen.
                if (finished != 0) {
                    return -3;
                }
                break;
            }

            case 24:
                if (GameScreen2.gameOver) {
                    GameScreen2.gameOver = false;
                }
                // The game result becomes the command to run: 1 gives 5, 10 gives 2, 8 saves and
                // gives 4, 7 restarts the level and gives 7, and 2 runs the row's first command.
                if ((result = ((GameScreen2) context[4]).update(timeDelta)) == 1) {
                    return 5;
                }
                if (result == 10) {
                    return 2;
                }

                // A finished level is saved first. After the last level, when currentLevel equals
                // the number of level names, command 8 runs. Otherwise -256 is returned, which
                // handleCommand ignores because it is negative and not one of -1 to -3.
                if (result == 5) {
                    saveGameData(context);
                    paintEnabled = true;
                    ((GameScreen2) context[4]).clearLevel();
                    if (currentLevel == Labels.levelNames.length) {
                        paintEnabled = false;
                        return 8;
                    }
                    return -256;
                }
                // Result 9 resets the game, merges the best time into the table, saves, and clears
                // flag 11 before running command 9.
                if (result == 9) {
                    ((GameScreen2) context[4]).reset();
                    updateRecords(context);
                    saveGameData(context);
                    ((boolean[]) context[12])[11] = false;
                    return 9;
                }
                if (result == 8) {
                    saveGameData(context);
                    return 4;
                }
                if (result == 7) {
                    ((GameScreen2) context[4]).restartLevel();
                    return 7;
                }
                if (result == 2) {
                    return -2;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 32:
                // Flag 10 is set in onKeyEvent by a select key on screens 4 and 32, and leads here
                // to command 17.
                if (((boolean[]) context[12])[10]) {
                    ((boolean[]) context[12])[10] = false;
                    return 17;
                }
                break;
            default:
                break;
        }

        // context[9][2] is the 2000 ms timer started when screen 16 opens its dialog. When it runs
        // out, the dialog's items are removed and the dialog is dropped.
        if (((int[]) context[9])[2] > 0) {
            ((int[]) context[9])[2] -= timeDelta;

            if (((int[]) context[9])[2] <= 0 && context[11] != null) {
                refreshItems((Object[]) context[11]);
                context[11] = null;
            }
        }

        return -1;
    }


    /**
     * Fills the whole canvas with black after resetting the clip.
     */
    private static void clearCanvas(Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Label for item itemIndex of page key, read from string id itemType. Page 1 item 0 uses
     * string 21 while flag 5 is set, and page 16 item 0 uses the trial title. An empty string
     * comes back as null, so callers treat it as no label.
     */
    private static String pickLabel(Object[] context, int key, int itemType, int itemIndex) {
    	if (key == 1)
    	{
    		if (itemIndex == 0 && ((boolean[])context[12])[5])
    		{
    			itemType = 21;
    		}
    	}else if (key == 16) {
            if ((itemIndex == 0)) {
                return ((TrialScreen) context[0]).getTitle();
            }
        }

        String s;
        if ((s = readStringResource(itemType)) != null && s.length() == 0) {
            s =null;
        }
        return s;
    }
    /**
     * Only phase 2 does work here. For page 14, once the sprites of context[7] exist, it builds
     * four child menus, one for each string id in list. Each child is three quarters of the canvas
     * wide and half its height. They go into page[9] as type 7 items, and the page is laid out
     * over the full canvas.
     */
    private static void layoutScreen(Object[] context, int screenIndex, Object[] page, int phase)
    {
        if (phase != 0 && phase != 1 && phase == 2)
        {
        	switch (screenIndex)
        	{
        	case 2:
        		return;
        	case 7:
        		return;
	        case 14:
	        {
	            if (context[7] != null) {
	                final int[] list = new int[] {
	                		91, 92, 93, 94,
	                };

	                final Object[][] itemList = new Object[4][];

	                for (int counter = 0; counter < 4; ++counter) {
	                	Object[] items;
	                	itemList[counter] = items = new Object[30];

	                	initBuffers(items);
	                    initLayout(itemList[counter],
	                            1, 10, 1);

	                    setStyles(itemList[counter],
	                            headingStyle, textStyle,
	                            textStyle, textStyle);

	                    setItem(itemList[counter],
	                            3, 1, null, -1);
	                    setItem(itemList[counter],
	                            7, 1,
	                            readStringResource(list[counter]), -1);

	                    setSlotValue(itemList[counter], 5, 1);

	                    final int width = canvas.getWidth() - (canvas.getWidth() >> 2);
	                    final int height = canvas.getHeight() / 2;
	                    layout(itemList[counter], width, height, false);

	                    final Object[] item_menu = itemList[counter];
	                    final int currentIndex = counter;

	                    // An item already at this index is removed first, which releases its child
	                    // menu.
	                    if (((int[]) page[14])[currentIndex] != -1)
	                    	removeItem(page, currentIndex);

	                    if ((item_menu) != null) {
	                    	((int[]) page[14])[currentIndex] = 7;
	                    } else {
	                    	((int[]) page[14])[currentIndex] = -1;
	                    }

	                    ((Object[][]) page[9])[currentIndex] =
	                            (item_menu);
	                }

	                // Focus starts on the first child.
	                focusItem(page, 0);
	                layout(page,
	                		canvas.getWidth(),
	                		canvas.getHeight(), false);
	            }
	        }
	        	break;
	        default:
	        	break;
	        }
        }
    }
    /**
     * Group 1 counts as compatible with every group. When either side is 1, prepareStates adds no
     * group ticks and runStateMachine unloads no groups.
     */
    private static boolean isEitherOne(int a, int b) {
        return b == 1 || a == 1;
    }
    /**
     * Stops Screen.displayTimer when called with false, as happens on entering a screen; true does
     * nothing.
     */
    private static void resetFrameClock(boolean paused) {
		if (!paused) {
			Screen.displayTimer.stop();
		}
	}

    /** Frees what an unloaded screen left behind. */
    private static void runCleanup() {
        System.gc();
    }

    /** Runs when a screen has become current: the game screen comes back out of its pause. */
    private static void enterScreen(Object[] context, int screenId, int phase) {
        if (screenId == 24 && GameScreen2.paused) {
            ((GameScreen2) context[4]).resume();
        }
    }
    /**
     * Writes flag 2 as the only field of the settings store. Action 1 saves it even when records
     * are locked.
     */
    private static void saveSettings(Object[] context) {
        ByteReader reader = ByteReader.getInstance();
        reader.writeBoolean(((boolean[]) context[12])[2]);
        saveBuffer("settings", reader, 1);
     }

    /**
     * Wipes the stored game data and restarts progress. The time entries from playerTimeRow onward
     * shift left by one, and the last slot is set to a zero time.
     */
    private static void resetGameData(Object[] context) {
        // Null data with action 1 deletes the stored game data, even when records are locked.
        saveBuffer("gamedata", null, 1);
        currentLevel = 0;
        frameCount = 0;
        Labels.activeTime = Labels.selectedTime;
        Labels.timesDirty = false;

        ((GameScreen2) context[4]).clearLevel();
        ((GameScreen2) context[4]).resetProgress();

        // Example: with ten times and playerTimeRow 3, rows 4 to 9 move up to rows 3 to 8, and row
        // 9 becomes the zero entry that the player now owns.
        for (int i = GameScreen2.playerTimeRow; i < Labels.times.length - 1; ++i) {
            Labels.times[i] = Labels.times[i + 1];
            Labels.timeLabels[i] = Labels.timeLabels[i + 1];
        }

        Labels.times[Labels.times.length - 1] = "0:00:00";

        Labels.timeLabels[Labels.times.length - 1] =
            readStringResource(88);

        GameScreen2.playerTimeRow = Labels.times.length - 1;
    }

    /**
     * Saves the progress unless version 4 is required or flag 3 is set. The record starts with one
     * zero byte, which initState skips, then holds the level, the selected time, the times flag
     * and the game's own data. Action 0 respects lockRecords.
     */
    private static void saveGameData(Object[] context) {

    	final int requiredVersion = getTrialScreen().getRequiredVersion();

        if (requiredVersion == 4) {
            return;
        }

        if (((boolean[]) context[12])[3]) {
            return;
        }

        ByteReader reader = ByteReader.getInstance();

        if (!reader.readOnly) {
            try {
                reader.out.writeByte(0);
            } catch (IOException e) {}
        }

        reader.writeInt(currentLevel);
        reader.writeInt(Labels.selectedTime);
        reader.writeBoolean(Labels.timesDirty);

        // savedTime keeps whichever is larger: itself or the player's row in the table.
        if (parseTime(Labels.times[GameScreen2.playerTimeRow]) >
        parseTime(GameScreen2.savedTime))
        {
            GameScreen2.savedTime =	Labels.times[GameScreen2.playerTimeRow];
        }

        ((GameScreen2) context[4]).save(reader);
        saveBuffer("gamedata", reader, 0);
     }

     /**
      * Styles 4 and 5 are the ones with a shadow frame. runStep sizes such pages to their content
      * and centres them.
      */
     private static boolean isPopup(Object[] context) {
         return getStyle(context) == 4
         || getStyle(context) == 5;
     }

    /**
     * Decides whether item itemIndex of page screenIndex is added. Page 2 drops items 0 to 4 and
     * page 7 items 1 to 4. Page 16 drops 4, 7 and 10; it shows item 1 when flag 4 is on and flag 2
     * off, item 6 when both are on, and item 0 when there is a trial title. Every other item is
     * allowed.
     */
    private static boolean isAllowed(Object[] context, int screenIndex,
            int itemIndex) {
        switch (screenIndex) {
        case 2:

            if (itemIndex == 0) {
                return false;
            } else if (itemIndex == 1) {
                return false;
            } else if (itemIndex == 2) {
                return false;
            } else if (itemIndex == 4) {
                return false;
            } else if (itemIndex == 3) {
                return false;
            }
            break;

        case 7:

        	if (itemIndex == 1) {
                return false;
            } else if (itemIndex == 2) {
                return false;
            } else if (itemIndex == 3) {
                return false;
            } else if (itemIndex == 4) {
                return false;
            }
            break;

        case 16:

            if (itemIndex == 7) {
                return false;
            } else if (itemIndex == 1) {
                if (((boolean[]) context[12])[4]
                       && !((boolean[]) context[12])[2]) {
                    return true;
                } else {
                    return false;
                }
            } else if (itemIndex == 6) {
                if (((boolean[]) context[12])[4]
                       && ((boolean[]) context[12])[2]) {
                    return true;
                } else {
                    return false;
                }
            } else if (itemIndex == 0) {
                if (((TrialScreen) context[0]).getTitle() != null) {
                    return true;
                } else {
                    return false;
                }
            } else if (itemIndex == 10) {
                return false;
            } else if (itemIndex == 4) {
                return false;
            }

            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Adds the item when isAllowed permits. On page 16, item 1 also gets a blink pattern and the
     * item style from context[2].
     */
    private static void addMenuItem(Object[] context, int screenIndex, Object[] menu, int id, int index, String title, int value) {
        if (isAllowed(context, screenIndex, id)) {
            setItem(menu, id, index, title, value);

            if (screenIndex == 16) {

                boolean handled = false;

                switch (id) {

                case 1:
                	// Phase lengths in ms; the item is hidden during odd phases (see drawItem).
                	// One cycle is 2500 ms, so 400 ms into it the item is hidden and at 1400 ms it
                	// is shown.
                	int[] curveMapping = new int[] {
                		    	300, 300,
        	                    300, 300,
        	                    1000, 300
        		        	         };
                    handled = true;

                    // The pattern table is sized by the page's item count the first time it is
                    // needed.
                    if (menu[2] == null) {
                        menu[2] = new int[((int[]) menu[28])[32]][];
                    }

                    ((int[][]) menu[2])[id] = curveMapping;

                    break;

                }

                if (handled) {
                	setItemStyle(menu, id, (Object[]) context[2]);
                }
            }
        }
    }
    /**
     * Screens 4, 5, 17 and 18 are not pushed onto the back history when left.
     */
    private static boolean isKeptInHistory(int  screenIndex) {

    	switch( screenIndex )
    	{
    	case 4:
    	case 5:
    	case 17:
    	case 18:
    		return false;
    	}
    	return true;

    }
    /**
     * Moves savedTime into the table when it beats the player's current row. The first row with a
     * smaller time becomes the player's row, and the rows from there down to the old row shift
     * down one. Example: 0:10:00, 0:05:00, 0:00:00 with the player on row 2 and savedTime 0:07:00
     * put the player on row 1 and move 0:05:00 to row 2. The parsed copy has ten slots, so the
     * table may hold at most ten times.
     */
    private static void updateRecords(Object[] context) {
        final long[] lvls_tmp = new long[10];

        for (int i = 0; i < Labels.times.length; ++i) {
            lvls_tmp[i] = parseTime(Labels.times[i]);
        }

        if (GameScreen2.savedTime == null) {
            GameScreen2.savedTime = "0:00:00";
        }

        final long time_curr = parseTime(Labels.times[GameScreen2.playerTimeRow]);
        final long time_new = parseTime(GameScreen2.savedTime);
        final int oldIndex = GameScreen2.playerTimeRow;

        if (time_new > time_curr) {

            for (int i = 0; i < lvls_tmp.length; ++i) {
                if (lvls_tmp[i] < time_new) {
                	GameScreen2.playerTimeRow = i;
                    break;
                }
            }

            insertTime(GameScreen2.playerTimeRow, GameScreen2.savedTime, oldIndex);
        }
    }
    /**
     * Shifts rows destIndex to lastIndex - 1 down by one, which overwrites row lastIndex, then
     * writes time at destIndex with string 88 as its label.
     */
    private static void insertTime(int destIndex, String time, int lastIndex) {

        for (int n = lastIndex; n > destIndex; --n) {
            Labels.times[n] = Labels.times[n - 1];
            Labels.timeLabels[n] = Labels.timeLabels[n - 1];
        }

        Labels.times[destIndex] = time;

        Labels.timeLabels[destIndex] =
            readStringResource(88);
    }
    /**
     * Converts H:MM:SS with a one-digit hour to milliseconds; null and the two zero forms give 0.
     * Example: 1:02:03 gives (62 * 60 + 3) * 1000 = 3723000.
     */
    private static long parseTime(String str) {
        if (str == null || str.equals("00:00:00") || str.equals("0:00:00")) {
            return 0L;
        }

        final String tmp = str;
        final String hours = tmp.substring(0, 1);
        final String minutes = tmp.substring(2, 4);
        final String seconds = tmp.substring(5);

        final int h = Integer.parseInt(hours);
        final int m = (minutes.equals("00")) ? 0
                : Integer.parseInt(minutes);
        final int s = (seconds.equals("00")) ? 0
                : Integer.parseInt(seconds);

        return ((h * 60 + m) * 60 + s) * 1000;
    }
    /**
     * Type 1 creates the four sprites of context[7] once; other types do nothing.
     */
    private static void initSlots(Object[] context, int type) {

    	switch (type) {

    	case 1:
        	if (context[7] != null) {
                return;
            }

        	context[7] = new Sprite[4];

            for (int i = 0; i < ((Sprite[]) context[7]).length; ++i) {

            	((Sprite[]) context[7])[i] = new Sprite( Sprite.newRecord( -1 ), false);
            }

			break;
    	}
    }

    /**
     * Fills animation record o. o[0] holds frame durations, o[1] start times, and o[2] alias
     * indexes (only when there is more than one frame). o[3] holds {x offset, y offset, x span, y
     * span, total length}, o[4] holds {loop, animating}, and o[5] one entry per frame. Index -1
     * gives a one-frame placeholder that never ends.
     */
    public static void loadFrames(Object[] o, int index, boolean shared) {

        o[3] = new int[5];
        o[4] = new boolean[2];

        ((int[]) o[3])[4] = Integer.MAX_VALUE;
        ((boolean[]) o[4])[1] = true;

        if (index == -1) {

            // The placeholder entry is built once and shared by every record loaded with index -1.
            if (dialogTable == null) {
                Object[][] table = dialogTable
                        = new Object[1][];

                Object[] entry = new Object[4];

                setFrameTables(entry, true, o);
                table[0] = entry;
            }
            o[5] = dialogTable;

            o[0]
                    = emptyFrame;

            o[2] = blankFrame;
            o[1]
                    = blankFrame;

            return;
        }

        // Unless the record is shared, images that are not shared are dropped before loading.
        if (!shared) {
            Sprite.dropUnsharedImages();
        }

        ByteReader reader = readResourceBuffer(
                index);

        final int flags = reader.readInt();
        // Flag bit 2 clear means each duration is stored as an int; set means as an unsigned
        // short.
        final boolean intTimes = (flags & 2) == 0;
        final int n = reader.readInt();

        o[0] = new int[n];
        o[1] = new int[n];

        if (n > 1) {
            o[2] = new int[n];
        }

        o[5] = new Object[n][];

        final boolean loop = reader.readBoolean();

        ((boolean[]) o[4])[0] = loop;

        // This boolean is read and not kept.
        reader.readBoolean();
        ((int[]) o[3])[0]
                = reader.readByte();
        ((int[]) o[3])[1]
                = reader.readByte();
        ((int[]) o[3])[2]
                = reader.readInt();
        ((int[]) o[3])[3]
                = reader.readInt();

        reader.readInt();

        // One alias index per frame. A frame with its own data gets an entry whose slot 3 points
        // back to this record.
        for (int i = 0; i < n; ++i) {
            final int q = reader.readInt();

            if (n > 1) {
                ((int[]) o[2])[i] = q;
            }

            if (!isAliasFrame(o, i)) {
                Object[] entry = new Object[4];

                setFrameTables(entry,
                        false, o);
                ((Object[][]) o[5])[i] = entry;
            }
        }

        boolean timeless = false;

        int timeAcum = 0;

        // Start times are running sums of the durations. Example: 100, 200 and 50 ms give starts
        // of 0, 100 and 300 and a length of 350.
        for (int i = 0; i < n; ++i) {

            int time;

            if (intTimes) {
                time = reader.readInt();
            } else {
                time = reader.readUnsignedShort() & 0xFFFF;
            }

            // a zero duration marks a frame that never ends
            if (time == 0) {
                time = Integer.MAX_VALUE;
                timeless = true;
            }

            ((int[]) o[0])[i] = time;
            ((int[]) o[1])[i] = timeAcum;
            timeAcum += time;
        }

        // A record with a never-ending frame keeps Integer.MAX_VALUE as its length, so drawFrame
        // never wraps its time.
        if (!timeless) {
            final int length = ((int[]) o[1])[n - 1]
                    + ((int[]) o[0])[n - 1];

            ((int[]) o[3])[4] = length;
        }

        reader.readBoolean();

        for (int i = 0; i < n; ++i) {

            if (!isAliasFrame(o, i)) {

                final Object[] frame = ((Object[][]) o[5])[i];

                // Each frame holds two skipped ints, then the cell list, then the drawing
                // commands.
                reader.readInt();
                reader.readInt();

                final int cellCount;

                if ((cellCount = reader.readInt()) == 0) {
                	frame[2] = emptyLayouts;
                } else {
                	frame[2]
                            = new int[cellCount][];

                    // Each cell is a frame id, byte x and y, and int width and height, packed by
                    // Sprite.fillFrameCell.
                    for (int b = 0; b < cellCount; ++b) {
                        final int frameId = reader.readInt();

                        final byte x = reader.readByte();
                        final byte y = reader.readByte();
                        final int w = reader.readInt();
                        final int h = reader.readInt();

                        int[] i4 = new int[5];

                        Sprite.fillFrameCell(i4,
                        		x, y, w, h, frameId);

                        ((int[][]) frame[2])[b]
                                = i4;
                    }
                }

                final short startIndex;

                if ((startIndex = reader.readUnsignedShort()) == 0) {
                	frame[0] = cellStyles;
                } else {
                	frame[0] = new int[startIndex][];
                }

                for (int b = 0; b < startIndex; ++b)
                {
                    int[] i7 = null;
                    final int type = reader.readInt();

                    // Type 1 draws an image slice. It holds byte x and y, then a packed int whose
                    // low four bits pass through and whose upper bits hold width - 1, then a byte
                    // and an int. Sprite.registerSlice returns two values through selectionState,
                    // which are kept in i7[3] and i7[4]. Example: packed 0x35 gives 5 and a width
                    // of 4.
                    if ( type == 1 )
                    {
                        i7 = new int[5];

                        i7[1] = reader.readByte();
                        i7[2] = reader.readByte();

                        final int wh = reader.readInt();

                        final int width = (wh >> 4) + 1;

                        Sprite.registerSlice(
                                reader.readUnsignedByte(), reader.readInt(),
                                wh & 0xF, width, shared, selectionState);

                        i7[3] = selectionState[0];
                        i7[4] = selectionState[1];
                    }else {

                        // Other types begin with an unsigned colour byte. Types 6 and 8 carry a
                        // list of count * step byte values from index 3, with the count at index
                        // 2; step is 2 for type 6 and 6 for type 8. Every other type holds byte x
                        // and y and int width and height.
                        final int color = reader.readUnsignedByte();
                        boolean special = false;
                        int step = 2;

                        if (type != 8 && type != 6) {
                            i7 = new int[6];
                        } else {
                            if (type == 8) {
                                step = 6;
                            }
                            special = true;
                        }

                        if (special) {
                            final int length = reader.readInt();
                            i7 = new int[3 + length
                                    * step];
                            i7[2] = length;

                            for (int i_ = 0; i_ < length
                                    * step; ++i_) {
                                i7[3 + i_] = reader.readByte();
                            }

                        } else {
                            i7[2] = reader.readByte();
                            i7[3] = reader.readByte();
                            i7[4] = reader.readInt();
                            i7[5] = reader.readInt();
                        }

                        i7[1] = color;
                    }

                    i7[0] = type;

                    ((int[][]) frame[0])[b] = i7;
                }
            }
        }

        // Alias frames reuse the frame data of the index they map to, so this pass must run
        // after every frame has been loaded.
        if (n > 1) {
            for (int i = 0; i < n; ++i) {
                final int j = ((int[]) o[2])[i];

                if (isAliasFrame(o, i)) {
                    ((Object[][]) o[5])[i] =
                            ((Object[][]) o[5])[j];
                }
            }
        }

    }

    /**
     * Accessors for the record built by loadFrames. o[3] holds x offset, y offset, x span and y
     * span, so the bounds accessors read the same four values.
     */
    public static final int getOffsetX(Object[] o) {
        return ((int[]) o[3])[0];
    }
    public static final int getOffsetY(Object[] o) {
        return ((int[]) o[3])[1];
    }
    public static final int getSpanX(Object[] o) {
        return ((int[]) o[3])[2];
    }
    public static final int getSpanY(Object[] o) {
        return ((int[]) o[3])[3];
    }
    public static final int getBoundsX(Object[] o) {
        return ((int[]) o[3])[0];
    }
    public static final int getBoundsY(Object[] o) {
        return ((int[]) o[3])[1];
    }
    public static final int getBoundsWidth(Object[] o) {
        return ((int[]) o[3])[2];
    }
    public static final int getBoundsHeight(Object[] o) {
        return ((int[]) o[3])[3];
    }
    /**
     * Number of frame entries, one per frame.
     */
    public static final int getFrameCount(Object[] o) {
        return ((Object[][]) o[5]).length;
    }
    public static final boolean isLooping(Object[] o) {
        return ((boolean[]) o[4])[0];
    }
    public static final int getStartTime(Object[] o, int frameNumber) {
        return ((int[]) o[1])[frameNumber];
    }
    public static final int getDuration(Object[] o, int frameNumber) {
        return ((int[]) o[0])[frameNumber];
    }

    /**
     * Time from the start of frame frameNumber to the end of animation animId, read from its
     * shared record (Sprite.loadFrames), so a record loaded as shared is not read again.
     */
    public static final int getAnimationLength(int animId, int frameNumber) {
        Object[] o = Sprite.loadFrames(animId, true);
        return ((int[]) o[3])[4] - getStartTime(o, frameNumber);
    }

    /**
     * Draws the frame that is current at animationTime, with its top-left at x, y. The time wraps
     * modulo the length, and the frame shown is the last one whose start is not after the time.
     * Example: starts 0, 100 and 300 with length 350 map 400 to 50, which is frame 0.
     */
    public static final void drawFrame(Object[] o, int x, int y, int animationTime) {
        int i;
        int animLen;

        animLen = ((int[]) o[3])[4];

        if (animationTime >= animLen) {
            animationTime %= animLen;
        }

        for (i = ((int[]) o[0]).length - 1; i >= 0; --i) {

            if (animationTime >= ((int[]) o[1])[i]) {
                break;
            }
        }

        final Object[] frame = ((Object[][]) o[5])[i];
        Painter g = getPainter();

        final int originX = g.getOriginX();
        final int originY = g.getOriginY();

        // The painter origin moves to x, y so the frame's coordinates are relative to it, and it
        // is put back afterwards.
        g.restoreOrigin(x, y);

        for (int b = 0; b < ((int[][]) frame[0]).length; ++b) {

            final int[] item;
            final int kind;

            if ((kind =
                    (item =
                            ((int[][]) frame[0])[b])[0])
                    == 1) {
                final int x_ = item[1];
                final int y_ = item[2];
                final Dimension  image =
                        Sprite.getImage(item[3]);

                // Bit 0 of the stored value selects transform 1 and bit 1 adds 2, so a stored 3
                // gives 3.
                final int transform = (item[4] & 1) != 0 ?
                        1 : 0;
                final int val2 = (item[4] & 2) != 0 ?
                        transform | 2 : transform;

                g.drawImage(image, x_, y_, val2, Graphics.TOP | Graphics.LEFT);
            } else {

                g.setColor(item[1]);

                // Colour commands: type 5 fills a rectangle, type 6 outlines a polygon, and any
                // other type fills one, using the point list from index 3.
                if (kind == 5) {
                    g.fillRect(item[2],
                            item[3],
                            item[4],
                            item[5]);
                } else if (kind == 6) {
                    g.drawPolygon(item, 3,
                            item[2]);
                } else {
                    g.fillPolygon(item, 3,
                            item[2]);
                }
            }
        }

        g.restoreOrigin(originX, originY);
    }


    private static Image backBuffer;
    private static int mode;
    private static String caption;
    private static int phase;
    private static int counter;
    private static int[] palette;
    private static int[] offsets;
    private static int selection;
    private static int[] values;
    private static boolean dirty;
    private static int[] NO_WIDTHS = new int[0];
    private static Sprite leftIcon;
    private static Sprite rightIcon;
    private static Sprite centerIcon;
    private static int scrollOffset;

    /**
     * Frame entry at slot of an animation record.
     */
    public static final Object[] getSubTable(Object[] state, int slot) {
        Object[][] nodes = ((Object[][]) state[5]);
        return nodes[slot];
    }

    public static final boolean isAliasFrame(Object[] state, int slot) {
        // A record with one or no frames has no alias frames. The value 255 marks a frame with data
        // of its own.
        return ((Object[][]) state[5]).length > 1
                && ((int[]) state[2])[slot] != 255;
    }

    /**
     * Drops the cached size of every frame entry and releases the record's images.
     */
    public static final void resetPages(Object[] state) {
        int i = ((Object[][]) state[5]).length;
        while (--i >= 0) {
            clearSize(((Object[][]) state[5])[i]);
        }
        Sprite.dropImages(state, -1);
    }

    public static final boolean isAnimating(Object[] state) {
        return ((boolean[]) state[4])[1];
    }

    /**
     * With reset true, the entry gets the shared empty cell and command tables. Slot 3 always
     * points to the owning record.
     */
    private static void setFrameTables(Object[] state, boolean reset, Object[] pageItems) {
        if (reset) {
            state[2] = emptyLayouts;
            state[0] = cellStyles;
        }
        state[3] = pageItems;
    }

    /**
     * Returns the last cell of the entry whose field 4 is 0, or null when there is none; slot is
     * not read.
     */
    public static final int[] findFreeRow(Object[] state, int slot) {
        int row = ((int[][]) state[2]).length;
        while (--row >= 0) {
            if (((int[][]) state[2])[row][4] == 0) {
                return ((int[][]) state[2])[row];
            }
        }
        return null;
    }

    public static final int[][] getLinks(Object[] state) {
        return (int[][]) state[0];
    }

    /**
     * Size built from the owning record's spans on first use and cached in slot 1 until clearSize
     * drops it.
     */
    public static final Dimension getSize(Object[] state) {
        if (state[1] == null) {
            int width = getSpanX((Object[]) state[3]);
            int height = getSpanY((Object[]) state[3]);
            state[1] = new Dimension(width, height);
        }

        return (Dimension) state[1];
    }

    public static final void clearSize(Object[] state) {
        if (state[1] != null) {
            state[1] = null;
        }
    }

    /**
     * Collects the images of the entry's type 1 commands into targets, up to its length, and
     * returns how many there are in total. Example: capacity 2 with three images returns 3 and
     * stores the first two.
     */
    public static final int collectTargets(Object[] state, Dimension[] targets) {
        int n = 0;
        int cap = targets.length;
        int count = ((int[][]) state[0]).length;

        for (int i = 0; i < count; i++) {
            int[] c;

            if ((c = ((int[][]) state[0])[i])[0] == 1) {
                if (n < cap) {
                    targets[n] = Sprite.getImage(c[3]);
                }

                n++;
            }
        }

        return n;
    }

    /**
     * Reads the screen table at offset into state and sets up the screen system. state[14] holds
     * [0] current screen, [1] next screen, [2] page count, [3] first row id, [4] row count, [5]
     * first link id, [6] link count, [7] history depth, [8] and [9] ticks planned and done, [10]
     * group ticks, [11] screen ticks, [12] progress weight, [13] transition state and [14] the
     * saved current screen. -1 marks no screen.
     */
    public static void parseData(Object[] state, int offset, Object[] callbackTable) {
        state[14] = new int[15];
        state[15] = new long[1];
        state[17] = new boolean[4];

        ((int[]) state[14])[0] = -1;
        ((int[]) state[14])[1] = -1;

        try {
            ByteReader reader;

            // state[16] is the context array passed in as callbackTable; every screen handler here
            // reads and changes it.
            state[16] = callbackTable;

            // Читаем массив байт
            state[2] = readResourceBytes(offset);
            int shortCount = (reader = ByteReader.wrap((byte[]) state[2], 0, ((byte[]) state[2]).length)).readUnsignedByte();
            reader.readUnsignedByte();
            // state[7] maps each command id to a target screen, or -1 for none; handleCommand
            // reads it.
            state[7] = new short[shortCount];

            // читаем шорты и складываем в массив
            for (int i = 0; i < shortCount; i++) {
                ((short[]) state[7])[i] = reader.readShort();
            }
            // One loaded flag per slot group.
            state[11] = new boolean[reader.readUnsignedByte()];

            int pageCount = reader.readUnsignedByte();
            ((int[]) state[14])[2] = pageCount;
            ((int[]) state[14])[3] = ((int[]) state[14])[2];
            int rowCount = reader.readUnsignedByte();
            ((int[]) state[14])[4] = rowCount;
            ((int[]) state[14])[5] = ((int[]) state[14])[3] + ((int[]) state[14])[4];
            int linkCount = reader.readUnsignedByte();
            // Ids 0 to pages - 1 are pages, the next rowCount ids are rows, and the next linkCount
            // ids are links. state[3] holds each id's group byte (-1 for none) and state[8] its
            // offset in the data. Example: 30 pages and 3 rows put the rows at ids 30 to 32 and
            // the links from 33.
            int total = ((int[]) state[14])[2] + ((int[]) state[14])[4] + linkCount;
            state[3] = new byte[total];
            // читаем байты и складываем их в массив
            for (int i = 0; i < total; i++) {
                ((byte[]) state[3])[i] = reader.readByte();
            }
            state[8] = new short[total];

            // читаем шорты и складываем в массив
            for (int i = 0; i < total; i++) {
                ((short[]) state[8])[i] = reader.readShort();
            }

            int start = reader.readUnsignedByte();
            ((int[]) state[14])[1] = start;
            // state[5] caches parsed pages, state[6] their shortcut pairs, state[0] the rows,
            // state[1] the links and state[4] each page's saved focus.
            state[5] = new Object[((int[]) state[14])[2]][];
            state[6] = new short[((int[]) state[14])[2]][];
            state[0] = new int[((int[]) state[14])[4]][];
            state[1] = new int[linkCount][];
            state[4] = new byte[((int[]) state[14])[2]];
            int entry = ((int[]) state[14])[2];

            for (int i = 0; i < ((int[]) state[14])[4]; ++i) {
                int[] row = NO_WIDTHS;
                // The index works out to entry itself, so this is the offset of that row id. A row
                // is a length byte followed by that many command ids, with 255 meaning none.
                short position = ((short[]) state[8])[((int[]) state[14])[2] + (entry - ((int[]) state[14])[3])];
                int length;
                if ((length = (reader = ByteReader.wrap((byte[]) state[2], position, ((byte[]) state[2]).length - position)).readUnsignedByte()) > 0) {
                    row = new int[length];

                    for (int j = 0; j < length; ++j) {
                        row[j] = readOptionalByte(reader);
                    }
                }

                ((int[][]) state[0])[entry - ((int[]) state[14])[3]] = row;
                ++entry;
            }

            for (int i = 0; i < linkCount; i++) {
                // Likewise this is the offset of link id entry. A link holds two command ids, and
                // prepareStates chooses between them.
                short position = ((short[]) state[8])[((int[]) state[14])[2] + ((int[]) state[14])[4] + (entry - ((int[]) state[14])[5])];
                reader = ByteReader.wrap((byte[]) state[2], position, ((byte[]) state[2]).length - position);
                int[] link = new int[2];
                link[0] = readOptionalByte(reader);
                link[1] = readOptionalByte(reader);
                ((int[][]) state[1])[entry - ((int[]) state[14])[5]] = link;
                ++entry;
            }

            ((int[]) state[14])[6] = linkCount;
            // Back history of screen ids, with room for one entry per id.
            state[9] = new short[((int[]) state[14])[2] + linkCount + ((int[]) state[14])[4]];
            ((int[]) state[14])[7] = 0;
            ((boolean[]) state[17])[1] = false;
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Runs one step of the screen system. While a transition is in state 3, it loads in time
     * slices and then holds briefly before finishing. When a next screen is set, it plans the
     * transition. Otherwise it runs the current screen and its page and turns their results into
     * commands.
     */
    public static final void runStep(Object[] state, int key) {

        if (((int[]) state[14])[13] != 0) {
            Screen.busy = true;
            if (((int[]) state[14])[13] == 3) {
                // Ticks run in order: first the group ticks [10], handled by the next screen's
                // group, then the screen ticks [11], handled by the next screen, then one page
                // from state[10] per tick. During the sprite round (flag 2), every tick loads one
                // queued sprite instead.
                if (((int[]) state[14])[9] < ((int[]) state[14])[8]) {
                    // пошаговая загрузка, не дольше 50 мс за вызов
                    long ts = System.currentTimeMillis();

                    int elapsed;
                    do {
                        if (((boolean[]) state[17])[2]) {
                            Sprite.loadNext();
                        } else {
                            int mark;
                            if ((mark = ((int[]) state[14])[9]) < ((int[]) state[14])[10]) {
                                byte action = ((byte[]) state[3])[((int[]) state[14])[1]];
                                Object[] gs = (Object[]) state[16];
                                switch (action) {
                                    case 0:
                                        // Group 0 copies context[3] into context[2] once; flag 9
                                        // records that this is done until the group is unloaded.
                                        if (mark == 0 && !((boolean[]) gs[12])[9]) {
                                            gs[2] = gs[3];
                                            ((boolean[]) gs[12])[9] = true;
                                        }
                                        break;
                                    case 2:
                                        if (!paintEnabled) {
                                            ((GameScreen2) gs[4]).handleStep(mark);
                                        }
                                        break;
                                    case 3:
                                        if (mark == 0 && ((boolean[]) gs[12])[7]) {
                                            ((TrialScreen) gs[0]).buildScreens();
                                        }
                                        break;
                                    // Group 4 creates the sprite in context[6] on tick 0. On tick
                                    // 1 it wraps string 70 in the heading style to the canvas
                                    // width less 6 and stores the lines in context[5], which
                                    // screen 18 draws.
                                    case 4:
                                        if (mark == 0) {
                                            gs[6] = new Sprite(65570);
                                        } else if (mark == 1) {
                                            gs[5] = wrapText(
                                                    readStringResource(70),
                                                    (Object[]) gs[1],
                                                    canvas.getWidth() - 6);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int step;
                                // Screen ticks: step counts from 0 within them.
                                if ((step = mark - ((int[]) state[14])[10]) < ((int[]) state[14])[11]) {
                                    Object[] gs = (Object[]) state[16];
                                    switch (((int[]) state[14])[1]) {
                                        case 14:
                                            initSlots(gs, step);
                                            break;
                                        case 19:
                                        case 20:
                                            if (step == 1) {
                                                // Reads a count byte and then count groups of four
                                                // ints. They are stored by column, so slots[r][n] is
                                                // value r of group n.
                                                byte[] data = readResourceBytes(65541);
                                                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                                                DataInputStream in = new DataInputStream(bytes);

                                                try {
                                                    byte count = in.readByte();
                                                    AdRequester.slots = new int[4][count];

                                                    for (int n = 0; n < count; ++n) {
                                                        for (int r = 0; r < 4; ++r) {
                                                            AdRequester.slots[r][n] = in.readInt();
                                                        }
                                                    }

                                                    in.close();
                                                    bytes.close();
                                                } catch (IOException e) {
                                                }

                                                putResource(34, 101, null, 0);
                                                String links;
                                                String[] urls;
                                                // Builds one string per item of setting 5. none
                                                // gives null, nolink stays nolink, and an empty item
                                                // becomes nolink. Other items get aid, clk, car
                                                // (setting 2) and lng (string 102) parameters
                                                // appended when they lack them. A non-empty
                                                // descriptor property for index n replaces the item;
                                                // none, or a value equal to setting 25, turns it
                                                // into null.
                                                if ((links = getStringSetting(5)) != null) {
                                                    int count = 0;

                                                    int sep;
                                                    // Counts the items the same way getStringSetting
                                                    // does: "a!.!b" gives 2.
                                                    for (int pos = 0; pos < links.length(); pos = sep + "!.!".length()) {
                                                        ++count;
                                                        if ((sep = links.indexOf("!.!", pos)) == -1) {
                                                            break;
                                                        }
                                                    }

                                                    urls = new String[count];
                                                    int pos = 0;
                                                    String lang = readStringResource(102);

                                                    for (int n = 0; n < count; ++n) {
                                                        int end;
                                                        if ((end = links.indexOf("!.!", pos)) == -1) {
                                                            end = links.length();
                                                        }

                                                        if (pos < end) {
                                                            String link = links.substring(pos, end);
                                                            if ("none".equals(link)) {
                                                                urls[n] = null;
                                                            } else if (!"nolink".equals(link)) {
                                                                if (link.indexOf("aid=") == -1) {
                                                                    link = new StringBuffer().append(link).append("&aid=4").toString();
                                                                }

                                                                if (link.indexOf("clk=") == -1) {
                                                                    link = new StringBuffer().append(link).append("&clk=0").toString();
                                                                }

                                                                if (link.indexOf("car=") == -1) {
                                                                    link = new StringBuffer().append(link).append("&car=").append(getStringSetting(2)).toString();
                                                                }

                                                                if (link.indexOf("lng") == -1) {
                                                                    link = new StringBuffer().append(link).append("&lng=").append(lang).toString();
                                                                }

                                                                urls[n] = link;
                                                            } else {
                                                                urls[n] = "nolink";
                                                            }
                                                        } else {
                                                            urls[n] = "nolink";
                                                        }

                                                        // свойство дескриптора заменяет ссылку
                                                        String propertyKey = new StringBuffer().append("DCHOC-GMG-").append(n).toString();
                                                        String property;
                                                        if ((property = Screen.instance.getAppProperty(propertyKey)) != null && !property.equals("")) {
                                                            String value;
                                                            if ((value = property.trim()).equals("none") || value.equals(getStringSetting(25))) {
                                                                value = null;
                                                            }

                                                            urls[n] = value;
                                                        }

                                                        pos = end + "!.!".length();
                                                    }
                                                } else {
                                                    // Without setting 5, the list is a single none.
                                                    urls = new String[]{"none"};
                                                }

                                                AdRequester.setup(AdRequester.slots[1], AdRequester.slots[3], AdRequester.slots[0], AdRequester.slots[2], urls, 34, 5);
                                                break;
                                            }

                                            // Step 2 of screens 19 and 20 saves the settings.
                                            if (step == 2) {
                                                saveSettings(gs);
                                            }
                                            break;
                                        case 23:
                                            if (step == 1) {
                                                ((TrialScreen) gs[0]).handleKey(4);
                                                ((TrialScreen) gs[0]).buildScreens();
                                            }
                                            break;
                                        case 24:
                                        case 30:
                                            if (paintEnabled) {
                                                ((GameScreen2) gs[4]).handleStep(step);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Page ticks: the page id comes from state[10], and its data
                                    // is parsed into a new page array.
                                    int index = step - ((int[]) state[14])[11];
                                    short pageId = ((short[]) state[10])[index];
                                    try {
                                        // разбор страницы из ресурса
                                        short position = ((short[]) state[8])[pageId];
                                        ByteReader reader;
                                        int itemCount = (reader = ByteReader.wrap((byte[]) state[2], position, ((byte[]) state[2]).length - position)).readUnsignedByte();
                                        // пары (клавиша, цель) для быстрых переходов
                                        Vector shortcuts = new Vector();
                                        Image[][] images = new Image[1][];
                                        Sprite[] sprites = new Sprite[1];
                                        // The header holds kind, flags, style, a title string
                                        // offset, five skipped bytes and a title style. Then come
                                        // the left and right soft key codes, each with a target
                                        // command (255 for none).
                                        int kind = reader.readUnsignedByte();
                                        int flags = reader.readUnsignedByte();
                                        Object[] page = new Object[30];
                                        initBuffers(page);
                                        layoutScreen((Object[]) state[16], pageId, page, 0);
                                        // Page 14 is always a nested layout of 12 items, whatever
                                        // its kind and count say.
                                        if (pageId == 14) {
                                            initLayout(page, 3, 12, flags);
                                        } else {
                                            initLayout(page, kind, itemCount, flags);
                                        }
                                        int style = reader.readUnsignedByte();
                                        applyStyle(page, style);
                                        int titleOffset = reader.readOffset();
                                        String title = pickLabel((Object[]) state[16], pageId, titleOffset, -1);
                                        reader.skip(5);
                                        Image image = images[0] == null ? null : images[0][0];
                                        Sprite sprite = sprites[0];
                                        int titleStyle = reader.readUnsignedByte();
                                        if (title != null || sprite != null || image != null) {
                                            setHeader(page, image == null ? title : null, image, titleStyle);
                                        }
                                        // Keys with a target are kept as key and command pairs, so
                                        // runStep can run the command when the page reports that
                                        // key.
                                        byte leftKey = reader.readByte();
                                        int leftTarget;
                                        if ((leftTarget = reader.readUnsignedByte()) != 255) {
                                            shortcuts.addElement(new Integer(leftKey));
                                            shortcuts.addElement(new Integer(leftTarget));
                                        }
                                        setSlotValue(page, leftKey, 0);
                                        byte rightKey = reader.readByte();
                                        int rightTarget;
                                        if ((rightTarget = reader.readUnsignedByte()) != 255) {
                                            shortcuts.addElement(new Integer(rightKey));
                                            shortcuts.addElement(new Integer(rightTarget));
                                        }
                                        setSlotValue(page, rightKey, 1);

                                        // Item records: type 0 is an activatable item with a
                                        // target, type 1 a choice with its labels, and type 4 a
                                        // plain text item. Types 2 and 3 are skipped by their
                                        // fixed sizes.
                                        for (int item = 0; item < itemCount; item++) {
                                            int type;
                                            switch (type = reader.readUnsignedByte()) {
                                                case 0: {
                                                    int offset = reader.readOffset();
                                                    String text = pickLabel((Object[]) state[16], pageId, offset, item);
                                                    reader.skip(15);
                                                    int target = readOptionalByte(reader);
                                                    addMenuItem((Object[]) state[16], pageId, page, item, type, text, target);
                                                    break;
                                                }
                                                case 1: {
                                                    int offset = reader.readOffset();
                                                    String defaultLabel = pickLabel((Object[]) state[16], pageId, offset, item);
                                                    reader.skip(20);
                                                    String[] labels = new String[reader.readUnsignedByte()];
                                                    for (int n = 0; n < labels.length; n++) {
                                                        offset = reader.readOffset();
                                                        labels[n] = pickLabel((Object[]) state[16], pageId, offset, item);
                                                    }
                                                    reader.skip(5 * labels.length);
                                                    int target = readOptionalByte(reader);

                                                    // A choice item starts at label 0 and cycles through
                                                    // labels.length values. The tables are sized by the
                                                    // page's item count on first use.
                                                    if (isAllowed((Object[]) state[16], pageId, item)) {
                                                        setItem(page, item, 5, defaultLabel, target);
                                                        if (page[23] == null) {
                                                            page[23] = new int[((int[]) page[28])[32]];
                                                            page[24] = new int[((int[]) page[28])[32]];
                                                        }
                                                        ((int[]) page[23])[item] = 0;
                                                        ((int[]) page[24])[item] = labels.length;
                                                        if (page[27] == null) {
                                                            page[27] = new String[((int[]) page[28])[32]][];
                                                        }
                                                        ((String[][]) page[27])[item] = labels;
                                                    }
                                                    break;
                                                }
                                                case 2:
                                                    reader.skip(27);
                                                    break;
                                                case 3:
                                                    reader.skip(26);
                                                    break;
                                                case 4: {
                                                    int offset = reader.readOffset();
                                                    String text = pickLabel((Object[]) state[16], pageId, offset, item);
                                                    reader.skip(5);
                                                    addMenuItem((Object[]) state[16], pageId, page, item, 1, text, -1);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }

                                        layoutScreen((Object[]) state[16], pageId, page, 1);
                                        int width = canvas.getWidth();
                                        int height = canvas.getHeight();
                                        int x = 0;
                                        int y = 0;
                                        // Popup pages are sized to their content within the area
                                        // above bottomMargin and centred there. Example: 176 by
                                        // 208 free and a popup of 120 by 80 place it at 28, 64.
                                        if (isPopup(page)) {
                                            int availWidth = canvas.getWidth();
                                            int availHeight = canvas.getHeight() - bottomMargin;
                                            width = measureWidth(page, availWidth);
                                            height = measureHeight(page, width, availHeight);
                                            x = availWidth - width >> 1;
                                            y = availHeight - height >> 1;
                                        }
                                        layoutAt(page, x, y, width, height);
                                        focusItem(page, 0);
                                        ((Object[][]) state[5])[pageId] = page;
                                        // Shortcut pairs are stored flat for each page, key first.
                                        if (shortcuts.size() > 0) {
                                            short[] keys = new short[shortcuts.size()];
                                            for (int k = 0; k < shortcuts.size(); k++) {
                                                keys[k] = (short) ((Integer) shortcuts.elementAt(k)).intValue();
                                            }
                                            ((short[][]) state[6])[pageId] = keys;
                                        }
                                    } catch (ArrayIndexOutOfBoundsException e1) {
                                    }
                                }
                            }
                        }

                        ((int[]) state[14])[9] = ((int[]) state[14])[9] + 1;
                        // The loop runs until the ticks run out or 50 ms have passed; the next
                        // call carries on from the tick counter.
                        elapsed = (int) (System.currentTimeMillis() - ts);
                    } while (((int[]) state[14])[9] < ((int[]) state[14])[8]
                            && elapsed < 50);
                    return;
                }

                int pending;
                // When the planned ticks are done, queued sprites get a round of their own: the
                // counter restarts at 0, with the queue size as the total.
                if (!((boolean[]) state[17])[2] && (pending = Sprite.getQueuedCount()) > 0) {
                    ((int[]) state[14])[9] = 0;
                    ((int[]) state[14])[8] = pending;
                    ((boolean[]) state[17])[2] = true;
                    return;
                }

                long ts = System.currentTimeMillis();
                // The transition then holds for at least 150 ms from the first call that reaches
                // this point. Flag 3 is set during the hold, and getScrollPercent reports 100.
                if (!((boolean[]) state[17])[3]) {
                    ((boolean[]) state[17])[3] = true;
                    ((long[]) state[15])[0] = ts;
                }

                int elapsed = (int) (ts - ((long[]) state[15])[0]);
                boolean done;
                if (elapsed < 150) {
                    done = false;
                } else {
                    ((boolean[]) state[17])[3] = false;
                    done = true;
                }

                // After the hold, runStateMachine finishes the switch.
                if (done) {
                    runStateMachine(state);
                }

                return;
            }
        } else if (((int[]) state[14])[1] != -1) {
            Screen.busy = true;
            prepareStates(state);
            return;
        }

        // A result of -1 means stay, and handleCommand ignores it.
        handleCommand(state, updateScreen((Object[]) state[16], ((int[]) state[14])[0], key));

        if (state[18] != null) {
            // The page focus is saved on every call, so the screen can restore it when it is shown
            // again.
            int[] row = advance((Object[]) state[18], key);
            ((byte[]) state[4])[((int[]) state[14])[0]] = (byte) getFocusIndex((Object[]) state[18]);
            if (row != null) {
                if (row[0] == 1) {
                    handleCommand(state, row[1]);
                    return;
                }
                // Type 0 events carry a key. A page shortcut for that key runs its command;
                // without one, a key whose command has priority 2 goes back one screen.
                if (row[0] == 0) {
                    boolean found = false;
                    short[] pairs;
                    if ((pairs = ((short[][]) state[6])[((int[]) state[14])[0]]) != null) {
                        int p = 0;
                        while (p < pairs.length) {
                            short from = pairs[p++];
                            short to = pairs[p++];

                            if (from == row[1]) {
                                handleCommand(state, to);
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        int target = row[1];
                        if (target != -1 && getPriority(target) == 2) {
                            handleCommand(state, -3);
                        }
                    }
                }
            }
        }
    }


	
	/**
	 * Outline colour of the loading bar.
	 */
	private static final int RGB_YELLOW = 0xffff00;
	
	/** Index of the screen entered last. */
	private static int activeScreen;
	public static boolean isPortrait;
	/** Key sequence matched on screen 16. */
	
	private static int[] positionData;

	
	/* Screen Layout Procedures */
	
	public static final void paintScreen(Object[] pageRef, Graphics target)
	{
		// Transition states 2 to 4 draw a loading bar instead of the screen. The bar is half the
		// width and 1/64 of the height but at least 8 pixels, centred. Example: 176 by 208 gives
		// 88 by 8, and 50% fills (84 * 50) / 100 = 42 pixels.
		if (isTransitioning(pageRef))
		{
			// Draw a progress bar when loading a screen

			int progressPercent = getScrollPercent(pageRef);

			int w = canvas.getWidth();
			int h = canvas.getHeight();
			Painter g = getPainter();
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			int barWidth = w >> 1;
			int barHeight = Math.max(h >> 6, 8);
			int xPos = w - barWidth >> 1;
			int yPos = h - barHeight >> 1;
			// Show a small bar while screen 0 is active and nothing is loaded yet
			if (activeScreen == 0 && progressPercent == 0)
			{
				// On the first load the bar shows 3% rather than nothing.
				progressPercent = 3;
			}
			// Outside state 3 the percentage is -1, which gives a width of 0, so nothing is
			// filled.
			int sliderPos = ((barWidth - 4) * progressPercent) / 100;
			g.setColor(RGB_YELLOW);
			g.drawRect(xPos, yPos, barWidth - 1, barHeight - 1);
			g.setColor(0xcc6600);
			g.fillRect(xPos + 2, yPos + 2, sliderPos, barHeight - 4);
			
			return;
		}
		
		// pageRef[16] is the context and pageRef[14][0] the current screen.
		final Object[] menu = (Object[]) pageRef[16];
		final int screenIndex = ((int[]) pageRef[14])[0];
		Painter painter = getPainter();
		painter.setGraphics(target);
		switch (screenIndex)
		{
		case 19:
		case 20:
			clearCanvas(target); // Draw the background
			Graphics gfx = target;
			// A negative pendingIndex shows the failed group or the no-link group on its own.
			if (AdRequester.pendingIndex < 0)
			{
				if (AdRequester.pendingIndex == -1) paintMenu(AdRequester.failedGroup, gfx, 0, 0);
				if (AdRequester.pendingIndex == -2) paintMenu(AdRequester.noLinkGroup, gfx, 0, 0);
				break;
			}
			if (AdRequester.activeGroup != null)
			{
				int offset = 0;
				// With several entries the menu moves right by the arrow width plus 5, which
				// leaves room for the left arrow.
				if (AdRequester.entries.length > 1) offset = AdRequester.rightArrow.getWidth() + 5;

				// Draw menu
				paintMenu(AdRequester.activeGroup, gfx, offset, 0);

				// Draw page arrows
				if (AdRequester.pendingIndex > -1)
				{
					if (AdRequester.entries.length > 1)
					{
						// The arrows move outward by 0 to 4 pixels, one step per 120 ms, repeating
						// every 600 ms.
						int p = AdRequester.elapsedMs / 120 % 5;
						gfx.drawImage(AdRequester.leftArrow,
									  5 - p, canvas.getHeight() / 2,
									  Graphics.LEFT | Graphics.VCENTER);
						gfx.drawImage(AdRequester.rightArrow,
									  canvas.getWidth() - 5 + p,
									  canvas.getHeight() / 2,
									  Graphics.RIGHT | Graphics.VCENTER);
					}
				}
			}
			break;
		case 18:
			Painter g = getPainter();
			int j, x;
			g.setColor(0x000000);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			int h = textHeight((Object[]) menu[1]);
			for (x = 0; x < ((String[]) menu[5]).length; x++)
			{
				j = (canvas.getHeight() - (((String[]) menu[5]).length * h) >> 1) + x * (h + 1);
				drawText((Object[]) menu[1], target, ((String[]) menu[5])[x], canvas.getWidth() >> 1, j, Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case 17:
			painter.setColor(0xffffff); // Draw the background
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			// Screen 17 shows the sprite of context[6] centred on white.
			Sprite sprite = (Sprite) menu[6];
			sprite.setPosition(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			sprite.paint(target, (canvas.getWidth() - sprite.getWidth()) >> 1, (canvas.getHeight() - sprite.getHeight()) >> 1);
			break;

		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
			clearCanvas(target); // Draw the background
			TrialScreen iTrialScreen = (TrialScreen) menu[0];
			gfx = target;
			if (iTrialScreen.enabled && iTrialScreen.currentScreen != null)
			{
				paintMenu(iTrialScreen.currentScreen, gfx, 0, 0);
			}
			break;

		case 24:
			GameScreen2 game = (GameScreen2) menu[4];
			game.render(target);
			break;
        case 28:
        case 29:
        case 30:
        case 31:
            painter.setColor(0);
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
            break;
		case 32:
			// Screen 32 puts command 1 on the left soft key and lists the times under string 49,
			// one row every 12 pixels from y 22.
			showSoftKey(1, 1);
			painter.setColor(0);
			painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			clearCanvas(target); // Draw the background
			String title = readStringResource(49);
			drawText(headingStyle,
					 target,
					 title,
					 (canvas.getWidth() >> 1) - (textWidth(headingStyle, title) >> 1),
					 5,
					 0);
			for (int index = 0; index < Labels.times.length; index++)
			{
				// The row at playerTimeRow is drawn in the headingStyle font to mark it; every row
				// right-aligns its value by the width of value 0.
				if (index == GameScreen2.playerTimeRow)
				{
					drawText(headingStyle, target, Labels.timeLabels[index], 10, 22 + (index * 12), 0);
					drawText(headingStyle,
							 target,
							 Labels.times[index],
							 canvas.getWidth() - textWidth(headingStyle, Labels.times[0]) - 10,
							 22 + (index * 12),
							 0);
				}
				else
				{
					drawText(textStyle, target, Labels.timeLabels[index], 10, 22 + (index * 12), 0);
					drawText(textStyle, target, Labels.times[index], canvas.getWidth() - textWidth(textStyle, Labels.times[0]) - 10, 22 + (index * 12), 0);
				}
			}
			break;
		}

		// The current page is then drawn over the screen's own content. First comes a background
		// chosen by its style and screen: white for style 1 and otherwise black, except on screen
		// 5, which keeps what was drawn before.
		if (pageRef[18] == null) return;

		final Object[] frame = (Object[]) pageRef[18];
		// Background behind the on-screen frame
		if (hasWhiteBackground(frame))
		{
			Painter background = getPainter();
			background.setColor(0xffffff);
			background.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex == 16)
		{
			target.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			target.setColor(0);
			target.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex == 11)
		{
			target.setColor(0);
			target.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			target.setColor(0);
			target.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else if (screenIndex != 5)
		{
			clearCanvas(target);
		}

		paintFrame(frame, target); // Draw the on-screen

		// Screen 16 may carry a dialog, draw it on top
		if (screenIndex != 16 || menu[11] == null) return;

		paintFrame((Object[]) menu[11], target);
	}
	
	/* Screen Key Procedures */
	
	public static final void onKeyEvent(Object[] pageRef, int keyCode, int action)
	{
		// Keys are handled only when no transition runs (state 0) or in state 5. The page gets the
		// key first, then the screen applies its own handling to the context.
		if (!(((int[]) pageRef[14])[13] != 0 && ((int[]) pageRef[14])[13] != 5))
		{
			if (pageRef[18] != null)
			{
				keyAction((Object[]) pageRef[18], keyCode, action);
			}

			if (pageRef[16] == null) return;

			final Object[] menu = (Object[]) pageRef[16];
			final int screenIndex = ((int[]) pageRef[14])[0];
			int ev = action;
			int k1 = keyCode;
			final Object[] pageData = menu;
			int k3 = mapGameAction(k1);

			// A press is a mapped key 5 on event 0, or event 3 for a key whose priority is 0.
			boolean isPressed = ev == 0 && k3 == KEY_NUM5 || ev == 3 && getPriority(k1) == 0;

			switch (screenIndex)
			{
			case 17:
				if (isPressed) ((boolean[]) pageData[12])[0] = true;
				break;

			case 4:
			case 32:
				// Screens 4 and 32 accept a soft key command with id 1 or a select press;
				// updateScreen turns the flag into command 17.
				if (ev == 3 && k1 == 1 || ev == 0 && k3 == KEY_NUM5)
				{
					((boolean[]) pageData[12])[10] = true;
				}
				break;

			case 5:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
				TrialScreen iTrialScreen = (TrialScreen) pageData[0];
				// Keys are forwarded only while the trial screen is enabled and not expired.
				if (!iTrialScreen.enabled || iTrialScreen.expired) break;

				// Forward key event
				if (iTrialScreen.currentScreen != null)
				{
					keyAction(iTrialScreen.currentScreen, k1, ev);
				}
				break;

			case 19:
			case 20:
				if (AdRequester.activeGroup != null)
				{
					if (AdRequester.entries != null)
					{
						int keyCode2 = 0;
						if (ev == 0) keyCode2 = mapGameAction(k1);

						// Keys 4 and 6 move the selection
						if (AdRequester.pendingIndex >= 0)
						{
							if (keyCode2 == KEY_NUM4)
							{
								if (--AdRequester.selectedIndex < 0) AdRequester.selectedIndex = AdRequester.entries.length - 1;
							}
							else if (keyCode2 == KEY_NUM6 && ++AdRequester.selectedIndex > AdRequester.entries.length - 1)
							{
								AdRequester.selectedIndex = 0;
							}
						}
					}

					// Forward key event
					keyAction(AdRequester.activeGroup, k1, ev);
				}
				break;

			case 18:
				if (screenIndex == 18)
				{
					// A select press zeroes the countdown, so the screen ends on its next update.
					if (isPressed) ((int[]) pageData[9])[0] = 0;
				}
				break;

			case 24:
			case 28:
			case 29:
			case 30:
				((GameScreen2) pageData[4]).onKeyEvent(k1, ev);
				break;

			case 16:
				((boolean[]) pageData[12])[11] = true;
				// The sequence is checked only when setting 16 exists, and only on presses.
				if (ev == 0 && getStringSetting(16) != null)
				{
					// Backup key for combo
					if (pageData[8] == null)
					{
						// context[9][1] counts presses, and press c goes into slot c % 6 of the
						// ring kept in context[8].
						pageData[8] = new int[keySequence.length];
					}
					((int[]) pageData[8])[((int[]) pageData[9])[1] %
										  keySequence.length] = k3;
					// Match the keys combined
					boolean mismatch = false;
					for (int idx = 0; idx < keySequence.length && !mismatch; idx++)
					{
						// Compares the last keySequence.length keys in entry order: the oldest
						// key sits just after the slot written last. Until the ring has filled,
						// the zero slots make the match fail unless the sequence holds zeros.
						mismatch = ((int[]) pageData[8])[(((int[]) pageData[9])[1] + idx + 1) %
													 keySequence.length] !=
								keySequence[idx];
					}
					// On a match, flag 3 is set, enableCheats is called on the game, and a popup
					// with string 23 opens. The popup is three quarters of the width and of the
					// height above bottomMargin, centred, and updateScreen closes it after 2000
					// ms.
					if (!mismatch)
					{
						((boolean[]) pageData[12])[3] = true;
						((GameScreen2) pageData[4]).enableCheats();

						// Open the combo dialog
						Object[] iDialog = (Object[]) pageData;
						final int width = canvas.getWidth() - (canvas.getWidth() >> 2);
						final int height = canvas.getHeight() - (canvas.getHeight() >> 2) - bottomMargin;
						final int x = (canvas.getWidth() - width) >> 1;
						final int y = (canvas.getHeight() - height) >> 1;
						((int[]) iDialog[9])[2] = 2000;
						Object[] dialog = new Object[30];
						initBuffers(dialog);
						iDialog[11] = dialog;
						initLayout((Object[]) iDialog[11], 1, 2, 3);
						setItem((Object[]) iDialog[11], 0, 1, readStringResource(23), -1);
						setItem((Object[]) iDialog[11], 1, 1, readStringResource(-2), -1);
						setSlotValue((Object[]) iDialog[11], 1, 0);
						applyStyle((Object[]) iDialog[11], 4);
						layoutAt((Object[]) iDialog[11], x, y, width, height);
					}
					((int[]) pageData[9])[1]++;
				}
				break;
			}
		}
	}

	/**
	 * Is the screen system state currently transitioning ?
	 * 
	 * @param page current screen definition.
	 */
	private static boolean isTransitioning(Object[] page)
	{
		if (((int[]) page[14])[13] >= 2 && ((int[]) page[14])[13] <= 4) return true;
		else return false;
	}

	/**
	 * Screen shown callback.
	 * 
	 * @param page Page on display.
	 */
	public static final void onScreenShown(Object[] page)
	{
		if (!isTransitioning(page))
		{
			if (page[18] != null)
			{
				((int[]) ((Object[]) page[18])[28])[0] = 0;
			}

			((boolean[]) ((Object[]) page[16])[12])[1] = true;
		}
	}

	/**
	 * Flag 8 makes the next updateScreen return command 0.
	 */
	public static final void requestMenuRedraw(Object[] page)
	{
		((boolean[]) ((Object[]) page[16])[12])[8] = true;
	}
	
	
	
	/* Screen Change Procedures */

	/**
	 * Process a screen change request.
	 * 
	 * @param page The current page.
	 */
	private static void runStateMachine(final Object[] page)
	{
		// Transitions loop
		int state = ((int[]) page[14])[13];

		// Runs the states in order from the current one. State 1 unloads what the old screen used,
		// 2 does nothing, 3 waits while loading ticks remain, 4 switches to the next screen, and 5
		// ends the transition with state 0. Called with state 0, it runs 1 and 2 and stops at 3
		// when there are ticks; called again from state 3, it runs 4 and 5.
		do
		{
			switch (state)
			{
			case 1:
				// Unload what the screen being left no longer needs
				if (((int[]) page[14])[0] != -1)
				{
					// Groups of the next and the current screen; -1 means the screen belongs to no
					// group.
					byte nextGroup = ((byte[]) page[3])[((int[]) page[14])[1]];
					byte currentGroup = ((int[]) page[14])[0] != -1 ? ((byte[]) page[3])[((int[]) page[14])[0]] : (byte) -1;
					if (currentGroup != -1)
					{
						// Leaving for another group releases every loaded group except the next
						// one. Group 0 releases its context[2] copy and its sprite, group 2 the
						// level, group 4 the sprite and the wrapped text. Every released group
						// also drops the cached pages that belong to it.
						if (currentGroup != nextGroup && !isEitherOne(currentGroup, nextGroup))
						{
							int group = ((boolean[]) page[11]).length;
							while (--group >= 0)
							{
								if (((boolean[]) page[11])[group] && group != nextGroup)
								{
									Object[] pageData = (Object[]) page[16];
									switch (group)
									{
									case 0:
										pageData[2] = null;
										((boolean[]) pageData[12])[9] = false;
										if (pageData[6] != null)
										{
											((Sprite) pageData[6]).dispose();
											pageData[6] = null;
										}
										break;
									case 2:
										((GameScreen2) pageData[4]).clearLevel();
										break;
									case 4:
										((Sprite) pageData[6]).dispose();
										pageData[6] = null;
										pageData[5] = null;
										break;
									default:
										break;
									}
									int slot = ((byte[]) page[3]).length;
									while (--slot >= 0)
									{
										if (((byte[]) page[3])[slot] == group && isValidIndex(page, slot))
										{
											clearSlot(page, slot);
										}
									}
									((boolean[]) page[11])[group] = false;
								}
							}
						}
					}
					else if (isValidIndex(page, ((int[]) page[14])[0]))
					{
						// A screen without a group drops only its own cached page.
						clearSlot(page, ((int[]) page[14])[0]);
					}
					Object[] menu = (Object[]) page[16];
					switch (((int[]) page[14])[0])
					{
					// Leaving screen 14 always releases its four sprites.
					case 14:
						if (menu[7] != null)
						{
							for (int i = 0; i < ((Sprite[]) menu[7]).length; i++)
							{
								if (((Sprite[]) menu[7])[i] != null)
								{
									((Sprite[]) menu[7])[i].dispose();
								}
							}
						}
						menu[7] = null;
						break;
					default:
						break;
					}
					// The current page, row and link are cleared before the switch.
					page[18] = null;
					page[12] = null;
					page[13] = null;
					runCleanup();
				}
				break;

			case 4:
				{
					// Mark the target slot group as loaded
					byte nextGroup = ((byte[]) page[3])[((int[]) page[14])[1]];
					// The next group is now marked loaded, so a later unload will release it.
					if (nextGroup != -1) ((boolean[]) page[11])[nextGroup] = true;

					resetFrameClock(false);

					// Update system state
					int prevIndex = ((int[]) page[14])[0];
					int nextIndex = ((int[]) page[14])[1];
					((int[]) page[14])[0] = nextIndex;
					((int[]) page[14])[1] = -1;
					// Cuts the history back to just below the newest entry equal to the new
					// screen. Example: history [2, 16, 7] and entering 16 leave [2].
					int i = ((int[]) page[14])[7];
					while (--i >= 0)
					{
						if (((short[]) page[9])[i] == ((int[]) page[14])[0])
						{
							((int[]) page[14])[7] = i;
							break;
						}
					}

					int iCurrentSlot = ((int[]) page[14])[0];
					// A page id shows its page, and a row id makes the row current. Anything else
					// is a link, and its pair is loaded.
					if (isValidIndex(page, iCurrentSlot))
					{
						page[18] = ((Object[][]) page[5])[iCurrentSlot];
						// Flag 0, set by a forward command, focuses the first item; otherwise the
						// focus saved in state[4] comes back.
						if (((boolean[]) page[17])[0])
						{
							focusItem((Object[]) page[18], 0);
						}
						else
						{
							focusItem((Object[]) page[18], ((byte[]) page[4])[((int[]) page[14])[0]] & 0xff);
						}

						// layoutScreen is called before and after reset; for page 14, phase 2
						// rebuilds the child menus.
						layoutScreen((Object[]) page[16], iCurrentSlot, (Object[]) page[18], 2);
						reset((Object[]) page[18]);
						layoutScreen((Object[]) page[16], iCurrentSlot, (Object[]) page[18], 3);

						// Flag 1 decides whether this screen is pushed onto the history when it is
						// left.
						boolean n = isKeptInHistory(iCurrentSlot);
						((boolean[]) page[17])[1] = n;
					}
					else if (iCurrentSlot >= ((int[]) page[14])[3] && iCurrentSlot < ((int[]) page[14])[3] + ((int[]) page[14])[4])
					{
						page[12] = ((int[][]) page[0])[iCurrentSlot - ((int[]) page[14])[3]];

						boolean n = isKeptInHistory(iCurrentSlot);
						((boolean[]) page[17])[1] = n;
					}
					else
					{
						setCurrentRow(page, iCurrentSlot);
					}

					final Object[] menu = (Object[]) page[16];
					final int screenIndex = ((int[]) page[14])[0];
					final Object[] item = (Object[]) page[18];
					final Object[] pageData = menu;
					switch (screenIndex)
					{
					case 2:
					case 7:
						((boolean[]) pageData[12])[6] = false;
						break;

					// Screen 16 focuses item 6 when coming from screen 20 and item 3 when coming
					// from screen 32. Otherwise it uses a focus saved in context[9][3], which is
					// then cleared.
					case 16:
						((boolean[]) pageData[12])[6] = false;
						if (prevIndex == 20)
						{
							focusItem(item, 6);
							break;
						}
						if (prevIndex == 32)
						{
							focusItem(item, 3);
							break;
						}
						if (((int[]) pageData[9])[3] != -1)
						{
							focusItem(item, ((int[]) pageData[9])[3]);
							((int[]) pageData[9])[3] = -1;
						}
						break;

					case 24:
						((boolean[]) pageData[12])[6] = true;
						break;

					case 31:
						// Screen 31 asks the application to exit.
						Screen.state.exitRequested = true;
						break;

					default:
						break;
					}

					// Leaving screen 2 saves the settings.
					if (prevIndex == 2)
					{
						saveSettings(pageData);
					}
					// context[10] keeps the page of the screen just entered; command 4 reads its
					// focus.
					pageData[10] = item;

					activeScreen = screenIndex;
					enterScreen((Object[]) page[16], ((int[]) page[14])[0], 0);
					break;
				}

			case 5:
				((int[]) page[14])[13] = 0;
				return;

			default:
				break;
			}
			state++;
		}
		// Stop at state 3 while there are ticks left to run
		while (!(state == 3 && ((int[]) page[14])[8] > 0));

		// Stopping at state 3 starts a loading round: the tick counter restarts and the
		// sprite-round flag is cleared.
		switch (state)
		{
		case 3:
			resetFrameClock(true);
			((int[]) page[14])[9] = 0;
			((boolean[]) page[17])[2] = false;
			runCleanup();
			break;
		default:
			break;
		}
		((int[]) page[14])[13] = state;
	}

	/**
	 * Prepare next transitions.
	 * 
	 * @param page current page definition.
	 */
	private static void prepareStates(final Object[] page)
	{
		boolean b;

		// Follow the chain of choice screens to the next real screen
		((int[]) page[14])[14] = ((int[]) page[14])[0];
		// Links are resolved first. While the next id is a link, it becomes current, its two
		// command ids are loaded, and one of them is run according to a condition on the link id;
		// the chosen command sets the next id. Links without a case take the second command.
		while (true)
		{
			int next = ((int[]) page[14])[1];
			int first = ((int[]) page[14])[3] + ((int[]) page[14])[4];
			if (!(next >= first && next < first + ((int[]) page[14])[6])) break;

			((int[]) page[14])[0] = ((int[]) page[14])[1];
			setCurrentRow(page, ((int[]) page[14])[1]);

			final Object[] pageData = (Object[]) page[16];
			switch (((int[]) page[14])[1])
			{
			case 33:
				b = false;
				break;

			// Link 34 follows flag 7, links 37 and 38 ask the trial screen, and link 41 takes the
			// first command when no key was seen on screen 16.
			case 34:
				b = ((boolean[]) pageData[12])[7];
				break;

			case 35:
				b = false;
				break;

			case 37:
				b = ((TrialScreen) pageData[0]).handleKey(3);
				break;

			case 38:
				b = ((TrialScreen) pageData[0]).handleKey(5);
				break;

			case 39:
				b = false;
				break;

			case 40:
				b = false;
				break;

			case 41:
				b = !((boolean[]) pageData[12])[11];
				break;

			default:
				b = false;
			}

			if (b)
			{
				handleCommand(page, ((int[]) page[13])[0]);
				continue;
			}
			handleCommand(page, ((int[]) page[13])[1]);
		}

		// Compute next transitions timings
		((int[]) page[14])[0] = ((int[]) page[14])[14];
		((int[]) page[14])[10] = 0;

		// The real current screen has been restored after the links are resolved.
		byte n1, n2 = -1;
		n1 = ((byte[]) page[3])[((int[]) page[14])[1]];
		if (((int[]) page[14])[0] != -1) n2 = ((byte[]) page[3])[((int[]) page[14])[0]];
		// Check for a slot group change
		if (n1 != -1 && n1 != n2)
		{
			if (!isEitherOne(n1, n2))
			{
				final Object[] pageData = (Object[]) page[16];
				int ticks;
				switch (n1)
				{
				case 0:
					if (!((boolean[]) pageData[12])[9])
					{
						ticks = 1;
						break;
					}
					ticks = 0;
					break;

				case 2:
					ticks = 111;
					break;

				case 3:
					ticks = 3;
					break;

				case 4:
					ticks = 20;
					break;

				case 5:
					ticks = 0;
					break;

				default:
					ticks = 0;
					break;
				}

				((int[]) page[14])[10] = ticks;
			}

			// Build the list of slots of the new group still to be loaded
			Vector slots = new Vector();
			// Every page of the new group that is not cached yet is loaded, except page 6.
			for (int i = 0; i < ((byte[]) page[3]).length; i++)
			{
				if (((byte[]) page[3])[i] == n1 && isValidIndex(page, i) && ((Object[][]) page[5])[i] == null)
				{
					// Slot 6 is never preloaded
					if (i != 6) slots.addElement(new Short((short) i));
				}
			}

			// Flatten list
			int size = slots.size();
			page[10] = new short[size];
			for (int i = 0; i < size; i++)
			{
				((short[]) page[10])[i] = ((Short) slots.elementAt(i)).shortValue();
			}
		}
		else
		{
			// Within one group only the next page itself is loaded, if it is not cached.
			int next = ((int[]) page[14])[1];
			if (isValidIndex(page, next) && ((Object[][]) page[5])[next] == null)
			{
				page[10] = new short[]{(short) next};
			}
			else page[10] = new short[0];
		}

		// Extra ticks for the target screen
		int t;
		// Extra ticks for the next screen's own loading steps in runStep.
		switch (((int[]) page[14])[1])
		{
		case 7:
		case 11:
		case 14:
			t = 10;
			break;
		case 19:
		case 20:
		case 23:
		case 30:
			t = 100;
			break;
		case 24:
			t = 111;
			break;
		default:
			t = 0;
		}
		((int[]) page[14])[11] = t;

		// Compute tick count, add the number of slots to load
		int total = 0;
		// Example: a switch into group 2 with screen 24 as the target and two pages to load plans
		// 111 + 111 + 2 = 224 ticks.
		total = ((int[]) page[14])[10] + ((int[]) page[14])[11] + ((short[]) page[10]).length;
		((int[]) page[14])[8] = total;

		// All set, schedule a transition
		((int[]) page[14])[12] = 75;
		// The weight just set gives the main ticks the first 25% of the bar and the sprite round
		// the remaining 75%. The state machine now unloads and starts loading.
		runStateMachine(page);
	}

	/**
	 * True for page ids, which lie below the page count; row and link ids are larger.
	 */
	private static boolean isValidIndex(Object[] page, int index)
	{
		if (index < ((int[]) page[14])[2]) return true;
		else return false;
	}

	/**
	 * Loads the two command ids of link index into page[13] and keeps the link out of the history.
	 */
	private static void setCurrentRow(Object[] page, int index)
	{
		page[13] = ((int[][]) page[1])[(index) - ((int[]) page[14])[5]];
		((boolean[]) page[17])[1] = false;
	}

	/**
	 * Reads a byte, with 255 meaning none (-1).
	 */
	private static int readOptionalByte(ByteReader reader)
	{
		int value = reader.readByte();
		return value == 255 ? -1 : value;
	}


    /**
     * Arrow sprites given to initScrollArrows. initLayout copies them into upArrow and downArrow,
     * which every page shares.
     */
    private static Sprite upArrowSource;
    private static Sprite downArrowSource;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static int upArrowHeight;
    private static int rightArrowWidth;
	/**
	 * Default styles that initLayout gives every page; set by setDefaultStyles.
	 */
	private static Object[] defaultHeaderStyle;
    private static Object[] defaultLineStyle;
    private static Object[] defaultItemStyle;
    private static Object[] defaultFocusStyle;
    /**
     * Runs command commandID on the screen system. -2 runs the first command of the current row,
     * and -3 goes back to the last history entry. Ids of 0 or more set the next screen from
     * state[7] and then act on the context. Example: history [2, 16] with current screen 7; -3
     * makes 16 the next screen and leaves [2].
     */
    private static void handleCommand(Object[] batch, int commandID) {
        // Retrieve last command from history
        short lastCommand = -1;
        if (((int[])batch[14])[7] > 0) {
            lastCommand = ((short[])batch[9])[((int[])batch[14])[7] - 1];
        }

        switch (commandID) {
            case -1:
                break;
            case -2: // Dispatch the first queued command
                if (batch[12] != null && ((int[])batch[12]).length > 0) {
                    handleCommand(batch, ((int[])batch[12])[0]);
                }
                break;
            // Pops one level: the previous entry becomes current and the history shrinks by one;
            // an empty history stays empty.
            case -3:
                ((boolean[])batch[17])[0] = false;
                ((int[])batch[14])[1] = lastCommand;
                if (((int[])batch[14])[7] > 0) {
                    ((int[])batch[14])[7]--; // Remove from history
                }
                break;
            default:
                if (commandID >= 0) {
                    // A command mapped to -1 changes no screen but still has the side effects
                    // below.
                    short menuEntry = ((short[])batch[7])[commandID];
                    if (menuEntry != -1) {
                        ((boolean[])batch[17])[0] = true;
                        ((int[])batch[14])[1] = menuEntry;
                        // The focus of the page being left is saved so it can be restored later.
                        if (isValidIndex(batch, ((int[])batch[14])[0])) {
                            ((byte[])batch[4])[((int[])batch[14])[0]] = (byte)getFocusIndex((Object[])batch[18]);
                        }
                        // Going to the screen on top of the history counts as going back: it is
                        // popped and not pushed again.
                        if (lastCommand == menuEntry) {
                            ((boolean[])batch[17])[0] = false; // Toggle off if same
                            ((int[])batch[14])[7]--;
                        } else if (((boolean[])batch[17])[1]) {
                            ((short[])batch[9])[((int[])batch[14])[7]++] = (short)((int[])batch[14])[0];
                        }
                    }

                    Object[] parent = (Object[])batch[16];
                    switch (commandID) {
                        case 3:
                            ((boolean[])parent[12])[2] = true;
                            break;
                        case 4:
                            // Command 4 copies the focus of the last entered page into
                            // context[9][3] and [4] when they differ, shows the game, and makes
                            // the level at least 1.
                            if (((int[])parent[9])[4] != ((int[])parent[9])[3]) {
                                int highestMode = getFocusIndex((Object[])parent[10]);
                                ((int[])parent[9])[3] = highestMode;
                                ((int[])parent[9])[4] = ((int[])parent[9])[3];
                            }
                            ((int[])parent[9])[3] = ((int[])parent[9])[4];
                            ((GameScreen2)parent[4]).onShow();
                            if (currentLevel <= 1) {
                                currentLevel = 1;
                            }
                            if (currentLevel > frameCount && currentLevel >= 1) {
                                frameCount = currentLevel - 1;
                            }
                            break;
                        case 8:
                            break;
                        case 11:
                            ((GameScreen2)parent[4]).reset();
                            break;
                        // These commands wipe the game data through resetGameData.
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                            resetGameData(parent);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Drops a cached page after removing its items.
     */
    private static void clearSlot(Object[] batch, int slot) {
        if (((Object[][])batch[5])[slot] != null) {
            refreshItems(((Object[][])batch[5])[slot]);
            ((Object[][])batch[5])[slot] = null;
        }
    }

    /**
     * Progress of a loading round in percent, or -1 outside state 3. The main ticks cover 0 to 100
     * - weight, the sprite round the rest, and the final hold reports 100. Example: weight 75 with
     * 112 of 224 main ticks gives 12.
     */
    public static final int getScrollPercent(Object[] batch) {
        int scrollValue = -1;
        if (((int[])batch[14])[13] == 3) {
            if (((boolean[])batch[17])[3]) {
                return 100; // Full scroll
            }
            int remaining = 100 - ((int[])batch[14])[12];
            if (((boolean[])batch[17])[2]) {
                scrollValue = remaining + (((int[])batch[14])[9] * ((int[])batch[14])[12]) / ((int[])batch[14])[8];
            } else {
                scrollValue = (((int[])batch[14])[9] * remaining) / ((int[])batch[14])[8];
            }
        }
        return scrollValue;
    }
	
    /**
     * Allocates the arrays every page needs: slot 28 the int state, 29 the flags, 12 the pending
     * event {type, id} and 13 the soft key codes {left, right}.
     */
    public static void initBuffers(Object[] batch) {
        batch[28] = new int[52];
        batch[29] = new boolean[9];
        batch[12] = new int[2];
        batch[13] = new int[2];
    }

    /**
     * Styles that initLayout gives every page.
     */
    public static void setDefaultStyles(Object[] a, Object[] b, Object[] c, Object[] d) {
        defaultHeaderStyle = a;
        defaultLineStyle = b;
        defaultItemStyle = c;
        defaultFocusStyle = d;
    }

    /**
     * Each height gets 2 pixels of padding, and the largest frame sets the row size. initLayout
     * copies upArrowSource and downArrowSource, so this must be called first.
     */
    public static void initScrollArrows(Sprite spriteA, Sprite spriteB) {
        upArrowSource = spriteA;
        downArrowSource = spriteB;
        upArrowHeight = 0;
        for (int i = 0; i < spriteA.getAnimationCount(); ++i) {
            spriteA.setAnimation(i, -1, true);
            upArrowHeight = Math.max(upArrowHeight, spriteA.getHeight() + 2);
        }
        downArrowHeight = 0;
        for (int i = 0; i < spriteB.getAnimationCount(); ++i) {
            spriteB.setAnimation(i, -1, true);
            downArrowHeight = Math.max(downArrowHeight, spriteB.getHeight() + 2);
        }
    }

    /**
     * Side arrow widths use the widest animation plus 2. The sprites also become the buttons drawn
     * beside nested menus.
     */
    public static void initSideArrows(Sprite left, Sprite right) {
        leftArrowWidth = 0;
        rightArrowWidth = 0;
        for (int i = 0; i < left.getAnimationCount(); ++i) {
            left.setAnimation(i, -1, true);
            leftArrowWidth = Math.max(leftArrowWidth, left.getWidth() + 2);
        }
        for (int i = 0; i < right.getAnimationCount(); ++i) {
            right.setAnimation(i, -1, true);
            rightArrowWidth = Math.max(rightArrowWidth, right.getWidth() + 2);
        }
        leftButton = left;
        rightButton = right;
    }

    /**
     * Resets the batch for itemCount slots. It needs canvas and the sprites from initScrollArrows
     * to be set already, and it replaces batch[14] with a fresh array.
     */
    public static final void initLayout(Object[] batch, int layoutType, int itemCount, int padding) {
        ((int[])batch[28])[27] = layoutType;
        ((int[])batch[28])[45] = -1;
        ((int[])batch[28])[1] = 0;
        ((int[])batch[28])[0] = 0;
        ((int[])batch[28])[44] = padding;
        ((int[])batch[28])[2] = 0;
        ((int[])batch[28])[33] = padding;
        // Item slots start empty (-1). Slot 11 holds raw labels, 26 wrapped lines, 20 action ids
        // and 19 a value per item, where 1 blocks activation.
        batch[14] = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            ((int[])batch[14])[i] = -1;
        }
        batch[11] = new String[itemCount];
        batch[26] = new String[itemCount][];
        batch[20] = new int[itemCount];
        batch[19] = new int[itemCount];
        // Every page takes fresh copies of the arrow sprites into the shared upArrow and
        // downArrow.
        upArrow = upArrowSource.copy();
        downArrow = downArrowSource.copy();
        ((int[])batch[28])[32] = itemCount;
        ((int[])batch[28])[35] = 1;
        ((boolean[])batch[29])[6] = false;
        ((int[])batch[28])[49] = 1;
        // Nested layouts (type 3) keep one child page per item.
        if (layoutType == 3) {
            batch[9] = new Object[itemCount][];
        }
        ((int[])batch[13])[0] = -1;
        ((int[])batch[13])[1] = -1;
        // Default styles and style 2 are applied first; callers may override them afterwards.
        setStyles(batch, defaultHeaderStyle, defaultLineStyle, defaultItemStyle, defaultFocusStyle);
        applyStyle(batch, 2);
        ((int[])batch[28])[24] = canvas.getWidth();
        ((int[])batch[28])[25] = canvas.getHeight();
        ((int[])batch[28])[26] = bottomMargin;
    }

    public static final void setSlotValue(Object[] batch, int value, int index) {
        ((int[])batch[13])[index] = value;
    }

    /**
     * Sets the colour fields and flags of a style. Flag 0 is the background gradient, 1 the shadow
     * frame, 2 a header across the parent width, 3 the header gradient, 4 reserving the scroll
     * arrows early, and 8 a plain framed background. Styles not listed here only clear flag 8.
     */
    public static final void applyStyle(Object[] batch, int styleType) {
        ((boolean[])batch[29])[8] = false;
        switch (styleType) {
            case 1:
                ((boolean[])batch[29])[0] = true;
                ((int[])batch[28])[15] = 16777215;
                ((int[])batch[28])[16] = 16777215;
                ((boolean[])batch[29])[2] = false;
                ((boolean[])batch[29])[3] = false;
                ((int[])batch[28])[19] = 9486550;
                ((boolean[])batch[29])[1] = false;
                ((boolean[])batch[29])[4] = true;
                break;
            case 2:
                ((boolean[])batch[29])[0] = false;
                ((boolean[])batch[29])[2] = true;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = false;
                ((boolean[])batch[29])[4] = true;
                break;
            case 3:
                ((boolean[])batch[29])[0] = true;
                ((int[])batch[28])[15] = 13434828;
                ((int[])batch[28])[16] = 10092441;
                ((boolean[])batch[29])[2] = false;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[17] = 13421823;
                ((int[])batch[28])[18] = 10066431;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = false;
                ((boolean[])batch[29])[4] = true;
                break;
            case 4:
                ((boolean[])batch[29])[0] = true;
                ((int[])batch[28])[15] = 13434828;
                ((int[])batch[28])[16] = 10092441;
                ((boolean[])batch[29])[2] = true;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[17] = 13421823;
                ((int[])batch[28])[18] = 10066431;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = true;
                ((boolean[])batch[29])[4] = false;
                break;
            case 5:
                ((boolean[])batch[29])[0] = true;
                ((int[])batch[28])[15] = 13434828;
                ((int[])batch[28])[16] = 10092441;
                ((boolean[])batch[29])[2] = false;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = true;
                ((boolean[])batch[29])[4] = false;
                break;
            case 6:
                ((boolean[])batch[29])[0] = false;
                ((boolean[])batch[29])[2] = false;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[17] = 13421823;
                ((int[])batch[28])[18] = 10066431;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = false;
                ((boolean[])batch[29])[4] = false;
                break;
            case 7:
                ((boolean[])batch[29])[0] = false;
                ((boolean[])batch[29])[2] = false;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[17] = 13421823;
                ((int[])batch[28])[18] = 10066431;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = true;
                ((boolean[])batch[29])[4] = false;
                break;
            case 8:
                ((boolean[])batch[29])[0] = false;
                ((int[])batch[28])[15] = 13434828;
                ((int[])batch[28])[16] = 10092441;
                ((boolean[])batch[29])[2] = true;
                ((boolean[])batch[29])[3] = true;
                ((int[])batch[28])[17] = 13421823;
                ((int[])batch[28])[18] = 10066431;
                ((int[])batch[28])[19] = 16776960;
                ((boolean[])batch[29])[1] = false;
                ((boolean[])batch[29])[4] = false;
                ((boolean[])batch[29])[8] = true;
                break;
        }
        // A shadow frame takes four pixels on each side, so the padding drops from 3 to 1.
        if (((boolean[])batch[29])[1]) {
            ((int[])batch[28])[20] = 1;
            ((int[])batch[28])[21] = 1;
        } else {
            ((int[])batch[28])[20] = 3;
            ((int[])batch[28])[21] = 3;
        }
        ((int[])batch[28])[14] = styleType;
    }
    private static int getStyle(Object[] batch) { return ((int[])batch[28])[14]; }

    /** Style 1 is the one with a white background. */
    private static boolean hasWhiteBackground(Object[] batch) {
        return getStyle(batch) == 1;
    }
    /**
     * Puts an item of type totalCount, with label and action id s2, at index, removing any item
     * there first. Types are 0 activatable, 1 text, 5 choice, 6 table and 7 child menu.
     */
    public static final void setItem(Object[] batch, int index, int totalCount, String label, int s2) {
        if (((int[])batch[14])[index] != -1) {
            removeItem(batch, index);
        }
        ((int[])batch[14])[index] = totalCount;
        ((int[])batch[20])[index] = s2;
        ((String[])batch[11])[index] = label;
    }

    /**
     * Clears item index. If it held the focus, the focus moves to the next selectable item, or to
     * the previous one when the search wrapped to a lower index. Example: with items 0 to 4 and
     * the focus on 4, the focus moves to 3 rather than 0.
     */
    private static void removeItem(Object[] batch, int index) {
        if (((int[])batch[14])[index] != -1 && ((int[])batch[28])[45] == index) {
            int nextIndex = nextVisibleIndex(batch, index);
            ((int[])batch[28])[45] = nextIndex;
            if (((int[])batch[28])[45] < index) {
                int prevIndex = prevVisibleIndex(batch, index);
                ((int[])batch[28])[45] = prevIndex;
            }
        }
        ((String[])batch[11])[index] = null;
        ((String[][])batch[26])[index] = null;
        ((int[])batch[14])[index] = -1;
        if (batch[27] != null) {
            ((String[][])batch[27])[index] = null;
        }
        if (batch[0] != null) {
            ((int[][])batch[0])[index] = null;
            ((int[][])batch[1])[index] = null;
            ((String[][][])batch[3])[index] = null;
        }
        if (batch[9] != null && ((Object[][])batch[9])[index] != null) {
            refreshItems(((Object[][])batch[9])[index]);
            ((Object[][])batch[9])[index] = null;
        }
    }

    /**
     * A null style keeps the one already set. Text heights are cached in slots 11 to 13 of the
     * state.
     */
    public static final void setStyles(Object[] batch, Object[] a, Object[] b, Object[] c, Object[] d) {
        if (a != null) {
            batch[5] = a;
            ((int[])batch[28])[11] = textHeight(a);
        }
        if (b != null) {
            batch[6] = b;
            ((int[])batch[28])[12] = textHeight(b);
        }
        if (c != null) {
            batch[7] = c;
            ((int[])batch[28])[13] = textHeight(c);
        }
        if (d != null) {
            batch[8] = d;
            textHeight(d);
        }
    }

    /**
     * Width the page needs within p pixels. It is measured with unlimited height and is the
     * padding plus the widest item or child, at least the header width, plus 8 with a shadow.
     * Example: width 176, padding 3 and a widest item of 100 give 176 - (170 - 100) = 106.
     */
    private static int measureWidth(Object[] batch, int p) {
        layout(batch, p, Integer.MAX_VALUE, true);
        int e = 0;
        if (!((boolean[])batch[29])[2]) {
            e = Math.max(0, ((int[])batch[28])[39]);
        }
        int resultW;
        if (((int[])batch[28])[27] == 3) {
            if (((boolean[])batch[29])[1]) p -= 8;
            int totalPadding = (((boolean[])batch[29])[7] ? leftArrowWidth + rightArrowWidth : 0) + (((int[])batch[28])[20] << 1);
            int maxChildWidth = 0;
            for (int i = 0; i < ((int[])batch[28])[32]; ++i) {
                Object[] child;
                if ((child = ((Object[][])batch[9])[i]) != null) {
                    maxChildWidth = Math.max(maxChildWidth, measureWidth(child, p - totalPadding));
                }
            }
            resultW = Math.max(e, maxChildWidth + totalPadding);
        } else {
            int maxContentWidth = 0;
            for (int i = 0; i < ((int[])batch[28])[32]; ++i) {
                maxContentWidth = Math.max(maxContentWidth, ((int[])batch[15])[(i << 2) + 2]);
            }
            resultW = Math.max(e, ((int[])batch[28])[30] - (((int[])batch[28])[42] - maxContentWidth));
        }
        if (((boolean[])batch[29])[1]) resultW += 8;
        return resultW;
    }

    /**
     * Height the page needs at width p and at most mh. Nested pages add the header to the tallest
     * child; others use the content height with the view rounded to whole rows, plus 8 with a
     * shadow.
     */
    private static int measureHeight(Object[] batch, int p, int mh) {
        layout(batch, p, mh, true);
        int resultH;
        if (((int[])batch[28])[27] == 3) {
            if (((boolean[])batch[29])[1]) {
                p -= 8;
                mh -= 8;
            }
            int totalSidePadding = (((boolean[])batch[29])[7] ? leftArrowWidth + rightArrowWidth : 0) + (((int[])batch[28])[20] << 1);
            int headerH = ((int[])batch[28])[38];
            int maxChildHeight = 0;
            for (int i = 0; i < ((int[])batch[28])[32]; ++i) {
                Object[] child;
                if ((child = ((Object[][])batch[9])[i]) != null) {
                    maxChildHeight = Math.max(maxChildHeight, measureHeight(child, p - totalSidePadding, mh - headerH));
                }
            }
            resultH = headerH + maxChildHeight;
        } else {
            int effectiveMaxHeight = Math.min(((int[])batch[28])[43], ((int[])batch[28])[3]);
            if (((int[])batch[28])[27] == 1) {
                boolean hasColSizes = false;
                for (int i = ((int[])batch[28])[32]; --i >= 0; hasColSizes = hasColSizes || ((String[][])batch[26])[i] != null);
                if (hasColSizes) { // Round up to a whole number of rows
                    int rowHeight = ((int[])batch[28])[12];
                    int rounded = (effectiveMaxHeight / rowHeight) * rowHeight;
                    if (rounded < effectiveMaxHeight) rounded += rowHeight;
                    effectiveMaxHeight = rounded;
                }
            } else if (((int[])batch[28])[27] == 0) {
                // Lists (type 0) cut the view to whole rows. Example: rows 20 high and 75 pixels
                // give 60.
                int designSize = ((int[])batch[28])[47];
                effectiveMaxHeight = (effectiveMaxHeight / designSize) * designSize;
            }
            resultH = ((int[])batch[28])[31] - (((int[])batch[28])[43] - effectiveMaxHeight);
        }
        if (((boolean[])batch[29])[1]) resultH += 8;
        return resultH;
    }

    /**
     * Lays the page out at the given size without moving it.
     */
    public static final void setSlotSize(Object[] batch, int sizeValue1, int sizeValue2) {
        layout(batch, sizeValue1, sizeValue2, false);
    }




    private static Screen sc;
    private static String statusText;

    // c[28] holds the integer layout state of the screen, c[29] its flags.
    private static void layout(final Object[] c, int wantWidth, int wantHeight, final boolean DONT_LAY_OUT_ITEMS) {
        // The shadow frame that paintMenu draws takes 4 pixels on each side.
        if (((boolean[]) c[29])[1]) {
            wantWidth -= 8;
            wantHeight -= 8;
        }
        ((int[]) c[28])[30] = wantWidth;
        ((int[]) c[28])[31] = wantHeight;
        if (((int[]) c[28])[27] == 3) {
            // A nested page shows side arrows only when it has more than one child.
            int nonNullMenuItems = 0;
            for (int i = 0; i < ((Object[][]) c[9]).length; i++) {
                nonNullMenuItems += (((Object[][]) c[9])[i] != null ? 1 : 0);
            }
            ((boolean[]) c[29])[7] = (nonNullMenuItems > 1);
        }
        ((int[]) c[28])[40] = ((int[]) c[28])[20];
        ((int[]) c[28])[42] = wantWidth - (((int[]) c[28])[20] << 1);
        // With several children the content moves right by leftArrowWidth and loses
        // leftArrowWidth + rightArrowWidth of width.
        if (((int[]) c[28])[27] == 3 && ((boolean[]) c[29])[7]) {
            ((int[]) c[28])[42] -= (leftArrowWidth + rightArrowWidth);
            ((int[]) c[28])[40] += leftArrowWidth;
        }
        // A header is as high as the header text plus 4. Its width is that of the widest header
        // line, limited to the available width less 6, plus 6. Bit 1 of the header alignment
        // centres it and bit 4 puts it at the right.
        if (((boolean[]) c[29])[6]) {
            ((int[]) c[28])[38] = Math.max(((int[]) c[28])[11], 0) + 4;
            int consumedByIndicators = 0;
            int availableWidth = ((boolean[]) c[29])[2] ? ((int[]) c[28])[24] : ((int[]) c[28])[30];
            // A header string is turned into a one-line list. A full layout then clears the
            // string, so later layouts keep the list.
            if (c[4] != null) {
                c[10] = new String[]{(String) c[4]};
            }
            int maxTextWidth = 0;
            boolean hasText = false;
            if (c[10] != null) {
                for (int i = 0; i < ((String[]) c[10]).length; i++) {
                    maxTextWidth = Math.max(maxTextWidth, textWidth((Object[]) c[5], ((String[]) c[10])[i]));
                }
                hasText = true;
                if (!DONT_LAY_OUT_ITEMS) {
                    c[4] = null;
                }
            }
            if (hasText) {
                ((int[]) c[28])[39] = Math.min(maxTextWidth, availableWidth - 6) + 6;
                consumedByIndicators = ((int[]) c[28])[39];
            } else {
                ((int[]) c[28])[39] = 0;
            }
            ((int[]) c[28])[37] = 0;
            if ((((int[]) c[28])[33] & 1) != 0) {
                ((int[]) c[28])[37] = availableWidth - consumedByIndicators >> 1;
            } else if ((((int[]) c[28])[33] & 4) != 0) {
                ((int[]) c[28])[37] = availableWidth - consumedByIndicators;
            }
        } else {
            ((int[]) c[28])[38] = 0;
        }
        int startY;
        if (((boolean[]) c[29])[6]) {
            startY = ((int[]) c[28])[38];
            if (((boolean[]) c[29])[2]) {
                startY += ((int[]) c[28])[21];
            }
        } else {
            startY = ((int[]) c[28])[21];
        }
        ((int[]) c[28])[41] = startY;
        // bottomLimit is the bottom of the parent area less its bottom margin. Example: a parent
        // at y 0, 208 high, with a margin of 20 lets content end at 188.
        int bottomLimit = ((int[]) c[28])[23] + ((int[]) c[28])[25] - ((int[]) c[28])[26];
        int wantHeightMin = Math.min(wantHeight - ((int[]) c[28])[41] - ((int[]) c[28])[21],
                bottomLimit - ((int[]) c[28])[41]);
        // This height excludes the bottom margin, downArrowHeight and upArrowHeight. It is the room
        // left once scroll indicators take their space, and it is also used to test whether three
        // rows fit.
        int wantHeightN = Math.min(wantHeight - ((int[]) c[28])[21] - downArrowHeight, bottomLimit) - ((int[]) c[28])[41] - upArrowHeight;
        boolean needsVisualFeedback = false;
        boolean itemLayoutDataNeedsAlignment = false;
        // Lists with a choice item need choice widths; text pages with a table item need table
        // data.
        if (((int[]) c[28])[27] == 0) {
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                needsVisualFeedback = needsVisualFeedback || ((int[]) c[14])[i] == 5;
            }
        } else if (((int[]) c[28])[27] == 1) {
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                itemLayoutDataNeedsAlignment = itemLayoutDataNeedsAlignment || ((int[]) c[14])[i] == 6;
            }
        }
        c[15] = new int[((int[]) c[28])[32] << 2];
        c[18] = new int[((int[]) c[28])[32]];
        c[17] = new int[((int[]) c[28])[32]];
        if (((int[]) c[28])[27] == 1) {
            c[16] = new int[((int[]) c[28])[32]];
        }
        if (needsVisualFeedback) {
            c[22] = new int[((int[]) c[28])[32]];
            c[21] = new int[((int[]) c[28])[32]];
        }
        if (itemLayoutDataNeedsAlignment) {
            c[0] = new int[((int[]) c[28])[32]][];
            c[1] = new int[((int[]) c[28])[32]][];
            c[3] = new String[((int[]) c[28])[32]][][];
        }
        layoutItems: {
            if (((int[]) c[28])[27] == 0) {
                ((int[]) c[28])[47] = Math.max(0, ((int[]) c[28])[13] + 4);
                if (c[25] != null) {
                    for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                        if (((Object[][]) c[25])[i] != null) {
                            ((int[]) c[28])[47] = Math.max(((int[]) c[28])[47], textHeight(((Object[][]) c[25])[i]) + 4);
                        }
                    }
                }
            } else if (((int[]) c[28])[27] == 3) {
                // A nested page gives each child the content area below the header, inset by 4
                // with a shadow, as its parent bounds and lays the child out.
                if (!DONT_LAY_OUT_ITEMS) {
                    ((int[]) c[28])[41] = ((int[]) c[28])[38];
                    ((int[]) c[28])[43] = ((int[]) c[28])[31] - ((int[]) c[28])[38];
                    int itemX = 0;
                    int itemY = ((int[]) c[28])[41];
                    int itemW = ((int[]) c[28])[30];
                    int itemH = ((int[]) c[28])[43];
                    if (((boolean[]) c[29])[1]) {
                        itemX += 4;
                        itemY += 4;
                    }
                    for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                        Object[] item;
                        if ((item = ((Object[][]) c[9])[i]) != null) {
                            int parentBottom = ((int[]) c[28])[26];
                            ((int[]) item[28])[22] = itemX;
                            ((int[]) item[28])[23] = itemY;
                            ((int[]) item[28])[24] = itemW;
                            ((int[]) item[28])[25] = itemH;
                            ((int[]) item[28])[26] = parentBottom;
                            layout(item, ((int[]) c[28])[42], itemH, false);
                        }
                    }
                }
                break layoutItems;
            }
            for (int itemIndex = 0; itemIndex < ((int[]) c[28])[32]; itemIndex++) {
                Object[] font;
                int fontHeight = textHeight(font = getItemStyle(c, itemIndex));
                if (((int[]) c[14])[itemIndex] == 6) {
                    // table item
                    int heightToAllocate = ((int[]) c[28])[42] - 6;
                    int allRowsH = 0;
                    int totalColumnCount = ((Object[]) null).length;
                    int totalRows = 0 / totalColumnCount;
                    int[] columnWidths = new int[totalColumnCount];
                    int[] rowHeights = new int[totalRows];
                    String[][] txts = new String[0][];
                    ((int[][]) c[0])[itemIndex] = columnWidths;
                    ((int[][]) c[1])[itemIndex] = rowHeights;
                    ((String[][][]) c[3])[itemIndex] = txts;
                    int colsWidthLeft = heightToAllocate;
                    for (int i = 0; i < totalColumnCount; i++) {
                        if (((int[]) null)[i] == -1) {
                            columnWidths[i] = 2;
                            colsWidthLeft -= 2;
                        }
                    }
                    for (int i = 0; i < totalColumnCount; i++) {
                        if (((int[]) null)[i] != -1) {
                            columnWidths[i] = colsWidthLeft * ((int[]) null)[i] / 100;
                        }
                    }
                    int remainingWidth = heightToAllocate;
                    for (int i = 0; i < totalColumnCount; i++) {
                        remainingWidth -= columnWidths[i];
                    }
                    columnWidths[totalColumnCount - 1] += remainingWidth;
                    for (int i = 0; i < totalRows; i++) {
                        int rowHeight = (-1 / ((int[]) c[28])[12] + 1) * ((int[]) c[28])[12];
                        rowHeights[i] = rowHeight;
                        allRowsH += rowHeight;
                    }
                    if (DONT_LAY_OUT_ITEMS) {
                        int tableWidth = 0;
                        int cellIndex = 0;
                        for (int col = 0; col < totalColumnCount; col++) {
                            if (((int[]) null)[col] != -1) {
                                int columnTextWidth = 0;
                                for (int row = 0; row < totalRows; row++, cellIndex++) {
                                    if (((String[][][]) c[3])[itemIndex] != null
                                            && ((String[][][]) c[3])[itemIndex][cellIndex] != null) {
                                        String[] cellLines = ((String[][][]) c[3])[itemIndex][cellIndex];
                                        for (int k = 0; k < cellLines.length; k++) {
                                            columnTextWidth = Math.max(columnTextWidth, textWidth((Object[]) c[6], cellLines[k]));
                                        }
                                    }
                                }
                                columnTextWidth += 2;
                                tableWidth = Math.max(tableWidth, (columnTextWidth * 100 + ((int[]) null)[col] - 1) / ((int[]) null)[col]);
                            }
                        }
                        int leftover = tableWidth;
                        int usedWidth = 0;
                        for (int col = 0; col < totalColumnCount; col++) {
                            if (((int[]) null)[col] != -1) {
                                columnWidths[col] = tableWidth * ((int[]) null)[col] / 100;
                                leftover -= columnWidths[col];
                            }
                            usedWidth += columnWidths[col];
                        }
                        columnWidths[totalColumnCount - 1] += leftover;
                        heightToAllocate = usedWidth + leftover;
                    }
                    if (!DONT_LAY_OUT_ITEMS) {
                        ((Object[]) null)[itemIndex] = null;
                    }
                    ((int[]) c[15])[(itemIndex << 2) + 2] = heightToAllocate + 6;
                    ((int[]) c[15])[(itemIndex << 2) + 3] = allRowsH;
                } else {
                    ((int[]) c[18])[itemIndex] = 0;
                    int itemWidth = 0;
                    // A choice item reserves the width of its longest label plus 6.
                    if (((int[]) c[14])[itemIndex] == 5) {
                        ((int[]) c[22])[itemIndex] = 0;
                        int labelWidth = 0;
                        if (((String[][]) c[27])[itemIndex] != null) {
                            for (int i = 0; i < ((String[][]) c[27])[itemIndex].length; i++) {
                                String label;
                                if ((label = ((String[][]) c[27])[itemIndex][i]) != null) {
                                    labelWidth = Math.max(labelWidth, textWidth(font, label));
                                }
                            }
                            labelWidth += 6;
                        }
                        ((int[]) c[21])[itemIndex] = labelWidth;
                        itemWidth = labelWidth;
                    }
                    if (((int[]) c[28])[27] == 1) {
                        ((int[]) c[16])[itemIndex] = 0;
                    }
                    String[] lines = ((String[][]) c[26])[itemIndex];
                    String itemText;
                    if ((itemText = ((String[]) c[11])[itemIndex]) != null) {
                        // List items keep their label on one line. Text pages wrap it to the
                        // content width, less 6 and less the choice width.
                        if (((int[]) c[28])[27] == 0) {
                            lines = new String[]{itemText};
                        } else {
                            wrapStyle = ((int[]) c[28])[27] == 0 ? font : (Object[]) c[6];
                            lines = wrapTextLines(itemText, ((int[]) c[28])[42] - 6 - itemWidth, 0, 0);
                        }
                    }
                    int itemHeight;
                    if (lines != null) {
                        Object[] lineFont = (Object[]) c[6];
                        if (((int[]) c[28])[27] == 0) {
                            lineFont = font;
                        }
                        int maxLineWidth = 0;
                        for (int i = 0; i < lines.length; i++) {
                            maxLineWidth = Math.max(maxLineWidth, textWidth(lineFont, lines[i]));
                        }
                        ((int[]) c[17])[itemIndex] = Math.min(maxLineWidth, ((int[]) c[28])[42] - itemWidth - 6) + 6;
                        itemWidth += ((int[]) c[17])[itemIndex];
                        int linesHeight;
                        if (((int[]) c[28])[27] == 0) {
                            linesHeight = fontHeight + 4;
                        } else {
                            // On text pages an item is one line height per wrapped line; on lists
                            // the item height is replaced by the row height below.
                            linesHeight = ((int[]) c[28])[12] * lines.length + 0 * lines.length;
                        }
                        itemHeight = Math.max(0, linesHeight);
                        if (!DONT_LAY_OUT_ITEMS) {
                            ((String[]) c[11])[itemIndex] = null;
                        }
                        ((String[][]) c[26])[itemIndex] = lines;
                    } else {
                        itemHeight = 0;
                    }
                    // In a full layout a choice item spans the content width.
                    if (!DONT_LAY_OUT_ITEMS && ((int[]) c[14])[itemIndex] == 5) {
                        itemWidth = ((int[]) c[28])[42];
                    }
                    if (((int[]) c[28])[27] == 0 && itemHeight > 0) {
                        itemHeight = ((int[]) c[28])[47];
                    }
                    ((int[]) c[15])[(itemIndex << 2) + 2] = itemWidth;
                    ((int[]) c[15])[(itemIndex << 2) + 3] = itemHeight;
                }
            }
            // horizontal alignment of the items
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                // Bit 1 of the item alignment centres the items and bit 4 aligns them right.
                if ((((int[]) c[28])[44] & 1) != 0) {
                    ((int[]) c[15])[i << 2] = ((int[]) c[28])[42] - ((int[]) c[15])[(i << 2) + 2] >> 1;
                } else if ((((int[]) c[28])[44] & 4) != 0) {
                    ((int[]) c[15])[i << 2] = ((int[]) c[28])[42] - ((int[]) c[15])[(i << 2) + 2];
                }
            }
            // a second pass reserves room for the scroll indicators when the items do not fit
            boolean withScrollIndicators = false;
            // This loop runs at most twice. The first pass uses the full height. If the content
            // overflows, or the flag in c[29][4] asks for it, a second pass sets aside upArrowHeight
            // above and downArrowHeight below for the scroll indicators. That pass then clears the
            // flag and the loop ends.
            do {
                if (withScrollIndicators) {
                    ((int[]) c[28])[41] = startY + upArrowHeight;
                    ((int[]) c[28])[43] = wantHeightN;
                    ((int[]) c[28])[4] = ((int[]) c[28])[30] >> 1;
                    ((int[]) c[28])[5] = ((int[]) c[28])[41] - upArrowHeight + (upArrowHeight >> 1);
                    ((int[]) c[28])[6] = ((int[]) c[28])[41] + ((int[]) c[28])[43] + (downArrowHeight >> 1);
                } else {
                    ((int[]) c[28])[43] = wantHeightMin;
                }
                // Text pages lose 2 pixels at the top and at the bottom, and a full layout trims
                // the view to whole lines and centres the rest. Example: a 100-pixel view with
                // 14-pixel lines keeps 98 and moves down 1 more.
                if (((int[]) c[28])[27] == 1) {
                    ((int[]) c[28])[41] += 2;
                    ((int[]) c[28])[43] -= 4;
                    if (!DONT_LAY_OUT_ITEMS) {
                        boolean hasLines = false;
                        int i = ((int[]) c[28])[32];
                        while (--i >= 0) {
                            hasLines = hasLines || ((String[][]) c[26])[i] != null;
                        }
                        if (hasLines) {
                            int lineHeight = ((int[]) c[28])[12];
                            ((int[]) c[28])[41] += (((int[]) c[28])[43] % lineHeight >> 1);
                            ((int[]) c[28])[43] = ((int[]) c[28])[43] / lineHeight * lineHeight;
                        }
                    }
                }
                int itemY = 0;
                for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                    ((int[]) c[15])[(i << 2) + 1] = itemY;
                    itemY += ((int[]) c[15])[(i << 2) + 3];
                    if (((int[]) c[28])[27] == 1 && itemY != 0) {
                        itemY = ((itemY - 1) / ((int[]) c[28])[12] + 1) * ((int[]) c[28])[12];
                    }
                }
                // The content height is where the last item ends.
                if (((int[]) c[28])[32] > 0) {
                    ((int[]) c[28])[3] = ((int[]) c[15])[(((int[]) c[28])[32] - 1 << 2) + 1]
                            + ((int[]) c[15])[(((int[]) c[28])[32] - 1 << 2) + 3];
                }
                if (withScrollIndicators) {
                    withScrollIndicators = false;
                } else if (((int[]) c[28])[3] > ((int[]) c[28])[43]) {
                    withScrollIndicators = true;
                } else if (((boolean[]) c[29])[4]) {
                    if (((int[]) c[28])[27] == 0 && wantHeightN / ((int[]) c[28])[47] >= 3) {
                        withScrollIndicators = true;
                    } else if (((int[]) c[28])[27] == 1 && wantHeightN / ((int[]) c[28])[12] >= 3) {
                        withScrollIndicators = true;
                    }
                }
            } while (withScrollIndicators);
        }
        if (DONT_LAY_OUT_ITEMS) {
            return;
        }
        // Lists count the rows that fit and, when the content is taller than the view, centre the
        // spare pixels. Example: a view of 90 with rows of 20 gives four rows and adds 5 pixels
        // above.
        if (((int[]) c[28])[27] == 0) {
            ((int[]) c[28])[46] = ((int[]) c[28])[43] / ((int[]) c[28])[47];
            if (((int[]) c[28])[43] < ((int[]) c[28])[3]) {
                ((int[]) c[28])[41] += (((int[]) c[28])[43] - ((int[]) c[28])[46] * ((int[]) c[28])[47] >> 1);
            }
        }
        // The focus starts at 0, is clamped to the item count and moved to a selectable item; the
        // scroll goes back to 0.
        if (((int[]) c[28])[45] == -1) {
            ((int[]) c[28])[45] = 0;
        }
        ((int[]) c[28])[45] = checkFocusIndex(c, ((int[]) c[28])[45]);
        if (((int[]) c[28])[45] != -1) {
            ((int[]) c[28])[45] = findFocusableIndex(c, ((int[]) c[28])[45]);
        }
        ((int[]) c[28])[1] = 0;
        if (((int[]) c[28])[45] != -1) {
            focusItem(c, ((int[]) c[28])[45]);
        }
    }

    /**
     * Lays the screen out with the given size and then moves it to the given offset.
     *
     * @param c the screen data.
     * @param offsetX the horizontal offset of the screen.
     * @param offsetY the vertical offset of the screen.
     * @param width the width, in pixels, of the area that the screen can use.
     * @param height the height, in pixels, of the area that the screen can use.
     */
    private static void layoutAt(final Object[] c, final int offsetX, final int offsetY, final int width, final int height) {
        ((int[]) c[28])[28] = 0;
        ((int[]) c[28])[29] = 0;
        layout(c, width, height, false);
        ((int[]) c[28])[28] = offsetX;
        ((int[]) c[28])[29] = offsetY;
    }

    /**
     * Returns the width of the area available to the screen in the current layout, after the
     * border deduction.
     */
    public static final int getLayoutWidth(final Object[] c) {
        return ((int[]) c[28])[30];
    }

    /**
     * Returns the height of the area available to the screen in the current layout, after the
     * border deduction.
     */
    public static final int getLayoutHeight(final Object[] c) {
        return ((int[]) c[28])[31];
    }

    /** Resets the focused item's bounce and the nested menus of a container page. */
    private static void resetItems(final Object[] c) {
        ((int[]) c[28])[48] = 0;
        ((int[]) c[28])[49] = 0;
        ((int[]) c[28])[50] = 0;
        if (c[9] != null) {
            for (int i = 0; i < ((Object[][]) c[9]).length; i++) {
                if (((Object[][]) c[9])[i] != null) {
                    reset(((Object[][]) c[9])[i]);
                }
            }
        }
    }

    /**
     * Resets the screen state and its widgets.
     */
    public static final void reset(final Object[] c) {
        resetItems(c);
        ((int[]) c[28])[0] = 0;
        ((int[]) c[28])[36] = 2000;
        ((int[]) c[28])[34] = 0;
        ((int[]) c[28])[51] = 0;
        // The header marquee waits 2000 ms before it moves (see updateBounce), and the arrow
        // sprites return to their first animation.
        upArrow.setAnimation(0, -1, true);
        downArrow.setAnimation(0, -1, true);
        if (leftButton != null) {
            rightButton.setAnimation(0, -1, true);
            leftButton.setAnimation(0, -1, true);
        }
        // a screen that is shown again shows its soft keys again
        updateState(c);
    }


    private static int height;
    /**
     * Style used by wrapTextLines; it is set just before each call.
     */
    private static Object[] wrapStyle;

    /**
     * Fills a rectangle with a vertical gradient from colour n5 at the top to n6 at the bottom, in
     * bands n7 pixels high; each band takes the colour of its first row. Equal colours give a
     * plain fill. Example: height 11 with bands of 2 gives bands at rows 0, 2 and so on up to 10,
     * and the last one has colour n6.
     */
    private static void fillGradient(final Graphics obj, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n5 == n6) {
            obj.setColor(n5);
            obj.fillRect(n, n2, n3, n4);
            return;
        }
        final int n8 = n5 >> 16 & 0xFF;
        final int n9 = n5 >> 8 & 0xFF;
        final int n10 = n5 & 0xFF;
        final int n11 = (n6 >> 16 & 0xFF) - n8;
        final int n12 = (n6 >> 8 & 0xFF) - n9;
        final int n13 = (n6 & 0xFF) - n10;
        for (int i = 0, n14 = n7; i < n4; i += n14) {
            if (i + n14 > n4) {
                n14 = n4 - i;
            }
            obj.setColor(n8 + i * n11 / (n4 - 1), n9 + i * n12 / (n4 - 1), n10 + i * n13 / (n4 - 1));
            obj.fillRect(n, n2 + i, n3, n14);
        }
    }

    /**
     * Wraps s to width n in the given style. The style is passed through a static field, which
     * wrapTextLines clears.
     */
    public static String[] wrapText(final String s, final Object[] wrapStyle, final int n) {
        GameScreen.wrapStyle = wrapStyle;
        return wrapTextLines(s, n, 0, 0);
    }

    /**
     * The item's own style when one is set, otherwise the page's item style.
     */
    private static Object[] getItemStyle(final Object[] array, final int n) {
        return (array[25] != null && ((Object[][]) array[25])[n] != null) ? ((Object[][])array[25])[n] : ((Object[])array[7]);
    }

    private static void setItemStyle(final Object[] array, final int n, final Object[] array2) {
        if (array[25] == null) {
            array[25] = new Object[((int[]) array[28])[32]][];
        }
        ((Object[][])array[25])[n] = array2;
    }

    /**
     * Marquee step for text n2 pixels wide shown in n3 pixels. The position in slot 8 runs from
     * -25 to the overflow plus 25, one pixel per 40 ms of the timer in slot 10, and turns at each
     * end; slot 9 holds the direction. paintLabel moves the text only for positions 0 up to the
     * overflow, so each end holds for 25 steps, which is 1 second. Text that fits resets to 0.
     */
    private static void updateBounce(final Object[] array, final int n, final int n2, final int n3) {
        final int n4;
        if ((n4 = n2 - n3) <= 0) {
            ((int[]) array[28])[8] = 0;
            return;
        }
        final int n5 = n4 + 25;
        final int n6 = ((int[]) array[28])[10] - n;
        ((int[]) array[28])[10] = n6;
        int n7 = n6;
        while (n7 < 0) {
            if (((int[]) array[28])[9] == 1) {
                final int n8 = ((int[]) array[28])[8] + 1;
                ((int[]) array[28])[8] = n8;
            }
            else {
                final int n9 = ((int[]) array[28])[8] - 1;
                ((int[]) array[28])[8] = n9;
            }
            if (((int[]) array[28])[8] > n5) {
                ((int[]) array[28])[8] = n5;
                ((int[]) array[28])[9] = 0;
            }
            else if (((int[]) array[28])[8] < -25) {
                ((int[]) array[28])[8] = -25;
                ((int[]) array[28])[9] = 1;
            }
            final int n10 = ((int[]) array[28])[10] + 40;
            ((int[]) array[28])[10] = n10;
            n7 = n10;
        }
    }

    /**
     * Draws item n at x n2 and y n3 with size n4 by n5; n6 is the page's x.
     */
    private static void drawItem(final Object[] array, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = ((int[]) array[17])[n];
        int n8 = ((int[]) array[18])[n];
        if (((int[]) array[28])[27] == 1 && n7 > 0) {
            n8 = 0;
        }
        else if (((int[]) array[28])[27] == 0) {
            // On lists the focused item takes the focus style and is drawn over a bar in the focus
            // colour; the other items return to the item style.
            if (n == ((int[]) array[28])[45]) {
                setItemStyle(array, n, (Object[])array[8]);
                graphics.setColor(((int[]) array[28])[19]);
                graphics.fillRect(n6 + ((int[]) array[28])[40], n3, ((int[]) array[28])[42], n5);
            }
            else {
                setItemStyle(array, n, (Object[])array[7]);
            }
        }
        // Blinking items: the pattern lists phase durations, odd phases are hidden
        boolean hidden = false;
        // Example: with pattern 300, 300, time 400 falls in the second phase, so the item is
        // hidden.
        final int[] blink;
        if (array[2] != null && (blink = ((int[][]) array[2])[n]) != null) {
            int total = 0;
            for (int i = 0; i < blink.length; ++i) {
                total += blink[i];
            }
            final int phase = ((int[]) array[28])[51] % total;
            int end = 0;
            for (int i = 0; i < blink.length; ++i) {
                end += blink[i];
                if (phase < end) {
                    hidden = (i & 1) == 1;
                    break;
                }
            }
        }
        if (hidden) {
            return;
        }
        if (((int[]) array[14])[n] == 6) {
            // Table: column widths in array[0], row heights in array[1], cell texts in array[3]
            final int[] array3 = ((int[][]) array[0])[n];
            final int[] array4 = ((int[][]) array[1])[n];
            final int length = array3.length;
            final int length2 = array4.length;
            int n12 = n3;
            int n13 = 0;
            for (int i = 0; i < length2; ++i) {
                final int rowHeight = array4[i];
                int n14 = n2 + 3;
                for (int j = 0; j < length; ++j) {
                    final int n15 = array3[j] - 2;
                    final int n16 = ((int[])null)[j];
                    final int n17 = n14 + 1;
                    int n18 = n12;
                    if (((String[][][]) array[3])[n] != null && ((String[][][]) array[3])[n][n13] != null) {
                        final String[] lines = ((String[][][]) array[3])[n][n13];
                        final int n19 = lines.length * ((int[]) array[28])[12];
                        if ((n16 & 0x2) != 0x0) {
                            n18 += rowHeight - n19 >> 1;
                        }
                        else if ((n16 & 0x8) != 0x0) {
                            n18 += rowHeight - n19;
                        }
                        for (final String s : lines) {
                            int n21 = n17;
                            if ((n16 & 0x5) != 0x0) {
                                final int width = textWidth((Object[])array[6], s);
                                if ((n16 & 0x1) != 0x0) {
                                    n21 += n15 - width >> 1;
                                }
                                else if ((n16 & 0x4) != 0x0) {
                                    n21 += n15 - width;
                                }
                            }
                            drawText((Object[])array[6], graphics, s, n21, n18, Graphics.TOP | Graphics.LEFT);
                            n18 += ((int[]) array[28])[12];
                        }
                    }
                    n14 += array3[j];
                    ++n13;
                }
                n12 += array4[i];
            }
            return;
        }
        // Text starts at the item x plus its offset. With right alignment, a list item is placed
        // against the right edge.
        int n11 = n2 + n8;
        if ((((int[]) array[28])[44] & 0x4) != 0x0) {
            if (((int[]) array[28])[27] == 0) {
                n11 = n2 + n4 - n7 - n8;
            }
            else {
                n11 = n2;
            }
        }
        paintLabel(array, graphics, n, n11, n3, n7, n5);
        // A choice item draws its current label at the right of the item, centred vertically.
        if (((int[]) array[14])[n] == 5) {
            final int n21 = ((int[]) array[21])[n];
            final int n22 = ((int[]) array[22])[n];
            int n23 = n2 + n4 - n21 - n22;
            if ((((int[]) array[28])[44] & 0x4) != 0x0) {
                n23 = n2;
            }
            final int n25 = ((int[]) array[23])[n];
            if (((String[][]) array[27])[n] != null) {
                final Object[] array7 = getItemStyle(array, n);
                final int h = textHeight(array7);
                final String s3;
                if ((s3 = ((String[][]) array[27])[n][n25]) != null) {
                    drawText(array7, graphics, s3, n23 + n22 + 3, n3 + (n5 - h >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the label of item n6, or the header when n6 is -2, at x n2 and y n3 within width n4
     * and height n5. Text pages draw each wrapped line. Other labels are a single line centred
     * vertically, clipped and shifted by the marquee when too wide.
     */
    private static void paintLabel(final Object[] array, final Graphics graphics, final int n6, int n2, final int n3, final int n4, final int n5) {
        String[] array2;
        if (n6 == -2) {
            array2 = (String[])array[10];
        }
        else {
            array2 = ((String[][])array[26])[n6];
        }
        if (array2 == null) {
            return;
        }
        n2 += 3;
        int n8 = ((int[]) array[28])[12];
        Object[] array3 = (Object[])array[6];
        if (n6 == -2) {
            n8 = ((int[]) array[28])[11];
            array3 = (Object[])array[5];
        }
        else if (((int[]) array[28])[27] == 0) {
            array3 = getItemStyle(array, n6);
            n8 = textHeight(array3);
        }
        if (n6 != -2 && ((int[]) array[28])[27] == 1) {
            // Multi-line label: draw only the lines inside the clip
            final int clipY2 = graphics.getClipY();
            final int clipHeight2 = graphics.getClipHeight();
            int n35 = 0;
            if (n3 < clipY2) {
                n35 = (clipY2 - n3) / n8;
            }
            final int rest = clipY2 + clipHeight2 - (n3 + n35 * n8);
            final int n37 = Math.min(n35 + (rest == 0 ? 0 : (rest - 1) / n8 + 1), ((String[][])array[26])[n6].length);
            int n38 = 0;
            int n39 = 0;
            if (((int[]) array[28])[27] == 1) {
                n38 = ((int[]) array[18])[n6];
                n39 = ((int[]) array[16])[n6];
            }
            final int n40 = ((int[]) array[28])[44];
            for (int i = n35; i < n37; ++i) {
                final String s11 = ((String[][])array[26])[n6][i];
                int n41 = n2;
                final int n42 = n3 + n8 * i;
                if (i < n39) {
                    if ((n40 & 0x4) != 0) {
                        n41 += n4 - textWidth(array3, s11) - 3 - n38;
                    }
                    else {
                        n41 += n38;
                    }
                }
                else if ((n40 & 0x1) != 0) {
                    n41 += (n4 - textWidth(array3, s11) >> 1) - 3;
                }
                else if ((n40 & 0x4) != 0) {
                    n41 += n4 - textWidth(array3, s11) - 3;
                }
                drawText(array3, graphics, s11, n41, n42, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            final int n10 = n3 + (n5 - n8 >> 1);
            final int width = textWidth(array3, array2[0]);
            final boolean b = width <= n4 - 6;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // The clip narrows to the label, 6 pixels less wide; the header and the focused item
            // then slide by their marquee position.
            if (!b) {
                // Text too wide: clip it and shift it by the scroll offset
                final int left = Math.max(clipX, n2);
                final int top = Math.max(clipY, n3);
                graphics.setClip(left, top, Math.max(left, Math.min(clipX + clipWidth, n2 + (n4 - 6))) - left, Math.max(top, Math.min(clipY + clipHeight, n3 + n5)) - top);
                if (n6 == -2) {
                    if (((int[]) array[28])[34] >= 0) {
                        n2 -= Math.min(width - (((int[]) array[28])[39] - 6), ((int[]) array[28])[34]);
                    }
                }
                else if (n6 == ((int[]) array[28])[45] && ((int[]) array[28])[48] >= 0) {
                    n2 -= Math.min(width - (((int[]) array[17])[n6] - 6), ((int[]) array[28])[48]);
                }
            }
            drawText(array3, graphics, array2[0], n2, n10, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Shows the page's soft keys again. The left one is left out when the focused item's value in
     * slot 19 is 1. A nested page resets its focused child instead, which shows the child's keys.
     */
    private static void updateState(final Object[] array) {
        clearSoftKeys();
        if (((int[]) array[28])[27] == 3) {
            if (((int[]) array[28])[45] != -1) {
                final Object[] field = ((Object[][])array[9])[((int[]) array[28])[45]];
                reset(field);
            }
        }
        else {
            int n = 0;
            if (array[19] != null && ((int[]) array[28])[45] < ((int[]) array[19]).length && ((int[]) array[28])[45] != -1) {
                n = ((int[])array[19])[((int[]) array[28])[45]];
            }
            if (((int[]) array[13])[0] != -1 && n != 1) {
                showSoftKey(((int[]) array[13])[0], 0);
            }
            if (((int[]) array[13])[1] != -1) {
                showSoftKey(((int[]) array[13])[1], 0);
            }
            if (((int[]) array[28])[27] == 1) {
                ((int[]) array[28])[1] = 0;
            }
            ((int[]) array[28])[50] = 0;
        }
        if (((int[]) array[28])[27] == 3 && ((boolean[]) array[29])[7]) {
            leftButton.setAnimation(0, -1, true);
            rightButton.setAnimation(0, -1, true);
        }
    }

    /**
     * Next selectable item after index, wrapping round; -1 when there is none. Example: with five
     * items, a search from index 4 tries 0 first. An index of -1 starts the search at 0.
     */
    private static int nextVisibleIndex(final Object[] array, int index) {
        if (((int[]) array[28])[32] == 0) {
            return -1;
        }
        int length = ((int[]) array[28])[32];
        do {
            index = (index + 1) % ((int[]) array[28])[32];
            if (length-- <= 0) {
                return -1;
            }
        } while (!isSelectableItem(array, index));
        return index;
    }

    /**
     * Previous selectable item before max, wrapping round; a max of -1 counts as 0.
     */
    private static int prevVisibleIndex(final Object[] array, int max) {
        if (((int[]) array[28])[32] == 0) {
            return -1;
        }
        if (max == -1) {
            max = 0;
        }
        int length = ((int[]) array[28])[32];
        do {
            max = (max + ((int[]) array[28])[32] - 1) % ((int[]) array[28])[32];
            if (length-- <= 0) {
                return -1;
            }
        } while (!isSelectableItem(array, max));
        return max;
    }

    /** Keeps a focus index inside the items of the page; -1 when the page has none. */
    private static int checkFocusIndex(final Object[] array, final int index) {
        return Math.min(index, ((int[]) array[28])[32] - 1);
    }

    /** The item at index when it can take the focus, else the next one that can (-1 for none). */
    private static int findFocusableIndex(final Object[] array, final int index) {
        return isSelectableItem(array, index) ? index : nextVisibleIndex(array, index);
    }

    /**
     * Items of types 0, 5 and 7 can take the focus.
     */
    private static boolean isSelectableItem(final Object[] array, final int n) {
        return ((int[]) array[14])[n] == 0 || ((int[]) array[14])[n] == 5 || ((int[]) array[14])[n] == 7;
    }

    /**
     * Wraps str to lines of width i in the font of wrapStyle, less 2 when the style has an
     * outline. The two characters backslash and n force a break. A line breaks after its last
     * space, or failing that after its last '.' or '/', or else just before the character that no
     * longer fits. An empty string gives one empty line.
     */
    private static String[] wrapTextLines(final String str, int i, final int n, final int n2) {
        final char[] breakChars = {'.', '/'};
        final Object[] array = GameScreen.wrapStyle;
        final int n3 = i - (((boolean[]) array[2])[0] ? 2 : 0);
        i = 0;
        int j = 0;
        final int length = str.length();
        final Vector vector = new Vector();
        if (str.length() == 0) {
            vector.addElement(str);
        }
        while (j < length) {
            if ((j = str.indexOf("\\n", i)) == -1) {
                j = length;
            }
            boolean b = false;
            while (!b) {
                final int k = i;
                int l = 0;
                int n4 = -1;
                while (l <= n3 && i < j) {
                    final char char1 = str.charAt(i);
                    l += ((Font)GameScreen.wrapStyle[0]).charWidth(char1);
                    i++;
                    if (char1 == ' ') {
                        n4 = i;
                    }
                }
                if (i == j && l <= n3) {
                    b = true;
                }
                else if (n4 != -1) {
                    // The line ends before the space, and the ++ below skips the space.
                    i = n4 - 1;
                }
                else {
                    // No space fits: break after a '.' or '/' if there is one
                    --i;
                    boolean found = false;
                    for (int n5 = i; n5 > k && !found; --n5) {
                        final char char2 = str.charAt(n5);
                        int n6 = breakChars.length;
                        while (--n6 >= 0 && !found) {
                            if (char2 == breakChars[n6]) {
                                i = n5 + 1;
                                found = true;
                            }
                        }
                    }
                }
                vector.addElement(str.substring(k, i));
                // At a forced break the two characters are skipped.
                if (b && i < length) {
                    i += "\\n".length();
                }
                else if (n4 != -1) {
                    ++i;
                }
            }
        }
        final String[] array2 = new String[vector.size()];
        for (int n7 = 0; n7 < array2.length; ++n7) {
            array2[n7] = (String)vector.elementAt(n7);
        }
        GameScreen.wrapStyle = null;
        return array2;
    }

    /**
     * Removes every item, which also releases child pages recursively.
     */
    private static void refreshItems(final Object[] array) {
        if (array[14] != null) {
            for (int i = 0; i < ((int[]) array[28])[32]; ++i) {
                removeItem(array, i);
            }
        }
    }

    /**
     * Sets the clip to the rectangle only when it overlaps the parent bounds in slots 22 to 25;
     * otherwise it leaves the clip as it is and returns false.
     */
    private static boolean clipToRect(final Object[] array, final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        if (n < ((int[]) array[28])[22] + ((int[]) array[28])[24] && n + n3 > ((int[]) array[28])[22] && n2 < ((int[]) array[28])[23] + ((int[]) array[28])[25] && n2 + n4 > ((int[]) array[28])[23]) {
            graphics.setClip(n, n2, n3, n4);
            return true;
        }
        return false;
    }

    /**
     * The header flag is set when there is text or an image, but only the text is kept; n is the
     * header alignment.
     */
    public static final void setHeader(final Object[] array, final String s, final Image image, final int n) {
        ((boolean[]) array[29])[6] = (s != null || image != null);
        array[4] = s;
        ((int[]) array[28])[33] = n;
    }

    /**
     * Builds a text style from font, text colour n and outline colour n2. The outline is on only
     * when n2 is not -1, so the 0xFFFFFFFF passed by initState gives none.
     */
    public static void initTextStyle(final Object[] array, final Font font, final int n, final int n2) {
        array[1] = new int[2];
        array[2] = new boolean[1];
        array[0] = font;
        ((int[]) array[1])[0] = n;
        ((int[]) array[1])[1] = n2;
        ((boolean[]) array[2])[0] = (n2 != -1);
    }

    /**
     * An outline adds one pixel on each side.
     */
    public static final int textWidth(final Object[] array, final String s) {
        return ((Font)array[0]).stringWidth(s) + (((boolean[]) array[2])[0] ? 2 : 0);
    }

    public static final int textHeight(final Object[] array) {
        return ((Font)array[0]).getHeight() + (((boolean[]) array[2])[0] ? 2 : 0);
    }

    /**
     * With an outline, the text is first drawn in the outline colour at its four neighbours. The
     * anchor bits LEFT, RIGHT, TOP and BOTTOM move the position one pixel inward, so the outline
     * stays inside the measured box. The previous colour is restored.
     */
    public static final void drawText(final Object[] array, final Graphics graphics, final String s, int x, int y, final int n) {
        graphics.setFont((Font)array[0]);
        final int color = graphics.getColor();
        if (((boolean[]) array[2])[0]) {
            // Outline: draw the text in the outline color around the position
            if ((n & 0x4) != 0x0) {
                ++x;
            }
            else if ((n & 0x8) != 0x0) {
                --x;
            }
            if ((n & 0x10) != 0x0) {
                ++y;
            }
            else if ((n & 0x20) != 0x0) {
                --y;
            }
            graphics.setColor(((int[]) array[1])[1]);
            graphics.drawString(s, x, y - 1, n);
            graphics.drawString(s, x - 1, y, n);
            graphics.drawString(s, x + 1, y, n);
            graphics.drawString(s, x, y + 1, n);
        }
        graphics.setColor(((int[]) array[1])[0]);
        graphics.drawString(s, x, y, n);
        graphics.setColor(color);
    }

    /**
     * Sine of angle n, where 65536 is a full turn, as a fixed-point value with 32768 standing for
     * 1. The high bits index the table and the low 8 bits interpolate between neighbouring
     * entries. Example: 16384 hits entry 64 and returns 32768.
     */
    public static final int sinApprox(final int n) {
        if (GameScreen.positionData == null) {
            // Fixed-point sine table, 256 steps per turn, 32768 = 1.0
            GameScreen.positionData = new int[256];
            int n2 = 0;
            int i = 0;
            int n3;
            for (n3 = 32768; i < 64; ++i) {
                GameScreen.positionData[i] = n2;
                // The first quarter comes from a rotation step applied 64 times. The second
                // quarter mirrors it, and the second half negates the first.
                n3 -= n2 * 804 >> 15;
                n2 += n3 * 804 >> 15;
            }
            GameScreen.positionData[i++] = 32768;
            while (i <= 128) {
                GameScreen.positionData[i] = GameScreen.positionData[64 - (i - 64)];
                ++i;
            }
            while (i < 256) {
                GameScreen.positionData[i] = -GameScreen.positionData[i - 128];
                ++i;
            }
        }
        final int n4 = n & 0xFF;
        final int n5 = n >> 8;
        return GameScreen.positionData[n5 + 1 & 0xFF] * n4 + GameScreen.positionData[n5 & 0xFF] * (256 - n4) >> 8;
    }

    /**
     * Adds a quarter turn.
     */
    public static final int cosApprox(final int n) {
        return sinApprox(n + 16384);
    }



	private static boolean debugDraw;
	/** set while a nested menu is advanced, so the shared sprites are only updated once */
	private static boolean nested;

	/**
	 * Advances the animations of a menu by dt. Returns the pending event of
	 * the menu, or null if there is none.
	 */
	public static final int[] advance(final Object[] p, int dt) {
		((int[]) p[28])[51] = ((int[]) p[28])[51] + dt;
		// keep the timer from overflowing
		((int[]) p[28])[51]	 &= 0xfffffff;

		// animate the scrolling of a list that is taller than its view
		if ( ((int[]) p[28])[0] != 0 && ((int[]) p[28])[3] > ((int[]) p[28])[43] ) {
			((int[]) p[28])[2]+=dt;

			// magnitude of the increase:
			int mag;

			// little bit of trickery - increasing the
			// animation timer can result in multiple
			// pixels to be scrolled at once:
			mag = ( ((int[]) p[28])[2] ) * ((int[]) p[28])[12] / 300;

			((int[]) p[28])[2] -= ( ( mag )*300) / ((int[]) p[28])[12];
			if ( ((int[]) p[28])[0] == 2 ) {
				((int[]) p[28])[1] -= mag;
			} else if ( ((int[]) p[28])[0] == 1 ) {
				((int[]) p[28])[1] += mag;
			}

			// deactivate scrolling if the key was released already:
			if ( ((int[]) p[28])[7] == 2 ) {
				((int[]) p[28])[0] = 0;
			} else {
				((int[]) p[28])[7] = 1;
			}

			// ensure that the view does not go beyond
			// the origin:
			((int[]) p[28])[1] = Math.max( ((int[]) p[28])[1], 0 );
			// ensure the the item list does not go
			// beyond the end:
			((int[]) p[28])[1] = Math.min( ((int[]) p[28])[1], ((int[]) p[28])[3] - ((int[]) p[28])[43] );
		}

		boolean[] boolstate = ((boolean[]) p[29]);

		// The header marquee state is saved in slots 34 to 36 and swapped into the working slots 8
		// to 10 around updateBounce; the focused item uses slots 48 to 50 the same way.
		if (
				boolstate[6] && null != p[10]) {
			final String[] cornerText = (String[]) (p[10]);

			((int[]) p[28])[10] = ((int[]) p[28])[36];
			((int[]) p[28])[8] = ((int[]) p[28])[34];
			((int[]) p[28])[9] = ((int[]) p[28])[35];

			updateBounce(p, dt, textWidth((Object[]) p[5], cornerText[0]), ((int[]) p[28])[39] - 6);

			((int[]) p[28])[34] = ((int[]) p[28])[8];
			((int[]) p[28])[35] = ((int[]) p[28])[9];
			((int[]) p[28])[36] = ((int[]) p[28])[10];

		}

		for (int i = 0; i < ((int[]) p[28])[32]; i++) {
			if (i == ((int[]) p[28])[45] && null != ((String[][]) p[26])[i]) {
				((int[]) p[28])[10] = ((int[]) p[28])[50];

				final String[] cornerText = ((String[][]) p[26])[i];

				if (null != cornerText) {
					((int[]) p[28])[8] = ((int[]) p[28])[48];
					((int[]) p[28])[9] = ((int[]) p[28])[49];

					updateBounce(p, dt, textWidth(getItemStyle(p, i), cornerText[0]), ((int[]) p[17])[i] - 6);

					((int[]) p[28])[48] = ((int[]) p[28])[8];
					((int[]) p[28])[49] = ((int[]) p[28])[9];
				}

				((int[]) p[28])[50] = ((int[]) p[28])[10];

			}
		}

		// nested is set while a child page is advanced, so the shared arrow sprites move only once
		// per call.
		if (!nested) {
			upArrow.advance(dt);
			downArrow.advance(dt);
		}

		// while the list scrolls, play the matching arrow animation:
		if (((int[]) p[28])[27] == 1) {

			// Text pages play animation 2 on the arrow that points the way the list scrolls.
			int wantedFrame = (((int[]) p[28])[0] == 2) ? 2 : 0;

			if (wantedFrame != upArrow.getAnimation()) {
				upArrow.setAnimation(wantedFrame, -1,true);
			}

			wantedFrame = (((int[]) p[28])[0] == 1) ? 2 : 0;

			if (wantedFrame != downArrow.getAnimation()) {
				downArrow.setAnimation(wantedFrame, -1,true);
			}
		} else {
			// stop the Animations:

			if (upArrow.isFinished()) {
				upArrow.setAnimation(0, -1,true);
			}
			if (downArrow.isFinished()) {
				downArrow.setAnimation(0, -1,true);
			}
		}

		// nested scrollable menu
		if (((int[]) p[28])[27] == 3 && ( boolstate[7])&& leftButton != null
		) {
			if (!nested) {
				leftButton.advance(dt);
				rightButton.advance(dt);
			}

			if (leftButton.isFinished()) {
				leftButton.setAnimation(0, -1,true);
			}
			if (rightButton.isFinished()) {
				rightButton.setAnimation(0, -1,true);
			}
		}

		// dialog style nested menu: ///////////////////
		if (((int[]) p[28])[27] == 3 && ((int[]) p[28])[45] != -1) {
			// A nested page returns its focused child's event, not its own.
			Object[] defaultState = ((Object[][]) p[9])[((int[]) p[28])[45]];
			nested=true;
			final int[] r = advance(defaultState, dt);
			nested=false;

			return r;
		} //if nested

		if ( boolstate[5] ) {
			boolstate[5] = false;
			return( (int[]) p[12] );
		}

		return( null );
	} // advance


	/**
	 * Returns whether the list can be scrolled back, or its arrow is still
	 * animating.
	 */
	private static boolean hasUpArrow(Object[] p) {

		boolean r = (((int[]) p[28])[3] > ((int[]) p[28])[43]) && (
				(((int[]) p[28])[1] > 0)||(upArrow.getAnimation()==1) );
		return r;
	}

	/**
	 * Returns whether the list can be scrolled on, or its arrow is still
	 * animating.
	 */
	private static boolean hasDownArrow(Object[] p) {
		boolean r = (((int[]) p[28])[3] > ((int[]) p[28])[43]) && (
				(((int[]) p[28])[1] + ((int[]) p[28])[43] < ((int[]) p[28])[3])||(downArrow.getAnimation()==1) );
		return r;
	}

	/**
	 * Draws a menu with its header, background, frame, shadow, items and
	 * scroll arrows.
	 */
	public static final void paintMenu(final Object[] p, Graphics g, int x, int y) {
		int oldX;
		int oldY;
		int oldW;
		int oldH;
		int rectX;
		int rectY;
		int newW;
		int newH;
		int destX;
		int destY;
		int myW;
		int myH;
		boolean[] boolstate = ((boolean[]) p[29]);

		// make room for the shadow
		if ( boolstate[1] ) {
			x += 4;
			y += 4;
		}

		oldX = g.getClipX();
		oldY = g.getClipY();
		oldW = g.getClipWidth();
		oldH = g.getClipHeight();

		rectX = 0;
		rectY = 0;
		newW = 0;
		newH = 0;
		destX = x;
		destY = y;
		// myW and myH start as the whole page; they are trimmed or grown below for the header and
		// the shadow frame.
		myW = ((int[]) p[28])[30];
		myH = ((int[]) p[28])[31];

		// bounds of the menu header
		if (boolstate[6]) {
			if ( boolstate[2] ) {
				rectX = ((int[]) p[28])[22];
				rectY = ((int[]) p[28])[23];
				newW = ((int[]) p[28])[24];
			} else {
				rectX = x;
				rectY = y;
				newW = ((int[]) p[28])[30];
			} //if
			newH = ((int[]) p[28])[38];
		} // if Header

		// draw menu header
		if ((boolstate[6]) && (boolstate[3]) ) {
			if ( clipToRect( p, rectX, rectY, newW, newH, g ) ) {
				fillGradient(g, rectX, rectY, newW, newH, ((int[]) p[28])[17], ((int[]) p[28])[18], 2 );
			} // if the element passes through the clipping rect

			destY += newH;
			// adjust header size to make room for the header background
			myH -= newH;
		}// if draw Header

		// plain menu background
		if ( boolstate[8] ) {
			// Style 8 draws a flat background with a one-pixel frame inset by 1.
			canvas.getWidth();
			canvas.getHeight();
			g.setColor(3810306);
			g.fillRect(destX, destY, myW, myH);
			g.setColor(16773120);
			g.drawRect(destX + 1, destY + 1, myW - 2, myH - 2);
		}

		// draw menu background
		if ( boolstate[0] && clipToRect( p, destX, destY, myW, myH, g ) ) {
			fillGradient(g, destX, destY, myW, myH, ((int[]) p[28])[15], ((int[]) p[28])[16], 2 );
		}

		// draw frame and shadow
		if ( boolstate[1] ) {
			// adjust rect for the base of the shadow
			if (! boolstate[2] && (boolstate[3]) ) {
				destY -= newH;
				myH	+= newH;
			}
			// adjust rect to fit to the shadow rect overspill
			destX -= 4;
			destY -= 4;
			myW	+= 8;
			myH	+= 8;

			final int shadowClipX = g.getClipX();
			final int shadowClipY = g.getClipY();
			final int shadowClipW = g.getClipWidth();
			final int shadowClipH = g.getClipHeight();
			g.setClip(destX, destY, myW, myH);
			g.setColor(255);
			// The frame is three rings in one colour and a fourth ring in the background's first
			// colour.
			g.drawRect(destX, destY, myW - 1, myH - 1);
			g.drawRect(destX + 1, destY + 1, myW - 3, myH - 3);
			g.drawRect(destX + 3, destY + 3, myW - 7, myH - 7);
			g.setColor(((int[]) p[28])[15]);
			g.drawRect(destX + 2, destY + 2, myW - 5, myH - 5);
			g.setClip(shadowClipX, shadowClipY, shadowClipW, shadowClipH);
		} // if shadow

		destY = y;

		// paint menu header item
		// item is offset from the view:
		if (
				boolstate[6]  ) {
			final int clipRectX = ( rectX + ((int[]) p[28])[37]);
			if (clipToRect( p, clipRectX, rectY, newW, ((int[]) p[28])[38], g )) {
				paintLabel( p, g, -2, clipRectX, rectY, ((int[]) p[28])[39], newH );
			} // if the element passes through the clipping rect

			// keep the content below the header
			destY += ((int[]) p[28])[38];
		}

		// set clipping region to the content below the header
		g.setClip( x, destY, ((int[]) p[28])[30], ((int[]) p[28])[31]
				- ((int[]) p[28])[38]
		);

		// The view height and content height; items are placed relative to the scroll offset in
		// slot 1.
		final int viewHeight = ((int[]) p[28])[43];
		final int myMaxH = ((int[]) p[28])[3];

		// align a list that is shorter than its view
		if (myMaxH < viewHeight && ((int[]) p[28])[27] != 3) {

			int anchor = ((int[]) p[28])[44];

			if ((anchor & 2) != 0) {
				y += (viewHeight - myMaxH) >> 1;
			} else if ((anchor & 8) != 0) {
				y += (viewHeight - myMaxH);
			}
		}

		// Lists draw only the items that fit entirely in the view.
		if (((int[]) p[28])[27] == 0) {

			for (int i = 0; i < ((int[]) p[28])[32]; ++i) {

				final int source_X = x + ((int[]) p[28])[40];
				final int source_Y = y + ((int[]) p[28])[41];
				final int source_W = ((int[]) p[28])[42];
				final int source_H = ((int[]) p[28])[43];

				destX = x + ((int[]) p[28])[40] + ((int[]) p[15])[(i << 2)];
				destY = ((int[]) p[15])[(i << 2) + 1] - ((int[]) p[28])[1];
				myW = ((int[]) p[15])[(i << 2) + 2];
				myH = ((int[]) p[15])[(i << 2) + 3];

				// continue if the item is not entirely inside the viewing area:
				if (destY < 0 || destY + myH > source_H) {
					continue;
				}

				destY += (y + ((int[]) p[28])[41]);

				// if the item should be drawn
				// within the clip rect:
				if (clipToRect(p, source_X, source_Y, source_W, source_H, g)) {
					drawItem(p, g, i, destX, destY, myW, myH, x);
				} // if the element passes through the clipping rect
			} //for
		} else if (((int[]) p[28])[27] == 1 ) {

			// Text pages draw every item that overlaps the view, including partly visible ones;
			// paintLabel skips the lines outside the clip.
			for (int i = 0; i < ((int[]) p[28])[32]; i++) {
				final int source_X = x + ((int[]) p[28])[40];
				final int source_Y = y + ((int[]) p[28])[41];
				final int source_W = ((int[]) p[28])[42];
				final int source_H = ((int[]) p[28])[43];

				// view position and height
				final int viewY = ((int[]) p[28])[41];
				final int viewH = ((int[]) p[28])[43];

				destX = ((int[]) p[28])[40] + ((int[]) p[15])[(i << 2)];
				destY = ((int[]) p[28])[41] + ((int[]) p[15])[(i << 2) + 1] - ((int[]) p[28])[1];
				myW = ((int[]) p[15])[(i << 2) + 2];
				myH = ((int[]) p[15])[(i << 2) + 3];

				// continue if the item is (entirely) outside the viewing area:
				if (destY+myH < viewY || destY >= (viewY + viewH)) {
					continue;
				}

				// if the item should be drawn
				// within the clip rect:
				if (clipToRect(p, source_X, source_Y, source_W, source_H, g)) {
					drawItem(p, g, i, x+destX, y+destY, myW, myH, x);
				} // if the element passes through the clipping rect

			} //for i
		}else if (((int[]) p[28])[27] == 3 ) {
			
			// Nested pages draw only the focused child, inside the content area.
			if (((int[]) p[28])[45] != -1) {
				final Object[] defaultState = ((Object[][]) p[9])[((int[]) p[28])[45]];
	
				g.setClip( x + ((int[]) p[28])[40], y + ((int[]) p[28])[41],
						((int[]) p[28])[42], ((int[]) p[28])[43]);
				
				paintMenu(defaultState, g, x+((int[]) p[28])[40], y+((int[]) p[28])[41] );
				 
			}// if focused
			
			// Side arrows sit centred in their reserved columns at mid height.
			if ( boolstate[7]) {
				g.setClip( x + ((int[]) p[28])[40] - leftArrowWidth, y + ((int[]) p[28])[41],
						((int[]) p[28])[42] + leftArrowWidth+rightArrowWidth, ((int[]) p[28])[43]);
								
				int firstX=x + ((int[]) p[28])[40] - leftArrowWidth+(leftArrowWidth>>1);
				int secondX=x + ((int[]) p[28])[40]  + ((int[]) p[28])[42]+rightArrowWidth - leftArrowWidth+(leftArrowWidth>>1);
				
				int atY=y + ((int[]) p[28])[41] +(((int[]) p[28])[43]>>1);
				
				int focus_x = firstX - (leftButton.getWidth()>>1);
				int focus_y = atY - (leftButton.getHeight()>>1);
				leftButton.paint( g,
						focus_x+leftButton.getOffsetX(), 
						focus_y+leftButton.getOffsetY() );

				focus_x = secondX- (rightButton.getWidth()>>1);
				focus_y = atY - (rightButton.getHeight()>>1);
				rightButton.paint( g, 
						focus_x+rightButton.getOffsetX(), 
						focus_y+rightButton.getOffsetY() );
			
			}// arrows left/right
		} // else if
		// Arrows are drawn with the caller's clip, since they lie outside the content area.
		if (hasUpArrow(p)) {
			destX = x + ((int[]) p[28])[4];
			destY = y + ((int[]) p[28])[5];

			destX -= upArrow.getWidth() >> 1;
			destY -= upArrow.getHeight() >> 1;

			g.setClip( oldX, oldY, oldW, oldH );
			upArrow.paint( g, destX+upArrow.getOffsetX(), destY+upArrow.getOffsetY() );

		}

		if (hasDownArrow(p)) {
			destX = x + ((int[]) p[28])[4];
			destY = y + ((int[]) p[28])[6];

			destX -= downArrow.getWidth() >> 1;
			destY -= downArrow.getHeight() >> 1;

			g.setClip( oldX, oldY, oldW, oldH );
			downArrow.paint( g, destX+downArrow.getOffsetX(), destY+downArrow.getOffsetY() );

		}
		// reset clipping region
		g.setClip( oldX, oldY, oldW, oldH );
		
	} // paintMenu



	/**
	 * Paints a menu at its own origin.
	 */
	private static void paintFrame(final Object[] p, Graphics g) {
		if (
				( updatedScreen == 2
						|| updatedScreen == 0
				) ) {
			final int destX = ( ((int[]) p[28])[28]);
			final int destY = ( ((int[]) p[28])[29]);

			paintMenu( p, g, destX, destY);
		} else {
			final int destX = ( ((int[]) p[28])[28]);
			final int destY = ( ((int[]) p[28])[29]);

			paintMenu( p, g, destX, destY);
		}
	}

	/**
	 * Handles key events of a menu ( move the menu focus, select an
	 * item etc. )
	 *
	 * @param keyCode
	 *			keyCode of the key
	 * @param state
	 *			the kind of key event (0 pressed, 1 released)
	 */
	public static final void keyAction(final Object[] p, int keyCode, int state) {
		// eventType stays -1 when the key has no effect; otherwise it becomes 0 (key) or 1 (item).
		int eventType = -1;
		final boolean[] boolstate = (boolean[]) p[29];

		// a nested menu passes the keys on to its focused child menu
		if (((int[]) p[28])[27] == 3 ) {
			// the left/right keys switch between the child menus

			if (
					( boolstate[7])
					&& state == 0 ) {
				// Left and right move the focus among the children, and play the arrow animation
				// even when there is nowhere to move.
				switch ( mapGameAction( keyCode) ) {
				case KEY_NUM4:
					int targetIndex = prevVisibleIndex(p,((int[]) p[28])[45]);
					if ( targetIndex != -1 ) {
						focusItem(p, targetIndex);
						updateState( p );
					}
					leftButton.setAnimation( 1, 1,true );
					break;

				case KEY_NUM6:
					targetIndex = nextVisibleIndex(p,((int[]) p[28])[45]);
					if ( targetIndex != -1 ) {
						focusItem(p, targetIndex);
						updateState( p );
					}
					rightButton.setAnimation( 1, 1,true );

					break;}
			} // is on scrollable item

			// Every key then goes to the focused child.
			if ( ((int[]) p[28])[45] != -1 ) {
				final Object[] o = ((Object[][]) p[9])[((int[]) p[28])[45]];
				keyAction(o, keyCode, state);
				return;
			} //if focused
		}

		// While an event waits for advance to collect it, further keys are ignored.
		if ( !boolstate[5] ) {
			switch ( state ) {
			case 0:

				int action = mapGameAction( keyCode);

				// when a slider is selected, move it:
				if (((int[]) p[28])[27] == 0
						&& ((int[]) p[28])[45] != -1
						&& ((int[]) p[14])[((int[]) p[28])[45]] == 5
						&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
				) {
					// Left and right change a choice that is not blocked, wrapping round. Example:
					// with three labels, 0 minus 1 gives (-1 + 3) % 3 = 2.
					final int initial = ((int[]) p[23])[((int[]) p[28])[45]];

					if ( action == KEY_NUM4) {
						--((int[]) p[23])[((int[]) p[28])[45]];
					} else if ( action == KEY_NUM6) {
						++((int[]) p[23])[((int[]) p[28])[45]];
					}

					((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + ((int[]) p[24])[((int[]) p[28])[45]]) % ((int[]) p[24])[((int[]) p[28])[45]];
					if ( ((int[]) p[23])[((int[]) p[28])[45]] != initial ) {
						// slider has changed, report change:
						eventType = 1;
					}
				} // if slider

				// if the state is a menu navigation key, handle it:
				switch ( action ) {
				case KEY_NUM5:

					// On lists, select activates the focused item: type 0 reports it, and a choice
					// steps to its next label. Other layouts report the left soft key code
					// instead.
					if ( ((int[]) p[28])[27] == 0 ) {
						// if a proper item that can be activated is selected:
						if (((int[]) p[28])[45] != -1
								&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
						) {
							if ( ((int[]) p[14])[((int[]) p[28])[45]] == 0 ) {
								eventType = 1;
							} else if ( ((int[]) p[14])[((int[]) p[28])[45]] == 5 ) {
								((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + 1) % ((int[]) p[24])[((int[]) p[28])[45]];
								eventType = 1;
							}
						}// if action
					}
					else if ( ((int[]) p[13])[0] != -1 ) {
						keyCode = ((int[]) p[13])[0];
						eventType = 0;
					}

					break;

				// On lists, up moves the focus; on text pages it scrolls back until the key is
				// released.
				case KEY_NUM2:
					if ( ((int[]) p[28])[27] == 0 ) {
						// move back one item
						int targetIndex = prevVisibleIndex(p,((int[]) p[28])[45]);
						if ( targetIndex != -1 ) {
							focusItem(p, targetIndex);
							// play the arrow animation
							if ( hasUpArrow(p) ) {
								upArrow.setAnimation( 1, 1 ,true);
							}
							updateState( p );
						} //if focus != -1
					}
					// scroll the list back
					else if ( ((int[]) p[28])[27] == 1 ) {
						((int[]) p[28])[0] = 2;
						((int[]) p[28])[7] = 0;
					}
					break;
				case KEY_NUM8:
					if ( ((int[]) p[28])[27] == 0 ) {
						// move on one item
						int targetIndex = nextVisibleIndex(p,((int[]) p[28])[45]);
						if ( targetIndex != -1 ) {
							focusItem(p, targetIndex);
							// play the arrow animation
							if ( hasDownArrow(p) ) {
								downArrow.setAnimation( 1,1,true );
							}
							updateState( p );
						} //if focus != -1

					}
					// scroll the list on
					else if ( ((int[]) p[28])[27] == 1 ) {
						((int[]) p[28])[0] = 1;
						((int[]) p[28])[7] = 0;
					}

					break;

				} // switch

				break;

			// Slot 7 lets a short tap still scroll once. A release after the first step (value 1)
			// stops at once; an earlier release leaves 2, so advance stops after its first step.
			case 1:
				// stop scrolling when the key is released

				if ( ((int[]) p[28])[7] == 1 ) {
					((int[]) p[28])[0] = 0;

				} else {
					((int[]) p[28])[7] = 2;
				}

				break;

			// Event 3 is a soft key command. The right soft key always reports the key, and the
			// left one activates the focused item when that is allowed. Pages that are not lists
			// report every command.
			case 3:
				if ( ((int[]) p[28])[27] == 0 ) {
					if ( keyCode == ((int[]) p[13])[1] ) {
						eventType = 0;
					}
					if (((int[]) p[28])[45] != -1
							&& ((int[]) p[19])[((int[]) p[28])[45]] != 1
							&& keyCode == ((int[]) p[13])[0]) {
						if ( ((int[]) p[14])[((int[]) p[28])[45]] == 5 ) {
							((int[]) p[23])[((int[]) p[28])[45]] = (((int[]) p[23])[((int[]) p[28])[45]] + 1) % ((int[]) p[24])[((int[]) p[28])[45]];
						}
						eventType = 1;
					}
				} else {
					eventType = 0;
				}
				break;

			default:
				break;
			} // KEY_
		}

		// report the event:
		if ( eventType != -1 ) {
			// The event stays in slot 12 until advance returns it.
			boolstate[5] = true;

			((int[]) p[12])[0] = eventType;
			// return the action ID
			if ( eventType == 1 ) {
				((int[]) p[12])[1] = ((int[]) p[20])[((int[]) p[28])[45]];
			} else {
				((int[]) p[12])[1] = keyCode;
			}
		} // if
	}

	/**
	 * Focuses the first visible item from nextIndex on and scrolls the view
	 * towards the item.
	 */
	private static void focusItem(final Object[] p, int nextIndex ) {
		// make the new item the active one.	
		((int[]) p[28])[45] = nextVisibleIndex(p, nextIndex-1);
		if (( ((int[]) p[28])[45]) != -1 ) {
			((int[]) p[28])[50] = 0;
			((int[]) p[28])[48] = 0;
			((int[]) p[28])[49] = 0 ;
		} // if its a focusable item
		else
			return;

		// update scroll state if the list is taller than its view:
		if (((int[]) p[28])[3] > ((int[]) p[28])[43] ) {
			// get the first focus position
			final int firstFocus = ((int[]) p[28])[1] / ((int[]) p[28])[47];
			// get the last item to contain focus (after integer division)
			final int lastItem = (((int[]) p[28])[3]) / ((int[]) p[28])[47];

			// The view puts the wanted row near the middle while staying within the content.
			// Example: rows 20 high, four of them visible, content 200 high and the item at y 120
			// give wanted row 6, first row 4 and an offset of 80.
			final int wantedPoint = ((int[]) p[15])[(nextIndex << 2) + 1] / ((int[]) p[28])[47];

			((int[]) p[28])[1] = Math.min(Math.max(Math.min(Math.max(firstFocus, wantedPoint - (((int[]) p[28])[46] >> 1)), wantedPoint - (((int[]) p[28])[46] - 1 >> 1)), 0), lastItem - ((int[]) p[28])[46]) * ((int[]) p[28])[47];

		} else {
			((int[]) p[28])[1] = 0;
		}
		((int[]) p[28])[49] = 0 ;
		((int[]) p[28])[48] = 0 ;

	}

	/**
	 * Returns the index of the focused item.
	 */
	private static int getFocusIndex(final Object[] p) {
		return( ((int[]) p[28])[45] );
	}

}
