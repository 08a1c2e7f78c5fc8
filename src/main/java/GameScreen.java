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

public final class GameScreen extends GameCanvas {

    private static Screen midlet;

    private static GameScreen canvas; // canvas everything is drawn on

    private static Graphics graphics; // graphics context used for drawing

    private static char[] charBuffer;

    private static byte[] resourceData;

    private static int fontHeight;

    private static Font font;

    private static String title; // prefix of resource paths

    private static String loadedName; // name of the resource file currently loaded

    private static String[] stringTable;

    private static Hashtable properties;

    private static boolean isRunning;

    private static int leftSlot, animSlot;

    private static int rightPriority, leftPriority;

    private static Image rightImage, leftImage;
    private static String leftLabel, rightLabel;

    public static Object[] gameState;

    public static Object[] currentPage;

    private static TrialScreen trialScreen;

    private static Painter painter;

    private static int currentLevel;
    public static boolean paintEnabled;

    private static int frameCount;

    public static boolean isAutoPlay;

    private static int[] pressedKeys;
    private static int cursorX;
    private static int[] pageOffsets;
    private static int cursorX2;
    private static int[] optionIds;
    private static int cursorSize;
    private static int[] columns;
    private static int repeatedCount;
    private static boolean active;

    private static boolean hasPressedEvents, hasReleasedEvents;

    // set when the canvas is shown by the game itself, so the next showNotify is skipped
    private static boolean debugMode;

    private static int[] keySequence;
    private static int menuIndex;
    private static int[] scores;
    private static int[] bestTimes;
    private static Object[][] pages;
    private static int[][] layouts;
    private static int[][] paths;
    private static int[] position;
    private static int[] indices = new int[0];
    private static Element leftButton;
    private static Element rightButton;
    private static Element topElement;
    private static Element bottomElement;
    private static boolean hasSelection;
    private static int selectionX;
    private static int selectionY;
    private static Element currentElement;
    private static Element nextElement;
    private static int offsetX;
    private static int offsetY;
    private static Object[] menuItems;
    private static Object[] optionItems;
    private static Object[] levelItems;
    private static Object[] hudItems;
    private static Object[] popupItems;
    private static int[] timings;

    static {
        layouts = new int[0][];
        paths = new int[0][];
        position = new int[2];
        scores = new int[1];
        bestTimes = new int[]{Integer.MAX_VALUE};
        keySequence = new int[]{57, 54, 54, 50, 52, 51};
        hasPressedEvents = false;
        hasReleasedEvents = false;
        active = false;
        char[] signs = {'#', '\u2212', '-'};
        title = "";
        int[] ids = {65537, 65538};
    }

    public static void showDisplay(boolean z) {
        debugMode = true;
        GameScreen screen = canvas;
        Display.getDisplay(Screen.app).setCurrent(screen);
    }

    public GameScreen() {
        super(false);
        setFullScreenMode(true);

        pressedKeys = new int[5];
        pageOffsets = new int[5];
        optionIds = new int[5];
        columns = new int[5];

        cursorX = -1;
        cursorX2 = -1;
        cursorSize = -1;
        repeatedCount = -1;
    }

    /**
     * Adds keycode to the held-key list, which grows by one slot whenever it is full. Separately,
     * up to five presses per frame are queued in pageOffsets for processInputEvents, and any
     * further presses in the same frame are dropped from the queue.
     */
    protected final void keyPressed(int keycode) {
        cursorX++;

        if (cursorX >= pressedKeys.length) {
            int[] temp = pressedKeys;
            pressedKeys = new int[temp.length + 1];
            System.arraycopy(temp, 0, pressedKeys, 0, temp.length);
        }

        pressedKeys[cursorX] = keycode;

        if (cursorX2 < 4) {
            pageOffsets[++cursorX2] = keycode;
        }

        this.hasPressedEvents = true;
    }

    /**
     * Removes every copy of keycode from the held keys. Each later entry is shifted left by the
     * number of matches found so far, so the list stays packed. Up to five releases are queued for
     * processInputEvents.
     */
    protected final void keyReleased(int keycode) {
        int skip = 0;

        // skip counts matches found up to index i, so pressedKeys[i] takes the next entry that is
        // not a match. Entries after cursorX - skip are left stale but are not read.
        for (int i = 0; i <= cursorX; i++) {
            if (pressedKeys[i] == keycode) {
                skip++;
            }

            if (i + skip <= cursorX) {
                pressedKeys[i] = pressedKeys[i + skip];
            }

        }
        cursorX -= skip;

        if (cursorSize < 4) {
            optionIds[++cursorSize] = keycode;
        }
        hasReleasedEvents = true;
    }

