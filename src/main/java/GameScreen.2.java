import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that drives the screens; nearly all state is static, so there is one shared instance,
 * reached through canvas_.
 */
public final class GameScreen extends GameCanvas {
    private static Screen midlet;
    private static boolean debugMode;
    private static int bestIndex;
    private static int animFrame;
    private static int count;
    private static Hashtable properties_;
    private static GameScreen canvas_;
    private static int cursorX;
    private static int cursorX2;
    private static int[] optionIds;
    private static int cursorSize;
    private static boolean hasReleasedEvents;
    private static boolean active;
    private static int bottomMargin;
    private static String[] stringTable;
    private static char[] charBuffer;
    private static boolean isRunning;
    private static TrialScreen trialScreen;
    private static Painter painter;
    private static int frameCounter;
    public static boolean paintEnabled;
    public static Object[] gameState;
    public static Object[] currentPage;
    private static int currentLevel;
    private static int frameCount;
    public static boolean isAutoPlay;
    private static int[] blankFrame;
    private static int[] emptyFrame;
    private static Object[][] dialogTable;
    private static int[][] emptyLayouts;
    private static int[][] cellStyles;
    private static int[] selectionState;
    private static int[] emptyArray = new int[0];
    private static int menuCount;
    private static int frameCounter2;

    /**
     * Per-frame handler for the screen whose id is keyMask. It returns -1 to stay on the current
     * screen; other values name the next screen or action. The flags in context[12] are one-shot
     * and are cleared as they are consumed.
     */
    private static int handleKey(Object[] context, int keyMask, int timeDelta) {
        frameCounter = keyMask;

        if (!((boolean[]) context[12])[6]) {
            Screen.needsRedraw = true;
        }
        // Flag 8 skips exactly one frame and returns 0 without running any screen logic.
        if (((boolean[]) context[12])[8]) {
            ((boolean[]) context[12])[8] = false;
            return 0;
        }

        if (((boolean[]) context[12])[1]) {
            ((boolean[]) context[12])[1] = false;

            // On the first frame after flag 1 is raised, screen 24 jumps straight to result 5
            // unless an overlay is open. Any other screen only cancels auto play.
            if (keyMask == 24 && !((GameScreen2) context[4]).isOverlayOpen()) {
                return 5;
            }

            if (isAutoPlay) {
                isAutoPlay = false;
            }
        }

        switch (keyMask) {
            case 17:

                // Flag 0 ends the sprite screen early. Otherwise the screen waits until the sprite
                // in context[6] finishes.
                if (((boolean[]) context[12])[0]
                        || ((Sprite) context[6]).isFinished()) {
                    ((boolean[]) context[12])[0] = false;
                    return -2;
                }
                ((Sprite) context[6]).step(timeDelta);
                break;
            case 18:

                ((int[]) context[9])[0] -= timeDelta;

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

                // Any nonzero tick result ends these screens. Result 4 is remembered in flag 5,
                // which pickLabel later reads. Only screen 23 exits with -3.
                if ((result = ((TrialScreen) context[0]).tick(timeDelta)) != 0) {
                    ((boolean[]) context[12])[5] = result == 4;
                    return keyMask == 23 ? -3 : -2;
                }
                break;
            case 19:
            case 20:

            {
                Screen.needsRedraw = true;

                int resultPage = 0;
                int finished;

                AdRequester.requestCount += timeDelta;

                // With no entries, the screen ends at once with value 2.
                if (AdRequester.entries.length == 0) {
                    finished = 2;
                } else {
                    Object[] selectedGroup = null;

                    if (AdRequester.selectedIndex >= 0) {
                        selectedGroup = AdRequester.entryGroups[AdRequester.selectedIndex];
                    } else if (AdRequester.selectedIndex == -1) {
                        selectedGroup = AdRequester.rootGroup;
                    } else if (AdRequester.selectedIndex == -2) {
                        selectedGroup = AdRequester.secondaryGroup;
                    }

                    // A group plays only while it is both the active group and the selected group.
                    // A changed selection restarts playback from reset() and takes effect on the
                    // next frame.
                    if (AdRequester.activeGroup != null && AdRequester.activeGroup == selectedGroup) {
                        int[] timing;

                        if ((timing = advance(AdRequester.activeGroup, timeDelta)) != null) {
                            // A negative pendingIndex means a root (-1) or secondary (-2) group
                            // finished. The secondary group returns to the saved entry, and the
                            // root group ends the screen.
                            if (AdRequester.pendingIndex < 0) {
                                if (AdRequester.pendingIndex == -2) {
                                    AdRequester.selectedIndex = AdRequester.savedIndex;
                                } else {
                                    resultPage = 2;
                                }
                            } else if (timing[1] == AdRequester.expectedValue) {
                                if ((AdRequester.currentLabel = AdRequester.entries[AdRequester.pendingIndex]).equals("nolink")) {
                                    AdRequester.savedIndex = AdRequester.pendingIndex;
                                    AdRequester.selectedIndex = -2;
                                } else if (Screen.isFlagged(AdRequester.currentLabel)) {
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

                    // Any final result clears the AdRequester state so the next visit starts
                    // fresh.
                    if (resultPage != 0) {
                        AdRequester.pendingIndex = 0;
                        AdRequester.selectedIndex = 0;
                        clearSoftKeys();
                        AdRequester.activeGroup = null;
                        AdRequester.entryGroups = null;
                        AdRequester.rootGroup = null;
                        AdRequester.secondaryGroup = null;
                        AdRequester.cache = null;
                        AdRequester.pendingGroup = null;
                    }

                    finished = resultPage;
                }

                if (finished != 0) {
                    return -3;
                }
                break;
            }

            case 24:
                if (GameScreen2.gameOver) {
                    GameScreen2.gameOver = false;
                }
                if ((result = ((GameScreen2) context[4]).update(timeDelta)) == 1) {
                    return 5;
                }
                if (result == 10) {
                    return 2;
                }

                // Result 5 means the level is complete. Progress is saved before the level is
                // cleared. Once currentLevel reaches the number of level names, the game ends with
                // 8 and painting stays disabled.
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
                // The records update must run before saving so that the saved times include the
                // new best.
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
                if (((boolean[]) context[12])[10]) {
                    ((boolean[]) context[12])[10] = false;
                    return 17;
                }
                break;
            default:
                break;
        }

        // context[9][2] is a delay timer. When it expires, the pending items in context[11] are
        // refreshed once and then dropped.
        if (((int[]) context[9])[2] > 0) {
            ((int[]) context[9])[2] -= timeDelta;

            if (((int[]) context[9])[2] <= 0 && (Object[]) context[11] != null) {
                refreshItems((Object[]) context[11]);
                context[11] = null;
            }
        }

        return -1;
    }


    private static void clearCanvas(Graphics g) {
        g.setClip(0, 0, canvas_.getWidth(), canvas_.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, canvas_.getWidth(), canvas_.getHeight());
    }

    /**
     * Returns the label text for a menu item, or null when the resource is empty. On screen 1,
     * item 0 switches to resource 21 when flag 5 is set. On screen 16, item 0 shows the trial
     * title.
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
    private static void layoutScreen(Object[] context, int screenIndex, Object[] page, int phase)
    {
        // Only phase 2 does any work; phases 0 and 1 fall through with nothing done.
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
	            // Screen 14 builds four sub-menus, one per resource 91 to 94, sized three quarters
	            // of the canvas width by half its height. Each one replaces any item already in
	            // the same slot of page[14].
	            if ((Sprite[]) context[7] != null) {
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

	                    setChildArrays(itemList[counter],
	                            gameState, currentPage,
	                            currentPage, currentPage);

	                    setItem(itemList[counter],
	                            3, 1, null, -1);
	                    setItem(itemList[counter],
	                            7, 1,
	                            readStringResource(list[counter]), -1);

	                    setSlotValue(itemList[counter], 5, 1);

	                    // For example, a 240-pixel-wide canvas gives 240 - 60 = 180.
	                    final int width = canvas_.getWidth() - (canvas_.getWidth() >> 2);
	                    final int height = canvas_.getHeight() / 2;
	                    layout(itemList[counter], width, height, false);

	                    final Object[] item_menu = itemList[counter];
	                    final int currentIndex = counter;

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

	                focusItem(page, 0);
	                layout(page,
	                		canvas_.getWidth(),
	                		canvas_.getHeight(), false);
	            }
	        }
	        	break;
	        default:
	        	break;
	        }
        }
    }
    private static boolean isEitherOne(int a, int b) {
        return b == 1 || a == 1;
    }
    /**
     * When not paused, the display timer is stopped.
     */
    private static void flushStore(boolean paused) {
		if (!paused) {
			Screen.displayTimer.stop();
		}
	}
    private static void saveSettings(Object[] context) {
        ByteReader reader = ByteReader.getInstance();
        reader.writeBoolean(((boolean[]) context[12])[2]);
        saveBuffer("settings", reader, 1);
     }

    /**
     * Wipes the stored game data and restarts progress. The time entries from levelCount onward
     * shift left by one, and the last slot is set to a zero time.
     */
    private static void resetGameData(Object[] context) {
        saveBuffer("gamedata", (ByteReader) null, 1);
        currentLevel = 0;
        frameCount = 0;
        Labels.activeTime = Labels.selectedTime;
        Labels.timesDirty = false;

        ((GameScreen2) context[4]).clearLevel();
        ((GameScreen2) context[4]).resetStats();

        for (int i = GameScreen2.levelCount; i < Labels.times.length - 1; ++i) {
            Labels.times[i] = Labels.times[i + 1];
            Labels.timeLabels[i] = Labels.timeLabels[i + 1];
        }

        Labels.times[Labels.times.length - 1] = "0:00:00";

        Labels.timeLabels[Labels.times.length - 1] =
            readStringResource(88);

        GameScreen2.levelCount = Labels.times.length - 1;
    }

    /**
     * Nothing is saved when the required version is 4 or flag 3 is set.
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

        // A leading zero byte goes ahead of the fields; readers of "gamedata" must expect it.
        if (!reader.readOnly) {
            try {
                reader.out.writeByte(0);
            } catch (IOException e) {}
        }

        reader.writeInt(currentLevel);
        reader.writeInt(Labels.selectedTime);
        reader.writeBoolean(Labels.timesDirty);

        // savedTime keeps the larger of itself and the current entry.
        if (parseTime(Labels.times[GameScreen2.levelCount]) >
        parseTime(GameScreen2.savedTime))
        {
            GameScreen2.savedTime =	Labels.times[GameScreen2.levelCount];
        }

        ((GameScreen2) context[4]).saveState(reader);
        saveBuffer("gamedata", reader, 0);
     }

     private static boolean isOver(Object[] context) {
         return getStyle(context) == 4
         || getStyle(context) == 5;
     }

    /**
     * Decides whether a menu entry is shown. Entries 1 and 6 on screen 16 are exclusive, chosen by
     * flag 2 while flag 4 is set.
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

    private static void addMenuItem(Object[] context, int screenIndex, Object[] menu, int id, int index, String title, int value) {
        if (isAllowed(context, screenIndex, id)) {
            setItem(menu, id, index, title, value);

            if (screenIndex == 16) {

                boolean handled = false;

                switch (id) {

                case 1:
                	int[] curveMapping = new int[] {
                		    	300, 300,
        	                    300, 300,
        	                    1000, 300
        		        	         };
                    handled = true;

                    if ((int[][]) menu[2] == null) {
                        // The curve table is created lazily, with its size read from menu[28][32].
                        // id must be below that size.
                        menu[2] = new int[((int[]) menu[28])[32]][];
                    }

                    ((int[][]) menu[2])[id] = curveMapping;

                    break;

                }

                if (handled) {
                	initTargetSizes(menu, id, (Object[]) context[2]);
                }
            }
        }
    }
    private static boolean isNonRepeating(int  targetLevelIndex) {

    	switch( targetLevelIndex )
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
     * Moves savedTime into the sorted times table at the first slot holding a smaller time,
     * shifting lower entries down. lvls_tmp has 10 slots, so the table must hold at most 10
     * entries.
     */
    private static void updateRecords(Object[] context) {
        final long[] lvls_tmp = new long[10];

        for (int i = 0; i < Labels.times.length; ++i) {
            lvls_tmp[i] = parseTime(Labels.times[i]);
        }

        if (GameScreen2.savedTime == null) {
            GameScreen2.savedTime = "0:00:00";
        }

        final long time_curr = parseTime(Labels.times[GameScreen2.levelCount]);
        final long time_new = parseTime(GameScreen2.savedTime);
        final int oldIndex = GameScreen2.levelCount;

        if (time_new > time_curr) {

            for (int i = 0; i < lvls_tmp.length; ++i) {
                if (lvls_tmp[i] < time_new) {
                	GameScreen2.levelCount = i;
                    break;
                }
            }

            insertTime(GameScreen2.levelCount, GameScreen2.savedTime, oldIndex);
        }
    }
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
     * Parses a time in the form "H:MM:SS" into milliseconds. Only a single hour digit is read, and
     * seconds run to the end of the string. For example, "1:02:03" gives ((1*60+2)*60+3)*1000 =
     * 3723000. The result is computed in int before widening to long.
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
    private static void initSlots(Object[] context, int type) {

    	switch (type) {

    	case 1:
        	if ((Sprite[]) context[7] != null) {
                return;
            }

        	context[7] = new Sprite[4];

            for (int i = 0; i < ((Sprite[]) context[7]).length; ++i) {

            	((Sprite[]) context[7])[i] = new Sprite( Sprite.newFrame( -1 ), false);
            }

			break;
    	}
    }

    /**
     * Loads an animation into o. o[0] holds the durations, o[1] the start times, o[2] the frame
     * index map, o[3] the offsets, spans and total length, o[4] the loop flag, and o[5] the
     * frames. Index -1 builds a shared single-frame placeholder, and that placeholder is created
     * only once.
     */
    public static void loadFrames(Object[] o, int index, boolean shared) {

        o[3] = new int[5];
        o[4] = new boolean[2];

        ((int[]) o[3])[4] = Integer.MAX_VALUE;
        ((boolean[]) o[4])[1] = true;

        if (index == -1) {

            if (dialogTable == null) {
                Object[][] table = dialogTable
                        = new Object[1][];

                Object[] entry = new Object[4];

                initFrameEntry(entry, true, o);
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

        if (!shared) {
            Sprite.clearAll();
        }

        ByteReader reader = readResourceBuffer(
                index);

        final int flags = reader.readInt();
        // Flag bit 2 chooses 16-bit durations instead of 32-bit ones.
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

        for (int i = 0; i < n; ++i) {
            final int q = reader.readInt();

            if (n > 1) {
                ((int[]) o[2])[i] = q;
            }

            if (!isSelectable(o, i)) {
                Object[] entry = new Object[4];

                initFrameEntry(entry,
                        false, o);
                ((Object[][]) o[5])[i] = entry;
            }
        }

        boolean timeless = false;

        int timeAcum = 0;

        for (int i = 0; i < n; ++i) {

            int time;

            if (intTimes) {
                time = reader.readInt();
            } else {
                // A duration read as an unsigned short can be zero, and zero is treated as endless
                // just like an int duration.
                time = reader.readUnsignedShort() & 0xFFFF;
            }

            // a zero duration marks a frame that never ends
            if (time == 0) {
                time = Integer.MAX_VALUE;
                timeless = true;
            }

            ((int[]) o[0])[i] = time;
            ((int[]) o[1])[i] = timeAcum;
            // Start times accumulate. For example, durations 100 and 50 give starts 0 and 100 and
            // a length of 150.
            timeAcum += time;
        }

        if (!timeless) {
            final int length = ((int[]) o[1])[n - 1]
                    + ((int[]) o[0])[n - 1];

            ((int[]) o[3])[4] = length;
        }

        reader.readBoolean();

        for (int i = 0; i < n; ++i) {

            if (!isSelectable(o, i)) {

                final Object[] frame = ((Object[][]) o[5])[i];

                reader.readInt();
                reader.readInt();

                final int cellCount;

                if ((cellCount = reader.readInt()) == 0) {
                	frame[2] = emptyLayouts;
                } else {
                	frame[2]
                            = new int[cellCount][];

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

                    if ( type == 1 )
                    {
                        i7 = new int[5];

                        i7[1] = reader.readByte();
                        i7[2] = reader.readByte();

                        final int wh = reader.readInt();

                        // The packed value holds the width minus one in its upper bits and a
                        // sub-value in its low 4 bits. For example, 0x35 gives a width of 4 and a
                        // sub-value of 5.
                        final int width = (wh >> 4) + 1;

                        Sprite.loadSprite(
                                reader.readUnsignedByte(), reader.readInt(),
                                wh & 0xF, width, shared, selectionState);

                        i7[3] = selectionState[0];
                        i7[4] = selectionState[1];
                    }else {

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

                        // Types 6 and 8 hold a point list after a 3-int header: step 2 for type 6,
                        // step 6 for type 8. Element [2] holds the count.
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

        // Selectable frames reuse the frame data of the index they map to, so this pass must run
        // after every frame has been loaded.
        if (n > 1) {
            for (int i = 0; i < n; ++i) {
                final int j = ((int[]) o[2])[i];

                if (isSelectable(o, i)) {
                    ((Object[][]) o[5])[i] =
                            ((Object[][]) o[5])[j];
                }
            }
        }

    }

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
     * Draws the frame active at animationTime. The time wraps only when it is at or past the
     * length, so it must not be negative. The painter origin is restored afterwards.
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
                        Sprite.getImageSize(item[3]);

                // Bit 1 of the image flags maps to transform 1, and bit 2 adds 2.
                final int transform = (item[4] & 1) != 0 ?
                        1 : 0;
                final int val2 = (item[4] & 2) != 0 ?
                        transform | 2 : transform;

                g.drawImage(image, x_, y_, val2, 20);
            } else {

                g.setColor(item[1]);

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
}
