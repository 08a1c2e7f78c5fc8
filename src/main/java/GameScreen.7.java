import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas {

    private static Screen /* satisfy */ midlet;
    private static boolean active;
    private static int bestIndex;
    private static int cursorSize;
    private static int height;
    private static boolean debugMode;
    private static String title;
    private static Sprite leftButton;
    private static Sprite rightButton;
    private static int animFrame;
    private static Object[] headerData;
    private static Object[] objectsE;
    private static int[] positionData;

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
        // Bands are n7 rows tall; n7 must be positive or the loop never ends.
        for (int i = 0, n14 = n7; i < n4; i += n14) {
            // The last band is shortened so the fill never goes past the rectangle's bottom edge.
            if (i + n14 > n4) {
                n14 = n4 - i;
            }
            // Each band's color is interpolated from its top row, e.g. with n4 = 11 the band at i
            // = 5 is halfway between the two colors. A height of 1 would divide by zero here, so
            // the early equal-color return does not cover it.
            obj.setColor(n8 + i * n11 / (n4 - 1), n9 + i * n12 / (n4 - 1), n10 + i * n13 / (n4 - 1));
            obj.fillRect(n, n2 + i, n3, n14);
        }
    }

    public static String[] wrapText(final String s, final Object[] objectsE, final int n) {
        GameScreen.objectsE = objectsE;
        return wrapTextLines(s, n, 0, 0);
    }

    private static Object[] getPageItems(final Object[] array, final int n) {
        // Falls back to the default style when no override is set for this item.
        return (array[25] != null && ((Object[][]) array[25])[n] != null) ? ((Object[][])array[25])[n] : ((Object[])array[7]);
    }

    private static void setPageItems(final Object[] array, final int n, final Object[] array2) {
        if (array[25] == null) {
            // The per-item override table is created on first use, sized by the item count.
            array[25] = new Object[((int[]) array[28])[32]][];
        }
        ((Object[][])array[25])[n] = array2;
    }

    private static void updateBounce(final Object[] array, final int n, final int n2, final int n3) {
        final int n4;
        // Content that fits needs no scrolling, so the offset is reset to 0.
        if ((n4 = n2 - n3) <= 0) {
            ((int[]) array[28])[8] = 0;
            return;
        }
        final int n5 = n4 + 25;
        final int n6 = ((int[]) array[28])[10] - n;
        ((int[]) array[28])[10] = n6;
        int n7 = n6;
        // Each 40 units of elapsed time advance the offset by one step, and the leftover time is
        // carried over to the next call.
        while (n7 < 0) {
            if (((int[]) array[28])[9] == 1) {
                final int n8 = ((int[]) array[28])[8] + 1;
                ((int[]) array[28])[8] = n8;
            }
            else {
                final int n9 = ((int[]) array[28])[8] - 1;
                ((int[]) array[28])[8] = n9;
            }
            // The offset bounces between -25 and the overflow plus 25, reversing direction at each
            // end.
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

    private static void drawItem(final Object[] array, final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = ((int[]) array[17])[n];
        int n8 = ((int[]) array[18])[n];
        if (((int[]) array[28])[27] == 1 && n7 > 0) {
            n8 = 0;
        }
        else if (((int[]) array[28])[27] == 0) {
            if (n == ((int[]) array[28])[45]) {
                setPageItems(array, n, (Object[])array[8]);
                graphics.setColor(((int[]) array[28])[19]);
                graphics.fillRect(n6 + ((int[]) array[28])[40], n3, ((int[]) array[28])[42], n5);
            }
            else {
                setPageItems(array, n, (Object[])array[7]);
            }
        }
        // Blinking items: the pattern lists phase durations, odd phases are hidden
        boolean hidden = false;
        final int[] blink;
        if (array[2] != null && (blink = ((int[][]) array[2])[n]) != null) {
            int total = 0;
            for (int i = 0; i < blink.length; ++i) {
                total += blink[i];
            }
            // The global counter is reduced modulo the pattern length, e.g. pattern {10, 5} gives
            // 10 shown ticks then 5 hidden ones, repeating. An all-zero pattern would divide by
            // zero.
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
                        // Flag 2 centers the cell text vertically in the row, flag 8 aligns it to
                        // the bottom.
                        if ((n16 & 0x2) != 0x0) {
                            n18 += rowHeight - n19 >> 1;
                        }
                        else if ((n16 & 0x8) != 0x0) {
                            n18 += rowHeight - n19;
                        }
                        for (final String s : lines) {
                            int n21 = n17;
                            // Flag 1 centers the line horizontally in the cell, flag 4
                            // right-aligns it.
                            if ((n16 & 0x5) != 0x0) {
                                final int width = textWidth((Object[])array[6], s);
                                if ((n16 & 0x1) != 0x0) {
                                    n21 += n15 - width >> 1;
                                }
                                else if ((n16 & 0x4) != 0x0) {
                                    n21 += n15 - width;
                                }
                            }
                            drawText((Object[])array[6], graphics, s, n21, n18, 20);
                            n18 += ((int[]) array[28])[12];
                        }
                    }
                    n14 += array3[j];
                    // Cell texts are stored row-major, so one counter runs across all rows.
                    ++n13;
                }
                n12 += array4[i];
            }
            return;
        }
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
        if (((int[]) array[14])[n] == 5) {
            final int n21 = ((int[]) array[21])[n];
            final int n22 = ((int[]) array[22])[n];
            int n23 = n2 + n4 - n21 - n22;
            if ((((int[]) array[28])[44] & 0x4) != 0x0) {
                n23 = n2;
            }
            final int n25 = ((int[]) array[23])[n];
            if (((String[][]) array[27])[n] != null) {
                final Object[] array7 = getPageItems(array, n);
                final int h = textHeight(array7);
                final String s3;
                if ((s3 = ((String[][]) array[27])[n][n25]) != null) {
                    drawText(array7, graphics, s3, n23 + n22 + 3, n3 + (n5 - h >> 1), 20);
                }
            }
        }
    }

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
            array3 = getPageItems(array, n6);
            n8 = textHeight(array3);
        }
        if (n6 != -2 && ((int[]) array[28])[27] == 1) {
            // Multi-line label: draw only the lines inside the clip
            final int clipY2 = graphics.getClipY();
            final int clipHeight2 = graphics.getClipHeight();
            int n35 = 0;
            if (n3 < clipY2) {
                // The first line drawn is the first one reaching into the clip; lines above it are
                // skipped.
                n35 = (clipY2 - n3) / n8;
            }
            final int rest = clipY2 + clipHeight2 - (n3 + n35 * n8);
            // The last line drawn is rounded up so a line that is only partly inside the clip is
            // still drawn, and it is capped at the number of lines.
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
                // The first n39 lines get an indent of n38, measured from the right when right
                // alignment is set.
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
                drawText(array3, graphics, s11, n41, n42, 20);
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
            if (!b) {
                // Text too wide: clip it and shift it by the scroll offset
                final int left = Math.max(clipX, n2);
                final int top = Math.max(clipY, n3);
                // The clip is the intersection of the current clip with the label box minus 3
                // pixels of padding on each side, and is never given a negative size.
                graphics.setClip(left, top, Math.max(left, Math.min(clipX + clipWidth, n2 + (n4 - 6))) - left, Math.max(top, Math.min(clipY + clipHeight, n3 + n5)) - top);
                if (n6 == -2) {
                    if (((int[]) array[28])[34] >= 0) {
                        // The scroll offset is capped so the end of the text stops at the right
                        // edge of the box.
                        n2 -= Math.min(width - (((int[]) array[28])[39] - 6), ((int[]) array[28])[34]);
                    }
                }
                else if (n6 == ((int[]) array[28])[45] && ((int[]) array[28])[48] >= 0) {
                    n2 -= Math.min(width - (((int[]) array[17])[n6] - 6), ((int[]) array[28])[48]);
                }
            }
            drawText(array3, graphics, array2[0], n2, n10, 20);
            // The caller's clip is restored in every case.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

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

    private static int nextVisibleIndex(final Object[] array, int index) {
        if (((int[]) array[28])[32] == 0) {
            return -1;
        }
        int length = ((int[]) array[28])[32];
        do {
            // Steps forward with wrap-around; the countdown stops the search after one full cycle
            // if no item is selectable.
            index = (index + 1) % ((int[]) array[28])[32];
            if (length-- <= 0) {
                return -1;
            }
        } while (!isSelectable(array, index));
        return index;
    }

    private static int prevVisibleIndex(final Object[] array, int max) {
        if (((int[]) array[28])[32] == 0) {
            return -1;
        }
        if (max == -1) {
            max = 0;
        }
        int length = ((int[]) array[28])[32];
        do {
            // Steps backward with wrap-around; adding the count first keeps the modulus
            // non-negative. A start of -1 is treated as 0.
            max = (max + ((int[]) array[28])[32] - 1) % ((int[]) array[28])[32];
            if (length-- <= 0) {
                return -1;
            }
        } while (!isSelectable(array, max));
        return max;
    }

    private static boolean isSelectable(final Object[] array, final int n) {
        // Only kinds 0, 5 and 7 can take the selection.
        return ((int[]) array[14])[n] == 0 || ((int[]) array[14])[n] == 5 || ((int[]) array[14])[n] == 7;
    }

    private static String[] wrapTextLines(final String str, int i, final int n, final int n2) {
        final char[] breakChars = {'.', '/'};
        final Object[] array = GameScreen.objectsE;
        // Outlined text is two pixels wider, so that much is reserved from the available width.
        final int n3 = i - (((boolean[]) array[2])[0] ? 2 : 0);
        i = 0;
        int j = 0;
        final int length = str.length();
        final Vector vector = new Vector();
        // An empty input still yields one empty line, so callers always get at least one entry.
        if (str.length() == 0) {
            vector.addElement(str);
        }
        while (j < length) {
            // The line-break marker is the two-character sequence backslash and n, not a newline
            // character.
            if ((j = str.indexOf("\\n", i)) == -1) {
                j = length;
            }
            boolean b = false;
            while (!b) {
                final int k = i;
                int l = 0;
                int n4 = -1;
                // Consumes characters until the width limit is passed, remembering the position
                // just after the last space seen.
                while (l <= n3 && i < j) {
                    final char char1 = str.charAt(i);
                    l += ((Font)GameScreen.objectsE[0]).charWidth(char1);
                    i++;
                    if (char1 == ' ') {
                        n4 = i;
                    }
                }
                // The segment up to the marker fits, so it becomes the last line of this
                // paragraph.
                if (i == j && l <= n3) {
                    b = true;
                }
                else if (n4 != -1) {
                    // Breaks at the last space; the space itself is left out of this line and
                    // skipped below.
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
                if (b && i < length) {
                    // Skips the two-character marker so the next paragraph starts after it.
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
        // The style passed to wrapText is only held for this call and is released afterwards.
        GameScreen.objectsE = null;
        return array2;
    }

    private static void refreshItems(final Object[] array) {
        if (array[14] != null) {
            for (int i = 0; i < ((int[]) array[28])[32]; ++i) {
                removeItem(array, i);
            }
        }
    }

    private static boolean clipToRect(final Object[] array, final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        // The rectangle is made the clip only if it overlaps the visible area; the result tells
        // the caller whether to draw.
        if (n < ((int[]) array[28])[22] + ((int[]) array[28])[24] && n + n3 > ((int[]) array[28])[22] && n2 < ((int[]) array[28])[23] + ((int[]) array[28])[25] && n2 + n4 > ((int[]) array[28])[23]) {
            graphics.setClip(n, n2, n3, n4);
            return true;
        }
        return false;
    }

    public static final void setHeader(final Object[] array, final String s, final Image image, final int n) {
        ((boolean[]) array[29])[6] = (s != null || image != null);
        array[4] = s;
        ((int[]) array[28])[33] = n;
    }

    public static void initTextStyle(final Object[] array, final Font font, final int n, final int n2) {
        array[1] = new int[2];
        array[2] = new boolean[1];
        array[0] = font;
        ((int[]) array[1])[0] = n;
        ((int[]) array[1])[1] = n2;
        ((boolean[]) array[2])[0] = (n2 != -1);
    }

    public static final int textWidth(final Object[] array, final String s) {
        return ((Font)array[0]).stringWidth(s) + (((boolean[]) array[2])[0] ? 2 : 0);
    }

    public static final int textHeight(final Object[] array) {
        return ((Font)array[0]).getHeight() + (((boolean[]) array[2])[0] ? 2 : 0);
    }

    public static final void drawText(final Object[] array, final Graphics graphics, final String s, int x, int y, final int n) {
        graphics.setFont((Font)array[0]);
        final int color = graphics.getColor();
        if (((boolean[]) array[2])[0]) {
            // Outline: draw the text in the outline color around the position
            if ((n & 0x4) != 0x0) {
                // The anchor position is nudged inward by one pixel so the outline stays within
                // the anchored edge.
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
        // The caller's color is restored after drawing.
        graphics.setColor(color);
    }

    public static final int sinApprox(final int n) {
        if (GameScreen.positionData == null) {
            // Fixed-point sine table, 256 steps per turn, 32768 = 1.0
            GameScreen.positionData = new int[256];
            int n2 = 0;
            int i = 0;
            int n3;
            // Builds the first quarter by a rotation recurrence: 804/32768 is about 2*pi/256, so
            // each step turns the (sin, cos) pair by one table step, starting from sin 0 and cos
            // 1.0.
            for (n3 = 32768; i < 64; ++i) {
                GameScreen.positionData[i] = n2;
                n3 -= n2 * 804 >> 15;
                n2 += n3 * 804 >> 15;
            }
            // Entry 64 is a quarter turn and is forced to exactly 1.0 instead of the accumulated
            // recurrence value.
            GameScreen.positionData[i++] = 32768;
            while (i <= 128) {
                // Second quarter mirrors the first around entry 64, e.g. entry 100 copies entry
                // 28.
                GameScreen.positionData[i] = GameScreen.positionData[64 - (i - 64)];
                ++i;
            }
            while (i < 256) {
                // Second half is the first half negated, e.g. entry 192 is minus entry 64.
                GameScreen.positionData[i] = -GameScreen.positionData[i - 128];
                ++i;
            }
        }
        final int n4 = n & 0xFF;
        final int n5 = n >> 8;
        // Input is an angle in 1/256 steps of a table entry, so 65536 is one turn: the high byte
        // picks the table entry and the low byte blends it linearly with the next one.
        return GameScreen.positionData[n5 + 1 & 0xFF] * n4 + GameScreen.positionData[n5 & 0xFF] * (256 - n4) >> 8;
    }

    public static final int cosApprox(final int n) {
        // A quarter turn is 16384 in the 65536-per-turn scale, so cosine is sine shifted by 90
        // degrees.
        return sinApprox(n + 16384);
    }
}