    /**
     * Queues up to five repeats per frame. The soft keys -6 and -7 are left out, so holding them
     * does not fire their commands repeatedly.
     */
    protected final void keyRepeated(int i) {

        // soft keys are not repeated
        if (i != -6 && i != -6
                 && i != -7 && i != -7) {
            if (repeatedCount < 4) {
                columns[++repeatedCount] = i;

            }
            active = true;

        }

    }

    /**
     * A showNotify caused by showDisplay only clears the flag. Any other show, for example a
     * return from an interruption, resumes the application. Errors from the application are
     * swallowed.
     */
    protected final void showNotify() {

        if (debugMode) {
            debugMode = false;
        } else {
            try {
                midlet.startApp();
            } catch (Throwable t) {
            }
        }
    }

    public final void paint(Graphics graphics) {
    }

    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * The id packs the record file number into its upper 16 bits and the entry index into its
     * lower 16 bits. For example, 0x00030002 reads entry 2 of file "l0_3". Each byte of the entry
     * is an index into the character map loaded from entry 0 of "l0_0". Any exception makes this
     * return null.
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
                loadResourceFile(("l" + 0) + "_" + (0));
                byte[] resourceBytes1 = readEntry((0));
                dis = new DataInputStream(new ByteArrayInputStream(resourceBytes1));
                dis.readByte(); // skip header byte
                dis.readByte(); // skip header byte
                result = dis.readUTF();
                dis.close();
                charBuffer = result.toCharArray();
                result = null;
            }

            // read string
            recordId = id >>> 16;
            stringId = id & 0xFFFF;
            loadResourceFile(("l" + 0) + "_" + (recordId));
            resourceBytes = readEntry((stringId));
            StringBuffer buffer = new StringBuffer(resourceBytes.length);
            for (int k = 0; k < resourceBytes.length; k++) {
                // The mask turns the signed byte into 0..255 so it can index the character map.
                // The map must have at least as many characters as the highest byte value used.
                buffer.append(charBuffer[resourceBytes[k] & 0xFF]);
            }

            // return string
            result = buffer.toString();
        } catch (Exception e) {
        }
        return result;
    }

    private static int readBigEndianInt(int offset) {
        return (((resourceData[offset] & 0xFF) << 24) | ((resourceData[offset + 1] & 0xFF) << 16)
                | ((resourceData[offset + 2] & 0xFF) << 8) | (resourceData[offset + 3] & 0xFF));
    }

    /**
     * Returns a copy of entry resId from the loaded resource file. The file has a big-endian int
     * at offset 4 holding the entry count, and an offset table of 4-byte ints starting at offset
     * 8. Entry n runs from its own offset to the next entry's offset, and the last entry runs to
     * the end of the data. For example, with 3 entries, entry 2 spans from readBigEndianInt(16) to
     * resourceData.length.
     */
    private static byte[] readEntry(int resId) {
        int len = resourceData.length;
        int entryCount = readBigEndianInt((1) << 2);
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
     * Keeps exactly one resource file in memory, named by loadedName. Any call with a different
     * name drops the current data first. On failure loadedName stays null, so the next call
     * retries the load instead of taking the quick exit.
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
            resourceData = null;
            try {
                resourceData = new byte[4];
                InputStream inputStream;
                if ((inputStream = canvas.getClass().getResourceAsStream(title + name)) != null) {
                    // The first four bytes give the size of the whole array. The data is re-read
                    // into an array of that size starting at position 4, so the size bytes are not
                    // kept in resourceData and offsets in the file count from the start of the
                    // file.
                    inputStream.read(resourceData, 0, 4);
                    int size = readBigEndianInt(0);
                    int pos = 4;
                    resourceData = new byte[size];
                    // read may return fewer bytes than asked, so this loops until the array is
                    // full. A stream that ends early returns -1, which lowers pos and keeps the
                    // loop going.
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

    public static void lockRecords() {
        isRunning = true;
    }

    /**
     * Uses the same id split as readStringResource, but reads from files named "r" plus the upper
     * 16 bits. An id of -1 means no resource and gives null.
     */
    public static byte[] readResourceBytes(int resId) {
        byte[] data = null;
        if (resId != 0xFFFFFFFF) {
            int i = resId >>> 16;
            int i2 = resId & 0xFFFF;
            loadResourceFile(("r" + i));
            data = readEntry(i2);
        }
        return data;
    }

    /**
     * Returns a reader over the loaded resource array instead of a copy. Its contents refer to
     * whatever file is loaded when it is created, so it should be used before another resource
     * file is loaded.
     */
    public static ByteReader readResourceBuffer(int resId) {
        ByteReader byteBuffer = null;
        if (resId != 0xFFFFFFFF) {
            int i = resId >>> 16;
            int i2 = resId & 0xFFFF;
            loadResourceFile(("r" + i));
            int len = resourceData.length;
            int count = readBigEndianInt((1) << 2);
            int entryOffset = readBigEndianInt(8 + (i2 << 2));
            int entryLen;
            if (i2 == count - 1) {
                entryLen = len - entryOffset;
            } else {
                entryLen = readBigEndianInt(8 + (i2 << 2) + 4) - entryOffset;
            }
            byteBuffer = ByteReader.create(resourceData, entryOffset, entryLen);
        }
        return byteBuffer;
    }

    public static DataInputStream openResourceStream(int resId) {
        if (resId != 0xFFFFFFFF) {
            return new DataInputStream(new ByteArrayInputStream(readResourceBytes(resId)));
        } else {
            return null;
        }
    }

    public static Image loadImage(int resId) {
        Image nullImage = null;
        if (resId != 0xFFFFFFFF) {
            byte[] buf = readResourceBytes(resId);
            return nullImage = Image.createImage(buf, 0, buf.length);
        }
        return nullImage;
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
     * Builds the 25-entry setting table from the resource "p". Each record is a 1-based index byte
     * followed by a UTF string, and reading stops at the end of the stream. Descriptor properties
     * "DCHOC-1" to "DCHOC-25" then override those entries.
     */
    public static void initResources() {
        Screen.dirty = true;

        // store translated strings from JAR resource
        stringTable = new String[25];
        if (!"null".equals("null")) {
            title = "null";
        }
        try {
            InputStream is;
            if ((is = canvas.getClass().getResourceAsStream(title + "p")) != null) {
                DataInputStream dis = new DataInputStream(is);
                try {
                    for (;;) {
                        int i = dis.readByte();
                        stringTable[(i - 1)] = dis.readUTF();
                    }
                } catch (EOFException e) {
                    dis.close();
                }
            }
        } catch (Exception e) {
        }

        // overwrite with translated strings from application descriptor (JAD file)
        String descKey;
        for (int i = (1); i <= 25; i++) {
            descKey = "DCHOC-" + i;
            String descString;
            if ((descString = Screen.app.getAppProperty(descKey)) != null) {
                stringTable[i - 1] = descString;
            }
        }
        String[] it = new String[1];
        it[0] = readStringResource((int) (2));

        properties = new Hashtable();
        animSlot = leftSlot = -1;

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The soft key bar height is the font height plus 6 pixels of padding.
        fontHeight = font.getHeight() + 2 + 2 + 2;
        graphics = canvas.getGraphics();
    }

    /**
     * Puts the command registered for keycode into the left or right soft key slot. In mode 0,
     * priorities 0 and 1 go left, and a command with a lower priority number takes the left slot.
     * The command it displaces is placed again in mode 3, or in mode 1 for the right side, after
     * both slots are cleared. Mode 1 forces the left slot, and any other mode forces the right
     * slot. The priority entry must already be set by putResource, or unboxing it throws.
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
                } else if (animSlot != -1) {

                }
            } else {
                if (animSlot == -1) {
                    select = false;
                } else if (priority > rightPriority) {
                    selectKey = animSlot;
                    select = false;
                }
            }

            // swap keys if necessary
            if (selectKey != -1) {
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
            animSlot = keycode;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
        }

    }

    private static int getPriority(int type) {
        return ((Integer) properties.get(new Integer(0x03000000 | type))).intValue();
    }

    /**
     * Digits, '*' (42) and '#' (35) pass through unchanged. Directions and fire are turned into
     * the keypad digits '2', '8', '4', '6' and '5'. Anything else gives 0. The code -11111 is
     * never passed to getGameAction.
     */
    public static int mapGameAction(int keycode) {
        // do not map number keys or '*' or '#'
        if ((keycode >= '0' && keycode <= '9') || keycode == 42 || keycode == 35) {
            return keycode;
        }

        // return the mapped value
        int gameAction = 0;

        try {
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

    public static void clearSoftKeys() {
        leftSlot = -1;
        leftImage = null;
        leftLabel = null;

        animSlot = -1;
        rightImage = null;
        rightLabel = null;
    }

    /**
     * Each text label is drawn four times in black, offset by one pixel in each direction, then
     * once in white on top. This keeps it readable on any background. Images are drawn instead of
     * labels when present.
     */
    public static void renderSoftKeys() {
        midlet.drawOverlay(graphics);

        int ascent, right, width, height;
        Graphics gc;

        gc = graphics;

        gc.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

        width = canvas.getWidth();
        height = canvas.getHeight();


        // Soft keys sit 2 pixels above the bottom edge and 2 pixels in from the side edges.
        int softkeyY = height - 2;

        gc.setFont(font);

        if (leftSlot != -1) {
            if (leftImage != null) {
                gc.drawImage(leftImage, 2, softkeyY - leftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            } else {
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

        if (animSlot != -1) {
            if (rightImage != null) {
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
     * While records are locked by lockRecords, only action 1 writes. The old store is deleted
     * first, so a store always holds a single record with id 1, which loadRecordStore reads. Null
     * data leaves the store deleted.
     */
    public static void saveRecordStore(String recordStoreName, byte[] data, int action) {
        Screen.dirty = true;

        if (!isRunning || action == 1) {
            // cleanup old record store
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {
            }

            // write record store
            if (data != null) {
                try {

                    RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                    rs.addRecord(data, 0, data.length);
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static byte[] loadRecordStore(String recordStoreName) {
        Screen.dirty = true;

        // read bytes from record store
        byte[] bytes = null;

        try {

            RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);

            bytes = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return bytes;
    }


    /**
     * Registers a command under keys built from a tag in the top byte and the type in the low
     * bits. Tag 0 holds the id, 1 the label, 2 the image and 3 the priority. The image entry is
     * only written when an image is given, so an earlier image for the same type stays.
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
     * Runs once per frame and dispatches the queued presses as mode 0, releases as mode 1 and
     * repeats as mode 2. The soft keys -6 and -7 are turned into the command stored in their slot,
     * with mode 3. Each queue is emptied after it is dispatched.
     */
    public static void processInputEvents() {

        if (hasPressedEvents) {
            for (int i = 0; i <= cursorX2; i++) {

                flushPressedKeys(3);

                int keycode = pageOffsets[i];


                switch (keycode) {


                    // check for softkey press
                    case -6:
                        if (leftSlot != -1) {
                            midlet.onKey(leftSlot, 3);
                        }
                        break;
                    case -7:
                        if (animSlot != -1) {
                            midlet.onKey(animSlot, 3);
                        }
                        break;
                    default:
                        midlet.onKey(keycode, 0);

                        break;
                }

            }

            hasPressedEvents = false;
            cursorX2 = -1;
        }

        if (hasReleasedEvents) {
            for (int i = 0; i <= cursorSize; i++) {
                int keycode = optionIds[i];
                // drop the released key from the held keys
                int skip = 0;
                for (int j = 0; j <= cursorX; j++) {
                    if (pressedKeys[j] == keycode) {
                        skip++;
                    }
                    if (j + skip <= cursorX) {
                        pressedKeys[j] = pressedKeys[j + skip];
                    }
                }
                cursorX -= skip;
                if (keycode != -6 && keycode != -6 && keycode != -7 && keycode != -7) {
                    midlet.onKey(keycode, 1);
                }
            }

            hasReleasedEvents = false;

            cursorSize = -1;
        }

        if (active) {
            for (int i = 0; i <= repeatedCount; i++) {

                int opt = columns[i];

                midlet.onKey(opt, 2);
            }

            active = false;
            repeatedCount = -1;
        }
    }

    /**
     * Only mode 0 sends a release for every held key and empties the list. Other modes do nothing.
     */
    public static void flushPressedKeys(int mode) {

        if (mode == 0) {
            for (int i = 0; i <= cursorX; i++) {
                midlet.onKey(pressedKeys[i], 1);
            }
            cursorX = -1;
        }

    }

    /**
     * Writes a reader's bytes. A direct buffer that covers its whole array is passed as is, and
     * any other range is copied to a new array.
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

    private static ByteReader loadBufferFromRecord(String recordStoreName) {
        byte[] bytes;
        if ((bytes = loadRecordStore(recordStoreName)) != null) {
            return ByteReader.create(bytes, 0, bytes.length);
        }
        return null;
    }

    /**
     * The canvas is created only once. Attaching a later application reuses it.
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

    private static String replaceToken(String source, String token, String replacement) {
        StringBuffer buffer;
        int i;

        // replace first occurrence of token with replacement
        if ((i = source.indexOf(token)) >= 0) {
            buffer = new StringBuffer();
            buffer.append(source.substring((0), i));
            buffer.append(replacement);
            buffer.append(source.substring(i + token.length()));
            return buffer.toString();
        }
        return source;
    }

    /**
     * With one parameter the placeholder is "%U". With more, parameter i replaces "%iU". Only the
     * first occurrence of each placeholder is replaced.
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
     * Setting numbers start at 1. Setting 5 is a list separated by "!.!". Item i may be overridden
     * by the descriptor property "DCHOC-GMG-i", and an override equal to setting 25 counts as
     * "none". The result is null when every item is "none".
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
                // This counts the items. For example, "a!.!b" gives 2, because i3 moves to 3 and
                // then to 7, past the length of 5.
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
     * Slot 9 holds ints and slot 12 holds flags. Saved data is read in the order level, saved
     * level, unlocked, then the rest of the state. A save that is too short resets the game data.
     */
    public static void initState(Object[] Y, DCCarrots carrots, Object[] Y1, Object[] Y2) {

        // allocate Y objects
        Y[9] = new int[5];
        Y[12] = new boolean[12];

        Y[7] = null;

        // init defaults for Y objects
        ((int[]) Y[9])[0] = 5000;
        ((boolean[]) Y[12])[5] = false;
        ((int[]) Y[9])[3] = -1;

        // allocate global instance
        gameState = Y1;
        currentPage = Y2;

        Y[4] = new GameScreen2();

        Y[3] = Y2;
        Y[1] = Y1;

        boolean hasItemSetting = getStringSetting(5) != null;
        ((boolean[]) Y[12])[4] = hasItemSetting;

        Y[0] = getTrialScreen();
        ((boolean[]) Y[12])[5] = ((TrialScreen) Y[0]).getRequiredVersion() == 4;
        ((boolean[]) Y[12])[7] = ((TrialScreen) Y[0]).handleKey(2);

        // init text style
        try {
            Font Font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Object[] localImage = new Object[3];
            initTextStyle(localImage, Font1, 0x00000000, 0xFFFFFFFF);
        } catch (IOException ioe) {
        }

        // read states
        ByteReader os;
        // rewind is called before reading so that reading starts from the first byte of the
        // record.
        if ((os = loadBufferFromRecord("gamedata")) != null) {
            try {
                os.rewind();
                currentLevel = os.readInt();
                Labels.savedLevel = os.readInt();
                Labels.unlocked = os.readBoolean();
                ((GameScreen2) Y[4]).loadState(os);
            } catch (EOFException eofe) {
                resetGameData(Y);
            }

        }

        // flag 3 unlocks everything
        if (((boolean[]) Y[12])[3]) {
            currentLevel = (Labels.levels.length - 1);

            Labels.unlocked = true;
            ((GameScreen2) Y[4]).difficulty = 2;
        }

        // try update records
        try {
            updateRecords(Y);
        } catch (Exception e) {
            System.out.println("Time  " + e);
            e.printStackTrace();
        }

        replaceToken(GameScreen2.levelCount, GameScreen2.savedTime, GameScreen2.levelCount);

        // read settings
        if ((os = loadBufferFromRecord("settings")) != null) {
            try {
                ((boolean[]) Y[12])[2] = os.readBoolean();
            } catch (EOFException eofe) {
            }
        }

        readStringResource(-2);
    }
}
