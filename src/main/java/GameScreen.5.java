import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    private static GameMidlet midlet;
    private static boolean debugMode;
    private static int bestIndex;
    private static GameScreen canvas;
    private static int cursorX;
    private static int cursorX2;
    private static int cursorSize;
    private static boolean hasReleasedEvents;
    private static int bottomMargin;
    private static String title;
    private static int currentLevel;
    private static int frameCount;
    public static boolean isAutoPlay;
    private static int[][] cellStyles;
    private static SpriteSheet imageA;
    private static SpriteSheet imageB;
    private static SpriteSheet imageC;
    private static SpriteSheet detailView;
    private static int hGap;
    private static int menuCount;
    private static SpriteSheet leftButton;
    private static SpriteSheet rightButton;
    private static int frameCounter2;
    private static int padRight;
	private static Object[] headerData;
    private static Object[] bodyData;
    private static Object[] footerData;
    private static Object[] objectsD;
    private static int[] positionData;
    /**
     * Handles a menu command against this batch. The visited-menu history lives in the shorts at
     * batch[9] and its depth in batch[14][7]; -1 does nothing, -2 replays the first queued command
     * and -3 steps back one level.
     */
    private static void handleCommand(Object[] batch, int commandID) {
        // Retrieve last command from history
        short lastCommand = -1;
        // With an empty history, lastCommand stays -1, which no menu entry in batch[7] uses.
        if (((int[])batch[14])[7] > 0) {
            lastCommand = ((short[])batch[9])[((int[])batch[14])[7] - 1];
        }

        switch (commandID) {
            case -1:
                break;
            case -2: // Dispatch the first queued command
                if (((int[])batch[12]) != null && ((int[])batch[12]).length > 0) {
                    handleCommand(batch, ((int[])batch[12])[0]);
                }
                break;
            // Pops one level: the previous entry becomes current and the history shrinks by one.
            case -3:
                ((boolean[])batch[17])[0] = false;
                ((int[])batch[14])[1] = lastCommand;
                ((int[])batch[14])[7]--; // Remove from history
                break;
            default:
                if (commandID >= 0) {
                    short menuEntry = ((short[])batch[7])[commandID];
                    // An entry of -1 means this command opens no menu, so history and focus are
                    // left alone and only the command switch below runs.
                    if (menuEntry != -1) {
                        ((boolean[])batch[17])[0] = true;
                        ((int[])batch[14])[1] = menuEntry;
                        // Stores the current focus for the menu being left, so returning to it can
                        // restore the same item.
                        if (isValidIndex(batch, ((int[])batch[14])[0])) {
                            ((byte[])batch[4])[((int[])batch[14])[0]] = (byte)getFocusIndex((Object[])batch[18]);
                        }
                        // Choosing the menu that is already on top of the history closes it and
                        // pops that level rather than pushing a duplicate.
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
                            if (((int[])parent[9])[4] != ((int[])parent[9])[3]) {
                                int highestMode = getFocusIndex((Object[])parent[10]);
                                ((int[])parent[9])[3] = highestMode;
                                ((int[])parent[9])[4] = ((int[])parent[9])[3];
                            }
                            ((int[])parent[9])[3] = ((int[])parent[9])[4];
                            ((MenuView)parent[4]).refresh();
                            // Keeps the level at 1 or above. If it then runs past frameCount,
                            // frameCount is raised to one below it; for example, level 5 with
                            // frameCount 3 gives frameCount 4.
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
                            ((MenuView)parent[4]).reset();
                            break;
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
     * The slot is nulled after its items are refreshed, so a second call does nothing.
     */
    private static void clearSlot(Object[] batch, int slot) {
        if (((Object[][])batch[5])[slot] != null) {
            refreshItems(((Object[][])batch[5])[slot]);
            ((Object[][])batch[5])[slot] = null;
        }
    }

    /**
     * Returns -1 unless the mode in batch[14][13] is 3. With [12]=20, [9]=50 and [8]=100, the
     * remaining share is 80. With flag [2] set the result is 80 + 50*20/100 = 90; without it, it
     * is 50*80/100 = 40.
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
     * Must run before initLayout, which writes into batch[28], batch[29] and batch[13] without
     * creating them.
     */
    public static void initBuffers(Object[] batch) {
        batch[28] = new int[52];
        batch[29] = new boolean[9];
        batch[12] = new int[2];
        batch[13] = new int[2];
    }

    public static void setDataArrays(Object[] a, Object[] b, Object[] c, Object[] d) {
        headerData = a;
        bodyData = b;
        footerData = c;
        objectsD = d;
    }

    /**
     * Each height gets 2 pixels of padding, and the largest frame sets the row size. initLayout
     * copies imageA and imageB, so this must be called first.
     */
    public static void initSourceSizes(SpriteSheet spriteA, SpriteSheet spriteB) {
        imageA = spriteA;
        imageB = spriteB;
        hGap = 0;
        for (int i = 0; i < spriteA.getFrameCount(); ++i) {
            spriteA.setFrame(i, -1, true);
            hGap = Math.max(hGap, spriteA.getFrameHeight() + 2);
        }
        menuCount = 0;
        for (int i = 0; i < spriteB.getFrameCount(); ++i) {
            spriteB.setFrame(i, -1, true);
            menuCount = Math.max(menuCount, spriteB.getFrameHeight() + 2);
        }
    }

    /**
     * Column widths are the widest frame plus 2. measureWidth and measureHeight reserve them only
     * when flag [7] is set.
     */
    public static void initTargetSizes(SpriteSheet left, SpriteSheet right) {
        frameCounter2 = 0;
        padRight = 0;
        for (int i = 0; i < left.getFrameCount(); ++i) {
            left.setFrame(i, -1, true);
            frameCounter2 = Math.max(frameCounter2, left.getFrameWidth() + 2);
        }
        for (int i = 0; i < right.getFrameCount(); ++i) {
            right.setFrame(i, -1, true);
            padRight = Math.max(padRight, right.getFrameWidth() + 2);
        }
        leftButton = left;
        rightButton = right;
    }

    /**
     * Resets the batch for itemCount slots. It needs canvas and the sprites from initSourceSizes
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
        batch[14] = new int[itemCount];
        // -1 marks an empty slot; setItem and removeItem rely on this.
        for (int i = 0; i < itemCount; ++i) {
            ((int[])batch[14])[i] = -1;
        }
        batch[11] = new String[itemCount];
        batch[26] = new String[itemCount][];
        batch[20] = new int[itemCount];
        batch[19] = new int[itemCount];
        imageC = imageA.copy();
        detailView = imageB.copy();
        ((int[])batch[28])[32] = itemCount;
        ((int[])batch[28])[35] = 1;
        ((boolean[])batch[29])[6] = false;
        ((int[])batch[28])[49] = 1;
        // Only layout type 3 holds nested child batches. The measure methods recurse through
        // batch[9] only for that type.
        if (layoutType == 3) {
            batch[9] = new Object[itemCount][];
        }
        ((int[])batch[13])[0] = -1;
        ((int[])batch[13])[1] = -1;
        setChildArrays(batch, headerData, bodyData, footerData, objectsD);
        // Style 2 is the default. Screen size and bottom margin are captured after it.
        applyStyle(batch, 2);
        ((int[])batch[28])[24] = canvas.getWidth();
        ((int[])batch[28])[25] = canvas.getHeight();
        ((int[])batch[28])[26] = bottomMargin;
    }

    public static final void setSlotValue(Object[] batch, int value, int index) {
        ((int[])batch[13])[index] = value;
    }

    /**
     * Flag [8] is cleared first, so only style 8 leaves it set. An unknown style keeps the earlier
     * colours and flags but is still recorded as the current style.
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
        // Bordered styles (flag [1]) use an inset of 1; the others use 3. The measure methods also
        // add 8 for the border.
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
    /**
     * Any item already in the slot is removed first, so its focus, text and child batch are
     * released before the slot is reused.
     */
    public static final void setItem(Object[] batch, int index, int totalCount, String label, int s2) {
        if (((int[])batch[14])[index] != -1) {
            removeItem(batch, index);
        }
        ((int[])batch[14])[index] = totalCount;
        ((int[])batch[20])[index] = s2;
        ((String[])batch[11])[index] = label;
    }

    private static void removeItem(Object[] batch, int index) {
        // If the removed item had focus, focus moves to the next visible item. When that lookup
        // lands at a lower index, the previous visible item is taken instead.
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
        // These side arrays are optional per layout, so each one is cleared only when it exists.
        if ((String[][])batch[27] != null) {
            ((String[][])batch[27])[index] = null;
        }
        if ((int[][])batch[0] != null) {
            ((int[][])batch[0])[index] = null;
            ((int[][])batch[1])[index] = null;
            ((String[][][])batch[3])[index] = null;
        }
        if ((Object[][])batch[9] != null && ((Object[][])batch[9])[index] != null) {
            refreshItems(((Object[][])batch[9])[index]);
            ((Object[][])batch[9])[index] = null;
        }
    }

    /**
     * A null argument leaves the current array and its cached text height unchanged. The height
     * for d is computed but not stored.
     */
    public static final void setChildArrays(Object[] batch, Object[] a, Object[] b, Object[] c, Object[] d) {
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

    private static int measureWidth(Object[] batch, int p) {
        // Lays out with unlimited height so that only the width constraint applies.
        layout(batch, p, Integer.MAX_VALUE, true);
        int e = 0;
        if (!((boolean[])batch[29])[2]) {
            e = Math.max(0, ((int[])batch[28])[39]);
        }
        int resultW;
        if (((int[])batch[28])[27] == 3) {
            // The 8-pixel border is taken off before the children are measured and added back at
            // the end.
            if (((boolean[])batch[29])[1]) p -= 8;
            int totalPadding = (((boolean[])batch[29])[7] ? frameCounter2 + padRight : 0) + (((int[])batch[28])[20] << 1);
            int maxChildWidth = 0;
            for (int i = 0; i < ((int[])batch[28])[32]; ++i) {
                Object[] child;
                if ((child = ((Object[][])batch[9])[i]) != null) {
                    // The nested width is the widest child plus side padding, but never less than
                    // the minimum width e.
                    maxChildWidth = Math.max(maxChildWidth, measureWidth(child, p - totalPadding));
                }
            }
            resultW = Math.max(e, maxChildWidth + totalPadding);
        } else {
            int maxContentWidth = 0;
            for (int i = 0; i < ((int[])batch[28])[32]; ++i) {
                maxContentWidth = Math.max(maxContentWidth, ((int[])batch[15])[(i << 2) + 2]);
            }
            // Shrinks the laid-out width [30] by the slack between [42] and the widest content.
            // Content widths sit at every 4th entry of batch[15], offset 2.
            resultW = Math.max(e, ((int[])batch[28])[30] - (((int[])batch[28])[42] - maxContentWidth));
        }
        if (((boolean[])batch[29])[1]) resultW += 8;
        return resultW;
    }

    private static int measureHeight(Object[] batch, int p, int mh) {
        layout(batch, p, mh, true);
        int resultH;
        if (((int[])batch[28])[27] == 3) {
            if (((boolean[])batch[29])[1]) {
                p -= 8;
                mh -= 8;
            }
            int totalSidePadding = (((boolean[])batch[29])[7] ? frameCounter2 + padRight : 0) + (((int[])batch[28])[20] << 1);
            // Children share the height left below the header.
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
                // Rounds the height up to whole rows. For example, 50 with a row height of 12
                // becomes 60.
                if (hasColSizes) { // Round up to a whole number of rows
                    int rowHeight = ((int[])batch[28])[12];
                    int rounded = (effectiveMaxHeight / rowHeight) * rowHeight;
                    if (rounded < effectiveMaxHeight) rounded += rowHeight;
                    effectiveMaxHeight = rounded;
                }
            } else if (((int[])batch[28])[27] == 0) {
                int designSize = ((int[])batch[28])[47];
                // Rounds down to a multiple of the design size. For example, 50 with size 16
                // becomes 48.
                effectiveMaxHeight = (effectiveMaxHeight / designSize) * designSize;
            }
            // The laid-out height [31] shrinks by however much the visible limit was trimmed.
            resultH = ((int[])batch[28])[31] - (((int[])batch[28])[43] - effectiveMaxHeight);
        }
        if (((boolean[])batch[29])[1]) resultH += 8;
        return resultH;
    }

    /**
     * Performs a real layout pass, unlike the measuring passes, which call layout with the last
     * argument true.
     */
    public static final void setSlotSize(Object[] batch, int sizeValue1, int sizeValue2) {
        layout(batch, sizeValue1, sizeValue2, false);
    }
}
