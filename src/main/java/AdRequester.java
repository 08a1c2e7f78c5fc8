import javax.microedition.lcdui.Image;

/**
 * State of the "more games" screens 19 and 20: one page per link of setting 5, turned with 4 and 6
 * between two side arrows, a page for a link the phone could not open (index -1) and one for an
 * entry without a link (index -2). GameScreen builds the link list and calls setup, handleKey plays
 * the selected page, paintScreen draws it and onKeyEvent hands it the keys.
 */
public final class AdRequester {

    /**
     * The slot table (resource 65541), one column per link in the order of setting 5. setup gets the
     * rows as title string id (row 1), text string id (row 3), note string id (row 0) and page style
     * (row 2); a string id of -1 leaves that line out.
     */
    public static int[][] slots;

    /** The links shown, one per page; "nolink" for an entry without a link. */
    public static String[] entries;

    /** The page of each entry. */
    public static Object[][] entryGroups;

    /** Page -1: the link could not be opened. Leaving it ends the screen. */
    public static Object[] failedGroup;

    /** Page -2: the entry has no link. Leaving it returns to the entry. */
    public static Object[] noLinkGroup;

    /** The page that plays, and its index (an entry, -1 or -2). */
    public static Object[] activeGroup;
    /**
     * Nothing in this class reads it after setup sets it to 0.
     */
    public static int pendingIndex;

    /** The page to play: an entry, -1 or -2. Keys 4 and 6 move it over the entries. */
    public static int selectedIndex;

    /** The entry to return to from page -2. */
    public static int savedIndex;

    /** The command of an entry page that opens its link. */
    public static int selectCommand;

    /** The link chosen last. */
    public static String currentLink;

    /** Milliseconds spent on the screen; the side arrows bob with it. */
    public static int elapsedMs;

    /** The side arrows, drawn when there is more than one entry. */
    public static Image leftArrow, rightArrow;

    /** Released on leaving the screen; nothing else uses them. */
    public static Object cache, pendingGroup;

    /**
     * Builds the pages. Links that are null or "none" get no page. An entry page offers command
     * select (slot 0, also fire) and back (slot 1), and is narrowed by the arrows when there is more
     * than one entry; a link beyond the slot table shows string 200 as its title.
     */
    public static void setup(int[] titles, int[] texts, int[] notes, int[] styles, String[] urls, int select, int back) {
        // The arrows are made on the first setup and kept for later ones. They must exist before
        // the width below is computed, since it reads rightArrow.
        selectCommand = select;
        elapsedMs = 0;
        if (leftArrow == null) {
            leftArrow = arrow();
            rightArrow = arrow();
        }

        // The links are counted first so the arrays fit exactly. The loop below must use the same
        // filter, or e would run past count.
        int count = 0;
        for (int n = 0; n < urls.length; ++n) {
            if (urls[n] != null && !"none".equals(urls[n])) {
                ++count;
            }
        }
        entries = new String[count];
        entryGroups = new Object[count][];

        int width = GameScreen.getScreenWidth();
        if (count > 1) {
            // This leaves room for an arrow plus 5 pixels on each side. With 6-pixel arrows a
            // 240-pixel screen gives 240 - 2 * (6 + 5) = 218.
            width -= 2 * (rightArrow.getWidth() + 5);
        }
        for (int n = 0, e = 0; n < urls.length; ++n) {
            if (urls[n] != null && !"none".equals(urls[n])) {
                entries[e] = urls[n];
                // Only titles is checked, so texts, notes and styles must be at least as long as
                // titles.
                if (n < titles.length) {
                    entryGroups[e] = page(titles[n], texts[n], notes[n], styles[n], width, select, back);
                } else {
                    entryGroups[e] = page(200, -1, -1, 2, width, select, back);
                }
                ++e;
            }
        }
        // These two pages have no arrows, so they use the full width. They pass -1 in place of the
        // select command, leaving back as their only command.
        failedGroup = page(200, 201, -1, 2, GameScreen.getScreenWidth(), -1, back);
        noLinkGroup = page(200, 202, -1, 2, GameScreen.getScreenWidth(), -1, back);

        // Every setup starts again at the first entry with no page playing.
        selectedIndex = 0;
        pendingIndex = 0;
        activeGroup = null;
    }

    /** A text page: title, then text and note as items 1 and 2, commands first and second. */
    private static Object[] page(int title, int text, int note, int style, int width, int first, int second) {
        // A page is a 30-slot array that the GameScreen helpers fill.
        Object[] page = new Object[30];
        GameScreen.initBuffers(page);
        GameScreen.initLayout(page, 1, 3, 0);
        GameScreen.applyStyle(page, style);
        GameScreen.setHeader(page, GameScreen.readStringResource(title), null, 1);
        // A string id of -1 leaves that item out.
        if (text != -1) {
            GameScreen.setItem(page, 1, 1, GameScreen.readStringResource(text), 0);
        }
        if (note != -1) {
            GameScreen.setItem(page, 2, 1, GameScreen.readStringResource(note), 0);
        }
        // first goes to command slot 0 and second to slot 1.
        GameScreen.setSlotValue(page, first, 0);
        GameScreen.setSlotValue(page, second, 1);
        GameScreen.setSlotSize(page, width, GameScreen.getScreenHeight());
        return page;
    }

    /** A side arrow: a blank placeholder image, 6 by 11 pixels of flat yellow. */
    private static Image arrow() {
        int[] rgb = new int[6 * 11];
        for (int i = 0; i < rgb.length; ++i) {
            // The alpha byte plays no part, since the image is made with processAlpha false.
            rgb[i] = 0xFFFFFF00;
        }
        return Image.createRGBImage(rgb, 6, 11, false);
    }
}
