import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class EconomyScreen {
    private Engine game;
    public byte state = 1;
    private byte queuedState = -1;
    private int selected;
    private Sprite[] cornerSprites;
    private Sprite[] arrowSprites;
    private Sprite borderItem;
    private Sprite[] panelSprites;
    private Sprite[] titleArrowSprites;
    private Sprite[] iconSprites;
    private Sprite[] iconItems;
    private Sprite markerSprite;
    private int padX;
    private int padY;
    private int panelMargin;
    private int scrollOffset = 0;
    private int tileSize = 0;

    private int[][] eventTables = null;

    private MenuEntry[] cards;

    private static int[] columnWidths;

    private int currentOffset;
    private int dialogWidth;
    private int dialogHeight;
    private int pageCount2;
    private int targetOffset;
    private int itemGap;
    private int titleScrollX;
    private int titleScrollDir;
    private int titleScrollDelay;
    private int titleWidth;
    private String[] columnHeaders;
    private int[] colWidths;
    private int[] rowHeights;
    private int[] cellValues;
    private String[][] cellTexts;
    private int cellX;
    private int boxWidth2;
    private int boxHeight3;
    private int colIndex;
    private int scrollWindow;
    private int lineHeight2;
    private int lineGap;
    private int pageOffset = 0;
    // upper 16 bits: current step, lower 16 bits: frames until the step changes
    private int colorMask = 65541;
    private String defaultText;
    private String lastError;
    /**
     * dialogResult is 1 while text entry is open, 0 once text is returned or cleared, and -1 when
     * cancelled.
     */
    private byte dialogResult;
    public static boolean gameOver;
    private String[] itemLabels;
    private int listTop;
    private int optionIndex;
    private int listW;
    private int listH;
    private int listX;
    private int listY;
    private boolean active;
    public boolean useTitleOffset;
    private short titleOffset;
 
    static {
        columnWidths = new int[]{120, 53, 120, 40 + 40, 64, 40 + 40, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
                40 + 40, 120, 40 + 40, 120, 32, 120, 128, 120, 96};
    }

    // draw a framed panel with an optional scrolling title and an optional scrollbar
    private void drawPanel(Graphics g, int x, int y, int width, int height, String title, boolean scrollBar,
            boolean showTitleArrows, int ignored, int trackHeight, int thumbPos, int thumbSize) {
        int halfPadX = padX >> 1;
        int halfPadY = padY >> 1;
        Engine.fillBackground(g, 9085091);
        g.fillRect(x + halfPadX, y + halfPadY, width - (halfPadX << 1), height - (halfPadY << 1));
        cornerSprites[0].draw(g, x, y);
        cornerSprites[1].draw(g, x + width - padX, y);
        cornerSprites[2].draw(g, x, y + height - padY);
        cornerSprites[3].draw(g, x + width - padX, y + height - padY);
        Engine.fillBackground(g, 6187112);
        // Edge lines start 2 px in from each end so they meet the corner sprites, and the black
        // line at y + height is a shadow below the panel.
        g.fillRect(x + 2, y, width - 4, 1);
        g.fillRect(x + 2, y + height - 1, width - 4, 1);
        g.fillRect(x, y + 2, 1, height - 4);
        g.fillRect(x + width - 1, y + 2, 1, height - 4);
        Engine.fillBackground(g, 0);
        g.fillRect(x + 1, y + height, width - 2, 1);
        if (title != null) {
            int clipXSaved = g.getClipX();
            int clipYSaved = g.getClipY();
            int clipWSaved = g.getClipWidth();
            int clipHSaved = g.getClipHeight();
            // The title is clipped to the space between the two arrow sprites, so a wide title
            // shows only through that gap while it scrolls.
            g.clipRect(x + padX + 1 + titleArrowSprites[0].width + 1, y + 2,
                    width - (padX + 1 << 1) - (titleArrowSprites[1].width << 1) - 2, Engine.fontHeights[2] + 3);
            Engine.drawText(2, g, title, x + (width >> 1) + (useTitleOffset ? (int) titleOffset : titleScrollX), y + 2, 5);
            g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
            if (showTitleArrows) {
                titleArrowSprites[0].draw(g, x + padX + 1, y + padY + 1);
                titleArrowSprites[1].draw(g, x + width - (padX + 1) - titleArrowSprites[1].width, y + padY + 1);
            }
            // The scrollbar starts below the title row when a title is drawn.
            y += Engine.fontHeights[2] + 3;
        }
        if (scrollBar) {
            int barY = y + padY;
            Engine.fillBackground(g, 3684408);
            g.fillRect(x + width - arrowSprites[0].width - 1, barY, 3, trackHeight);
            Engine.fillBackground(g, 0);
            g.fillRect(x + width - arrowSprites[0].width, barY, 1, trackHeight);
            // thumb position and size are in 26.6 fixed point
            int thumbY = barY + (thumbPos >> 6);
            arrowSprites[0].draw(g, x + width - 2 - arrowSprites[0].width, thumbY);
            int segmentY = thumbY + arrowSprites[0].height;
            for (int i = 0; i < (thumbSize >> 6) - (arrowSprites[0].height << 1); i += borderItem.height) {
                borderItem.draw(g, x + width - 2 - borderItem.width, segmentY);
                segmentY += borderItem.height;
            }
            arrowSprites[1].draw(g, x + width - 2 - arrowSprites[1].width, segmentY);
        }
    }

    // measure the title and start scrolling it when it does not fit between the arrows
    private void initTitleScroll(String title, int width) {
        titleWidth = Engine.textWidth(2, title);
        int available = width - (titleArrowSprites[0].width << 1) - (padX << 1) - 4;
        if (titleWidth > available) {
            titleScrollDir = -1;
            // The title starts offset by half its overflow plus 2 and bounces between the negative
            // and positive of that bound. A 100 px title in 80 px starts at 12 and swings between
            // -12 and 12.
            titleScrollX = (titleWidth - available >> 1) + 2;
            titleScrollDelay = 8;
            return;
        }
        titleScrollX = 0;
    }

    // move a too-wide title back and forth
    private void scrollTitle(int width) {
        int available = width - (titleArrowSprites[0].width << 1) - (padX << 1) - 4;
        if (titleWidth > available) {
            if (titleScrollDelay == 0) {
                titleScrollX += titleScrollDir;
                if (titleScrollX <= -(titleWidth - available >> 1) - 2) {
                    titleScrollDir = 1;
                } else if (titleScrollX >= (titleWidth - available >> 1) + 2) {
                    titleScrollDir = -1;
                }
                // The title moves one pixel every 4 calls, after an initial wait of 8.
                titleScrollDelay = 4;
            }
            if (titleScrollDelay > 0) {
                titleScrollDelay--;
            }
        }
    }

    // order the entries by the 11 slot codes of the given record, the rest follow after slot 11
    private static MenuEntry[] arrangeSlots(MenuEntry[] lcs, int e) {
        MenuEntry[] arranged = new MenuEntry[lcs.length];
        byte[] keys = new byte[lcs.length];
        int i;
        for(i = 0; i < keys.length; ++i) {
            keys[i] = (byte)lcs[i].getRating();
        }

        i = 0;
        byte[] codes = readRecord(e);

        int k;
        // Codes are handled from the last slot to the first. Each code's high nibble must equal an
        // entry's position group, and its low nibble is the wanted kind. Every code must find an
        // unused entry in its group, because bestIdx stays -1 otherwise.
        for(k = codes.length - 1; k >= 0; --k) {
            byte code = codes[k];
            int want = code & 15;
            byte bestKey = -1;
            int bestIdx = -1;

            for(int j = 0; j < lcs.length; ++j) {
                // i is reused as a bitmask of entries already placed, so at most 32 entries can be
                // tracked.
                if ((i & 1 << j) == 0) {
                    int kind;
                    if (bestIdx == -1 && lcs[j].positions[1] >> 4 == code >> 4) {
                        kind = lcs[j].positions[1] & 15;
                        // Kinds match when they are equal, when either one is 6, or when want 0
                        // meets 5 or 3, want 1 meets 5 or 4, or want 2 meets 3 or 4. The secondary
                        // position is taken only if nothing has been picked yet.
                        if (want == kind
                                || want == 6
                                || want == 0 && (kind == 5 || kind == 3)
                                || want == 1 && (kind == 5 || kind == 4)
                                || want == 2 && (kind == 3 || kind == 4)
                                || kind == 6) {
                            bestIdx = j;
                        }
                    }

                    if (lcs[j].positions[0] >> 4 == code >> 4) {
                        kind = lcs[j].positions[0] & 15;
                        // Among primary positions the highest rating that matches wins. Until a
                        // match is found, any entry in the group is kept as a fallback, and that
                        // fallback replaces a pick from a secondary position.
                        if (keys[j] > bestKey) {
                            boolean shouldSelect = want == kind
                                    || want == 6
                                    || want == 0 && (kind == 5 || kind == 3)
                                    || want == 1 && (kind == 5 || kind == 4)
                                    || want == 2 && (kind == 3 || kind == 4)
                                    || kind == 6;
                            if (shouldSelect) {
                                bestKey = keys[j];
                                bestIdx = j;
                            }
                        }

                        if (bestKey == -1) {
                            bestIdx = j;
                        }
                    }
                }
            }

            arranged[k] = lcs[bestIdx];
            i |= 1 << bestIdx;
        }

        // Entries left unplaced fill from index 11 onward in their original order, right after the
        // 11 slots of the record.
        for(k = 11, e = 0; e < lcs.length; ++e) {
            if ((i & 1 << e) == 0) {
                arranged[k++] = lcs[e];
            }
        }

        return arranged;
    }

    // read one 11-byte record from /ca.bin, null if reading fails
    private static byte[] readRecord(int idx) {
        DataInputStream playerUpgradesDataInputStream = new DataInputStream(Engine.midlet.getClass().getResourceAsStream("/ca.bin"));
        byte[] result = null;

        try {
            // Records are 11 bytes each, so record 3 starts at byte 33.
            playerUpgradesDataInputStream.skip(idx * 11);
            // Once this array exists, a failed read returns it with the unread bytes left as zero
            // rather than null.
            result = new byte[11];

            for (int i = 0; i < result.length; i++) {
                result[i] = playerUpgradesDataInputStream.readByte();
            }

            playerUpgradesDataInputStream.close();
        } catch (Exception e) {

        }

        return result;
    }

    public final String getShortLabel(int index) {
        return abbreviate(labelAt(index));
    }

    // shorten a label to its first three letters, plus the start of the word after the first space
    public static String abbreviate(String s) {
        // For example, "Main Street" becomes "Mai S", "A Team" becomes "A Tea" and "Harbor"
        // becomes "Har". When the word after the space is too short, an empty string is appended,
        // so "A Bc" becomes "A ".
        int maxThreshold = s.length();
        if (maxThreshold <= 3) {
            return s;
        } else {
            int indexOfSpace = s.indexOf(" ");
            if (indexOfSpace > -1) {
                int start = indexOfSpace + 1;
                int max;
                if (indexOfSpace == 1) {
                    max = indexOfSpace + 4;
                    return start <= maxThreshold && max <= maxThreshold ? s.substring(0, 1) + " " + s.substring(start, max)
                            : s.substring(0, 1) + " " + s.substring(maxThreshold, maxThreshold);
                } else {
                    max = indexOfSpace + 2;
                    return start <= maxThreshold && max <= maxThreshold ? s.substring(0, 3) + " " + s.substring(start, max)
                            : s.substring(0, 3) + " " + s.substring(maxThreshold, maxThreshold);
                }
            } else {
                return s.substring(0, 3);
            }
        }
    }

    // set up the option list and its scrollbar
    private void setItems(String[] columnHeaders, int[] colWidths, int[] rowHeights, int[] cellValues, String[][] cellTexts,
                          int boxWidth2, int height) {
        this.columnHeaders = columnHeaders;
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.cellValues = cellValues;
        this.cellTexts = cellTexts;
        cellX = 0;
        colIndex = 0;
        this.boxWidth2 = boxWidth2;
        lineGap = Engine.fontHeights[0] + 2;
        lineHeight2 = lineGap << 1;
        // scrollWindow is the number of visible rows, each taking two lines. pageCount2 is the
        // number of distinct scroll positions: 10 rows with 4 visible give 7.
        scrollWindow = height / lineHeight2;
        if (scrollWindow > this.columnHeaders.length) {
            scrollWindow = this.columnHeaders.length;
            pageCount2 = 1;
        } else {
            pageCount2 = this.columnHeaders.length - scrollWindow;
            ++pageCount2;
        }

        boxHeight3 = scrollWindow * lineHeight2 + (padY << 1) + 2;
        dialogHeight = boxHeight3 - (padY << 1);
        // Thumb length is in 26.6 fixed point. A track of 50 px over 5 positions gives 3200 / 5 =
        // 640, which is 10 px.
        dialogWidth = (dialogHeight << 6) / pageCount2;
    }

    // move through the option list and change the selected value
    private void handleInput2() {
        int currentColIdx = colIndex;
        if (pageOffset > 0) {
            --pageOffset;
        }

        if (Engine.keyPressed(1)) {
            --cellX;
            if (cellX < 0) {
                cellX = 0;
            }

            // colIndex is the first visible row. These checks scroll the window just enough to
            // keep the selected row cellX visible.
            if (cellX < colIndex) {
                colIndex = cellX;
            }
        } else if (Engine.keyPressed(2)) {
            ++cellX;
            if (cellX >= colWidths.length) {
                cellX = colWidths.length - 1;
            }

            if (cellX - colIndex >= scrollWindow) {
                ++colIndex;
            }
        } else if (colWidths[cellX] != 2 && Engine.keyHeld(8) && pageOffset == 0) {
            if (colorMask >> 16 < 0) {
                // Reversing direction while a step is active flips only the sign in the upper half
                // and restarts the countdown at 5. For example, a step of -10 becomes +10, so the
                // speed built up so far carries over to the new direction.
                colorMask = -(colorMask & ~0xffff) | 5;
            }

            // Actions are throttled. pageOffset drops by one at the top of every call, so a held
            // key acts on every second call: 2 becomes 1 with no action, then 1 becomes 0 and the
            // key acts.
            pageOffset = 2;
            int step;
            // colWidths holds each row's kind and rowHeights its current value. cellValues holds a
            // pair per row, [2i] as the lower and [2i+1] as the upper bound, where -1 means
            // unbounded for kinds 3, 4 and 6. Kind 2 is never changed.
            switch (colWidths[cellX]) {
                case 0:
                    ++rowHeights[cellX];
                    if (rowHeights[cellX] >= cellTexts[cellX].length) {
                        --rowHeights[cellX];
                    }
                    break;
                case 1:
                    ++rowHeights[cellX];
                    if (rowHeights[cellX] > cellValues[(cellX << 1) + 1]) {
                        --rowHeights[cellX];
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                case 6:
                    // With no upper bound, kinds 3 and 6 move in steps of 10 without a cap. Going
                    // down with no lower bound, they step by 10 and stop at 0.
                    if (cellValues[(cellX << 1) + 1] == -1) {
                        rowHeights[cellX] += 10;
                    } else {
                        ++rowHeights[cellX];
                        if (rowHeights[cellX] > cellValues[(cellX << 1) + 1]) {
                            --rowHeights[cellX];
                        }
                    }
                    break;
                case 4:
                    // Row kind 4 accelerates. The value moves by the step held in colorMask, and
                    // each time the countdown in the low half reaches zero the step may grow
                    // tenfold once the value passes 9, 99 or 999. It then starts another 5-action
                    // countdown.
                    step = colorMask >> 16;
                    rowHeights[cellX] += step;
                    if ((colorMask & 65535) == 0) {
                        if (step == 1 && rowHeights[cellX] > 9) {
                            step = 10;
                        } else if (step == 10 && rowHeights[cellX] > 99) {
                            step = 100;
                        } else if (step == 100 && rowHeights[cellX] > 999) {
                            step = 1000;
                        }

                        colorMask = step << 16 | 5;
                    } else {
                        // This decrements only the low 16-bit countdown and keeps the signed step
                        // in the upper half intact.
                        colorMask = colorMask & ~0xffff | (colorMask & 65535) - 1;
                    }

                    if (cellValues[(cellX << 1) + 1] != -1 && rowHeights[cellX] > cellValues[(cellX << 1) + 1]) {
                        rowHeights[cellX] = cellValues[(cellX << 1) + 1];
                    }
                    break;
                case 5:
                    ++rowHeights[cellX];
                    // Kind 5 indexes cards, so its upper bound is exclusive and its values run
                    // from the lower bound to max-1. The value -1 is drawn as texts[331].
                    if (rowHeights[cellX] > cellValues[(cellX << 1) + 1] - 1) {
                        --rowHeights[cellX];
                    }
            }
        } else if (colWidths[cellX] != 2 && Engine.keyHeld(4) && pageOffset == 0) {
            if (colorMask >> 16 > 0) {
                colorMask = -(colorMask & ~0xffff) | 5;
            }

            pageOffset = 2;
            switch (colWidths[cellX]) {
                case 0:
                    --rowHeights[cellX];
                    if (rowHeights[cellX] < 0) {
                        ++rowHeights[cellX];
                    }
                    break;
                case 1:
                    --rowHeights[cellX];
                    if (rowHeights[cellX] < cellValues[cellX << 1]) {
                        ++rowHeights[cellX];
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                case 6:
                    if (cellValues[cellX << 1] == -1) {
                        rowHeights[cellX] -= 10;
                        if (rowHeights[cellX] < 0) {
                            rowHeights[cellX] = 0;
                        }
                    } else {
                        --rowHeights[cellX];
                        if (rowHeights[cellX] < cellValues[cellX << 1]) {
                            ++rowHeights[cellX];
                        }
                    }
                    break;
                case 4:
                    int steps = colorMask >> 16;
                    rowHeights[cellX] += steps;
                    if ((colorMask & 65535) == 0) {
                        if (steps == -1 && rowHeights[cellX] > 9) {
                            steps = -10;
                        } else if (steps == -10 && rowHeights[cellX] > 99) {
                            steps = -100;
                        } else if (steps == -100 && rowHeights[cellX] > 999) {
                            steps = -1000;
                        }

                        colorMask = steps << 16 | 5;
                    } else {
                        colorMask = colorMask & ~0xffff | (colorMask & 65535) - 1;
                    }

                    // A value of kind 4 never drops below 1.
                    if (rowHeights[cellX] < 1) {
                        rowHeights[cellX] = 1;
                    }
                    break;
                case 5:
                    --rowHeights[cellX];
                    if (rowHeights[cellX] < cellValues[cellX << 1]) {
                        ++rowHeights[cellX];
                    }
            }
        }

        // fall back to smaller steps when the key is no longer held
        int multiplier;
        // This runs on every call, not only on action frames. While the step is ±10 or larger, the
        // countdown drops each call, and at zero the step shrinks tenfold and the count resets to
        // 5. So 100 falls to 10 and then to 1, and -10 divided by 10 stays negative.
        if (Math.abs(multiplier = colorMask >> 16) != 1) {
            if ((colorMask & 65535) == 0) {
                colorMask = multiplier / 10 << 16 | 5;
            } else {
                colorMask = colorMask & ~0xffff | (colorMask & 65535) - 1;
            }
        }

        if (currentColIdx != colIndex) {
            // The last scroll position pins the thumb to the bottom of the track so that rounding
            // leaves no gap.
            if (colIndex == pageCount2 - 1) {
                targetOffset = (dialogHeight << 6) - dialogWidth;
            } else {
                targetOffset = Engine.fixedMul(Engine.fixedDiv(colIndex << 6, pageCount2 << 6), dialogHeight << 6);
            }
        }

        // ease the scrollbar towards its target
        if (currentOffset != targetOffset) {
            int lineWidth;
            // The thumb closes half the remaining distance each call and jumps the rest once that
            // half is under one pixel (64). A gap of 640 moves 320, 160 and 80, then the last 80
            // at once.
            if (Math.abs(lineWidth = targetOffset - currentOffset >> 1) < 64) {
                lineWidth = targetOffset - currentOffset;
            }

            currentOffset += lineWidth;
        }
    }

    // draw the option list
    private void drawList(Graphics g, int x, int y) {
        int lineWidth = boxWidth2;
        int lineHeight = boxHeight3;
        int clipXSaved = g.getClipX();
        int clipYSaved = g.getClipY();
        int clipWSaved = g.getClipWidth();
        int clipHSaved = g.getClipHeight();
        this.drawPanel(g, x, y, lineWidth, lineHeight, null, scrollWindow < colWidths.length, false, -1, dialogHeight,
                currentOffset, dialogWidth);
        g.clipRect(x, y, lineWidth, lineHeight);
        y += 2;
        if (scrollWindow < colWidths.length) {
            // When the scrollbar is shown, the rows are narrowed by its width plus 2 so text does
            // not run under it.
            lineWidth += -arrowSprites[0].width - 2;
        } else {
            --lineWidth;
        }
        Engine.fillBackground(g, 6187112);
        g.fillRect(x + 1, y + lineHeight2 * (cellX - colIndex) + 1 + lineGap, lineWidth - 1, lineHeight2 - lineGap);

        for (int i = 0; i < scrollWindow; ++i) {
            int itemY = i * lineHeight2;
            Engine.fillBackground(g, 5941602);
            g.fillRect(x + 1, y + itemY + 1, lineWidth - 1, lineGap);
            Engine.fillBackground(g, 6187112);
            g.fillRect(x + 1, y + itemY + 1, lineWidth - 1, 1);
            if (i + colIndex != cellX) {
                // The separator under the header is skipped for the selected row so its highlight
                // band joins the header.
                g.fillRect(x + 1, y + itemY + 1 + lineGap, lineWidth - 1, 1);
            }

            Engine.drawText(0, g, columnHeaders[colIndex + i], x + (lineWidth >> 1), y + itemY + 1, 17);
            itemY += lineGap + 1;
            int dy = (lineGap - iconSprites[0].height >> 1) + 1;
            int width;
            // The left icon shows while the value can still go down: above 0, or for kind 5 above
            // -1.
            if ((colWidths[colIndex + i] != 2 && rowHeights[colIndex + i] > 0 || colWidths[colIndex + i] == 5 && rowHeights[colIndex
                    + i] > -1)) {
                iconSprites[0].draw(g, x + 2, y + itemY + dy);
            }

            boolean doDrawArrow = true;
            switch (colWidths[colIndex + i]) {
                case 0:
                    Engine.drawText(0, g, cellTexts[colIndex + i][rowHeights[colIndex + i]], x + (lineWidth >> 1), y + itemY, 17);
                    doDrawArrow = rowHeights[colIndex + i] < cellTexts[colIndex + i].length - 1;
                    break;
                case 1:
                    doDrawArrow = rowHeights[colIndex + i] < cellValues[(colIndex + i << 1) + 1];
                    width = lineWidth - 4 - (iconSprites[0].width << 1) - 2;
                    int x2 = x + 2 + iconSprites[0].width + 1;
                    Engine.fillBackground(g, 3684408);
                    g.fillRect(x2, y + itemY + dy + (iconSprites[1].height >> 1) - 2, width, 4);
                    Engine.fillBackground(g, 0);
                    g.fillRect(x2 + 1, y + itemY + dy + (iconSprites[1].height >> 1) - 1, width - 2, 2);
                    int offset = cellValues[colIndex + i << 1] << 6;
                    int denom = (cellValues[(colIndex + i << 1) + 1] << 6) - offset;
                    // The knob sits at (value - min) / (max - min) of the track. With min 0, max
                    // 10, value 5 and width 80 it is at 40.
                    int offsetX = Engine.fixedMul(Engine.fixedDiv((rowHeights[colIndex + i] << 6) - offset, denom), width << 6) >> 6;
                    iconItems[0].draw(g, x2 + offsetX - iconItems[0].width, y + itemY + dy + (iconSprites[1].height >> 1) - (iconItems[0].height >> 1));
                    iconItems[1].draw(g, x2 + offsetX, y + itemY + dy + (iconSprites[1].height >> 1) - (iconItems[1].height >> 1));
                    break;
                case 2:
                    doDrawArrow = false;
                    Engine.drawText(0, g, cellTexts[colIndex + i][rowHeights[colIndex + i]], x + (lineWidth >> 1), y + itemY, 17);
                    break;
                case 3:
                    doDrawArrow = true;
                    Engine.drawText(0, g, rowHeights[colIndex + i] + "", x + (lineWidth >> 1), y + itemY, 17);
                    break;
                case 4:
                    doDrawArrow = true;
                    Engine.drawText(0, g, formatMoney(rowHeights[colIndex + i], 1000), x + (lineWidth >> 1), y + itemY, 17);
                    break;
                case 5:
                    doDrawArrow = rowHeights[colIndex + i] < cellValues[(colIndex + i << 1) + 1] - 1;
                    Engine.drawText(0,
                            g,
                            rowHeights[colIndex + i] == -1 ? Engine.texts[331] : cards[rowHeights[colIndex + i]].name,
                            x + (lineWidth >> 1),
                            y + itemY,
                            17);
                    break;
                case 6:
                    doDrawArrow = true;
                    Engine.drawText(0, g, rowHeights[colIndex + i] + " " + Engine.texts[341], x + (lineWidth >> 1), y + itemY, 17);
            }

            if (doDrawArrow) {
                iconSprites[1].draw(g, x + lineWidth - (iconSprites[1].width + 2), y + itemY + dy);
            }
        }

        g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
    }

    // open the text entry box with an optional title
    private void showMessage(String text, String title) {
        defaultText = text;
        dialogResult = 1;
        Engine.beginTextInput(defaultText);
        if (title != null) {
            lastError = title;
            // This uses the same width as pollInput so the title's scroll bounds agree between the
            // two.
            int boxWidth = columnWidths[22] - (padX << 1);
            initTitleScroll(lastError, boxWidth);
        }

        state = 18;
    }

    private void clearMessage() {
        dialogResult = 0;
        defaultText = null;
        lastError = null;
        Engine.endTextInput();
    }

    // update the text entry box
    private void pollInput() {
        if (lastError != null) {
            int maxWidth = columnWidths[22] - (padX << 1);
            scrollTitle(maxWidth);
        }

        // An empty buffer whose first character is a space leaves the state at 1. Key 128 in that
        // condition cancels with dialogResult -1.
        if (Engine.inputLength == 0 && Engine.inputChars[0] == ' ') {
            state = 1;
        } else {
            state = 18;
        }

        if (Engine.inputLength == 0 && Engine.inputChars[0] == ' ' && Engine.keyPressed(128)) {
            dialogResult = -1;
        } else {
            defaultText = Engine.pollTextInput();
            if (defaultText != null) {
                dialogResult = 0;
            }
        }

        // Keys are cleared here so a press used by the text box does not reach the next state.
        Engine.clearKeys();
    }

    // draw the text entry box centred on the screen
    private void drawMessageBox(Graphics g) {
        int width = columnWidths[22];
        int height = Engine.fontHeights[2] + 3 + (padY << 1) + 2 + Engine.fontHeights[0];
        // The box is centred on a 128 x 160 screen.
        int x = 64 - (width >> 1);
        int y = 80 - (height >> 1);
        int clipXSaved = g.getClipX();
        int clipYSaved = g.getClipY();
        int clipWSaved = g.getClipWidth();
        int clipHSaved = g.getClipHeight();
        this.drawPanel(g, x, y, width, height, lastError, false, false, -1, dialogHeight, currentOffset, dialogWidth);
        if (lastError != null) {
            height -= Engine.fontHeights[2] + 3;
            y += Engine.fontHeights[2] + 3;
        }

        g.clipRect(x, y, width, height);
        x += padX;
        width -= padX << 1;
        y += padY;
        height -= padY << 1;

        Engine.fillBackground(g, 6187112);
        g.drawRect(x, y, width, height);
        Engine.drawInputText(g, x + 3, y + 1 + (height - Engine.fontHeights[0] - 2 >> 1));
        g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
    }

    private static void resetState() {
        gameOver = false;
        Engine.clearKeys();
        Engine.reset();
        Engine.refresh();
    }

    private static void flushPending() {
        if (gameOver) {
            Engine.flush(true);
        }

    }

    // measure the menu and position it on the screen; bit 1 of anchor centres it horizontally, bit 2 vertically
    private void layoutMenu(String[] itemLabels, int w, int h, int y, int anchor) {
        listW = w;
        listH = h;
        listX = 64;
        listY = y;
        itemGap = Engine.fontHeights[0] + 2;
        active = true;
        this.itemLabels = itemLabels;
        listTop = 0;

        int itemWidth;
        for (int i = 0; i < this.itemLabels.length; ++i) {
            // listTop temporarily holds the widest label, which sets listW. The w and h arguments
            // are always replaced by the measured size.
            if ((itemWidth = Engine.textWidth(0, this.itemLabels[i])) > listTop) {
                listTop = itemWidth;
            }
        }

        listW = listTop + (padX << 1) + 4 + borderItem.width;
        int itemHeight = this.itemLabels.length * itemGap + 2 + (padY << 1);
        if (listH != itemHeight) {
            listH = itemHeight;
        }

        if ((anchor & 1) == 1) {
            listX -= listW >> 1;
        }

        if ((anchor & 2) == 2) {
            listY -= listH >> 1;
        }

        // The menu is kept inside the 128 x 160 screen with a 1 px margin on the right and bottom.
        if (listX + listW > 126) {
            listX = 128 - listW - 1;
        }

        if (listY + listH > 158) {
            listY = 160 - listH - 1;
        }

        optionIndex = 0;
    }

}
