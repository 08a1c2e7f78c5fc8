import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    private static Screen midlet;
    private static boolean debugMode;
    private static Image backBuffer;
    private static int mode;
    private static String caption;
    private static int phase;
    private static Hashtable cache;
    private static GameScreen canvas;
    private static int counter;
    private static int[] palette;
    private static int[] offsets;
    private static int selection;
    private static int[] values;
    private static boolean dirty;
    private static int bottomMargin;
    private static Painter cachedG;
    public static boolean paintEnabled;
    public static Object[] rootState;
    private static int level;
    private static int[][] emptyLayouts;
    private static int[][] cellStyles;
    private static int[] NO_WIDTHS = new int[0];
    private static Sprite leftIcon;
    private static Sprite rightIcon;
    private static Sprite centerIcon;
    private static int scrollOffset;

    public static final Object[] getSubTable(Object[] state, int slot) {
        Object[][] nodes = ((Object[][]) state[5]);
        return nodes[slot];
    }

    public static final boolean isSelectable(Object[] state, int slot) {
        // A page table with one or no entries never counts as selectable. The value 255 marks a
        // slot that cannot be selected.
        return ((Object[][]) state[5]).length > 1
                && ((int[]) state[2])[slot] != 255;
    }

    public static final void resetPages(Object[] state) {
        int i = ((Object[][]) state[5]).length;
        while (--i >= 0) {
            clearSize(((Object[][]) state[5])[i]);
        }
        Sprite.reset(state, -1);
    }

    public static final boolean isAnimating(Object[] state) {
        return ((boolean[]) state[4])[1];
    }

    private static void setFrameTables(Object[] state, boolean reset, Object[] pageItems) {
        if (reset) {
            state[2] = emptyLayouts;
            state[0] = cellStyles;
        }
        state[3] = pageItems;
    }

    /**
     * Rows are scanned from the last one back, so the highest-index row whose entry 4 is zero is
     * returned. The result is null if no row has a zero there.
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
     * The size is computed once from the items in state[3] and cached in state[1] until clearSize
     * drops it.
     */
    public static final Dimension getSize(Object[] state) {
        if ((Dimension) state[1] == null) {
            int width = getSpanX((Object[]) state[3]);
            int height = getSpanY((Object[]) state[3]);
            state[1] = new Dimension(width, height);
        }

        return (Dimension) state[1];
    }

    public static final void clearSize(Object[] state) {
        if ((Dimension) state[1] != null) {
            state[1] = null;
        }
    }

    /**
     * This returns the total number of type-1 links even when targets is too small. Only the first
     * targets.length are filled, so a caller can compare the result against the array length.
     */
    public static final int collectTargets(Object[] state, Dimension[] targets) {
        int n = 0;
        int cap = targets.length;
        int count = ((int[][]) state[0]).length;

        for (int i = 0; i < count; i++) {
            int[] c;

            if ((c = ((int[][]) state[0])[i])[0] == 1) {
                if (n < cap) {
                    targets[n] = Sprite.sizeOf(c[3]);
                }

                n++;
            }
        }

        return n;
    }

    public static void parseData(Object[] state, int offset, Object[] callbackTable) {
        state[14] = new int[15];
        state[15] = new long[1];
        state[17] = new boolean[4];

        ((int[]) state[14])[0] = -1;
        ((int[]) state[14])[1] = -1;

        try {
            ByteReader reader;

            state[16] = callbackTable;

            // Читаем массив байт
            state[2] = readResourceBytes(offset);
            // The first byte is the count of shorts read into state[7]. The second byte is read
            // only to advance past it.
            int shortCount = (reader = ByteReader.wrap((byte[]) state[2], 0, ((byte[]) state[2]).length)).readUnsignedByte();
            reader.readUnsignedByte();
            state[7] = new short[shortCount];

            // читаем шорты и складываем в массив
            for (int i = 0; i < shortCount; i++) {
                ((short[]) state[7])[i] = reader.readShort();
            }
            state[11] = new boolean[reader.readUnsignedByte()];

            int pageCount = reader.readUnsignedByte();
            ((int[]) state[14])[2] = pageCount;
            ((int[]) state[14])[3] = ((int[]) state[14])[2];
            int rowCount = reader.readUnsignedByte();
            ((int[]) state[14])[4] = rowCount;
            ((int[]) state[14])[5] = ((int[]) state[14])[3] + ((int[]) state[14])[4];
            int linkCount = reader.readUnsignedByte();
            // There is one type byte (state[3]) and one offset short (state[8]) per page, row and
            // link, stored in that order.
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
            state[5] = new Object[((int[]) state[14])[2]][];
            state[6] = new short[((int[]) state[14])[2]][];
            state[0] = new int[((int[]) state[14])[4]][];
            state[1] = new int[linkCount][];
            state[4] = new byte[((int[]) state[14])[2]];
            // Entry starts at the page count so the row and link loops below can work out their
            // table index from it. It runs on through both loops without being reset.
            int entry = ((int[]) state[14])[2];

            for (int i = 0; i < ((int[]) state[14])[4]; ++i) {
                int[] row = NO_WIDTHS;
                // Row entries are numbered after the pages, so entry minus the page count (slot 3)
                // gives the row index, and the offset-table index for row r is pageCount + r. With
                // 3 pages, the first row reads its offset from state[8][3].
                short position = ((short[]) state[8])[((int[]) state[14])[2] + (entry - ((int[]) state[14])[3])];
                int length;
                // A length of zero leaves the row as the shared NO_WIDTHS array, so empty rows all
                // point to the same zero-length instance.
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
                // Links follow the rows, so entry minus pages+rows (slot 5) is the link index and
                // its offset sits at pageCount + rowCount + link. With 3 pages and 2 rows, link 0
                // uses state[8][5].
                short position = ((short[]) state[8])[((int[]) state[14])[2] + ((int[]) state[14])[4] + (entry - ((int[]) state[14])[5])];
                reader = ByteReader.wrap((byte[]) state[2], position, ((byte[]) state[2]).length - position);
                int[] link = new int[2];
                link[0] = readOptionalByte(reader);
                link[1] = readOptionalByte(reader);
                ((int[][]) state[1])[entry - ((int[]) state[14])[5]] = link;
                ++entry;
            }

            ((int[]) state[14])[6] = linkCount;
            state[9] = new short[((int[]) state[14])[2] + linkCount + ((int[]) state[14])[4]];
            ((int[]) state[14])[7] = 0;
            ((boolean[]) state[17])[1] = false;
        } catch (EOFException e) {
        }
    }

    public static final void runStep(Object[] state, int key) {

        if (((int[]) state[14])[13] != 0) {
            Screen.busy = true;
            if (((int[]) state[14])[13] == 3) {
                // Slot 9 is the step counter and slot 8 is the number of steps. Work is done in
                // slices and resumes on the next call until the counter reaches the end.
                if (((int[]) state[14])[9] < ((int[]) state[14])[8]) {
                    // пошаговая загрузка, не дольше 50 мс за вызов
                    long ts = System.currentTimeMillis();

                    int elapsed;
                    do {
                        // While flag 2 is set the slice only advances sprite loading. The step
                        // counter still counts these calls against the pending count set below.
                        if (((boolean[]) state[17])[2]) {
                            Sprite.loadStep();
                        } else {
                            int mark;
                            // Steps below slot 10 run the action for the current screen's type
                            // byte. Steps from slot 10 up to slot 10 + slot 11 are per-screen
                            // setup steps, and steps past those each parse one page listed in
                            // state[10].
                            if ((mark = ((int[]) state[14])[9]) < ((int[]) state[14])[10]) {
                                byte action = ((byte[]) state[3])[((int[]) state[14])[1]];
                                Object[] gs = (Object[]) state[16];
                                switch (action) {
                                    case 0:
                                        if (mark == 0 && !((boolean[]) gs[12])[9]) {
                                            gs[2] = (Object[]) gs[3];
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
                                // This is the setup step number relative to the end of the action
                                // steps, so each case below sees step 0, 1, 2 and so on.
                                if ((step = mark - ((int[]) state[14])[10]) < ((int[]) state[14])[11]) {
                                    Object[] gs = (Object[]) state[16];
                                    switch (((int[]) state[14])[1]) {
                                        case 14:
                                            initSlots(gs, step);
                                            break;
                                        case 19:
                                        case 20:
                                            if (step == 1) {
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
                                                if ((links = getStringSetting(5)) != null) {
                                                    int count = 0;

                                                    int sep;
                                                    // First pass: count the "!.!"-separated entries. A
                                                    // trailing separator adds no extra entry because the
                                                    // loop stops once pos reaches the string length. For
                                                    // example "a!.!b" gives 2.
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

                                                        // An empty entry between two separators becomes
                                                        // "nolink". A "none" entry becomes null.
                                                        if (pos < end) {
                                                            String link = links.substring(pos, end);
                                                            if ("none".equals(link)) {
                                                                urls[n] = null;
                                                            } else if (!"nolink".equals(link)) {
                                                                // Each missing query parameter is appended, so a
                                                                // link that already has a value keeps it. The "lng"
                                                                // check has no "=" in it, so any occurrence of "lng"
                                                                // counts as present.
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
                                                        // A non-empty descriptor property for this index
                                                        // replaces the parsed link. A property of "none", or
                                                        // one equal to setting 25, turns the entry into
                                                        // null.
                                                        if ((property = Screen.instance.getAppProperty(propertyKey)) != null && !property.equals("")) {
                                                            String value;
                                                            if ((value = property.trim()).equals("none") || value.equals(getStringSetting(25))) {
                                                                value = null;
                                                            }

                                                            urls[n] = value;
                                                        }

                                                        // Advancing past the separator when none was found
                                                        // moves pos beyond the string length. This is
                                                        // harmless because the loop runs exactly count
                                                        // times.
                                                        pos = end + "!.!".length();
                                                    }
                                                } else {
                                                    urls = new String[]{"none"};
                                                }

                                                // The slot rows are passed in the order 1, 3, 0, 2,
                                                // not in their stored order.
                                                AdRequester.setup(AdRequester.slots[1], AdRequester.slots[3], AdRequester.slots[0], AdRequester.slots[2], urls, 34, 5);
                                                break;
                                            }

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
                                    // Page steps come after all action and setup steps. The index
                                    // selects the page id from state[10], and that id picks the
                                    // page's resource offset in state[8].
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
                                        int kind = reader.readUnsignedByte();
                                        int flags = reader.readUnsignedByte();
                                        Object[] page = new Object[30];
                                        initNode(page);
                                        notifyPage((Object[]) state[16], pageId, page, 0);
                                        // Page 14 ignores its stored kind and item count and is
                                        // always set up as kind 3 with 12 items.
                                        if (pageId == 14) {
                                            configurePage(page, 3, 12, flags);
                                        } else {
                                            configurePage(page, kind, itemCount, flags);
                                        }
                                        int style = reader.readUnsignedByte();
                                        setStyle(page, style);
                                        int titleOffset = reader.readOffset();
                                        String title = pickLabel((Object[]) state[16], pageId, titleOffset, -1);
                                        reader.skip(5);
                                        Image image = images[0] == null ? null : images[0][0];
                                        Sprite sprite = sprites[0];
                                        int titleStyle = reader.readUnsignedByte();
                                        // The header is set only when there is a title, sprite or
                                        // image. An image takes the place of the title text.
                                        if (title != null || sprite != null || image != null) {
                                            setHeader(page, image == null ? title : null, image, titleStyle);
                                        }
                                        byte leftKey = reader.readByte();
                                        int leftTarget;
                                        // A target of 255 means the soft key has no shortcut. The
                                        // key byte is still assigned to the soft key in either
                                        // case.
                                        if ((leftTarget = reader.readUnsignedByte()) != 255) {
                                            shortcuts.addElement(new Integer(leftKey));
                                            shortcuts.addElement(new Integer(leftTarget));
                                        }
                                        setSoftKey(page, leftKey, 0);
                                        byte rightKey = reader.readByte();
                                        int rightTarget;
                                        if ((rightTarget = reader.readUnsignedByte()) != 255) {
                                            shortcuts.addElement(new Integer(rightKey));
                                            shortcuts.addElement(new Integer(rightTarget));
                                        }
                                        setSoftKey(page, rightKey, 1);

                                        // Every item type must consume exactly its record size, or
                                        // the reader falls out of step for the following items.
                                        // Types 2 and 3 are skipped whole, and unknown types
                                        // consume only their type byte.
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

                                                    if (isAllowed((Object[]) state[16], pageId, item)) {
                                                        setItem(page, item, 5, defaultLabel, target);
                                                        // The option arrays are sized by entry 32 of
                                                        // page[28] and created lazily, the first time an
                                                        // allowed multi-label item appears.
                                                        if ((int[]) page[23] == null) {
                                                            page[23] = new int[((int[]) page[28])[32]];
                                                            page[24] = new int[((int[]) page[28])[32]];
                                                        }
                                                        ((int[]) page[23])[item] = 0;
                                                        ((int[]) page[24])[item] = labels.length;
                                                        if ((String[][]) page[27] == null) {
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

                                        notifyPage((Object[]) state[16], pageId, page, 1);
                                        int width = canvas.getWidth();
                                        int height = canvas.getHeight();
                                        int x = 0;
                                        int y = 0;
                                        if (isPopup(page)) {
                                            int availWidth = canvas.getWidth();
                                            int availHeight = canvas.getHeight() - bottomMargin;
                                            width = fitWidth(page, availWidth);
                                            height = fitHeight(page, width, availHeight);
                                            // A popup page is centred in the area above the bottom
                                            // margin. For example, a width of 240 with a popup
                                            // width of 200 gives x = 20.
                                            x = availWidth - width >> 1;
                                            y = availHeight - height >> 1;
                                        }
                                        setBounds(page, x, y, width, height);
                                        selectItem(page, 0);
                                        ((Object[][]) state[5])[pageId] = page;
                                        if (shortcuts.size() > 0) {
                                            short[] keys = new short[shortcuts.size()];
                                            for (int k = 0; k < shortcuts.size(); k++) {
                                                keys[k] = (short) ((Integer) shortcuts.elementAt(k)).intValue();
                                            }
                                            ((short[][]) state[6])[pageId] = keys;
                                        }
                                    } catch (EOFException e1) {
                                    }
                                }
                            }
                        }

                        ((int[]) state[14])[9] = ((int[]) state[14])[9] + 1;
                        elapsed = (int) (System.currentTimeMillis() - ts);
                    } while (((int[]) state[14])[9] < ((int[]) state[14])[8]
                            && elapsed < 50);
                    return;
                }

                int pending;
                // Once all steps are done, any pending sprites get a second sliced pass before
                // finishing. Flag 2 makes sure this pass starts only once.
                if (!((boolean[]) state[17])[2] && (pending = Sprite.pendingCount()) > 0) {
                    ((int[]) state[14])[9] = 0;
                    ((int[]) state[14])[8] = pending;
                    ((boolean[]) state[17])[2] = true;
                    return;
                }

                long ts = System.currentTimeMillis();
                if (!((boolean[]) state[17])[3]) {
                    ((boolean[]) state[17])[3] = true;
                    ((long[]) state[15])[0] = ts;
                }

                int elapsed = (int) (ts - ((long[]) state[15])[0]);
                boolean done;
                // The finished screen is held for at least 150 ms after loading ends before it is
                // built. The start time is taken on the first call only.
                if (elapsed < 150) {
                    done = false;
                } else {
                    ((boolean[]) state[17])[3] = false;
                    done = true;
                }

                if (done) {
                    parseMenuScreen(state);
                }

                return;
            }
        } else if (((int[]) state[14])[1] != -1) {
            Screen.busy = true;
            rc4(state);
            return;
        }

        buildMenuScreen(state, mapKey((Object[]) state[16], ((int[]) state[14])[0], key));

        if ((Object[]) state[18] != null) {
            int[] row = advance((Object[]) state[18], key);
            ((byte[]) state[4])[((int[]) state[14])[0]] = (byte) currentIndex((Object[]) state[18]);
            if (row != null) {
                if (row[0] == 1) {
                    buildMenuScreen(state, row[1]);
                    return;
                }
                if (row[0] == 0) {
                    boolean found = false;
                    short[] pairs;
                    if ((pairs = ((short[][]) state[6])[((int[]) state[14])[0]]) != null) {
                        int p = 0;
                        // Every matching pair is followed, not only the first. Pairs are read two
                        // entries at a time, so an odd-length array would read past its end.
                        while (p < pairs.length) {
                            short from = pairs[p++];
                            short to = pairs[p++];

                            if (from == row[1]) {
                                buildMenuScreen(state, to);
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        int target = row[1];
                        // With no shortcut match, a target whose priority is 2 goes to screen -3.
                        // A target of -1 does nothing.
                        if (target != -1 && getPriority(target) == 2) {
                            buildMenuScreen(state, -3);
                        }
                    }
                }
            }
        }
    }
}
