/*
 * Shows text in a two-line panel at the bottom of the screen, using static state shared by all
 * callers. onEvent maps an event id to a text resource, beginLines wraps that text to the panel
 * width, and onEvent then sets state 1 and pauses GameScreen2. onKey scrolls the wrapped rows or
 * moves to the next text, and paint draws the visible rows, the scroll arrows and a blinking hint.
 * update returns -2 once state reaches 3 and -1 otherwise. ensureResources must run before
 * beginLines or paint, since they measure and draw with its font and arrow sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DialogScript {
    private static int panelWidth;
    private static int screenHeight;
    /**
     * State codes used here: 1 shows the panel, 6 shows it and makes update advance to the next
     * text, and 3 means the dialog is finished. setState also zeroes stateTimer.
     */
    private static int state;
    private static int stateTimer;
    private static boolean initialized = false;
    private static Object[] font;
    private static int lineIndex;
    private static int lineCount;
    /**
     * Text slots. wrappedLines holds each slot's wrapped rows, and lineIndex picks the slot on
     * show.
     */
    private static String[] lines;
    private static String[][] wrappedLines;
    private static int[] lineCounts;
    private static boolean iconsReady = false;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    /**
     * Countdown for the blinking hint, lowered by 10 on each drawHint call.
     */
    private static int hideTimer = 300;
    private static String hintText = "5";
    /**
     * Index of the first wrapped row on show; the panel shows that row and the one after it.
     */
    private static int scrollOffset;
    private static int panelLines;
    private static int panelX;
    private static int panelY;
    private static int textWidth;
    private static int lineHeight;
    private static int textX;
    private static int textMaxWidth;
    private static int visitCount;
    /**
     * Rows of {event id, times seen}; visitCount of them are in use.
     */
    private static int[][] visitTable;
    private static int lastEventId;

    /**
     * Returns false on the call that creates the arrow sprites and picks the font, and true on
     * later calls.
     */
    public static boolean ensureResources() {
        if (iconsReady) {
            return true;
        }
        arrowUp = new Sprite(65547);
        arrowDown = new Sprite(65544);
        font = GameScreen.headingStyle;
        iconsReady = true;
        return false;
    }

    public static int getLastEventId() {
        return lastEventId;
    }

    public static void start() {
        // The hint text is reloaded on every call, with a fixed fallback if the resource is
        // missing. The size and state setup below runs only once.
        hintText = GameScreen.readStringResource(13);
        if (hintText == null) {
            hintText = "Press 5";
        }
        if (initialized) {
            return;
        }
        panelWidth = GameScreen.getScreenWidth();
        screenHeight = GameScreen.getScreenHeight();
        state = 1;
        lineIndex = 0;
        setState(1);
        initialized = true;
    }

    /**
     * Moves to the next text slot. Running off the end of the array ends the dialog. An empty slot
     * while in state 1 also ends it, but steps back so lineIndex still names the last text. A slot
     * with a positive lineCounts entry is set to state 6, so update advances again.
     */
    private static final void advanceLine() {
        lineIndex++;
        if (lines.length == lineIndex) {
            setState(3);
            return;
        }
        if (lines[lineIndex] == null && state == 1) {
            lineIndex--;
            setState(3);
            return;
        }
        if (lineCounts[lineIndex] > 0) {
            setState(6);
        }
    }

    private static void setState(int newState) {
        state = newState;
        stateTimer = 0;
    }

    public static final void onEvent(int eventId) {
        // lastEventId is stored before the -1 check, so getLastEventId reports -1 too.
        lastEventId = eventId;
        if (eventId == -1) {
            System.out.println("Getting an eventID of -1, not handling it -> LevelScript");
            return;
        }
        try {
            if (lastEventId >= 0) {
                // Ids with no case queue no text, but they still reach setState(1) and the pause
                // below.
                switch (lastEventId) {
                    default:
                        break;
                    case 77: {
                        beginLines(66);
                        break;
                    }
                    case 88: {
                        beginLines(68);
                        break;
                    }
                    case 99: {
                        beginLines(67);
                        break;
                    }
                    case 999: {
                        beginLines(69);
                        break;
                    }
                    case 1704: {
                        beginLines(91);
                        break;
                    }
                    case 1706: {
                        beginLines(92);
                        break;
                    }
                    case 1708: {
                        beginLines(93);
                        break;
                    }
                    case 1709: {
                        beginLines(94);
                        break;
                    }
                    case 3002: {
                        beginLines(65);
                        break;
                    }
                }
            }
            setState(1);
            GameScreen2.paused = true;
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final int update(int elapsedMs) {
        stateTimer += elapsedMs;
        switch (state) {
            // Finished: -2 tells the caller the dialog is over. Every other state returns -1.
            case 3: {
                return -2;
            }
            case 6: {
                // State 6 advances one text per update and then falls through to return -1.
                advanceLine();
            }
        }
        return -1;
    }

    public static final void onKey(int keyCode, int eventType) {
        int action = GameScreen.mapGameAction(keyCode);
        if (wrappedLines != null && wrappedLines[lineIndex] != null) {
            if (eventType == 0 && (action == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM5)) {
                // Key 5 scrolls two rows at a time until the last two rows are visible, then moves
                // to the next text. With 5 rows the limit is 3: offset 0 goes to 2; with 1 row
                // left it goes to 3; the next press advances.
                if (wrappedLines[lineIndex].length - 2 >= 0 && scrollOffset < wrappedLines[lineIndex].length - 2) {
                    if (wrappedLines[lineIndex].length - 2 - scrollOffset <= 2) {
                        scrollOffset += wrappedLines[lineIndex].length - 2 - scrollOffset;
                    } else {
                        scrollOffset += 2;
                    }
                } else {
                    stateTimer = 0;
                    advanceLine();
                    // Scroll is reset after advancing so the next text starts at its first row.
                    scrollOffset = 0;
                }
            } else if (eventType == 3 && keyCode == 14) {
                // skip ahead to the last text
                advanceLine();
                // If the first advance already ended the dialog, nothing more happens. Otherwise
                // the loop runs until state 3, then lineIndex steps back two and forward one,
                // resting one slot before where the loop stopped.
                if (state != 3) {
                    do {
                        advanceLine();
                    } while (state != 3);
                    lineIndex -= 2;
                    advanceLine();
                }
            }
        }
        // Key 2 scrolls up one row and never goes below 0.
        if (eventType == 0 && (action == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM2) && scrollOffset > 0) {
            scrollOffset--;
        }
        // Key 8 scrolls down one row, up to length - 1, which is one row further than key 5 stops.
        if (eventType == 0 && (action == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM8) && wrappedLines != null && wrappedLines[lineIndex] != null && scrollOffset < wrappedLines[lineIndex].length - 2 + 1) {
            scrollOffset++;
        }
    }

    private static final void beginLines(int textId) {
        recordVisit(lastEventId);
        // With 70 texts queued the request is ignored, although recordVisit has already counted
        // it.
        if (lineCount == 70) {
            return;
        }
        // The arrays are allocated once, on the first text.
        if (lines == null) {
            lines = new String[70];
            wrappedLines = new String[70][];
            lineCounts = new int[70];
            lineCount = 0;
        }
        lines[lineCount] = GameScreen.readStringResource(textId);
        lineCount++;
        lineIndex = 0;
        scrollOffset = 0;
        if (lineCount > 0) {
            // lay out the text panel and wrap every queued text
            panelWidth = GameScreen.getScreenWidth();
            screenHeight = GameScreen.getScreenHeight();
            // Layout for a 240x320 screen: margin 240>>8 = 0, textWidth 240, gap 15, textX
            // 0+3+15+3 = 21, textMaxWidth 240-15-7 = 218. panelY leaves room for the two text
            // rows, one more row and 10 px at the bottom.
            int margin = panelWidth >> 8;
            panelLines = 2;
            textWidth = panelWidth - margin - margin;
            lineHeight = GameScreen.textHeight(font) * panelLines;
            panelX = margin;
            panelY = GameScreen.getScreenHeight() - lineHeight - GameScreen.textHeight(font) - 10;
            int gap = panelWidth >> 4;
            textX = panelX + (gap >> 2) + gap + (gap >> 2);
            textMaxWidth = textWidth - gap - (gap >> 1);
            int k = 0;
            while (k < lineCount) {
                int i1;
                String s;
                if ((s = lines[i1 = k++]) == null) continue;
                // Each wrapped row is copied into a new array held by wrappedLines.
                String[] wrapped = GameScreen.wrapText(s, font, textMaxWidth);
                wrappedLines[i1] = new String[wrapped.length];
                int k2 = 0;
                while (k2 < wrapped.length) {
                    wrappedLines[i1][k2] = wrapped[k2++];
                }
            }
            int f1 = lineCount;
            while (f1 < 70) {
                int n = f1++;
                lines[n] = null;
                lineCounts[n] = 0;
            }
            lineCount = 0;
        }
    }

    private static final void recordVisit(int id) {
        if (visitTable == null) {
            visitTable = new int[100][2];
            visitCount = 0;
        }
        // A known id only has its count raised. A new id is appended with count 0, then the method
        // calls itself, which finds that row and raises the count to 1.
        for (int i2 = 0; i2 < visitCount; i2++) {
            if (visitTable[i2][0] != id) continue;
            visitTable[i2][1]++;
            return;
        }
        visitCount = visitCount + 1;
        // When visitCount reaches the table length, the table is replaced by one 100 rows longer
        // that reuses the same row arrays.
        if (visitTable.length == visitCount) {
            int[][] expanded = new int[visitTable.length + 100][];
            int i3 = 0;
            while (i3 < visitTable.length) {
                int i4 = i3++;
                expanded[i4] = visitTable[i4];
            }
            visitTable = expanded;
        }
        visitTable[visitCount - 1][0] = id;
        visitTable[visitCount - 1][1] = 0;
        recordVisit(id);
    }

    public static final void paint(Graphics g) {
        // Only states 1 and 6 draw; in state 3 or any other state the panel stays hidden.
        if (state != 1 && state != 6) {
            return;
        }
        if (wrappedLines == null) {
            return;
        }
        g.setColor(0);
        // Black panel from half a text row above panelY down past the screen bottom. It is edged
        // by two lines: one at its top and one 2 px above the screen bottom.
        g.fillRect(panelX, panelY - (GameScreen.textHeight(font) >> 1), textWidth, screenHeight);
        g.setColor(16773120);
        g.drawLine(panelX - 2, panelY - (GameScreen.textHeight(font) >> 1), panelX + panelWidth, panelY - (GameScreen.textHeight(font) >> 1));
        g.drawLine(panelX - 2, screenHeight - 2, panelX + panelWidth, screenHeight - 2);
        String[] wrapped = wrappedLines[lineIndex];
        if (wrapped != null) {
            int y = panelY;
            // At most two rows are drawn, starting at scrollOffset and clamped to the text length.
            int end = scrollOffset + 2;
            if (end >= wrapped.length) {
                end = wrapped.length;
            }
            int i = scrollOffset;
            while (i < end) {
                // Each row is clipped to the text column, and the caller's clip is saved and
                // restored around every draw.
                int[] saved = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
                g.setClip(textX, y, textMaxWidth, GameScreen.textHeight(font));
                GameScreen.drawText(font, g, wrapped[i], textX, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(saved[0], saved[1], saved[2], saved[3]);
                y += GameScreen.textHeight(font);
                ++i;
            }
        }
        // Arrow choice: a one-row text shows only the hint; offset 0 shows the down arrow; a
        // middle offset shows both arrows; the last offset shows the up arrow and the hint.
        if (wrappedLines[lineIndex] != null && wrappedLines[lineIndex].length <= 1) {
            drawHint(g);
            return;
        }
        if (scrollOffset == 0) {
            arrowDown.drawAt(panelWidth >> 1, panelY + (GameScreen.textHeight(font) << 1) + arrowDown.getHeight());
            return;
        }
        if (scrollOffset < wrappedLines[lineIndex].length - 2 + 1) {
            arrowDown.drawAt(panelWidth >> 1, panelY + (GameScreen.textHeight(font) << 1) + arrowDown.getHeight());
            arrowUp.drawAt(panelWidth >> 1, panelY - arrowUp.getHeight());
            return;
        }
        arrowUp.drawAt(panelWidth >> 1, panelY - arrowUp.getHeight());
        drawHint(g);
    }

    private static void drawHint(Graphics g) {
        // Blink cycle from 300: calls that bring the timer to 290 down to 110 draw the hint (19
        // calls), and calls that bring it to 100 down to -10 draw nothing (12 calls). At -10 it
        // resets to 300, so the rate follows how often paint runs.
        if ((hideTimer -= 10) > 100) {
            // The hint is centred horizontally and placed one text row plus 10 px above the screen
            // bottom.
            GameScreen.drawText(font, g, hintText, (panelWidth >> 1) - (GameScreen.textWidth(font, hintText) >> 1), screenHeight - GameScreen.textHeight(font) - 10, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (hideTimer < 0) hideTimer = 300;
    }
}
