import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    private static Screen sc;
    private static boolean active;
    private static String statusText;
    private static Widget imageC;
    private static Widget detailView;
    private static int hGap;
    private static int menuCount;
    private static Widget leftButton;
    private static Widget rightButton;
    private static int frameCounter2;
    private static int padRight;
    private static Object[] currentFont;

    // c[28] holds the integer layout state of the screen, c[29] its flags.
    private static void layout(final Object[] c, int wantWidth, int wantHeight, final boolean DONT_LAY_OUT_ITEMS) {
        // A border takes 4 pixels on each side, so 8 comes off each dimension. The matching 4
        // pixel shift for child items is applied further down.
        if (((boolean[]) c[29])[1]) {
            wantWidth -= 8;
            wantHeight -= 8;
        }
        ((int[]) c[28])[30] = wantWidth;
        ((int[]) c[28])[31] = wantHeight;
        // In container mode the flag in c[29][7] is set only when more than one child slot is
        // non-null. It controls the side padding applied below.
        if (((int[]) c[28])[27] == 3) {
            int nonNullMenuItems = 0;
            for (int i = 0; i < ((Object[][]) c[9]).length; i++) {
                nonNullMenuItems += (((Object[][]) c[9])[i] != null ? 1 : 0);
            }
            ((boolean[]) c[29])[7] = (nonNullMenuItems > 1);
        }
        ((int[]) c[28])[40] = ((int[]) c[28])[20];
        ((int[]) c[28])[42] = wantWidth - (((int[]) c[28])[20] << 1);
        // With several children the content moves right by frameCounter2 and loses frameCounter2 +
        // padRight of width.
        if (((int[]) c[28])[27] == 3 && ((boolean[]) c[29])[7]) {
            ((int[]) c[28])[42] -= (frameCounter2 + padRight);
            ((int[]) c[28])[40] += frameCounter2;
        }
        if (((boolean[]) c[29])[6]) {
            ((int[]) c[28])[38] = Math.max(((int[]) c[28])[11], 0) + 4;
            int consumedByIndicators = 0;
            // In the flag-2 case the title measures against c[28][24] instead of the laid-out
            // width.
            int availableWidth = ((boolean[]) c[29])[2] ? ((int[]) c[28])[24] : ((int[]) c[28])[30];
            // A single string in c[4] is wrapped into the array c[10]. It is cleared only on a
            // real layout, so a measuring pass can run first and still find it.
            if ((String) c[4] != null) {
                c[10] = new String[]{(String) c[4]};
            }
            int maxTextWidth = 0;
            boolean hasText = false;
            if ((String[]) c[10] != null) {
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
            // Bit 1 of the alignment centres the title and bit 4 right-aligns it; otherwise the
            // offset stays 0. For example, 240 available with 100 consumed centres at 70.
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
        // Items may not extend past the box's y plus its height, less the parent's bottom margin.
        int bottomLimit = ((int[]) c[28])[23] + ((int[]) c[28])[25] - ((int[]) c[28])[26];
        int wantHeightMin = Math.min(wantHeight - ((int[]) c[28])[41] - ((int[]) c[28])[21],
                bottomLimit - ((int[]) c[28])[41]);
        // This height excludes the bottom margin, menuCount and hGap. It is the room left once
        // scroll indicators take their space, and it is also used to test whether three rows fit.
        int wantHeightN = Math.min(wantHeight - ((int[]) c[28])[21] - menuCount, bottomLimit) - ((int[]) c[28])[41] - hGap;
        boolean needsVisualFeedback = false;
        boolean itemLayoutDataNeedsAlignment = false;
        if (((int[]) c[28])[27] == 0) {
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                // Type 5 items in mode 0 need the per-item arrays c[21] and c[22], which are
                // allocated only in that case.
                needsVisualFeedback = needsVisualFeedback || ((int[]) c[14])[i] == 5;
            }
        } else if (((int[]) c[28])[27] == 1) {
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                itemLayoutDataNeedsAlignment = itemLayoutDataNeedsAlignment || ((int[]) c[14])[i] == 6;
            }
        }
        // c[15] holds four ints per item: x, y, width and height.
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
                if ((Object[][]) c[25] != null) {
                    for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                        if (((Object[][]) c[25])[i] != null) {
                            ((int[]) c[28])[47] = Math.max(((int[]) c[28])[47], textHeight(((Object[][]) c[25])[i]) + 4);
                        }
                    }
                }
            } else if (((int[]) c[28])[27] == 3) {
                // Container mode (3) skips the per-item measuring and the scroll pass. Each
                // non-null child gets its box and the parent's bottom before the recursive call,
                // and is laid out at this screen's content width.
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
                            // The recursion always does a real layout, even when this call is only
                            // measuring.
                            layout(item, ((int[]) c[28])[42], itemH, false);
                        }
                    }
                }
                // Containers leave here, before per-item sizing and alignment.
                break layoutItems;
            }
            for (int itemIndex = 0; itemIndex < ((int[]) c[28])[32]; itemIndex++) {
                Object[] font;
                int fontHeight = textHeight(font = getPageItems(c, itemIndex));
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
                            // Labels get 6 pixels of padding. An item with no labels keeps a label
                            // width of 0.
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
                        if (((int[]) c[28])[27] == 0) {
                            lines = new String[]{itemText};
                        } else {
                            currentFont = ((int[]) c[28])[27] == 0 ? font : (Object[]) c[6];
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
                            // The wrapped height is one line height per line.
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
                    // On a real layout, type 5 items stretch to the full content width.
                    if (!DONT_LAY_OUT_ITEMS && ((int[]) c[14])[itemIndex] == 5) {
                        itemWidth = ((int[]) c[28])[42];
                    }
                    // In mode 0, every non-empty row takes the common row height in c[28][47], so
                    // rows stay uniform.
                    if (((int[]) c[28])[27] == 0 && itemHeight > 0) {
                        itemHeight = ((int[]) c[28])[47];
                    }
                    ((int[]) c[15])[(itemIndex << 2) + 2] = itemWidth;
                    ((int[]) c[15])[(itemIndex << 2) + 3] = itemHeight;
                }
            }
            // horizontal alignment of the items
            for (int i = 0; i < ((int[]) c[28])[32]; i++) {
                // Bit 1 centres the item horizontally and bit 4 right-aligns it. Otherwise the x
                // set by the array allocation stays 0.
                if ((((int[]) c[28])[44] & 1) != 0) {
                    ((int[]) c[15])[i << 2] = ((int[]) c[28])[42] - ((int[]) c[15])[(i << 2) + 2] >> 1;
                } else if ((((int[]) c[28])[44] & 4) != 0) {
                    ((int[]) c[15])[i << 2] = ((int[]) c[28])[42] - ((int[]) c[15])[(i << 2) + 2];
                }
            }
            // a second pass reserves room for the scroll indicators when the items do not fit
            boolean withScrollIndicators = false;
            // This loop runs at most twice. The first pass uses the full height. If the content
            // overflows, or the flag in c[29][4] asks for it, a second pass sets aside hGap above
            // and menuCount below for the scroll indicators. That pass then clears the flag and
            // the loop ends.
            do {
                if (withScrollIndicators) {
                    ((int[]) c[28])[41] = startY + hGap;
                    ((int[]) c[28])[43] = wantHeightN;
                    ((int[]) c[28])[4] = ((int[]) c[28])[30] >> 1;
                    ((int[]) c[28])[5] = ((int[]) c[28])[41] - hGap + (hGap >> 1);
                    ((int[]) c[28])[6] = ((int[]) c[28])[41] + ((int[]) c[28])[43] + (menuCount >> 1);
                } else {
                    ((int[]) c[28])[43] = wantHeightMin;
                }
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
                        // In mode 1 each item starts on a line boundary, so the running y is
                        // rounded up to a multiple of the line height. For example, 13 with
                        // 12-pixel lines becomes 24. A zero y stays 0.
                        itemY = ((itemY - 1) / ((int[]) c[28])[12] + 1) * ((int[]) c[28])[12];
                    }
                }
                // The content height is the last item's y plus its height. With no items, the
                // earlier value is kept.
                if (((int[]) c[28])[32] > 0) {
                    ((int[]) c[28])[3] = ((int[]) c[15])[(((int[]) c[28])[32] - 1 << 2) + 1]
                            + ((int[]) c[15])[(((int[]) c[28])[32] - 1 << 2) + 3];
                }
                if (withScrollIndicators) {
                    withScrollIndicators = false;
                } else if (((int[]) c[28])[3] > ((int[]) c[28])[43]) {
                    withScrollIndicators = true;
                } else if (((boolean[]) c[29])[4]) {
                    // When the flag in c[29][4] is set, indicators are also forced whenever at
                    // least three rows or lines fit in the reduced height.
                    if (((int[]) c[28])[27] == 0 && wantHeightN / ((int[]) c[28])[47] >= 3) {
                        withScrollIndicators = true;
                    } else if (((int[]) c[28])[27] == 1 && wantHeightN / ((int[]) c[28])[12] >= 3) {
                        withScrollIndicators = true;
                    }
                }
            } while (withScrollIndicators);
        }
        // A measuring call stops here, so focus and the visible-row count are left untouched.
        if (DONT_LAY_OUT_ITEMS) {
            return;
        }
        if (((int[]) c[28])[27] == 0) {
            ((int[]) c[28])[46] = ((int[]) c[28])[43] / ((int[]) c[28])[47];
            if (((int[]) c[28])[43] < ((int[]) c[28])[3]) {
                ((int[]) c[28])[41] += (((int[]) c[28])[43] - ((int[]) c[28])[46] * ((int[]) c[28])[47] >> 1);
            }
        }
        // -1 marks no focus. It is reset to the first index so that the checks below can look for
        // a valid item.
        if (((int[]) c[28])[45] == -1) {
            ((int[]) c[28])[45] = 0;
        }
        ((int[]) c[28])[45] = checkFocusIndex(c, ((int[]) c[28])[45]);
        // The search runs only if the check kept a valid index.
        if (((int[]) c[28])[45] != -1) {
            ((int[]) c[28])[45] = findFocusableIndex(c, ((int[]) c[28])[45]);
        }
        ((int[]) c[28])[1] = 0;
        if (((int[]) c[28])[45] != -1) {
            // Focus is applied only after the layout is complete, so the item's position is
            // already known.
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
        // The offsets are zeroed while layout runs, so all positions come out relative to the
        // screen. The real offsets are stored only afterwards.
        layout(c, width, height, false);
        ((int[]) c[28])[28] = offsetX;
        ((int[]) c[28])[29] = offsetY;
    }

    /**
     * Returns the width of the area available to the screen in the current layout.
     */
    public static final int getX(final Object[] c) {
        // This is the width after the border deduction, not an x coordinate.
        return ((int[]) c[28])[30];
    }

    /**
     * Returns the height of the area available to the screen in the current layout.
     */
    public static final int getY(final Object[] c) {
        // This is the height after the border deduction, not a y coordinate.
        return ((int[]) c[28])[31];
    }

    /**
     * Resets the screen state and its widgets.
     */
    public static final void reset(final Object[] c) {
        // The items are reset first, then the counters, then the shared widgets.
        resetItems(c);
        ((int[]) c[28])[0] = 0;
        ((int[]) c[28])[36] = 2000;
        ((int[]) c[28])[34] = 0;
        ((int[]) c[28])[51] = 0;
        imageC.reset(0, -1, true);
        detailView.reset(0, -1, true);
        // The two buttons are reset together only when leftButton exists.
        if (leftButton != null) {
            rightButton.reset(0, -1, true);
            leftButton.reset(0, -1, true);
        }
    }
}
