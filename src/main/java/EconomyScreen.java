import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class EconomyScreen {
    private Engine engine;
    public byte redrawFlags = 1;
    private byte softKeyMode = -1;
    public int screen;
    private int scrollOffset;
    private int slideDirection;
    private int slideOffset;
    private int previousIndex;
    private short highestStage;
    public short currentStage;
    private boolean started;
    private int cursorX;
    private int cursorY;
    public byte[] saveData;
    private MenuItem[] items;
    private boolean dirty;
    private char inputChar;
    public byte[] unlockFlags;
    private int timer;
    private byte mode;
    private boolean loaded;
    private int menuHeight = 88;
    private static int bannerTop = 12;
    private Sprite[] cornerSprites;
    private Sprite[] frameSprites;
    private Sprite scrollSprite;
    private Sprite[] hintSprites;
    private Sprite[] arrowSprites;
    private Sprite[] tileSprites;
    private Sprite[] effectSprites;
    private Sprite cursorSprite;
    private Sprite markerSprite;
    private Sprite softKeySprite;
    private Sprite[] badgeSprites;
    private int cornerWidth;
    private int cornerHeight;
    private int tick;
    private boolean visible;
    private int mainIndex = 0;
    private int subIndex = 0;
    private int mainChosen = 0;
    private int subChosen = 0;
    private Sprite[] iconSprites = null;
    // menus are stored as triples per entry; the second value is the icon, the third the action
    private int[] currentMenu = null;
    private int[] parentMenu = null;
    private int[] mainMenu = null;
    private int[] menuTargets = null;
    private int[] menuColors = null;
    private int[] rowOffsets = null;
    private int[] rowWidths = null;
    private int[][] subMenus = null;
    private String[] menuTitles = null;
    private String[][] subMenuTitles = null;
    private static int[][] layouts = null;
    private MenuItem[] shopItems;
    public short[] values;
    private byte subMode;
    public byte difficulty;
    public boolean soundOn;
    public String playerName;
    private int elapsed;
    public int money;
    public short day;
    public short month;
    public short year;
    public short hour;
    public byte weekday;
    public int balance;
    private int lastTime;
    private Calendar calendar;
    public short minute;
    public short rating;
    public short reputation;
    public int income;
    private int expenses;
    public int profit;
    private static int[] stepSizes = {2};
    public Hashtable cache = new Hashtable<>();
    public int[] history = new int[50];
    public String[] messages = new String[10];
    private byte messageCount;
    public short[] prices;
    public byte season;
    private byte weather;
    private short[][] stockLevels;
    private short[][] demand;
    private byte trend;
    private int weekLength = 7;
    public short[] costs;
    private static int[] panelSizes = {120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
            80, 120, 80, 120, 32, 120, 128, 120, 96};
    private String title;
    private int returnScreen;
    private String[] lines;
    private int lineCount;
    private int[] lineWidths;
    private int textX;
    private int textY;
    private int pendingMessage;
    private boolean busy = false;
    private int lineHeight = Engine.fontHeights[0] + 2;
    private boolean scrolling;
    private int targetX;
    private int selectedShift;
    private int targetY;
    private int animStep;
    private int animLength;
    private String[] optionLabels;
    private String[] optionHints;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    private int visibleRows;
    private int firstRow;
    private int rowCount;
    private int columnWidth;
    private int rowSpacing;
    private byte blinkState;
    private int blinkTimer;
    private int barX;
    private int barY;
    private int barWidth;
    private static int[] barColors = {7922983, 15062306, 1220069, 15957760, 65793};
    private short gaugeValue;
    private short gaugeMax;
    private String reportTitle;
    private int reportIndex;
    private MenuItem[] reportItems;
    private short reportValue;
    private short reportTotal;
    private String summaryTitle;
    private int summaryIndex;
    private MenuItem[] summaryItems;
    private String[][] summaryTable;
    private int[] summaryValues;
    private int chartIndex;
    private String[] chartLabels;
    private int[] chartValues;
    private int[] chartMins;
    private int[] chartMaxes;
    private String[][] chartNotes;
    private int chartX;
    private int chartY;
    private int chartWidth;
    private int chartHeight;
    private int chartScale;
    private int chartOffset;
    private int chartCursor;
    private int chartFrame = 0;
    private int seed = 65541;
    private int tradeAmount;
    private int tradePrice;
    private boolean tradeConfirmed;
    private int tradeItem;
    private int tradeMin;
    private int tradeMax;
    private int tradeStep;
    private String[] tradeLabels;
    private boolean tradeOpen;
    private static int[] tradeColors = {10079606, 10079606, 14117735, 11265408, 15064452, 8045029, 15969374, 14079702};
    private String[][] newsTexts = null;
    private int[] newsIds = null;
    private byte[] newsFlags = null;
    private int newsIndex;
    private int newsCount;
    private String newsTitle;
    private String newsBody;
    private byte dialogType;
    public static boolean loading;
    private String[] listOptions;
    private int listTop;
    private int listSelected;
    private int listWidth;
    private int listHeight;
    private int listX;
    private int listY;
    private boolean listVisible;
    private byte listMode;
    public int listResult;
    public int[] listValues;
    public String[] listLabels;
    private int listCount;
    private byte pendingAction;
    public short actionValue;
    private String[] popupLines;
    private int popupTime;
    private int popupStartTime;
    private int popupDuration;
    private int popupTimeout;
    private int popupStyle;
    private int popupFirstLine;
    private int popupLineCount;
    public boolean popupVisible;
    private int bannerIndex;
    private byte bannerType;
    private int bannerTimer;
    private short bannerProgress;
    private String popupTitle;
    private int popupId;
    private short popupValue;
    private short popupLimit;
    private int popupWidth;
    private int popupHeight;
    private String[] choiceLabels;
    private int choiceIndex;
    private boolean choiceMade;
    private int inputValue;
    private int inputLimit;
    public int[] slots;
    private int slotIndex;
    private int slotCount;
    private String slotTitle;
    private String[] slotLabels;
    private int[] slotOrder;
    private int transitionX;
    private int transitionY;
    private int shakeX = 0;
    private int shakeY = 0;

    public EconomyScreen(Engine engine) {
        this.engine = engine;
        screen = 5;
    }

    public final void paint(Graphics graphics) {
        // Every later save and restore of the clip starts from the full 128 by 160 display.
        graphics.setClip(0, 0, 128, 160);
        switch (screen) {
            case 0:
            case 11:
            case 12:
                drawPanel(graphics);
                paintRows(graphics, 0, 0);
                if (slideDirection == 0) {
                    if (currentMenu == mainMenu) {
                        paintMenu(graphics, mainMenu, mainIndex, 0, 0);
                        break;
                    }
                    paintMenu(graphics, currentMenu, subIndex, 0, 0);
                    break;
                }
                // main bar and submenu bar slide together while switching
                paintMenu(graphics, mainMenu, mainIndex, 0, slideOffset);
                // During a slide, the submenu comes from the selected main entry's action rather
                // than from currentMenu. Action -2 maps to subMenus[1]. It is drawn 15 below the
                // main bar, matching slideOffset's range of 0 to -15.
                paintMenu(graphics, subMenus[-mainMenu[mainIndex * 3 + 2] - 1], subIndex, 0, 15 + slideOffset);
                break;
            case 8:
                drawPanel(graphics);
                paintRows(graphics, 0, 0);
                if (dialogType == 1) {
                    drawMessageBox(graphics);
                    break;
                }
                if (listVisible) {
                    int left = listX;
                    int top = listY;
                    int width = listWidth;
                    int height = listHeight;
                    int innerWidth = width - cornerWidth - 1;
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    int halfCornerWidth = cornerWidth >> 1;
                    int halfCornerHeight = cornerHeight >> 1;
                    int highlightColor = 3684408;
                    Engine.setColor(graphics, 12434877);
                    graphics.fillRect(left + halfCornerWidth, top + halfCornerHeight, width - (halfCornerWidth << 1), height - (halfCornerHeight << 1));
                    cornerSprites[0].draw(graphics, left, top);
                    cornerSprites[1].draw(graphics, left + width - cornerWidth, top);
                    cornerSprites[2].draw(graphics, left, top + height - cornerHeight);
                    cornerSprites[3].draw(graphics, left + width - cornerWidth, top + height - cornerHeight);
                    Engine.setColor(graphics, 16711420);
                    graphics.fillRect(left + 2, top + 1, width - 4, 1);
                    graphics.fillRect(left + 1, top + 2, 1, 1);
                    graphics.fillRect(left + width - 2, top + 2, 1, 1);
                    Engine.setColor(graphics, 6187112);
                    graphics.fillRect(left + 2, top, width - 4, 1);
                    graphics.fillRect(left + 2, top + height - 1, width - 4, 1);
                    graphics.fillRect(left, top + 2, 1, height - 4);
                    graphics.fillRect(left + width - 1, top + 2, 1, height - 4);
                    Engine.setColor(graphics, 0);
                    // This drop shadow lies outside the box, so it is drawn before clipRect
                    // narrows the clip to the box.
                    graphics.fillRect(left + 1, top + height, width - 2, 2);
                    graphics.clipRect(left, top, width, height);
                    height -= 2;
                    int rowOffset = 0;
                    Engine.setColor(graphics, 6187112);
                    graphics.drawRect(left + 2, top + 4, innerWidth - 1, height - 6);
                    top += 3;
                    height -= 3;
                    graphics.clipRect(left + 2, top, innerWidth - 1, height - 2);
                    for (int row = 0; row < listOptions.length; row++) {
                        int shift = 0;
                        int font = 3;
                        // Only the selected row gets the highlight, font 0 and the horizontal
                        // shift. Other rows use font 3.
                        if (row == listSelected) {
                            Engine.setColor(graphics, highlightColor);
                            graphics.fillRect(left + 3, top + 2 + rowOffset, innerWidth - 2, Engine.fontHeights[0] + 4 - 3);
                            shift = selectedShift;
                            font = 0;
                        }
                        Engine.drawString(font, graphics, listOptions[row], left + shift + (width >> 1), top + rowOffset + 2, 17);
                        // Drawing stops once the next row would start below the inner height, so
                        // no separator is drawn after the last visible row.
                        if ((rowOffset += rowSpacing) > height) {
                            break;
                        }
                        Engine.setColor(graphics, 6187112);
                        graphics.drawLine(left + 2, top + rowOffset + 1, left + innerWidth, top + rowOffset + 1);
                    }
                    // This restores the clip saved before the box was drawn, so later drawing is
                    // not limited to the list.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            default:
                break;
        }
        if (bannerIndex > -1) {
            Engine.setColor(graphics, 6187112);
            String text = Engine.getText(286, new String[]{Labels.getLabel()});
            int textWidth;
            // The slide distance is the text width minus its first character plus 3, scaled by 64.
            // For example, text 50 wide with a 6 wide first character gives 47 << 6 = 3008. At
            // progress 0 that gives x = -(30 * 100 >> 6) = -46, so only the first character stays
            // on screen. At progress 50 it gives -23, and from 100 upward it gives 0.
            int slideWidth = (textWidth = Engine.stringWidth(0, text)) - Engine.charWidth(Labels.getLabel().charAt(0)) + 3 << 6;
            // the banner slides in from the left as its progress reaches 100
            int bannerX = -(slideWidth / 100 * (100 - (bannerProgress > 100 ? (short) 100 : bannerProgress)) >> 6);
            graphics.fillRect(bannerX, bannerTop + 2, textWidth + 3, Engine.fontHeights[0] + 2);
            graphics.fillRect(bannerX + textWidth + 3, bannerTop + 2 + 1, 1, Engine.fontHeights[0]);
            Engine.setColor(graphics, 0);
            graphics.fillRect(bannerX, bannerTop + 2 + Engine.fontHeights[0] + 2, textWidth + 3, 1);
            graphics.fillRect(bannerX + textWidth + 3, bannerTop + 2 + Engine.fontHeights[0] + 1, 1, 1);
            Engine.drawString(0, graphics, text, bannerX + 2, bannerTop + 2 + 1, 20);
        }
        if (softKeyMode == 1) {
            // The soft key icon sits in the bottom-left corner, or in the bottom-right when the
            // soft keys are swapped.
            softKeySprite.draw(graphics, Engine.softKeysSwapped ? 127 - softKeySprite.width : 1, 159 - softKeySprite.height);
            redrawFlags &= ~2;
        }
        // Returning here means the popup is never drawn over the loading band.
        if (loading) {
            Engine.setColor(graphics, 4157311);
            graphics.fillRect(0, 53, 128, 53);
            Engine.drawLoading(graphics, false);
            return;
        }
        if (popupVisible) {
            int width = popupWidth;
            int height = popupHeight;
            int innerWidth = width - (cornerWidth << 1) - scrollSprite.width;
            int innerHeight = height - (cornerHeight << 1) - (Engine.fontHeights[2] + 3);
            // The popup is centered on the 128 by 160 display.
            int left = 64 - (width >> 1);
            int top = 80 - (height >> 1);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            drawWindow(graphics, left, top, width, height, popupTitle, true, false, -1, popupStyle, popupStartTime, popupDuration);
            int textLeft = left + cornerWidth;
            int textTop = top + cornerHeight;
            int textBottom = height - (Engine.fontHeights[2] + 3);
            int linesTop = textTop + (Engine.fontHeights[2] + 3);
            Engine.setColor(graphics, 6187112);
            graphics.drawRect(textLeft, linesTop, innerWidth, innerHeight);
            graphics.clipRect(textLeft, linesTop, innerWidth, innerHeight);
            int lineOffset = 0;
            if (popupTime != popupStartTime) {
                // smooth scrolling between two lines
                lineOffset = Engine.fixedMul(Engine.fixedDiv(popupTime - popupStartTime, popupDuration), lineHeight << 6) >> 6;
            }
            int firstLine = popupFirstLine;
            // A positive offset means the text is moving, so drawing starts one line earlier so
            // that the line above scrolls into view. That line is shifted up by rowSpacing.
            if (lineOffset > 0) {
                firstLine--;
                lineOffset -= rowSpacing;
            }
            for (int line = firstLine; line < popupLines.length; line++) {
                Engine.drawString(0, graphics, popupLines[line], textLeft + 2, linesTop + lineOffset + 2, 20);
                lineOffset += lineHeight;
                Engine.setColor(graphics, 6187112);
                graphics.drawLine(textLeft + 1, linesTop + lineOffset + 1, textLeft + innerWidth, linesTop + lineOffset + 1);
                if (lineOffset > textBottom) {
                    break;
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private void paintMenu(Graphics graphics, int[] entries, int selected, int xOffset, int yOffset) {
        // This is the width left between the two arrows and the screen borders. Icons outside it
        // are clipped.
        int barWidth = 128 - (Engine.borderSprites[0].width << 1) - 4 - (arrowSprites[0].width << 1) - 2;
        // Icons are 12 apart, and this start places the selected icon at x = 59, inside the
        // highlight box at 57. For example, selected 2 gives x = 35, and 35 + 2 * 12 = 59.
        int x = 64 - (selected * 12 + 5);
        int barHeight = (hintSprites[0].height << 1) + 11 + 4 + 2;
        int iconY = yOffset + 137 + 1 + hintSprites[0].height + 2;
        if ((hintSprites[0].height << 1) + 11 + 4 > 24) {
            iconY++;
        }
        int count = entries.length / 3;
        arrowSprites[0].draw(graphics, Engine.borderSprites[0].width + 2, 136 + (barHeight - arrowSprites[1].height >> 1));
        arrowSprites[1].draw(graphics, 128 - arrowSprites[1].width - Engine.borderSprites[0].width - 2, 136 + (barHeight - arrowSprites[1].height >> 1));
        // Screens 11 and 12 show no hints. A submenu shows the back hint on top, and the main bar
        // shows the lower hint unless the entry's action is -100.
        if (screen != 11 && screen != 12) {
            if (currentMenu != mainMenu) {
                hintSprites[0].draw(graphics, 64 - (hintSprites[0].width >> 1), 137);
            } else if (mainMenu[mainIndex * 3 + 2] != -100) {
                hintSprites[1].draw(graphics, 64 - (hintSprites[0].width >> 1), barHeight + 137 - hintSprites[1].height);
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(64 - (barWidth >> 1), iconY - 2 - yOffset, barWidth, 15);
        // The color always comes from the main selection, so a submenu keeps its parent's color.
        int color = menuColors[mainIndex];
        // While the main bar scrolls, the fill color fades from the previous entry's color. The
        // weight is the remaining offset out of the icon distance between the two entries.
        if (entries == mainMenu && scrollOffset != 0) {
            int distance = Math.abs(12 * previousIndex + 5 - (selected * 12 + 5));
            color = Engine.blendColor(color, menuColors[previousIndex], Math.abs(scrollOffset), distance);
        }
        int pulse;
        // Bits 1 to 3 of the frame counter give 0 to 7, which is folded into a triangle
        // 0,1,2,3,3,2,1,0. Each step lasts two frames.
        if ((pulse = Engine.frameCounter >> 1 & 7) > 3) {
            pulse = 7 - pulse;
        }
        // Masking with 0xfefefe before the shift halves each RGB channel without a low bit
        // spilling into the next channel. The result then blends toward white by pulse / 4.
        int frameColor = Engine.blendColor((color & 0xfefefe) >> 1, 16777215, pulse, 4);
        Engine.setColor(graphics, color);
        graphics.fillRect(57, iconY - 2, 13, 14);
        Engine.setColor(graphics, frameColor);
        graphics.drawRect(57, iconY - 2, 13, 14);
        int index = 0;
        for (; index < count && x < 64 + (barWidth >> 1); x += 12, index++) {
            int entry = index;
            if (index < 0) {
                entry += count;
            }
            // Icons whose right edge is still left of the visible bar are skipped.
            if (x + 12 > 64 - (barWidth >> 1)) {
                iconSprites[entries[entry * 3 + 1]].draw(graphics, x + scrollOffset, iconY);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void updateCounters() {
        // Input is ignored while sliding. slideOffset moves by 5 toward -15 when opening a
        // submenu, or toward 0 when going back. The call after it reaches the limit clears
        // slideDirection.
        if (slideDirection != 0) {
            if (slideDirection == -1 && slideOffset > -15) {
                slideOffset -= 5;
                if (slideOffset < -15) {
                    slideOffset = -15;
                    return;
                }
            } else if (slideDirection == 1 && slideOffset < 0) {
                slideOffset += 5;
                if (slideOffset > 0) {
                    slideOffset = 0;
                    return;
                }
            } else {
                slideDirection = 0;
            }
            return;
        }
        boolean inMainMenu = currentMenu == mainMenu;
        int index;
        int chosen;
        if (inMainMenu) {
            index = this.mainIndex;
            chosen = this.mainChosen;
        } else {
            index = subIndex;
            chosen = subChosen;
        }
        if (Engine.isKeyPressed(8)) {
            previousIndex = index;
            // Moving right past the last entry wraps to 0, and the offset jumps back by (count -
            // 1) * 12 so the row animates across its whole length. With 5 entries, going from 4 to
            // 0 subtracts 48. A normal step adds 12 so the icons first stay where they were drawn,
            // then slide in.
            if ((index = (index + 1) % (currentMenu.length / 3)) == 0) {
                scrollOffset -= (currentMenu.length / 3 - 1) * 12;
            } else {
                scrollOffset += 12;
            }
        } else if (Engine.isKeyPressed(4)) {
            previousIndex = index;
            if (--index < 0) {
                index = currentMenu.length / 3 - 1;
                scrollOffset += (currentMenu.length / 3 - 1) * 12;
            } else {
                scrollOffset -= 12;
            }
        } else {
            // The offset halves on each call until it reaches 0, for example 12, 6, 3, 1, 0. Back
            // and select keys are ignored until it reaches 0. Repaints are only requested while it
            // is above 3.
            if (scrollOffset != 0) {
                scrollOffset /= 2;
                if (scrollOffset > 3) {
                    Engine.requestRepaint();
                }
                return;
            }
            // Key 1 returns from a submenu, except on screens 11 and 12.
            if (!inMainMenu && Engine.isKeyPressed(1) && screen != 11 && screen != 12) {
                currentMenu = parentMenu;
                slideDirection = 1;
            } else if (Engine.isKeyPressed(80) || inMainMenu && currentMenu[index * 3 + 2] != -100 && screen != 11 && screen != 12 && Engine.isKeyPressed(2)) {
                chosen = index;
                if (currentMenu[chosen * 3 + 2] > -1) {
                    boolean slotBusy = false;
                    if (currentMenu[chosen * 3 + 2] == 10) {
                        // Action 10 is refused when any of the 16 slots has a nonzero value in
                        // bits 10 and 11. In that case message 15 is shown on screen 4 instead.
                        for (int slot = 0; slot < 16; slot++) {
                            if ((slots[slot] >> 10 & 3) != 0) {
                                slotBusy = true;
                                break;
                            }
                        }
                    }
                    if (slotBusy) {
                        pendingMessage = 15;
                        showScreen(4);
                    } else {
                        showScreen(currentMenu[chosen * 3 + 2]);
                    }
                    // For every non-negative action, the state ends as 8, whatever screen was
                    // shown.
                    if (screen != 8) {
                        screen = 8;
                    }
                } else {
                    switch (currentMenu[chosen * 3 + 2]) {
                        case -101:
                            loading = true;
                            Engine.beginLoading();
                            reportTitle = null;
                            reportItems = null;
                            summaryTitle = null;
                            summaryItems = null;
                            summaryTable = null;
                            summaryValues = null;
                            // highestStage only ever grows, and it keeps the stage being left
                            // before currentStage is reset to -1.
                            if (highestStage < currentStage) {
                                highestStage = currentStage;
                            }
                            currentStage = -1;
                            advanceToNextEvent();
                            showScreen(0);
                            screen = 0;
                            currentMenu = mainMenu;
                            // Resetting the locals as well stops the tail of this method from
                            // writing the old position back into the indexes.
                            this.mainIndex = 0;
                            chosen = 0;
                            index = 0;
                            subIndex = 0;
                            subChosen = 0;
                            resetState();
                            break;
                        case -100:
                            loading = true;
                            Engine.beginLoading();
                            advanceToNextEvent();
                            // Returning to screen 0 is skipped when the return target is 9 or 10.
                            // Screen 11 also keeps its state.
                            if (returnScreen != 10 && returnScreen != 9) {
                                showScreen(0);
                            } else if (screen != 11) {
                                screen = 8;
                            }
                            resetState();
                            break;
                        default:
                            // negative actions open the matching submenu
                            parentMenu = currentMenu;
                            currentMenu = subMenus[-currentMenu[chosen * 3 + 2] - 1];
                            slideDirection = -1;
                            break;
                    }
                }
            }
        }
        if (inMainMenu) {
            // A new main selection resets the submenu position to the first entry. If the main
            // index is unchanged, the chosen value is not stored.
            if (index != this.mainIndex) {
                this.mainIndex = index;
                this.mainChosen = chosen;
                subIndex = 0;
                subChosen = 0;
                return;
            }
        } else {
            subIndex = index;
            subChosen = chosen;
        }
    }
}
