import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the data and layout state of the management screens. showScreen tears down the current
 * screen and builds the next one.
 */
public final class EconomyScreen {
    private Engine engine;
    public byte softKeyMask = 1;
    private byte actionKeyMode = -1;
    public int careerState;
    private int offsetX;
    private int slideDirection;
    private int slideOffset;
    private int previousIndex;
    public short lastFixture;
    public short nextFixture;
    private boolean stopAdvancing;
    private int lastHomeGoals;
    private int lastAwayGoals;
    public byte[] leagueTable;
    private MenuEntry[] candidates;
    private boolean newCareerSetup;
    private char currencySymbol;
    public byte[] designatedPlayers;
    private int lastLeagueFixture;
    public byte season;
    private boolean usesEuro;
    private int euroRate = 88;
    private static int headerHeight = 12;
    private SpriteImage[] cornerSprites;
    private SpriteImage[] arrowSprites;
    private SpriteImage scrollbarSegment;
    private SpriteImage[] menuHintSprites;
    private SpriteImage[] sideArrowSprites;
    private SpriteImage[] iconSprites;
    private SpriteImage[] iconItems;
    private SpriteImage horizontalScrollbarSegment;
    private SpriteImage messageIcon;
    private SpriteImage actionKeySprite;
    private SpriteImage[] eventIconSprites;
    private int padX;
    private int padY;
    private int boardHeight;
    private boolean compact;
    private int mainIndex = 0;
    private int subIndex = 0;
    private int mainChosen = 0;
    private int subChosen = 0;
    private SpriteImage[] menuIconSprites = null;
    // menus are stored as triples per entry; the second value is the icon, the third the action
    private int[] activeList = null;
    private int[] parentMenu = null;
    private int[] mainMenu = null;
    private int[] loadedMainMenu = null;
    private int[] colors = null;
    private int[] preMatchMenu = null;
    private int[] postMatchMenu = null;
    private int[][] subMenus = null;
    private String[] leagueNames = null;
    private String[][] teamNames = null;
    private static int[][] teamData = null;
    private MenuEntry[] ownSquad;
    public short[] wages;
    private byte squadSize;
    public byte slot;
    public boolean loadedGame;
    public String playerName;
    private int leagueIndex;
    public int activeTeam;
    public short titlesWon;
    public short cupsWon;
    public short shieldsWon;
    public short ownRating;
    public byte boardTargets;
    public int careerDay;
    public int startDay;
    public Calendar calendar;
    public short monthlyWages;
    public short monthlyTransferIncome;
    public short monthlyTransfers;
    public int budget;
    private int leagueOffset;
    public int ownTactic;
    private static int[] fileIds = {2};
    public Hashtable playerOverrides = new Hashtable<>();
    public int[] eventData = new int[50];
    public String[] eventTexts = new String[10];
    private byte countdown;
    public short[] transferStates;
    public byte transferCounts;
    private byte teamsPerLeague;
    private short[][] initialTable;
    private short[][] teamRatings;
    private byte tableZones;
    private int matchWeekday = Calendar.SATURDAY;
    public short[] fixtures;
    private static int[] boxSizes = {120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
            80, 120, 80, 120, 32, 120, 128, 120, 96};
    private String layoutSpec;
    private int currentScreen;
    private String[] layoutSpecs;
    private int layoutTop;
    private int[] layoutRowWidths;
    private int layoutRowGap;
    private int pickerContext;
    private int pendingMessage;
    private boolean busy = false;
    private int lineHeight = Engine2.fontHeights[0] + 2;
    private boolean selectedRowScrolls;
    private int selectedTextWidth;
    private int selectedShift;
    private int selectedShiftStep;
    private int selectedShiftPause;
    private int keyRepeatDelay;
    private String[] listLines;
    private String[] headers;
    private int selectedPlayerIndex;
    private int browsedTeam;
    private int firstVisible;
    private int visibleCount;
    private int cursorIndex;
    private int minCursorIndex;
    private int leagueSelection;
    private int currentOffset;
    private int scrollThumbSize;
    private int scrollTrackHeight;
    private int scrollPositions;
    private int targetOffset;
    private int itemGap;
    private byte highlightedRow;
    private int titleScrollX;
    private int titleScrollDir;
    private int titleScrollDelay;
    private int titleWidth;
    private static int[] highlightColors = {7922983, 15062306, 1220069, 15957760, 65793};
    private short homeKey;
    private short homeBookedMask;
    private String homeName;
    private int homeTactic;
    private MenuEntry[] homeLineup;
    private short awayKey;
    private short awayBookedMask;
    private String awayName;
    private int awayTactic;
    private MenuEntry[] awayLineup;
    private String[][] matchEvents;
    private int[] matchStats;
    private int suspendedCount;
    private String[] pickerLabels;
    private int[] pickerKinds;
    private int[] pickerValues;
    private int[] pickerBounds;
    private String[][] pickerChoices;
    private int pickerIndex;
    private int pickerWidth;
    private int pickerHeight;
    private int pickerFirstVisible;
    private int scrollWindow;
    private int doubleLineHeight;
    private int textLineHeight;
    private int pickerKeyDelay = 0;
    private int stepAndCountdown = 65541;
    private int swapIndex;
    private int tableBodyHeight;
    private boolean scrollsHorizontally;
    private int contentWidth;
    private int hScroll;
    private int horizontalThumbWidth;
    private int hScrollTarget;
    private String[] curHeaders;
    private boolean showsMatchEvents;
    private static int[] bgColors = {10079606, 10079606, 14117735, 11265408, 15064452, 8045029, 15969374, 14079702};
    private String[][] listRows = null;
    private int[] cellWidths = null;
    private byte[] cellColorIndex = null;
    private int tableRowHeight;
    private int popupAnchor;
    private String entryText;
    private String entryTitle;
    private byte textEntryState;
    public static boolean loading;
    private String[] itemLabels;
    private int widestLabelWidth;
    private int optionIndex;
    private int listWidth;
    private int listHeight;
    private int listX;
    private int listY;
    private boolean listVisible;
    private byte messageCount;
    public int unreadMask;
    public int[] messages;
    public String[] messageArgs;
    private int openMessage;
    public byte leaguePosition;
    public short monthlyGate;
    private String[] descLines;
    private int helpTargetOffset;
    private int helpCurrentOffset;
    private int helpThumbSize;
    private int helpVisibleLines;
    private int helpTrackHeight;
    private int firstLine;
    private int helpScrollPositions;
    public boolean helpActive;
    private int helpTextId;
    private byte savedState;
    private int helpTitleId;
    private short bannerProgress;
    private String popupTitle;
    private int helpTitleWidth;
    private short helpTitleScrollX;
    private short helpTitleScrollDir;
    private int popupWidth;
    private int popupHeight;
    private String[] centeredLines;
    private int centerOffsetX;
    private boolean shiftDir;
    private int boxWidth;
    private int boxHeight;
    public int[] cardFlags;
    private int bodyWidth;
    private int bodyHeight;
    private String caption;
    private String[] captionLines;
    private int[] captionValues;
    private int listPanelWidth;
    private int listPanelHeight;
    private int listRowCount = 0;
    private int upScrollMargin = 0;

    public EconomyScreen(Engine engine) {
        this.engine = engine;
        careerState = 5;
    }

    public final void paint(Graphics graphics) {
        // Every later save and restore of the clip starts from the full 128 by 160 display.
        graphics.setClip(0, 0, 128, 160);
        switch (careerState) {
            case 0:
            case 11:
            case 12:
                drawBackground(graphics);
                paintRows(graphics, 0, 0);
                if (slideDirection == 0) {
                    if (activeList == mainMenu) {
                        paintMenu(graphics, mainMenu, mainIndex, 0, 0);
                        break;
                    }
                    paintMenu(graphics, activeList, subIndex, 0, 0);
                    break;
                }
                // main bar and submenu bar slide together while switching
                paintMenu(graphics, mainMenu, mainIndex, 0, slideOffset);
                // During a slide, the submenu comes from the selected main entry's action rather
                // than from activeList. Action -2 maps to subMenus[1]. It is drawn 15 below the
                // main bar, matching slideOffset's range of 0 to -15.
                paintMenu(graphics, subMenus[-mainMenu[mainIndex * 3 + 2] - 1], subIndex, 0, 15 + slideOffset);
                break;
            case 8:
                drawBackground(graphics);
                paintRows(graphics, 0, 0);
                if (textEntryState == 1) {
                    drawTextEntry(graphics);
                    break;
                }
                if (listVisible) {
                    int left = listX;
                    int top = listY;
                    int width = listWidth;
                    int height = listHeight;
                    int innerWidth = width - padX - 1;
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    int halfCornerWidth = padX >> 1;
                    int halfCornerHeight = padY >> 1;
                    int highlightColor = 3684408;
                    Engine2.setColor(graphics, 12434877);
                    graphics.fillRect(left + halfCornerWidth, top + halfCornerHeight, width - (halfCornerWidth << 1), height - (halfCornerHeight << 1));
                    cornerSprites[0].draw(graphics, left, top);
                    cornerSprites[1].draw(graphics, left + width - padX, top);
                    cornerSprites[2].draw(graphics, left, top + height - padY);
                    cornerSprites[3].draw(graphics, left + width - padX, top + height - padY);
                    Engine2.setColor(graphics, 16711420);
                    graphics.fillRect(left + 2, top + 1, width - 4, 1);
                    graphics.fillRect(left + 1, top + 2, 1, 1);
                    graphics.fillRect(left + width - 2, top + 2, 1, 1);
                    Engine2.setColor(graphics, 6187112);
                    graphics.fillRect(left + 2, top, width - 4, 1);
                    graphics.fillRect(left + 2, top + height - 1, width - 4, 1);
                    graphics.fillRect(left, top + 2, 1, height - 4);
                    graphics.fillRect(left + width - 1, top + 2, 1, height - 4);
                    Engine2.setColor(graphics, 0);
                    // This drop shadow lies outside the box, so it is drawn before clipRect
                    // narrows the clip to the box.
                    graphics.fillRect(left + 1, top + height, width - 2, 2);
                    graphics.clipRect(left, top, width, height);
                    height -= 2;
                    int rowOffset = 0;
                    Engine2.setColor(graphics, 6187112);
                    graphics.drawRect(left + 2, top + 4, innerWidth - 1, height - 6);
                    top += 3;
                    height -= 3;
                    graphics.clipRect(left + 2, top, innerWidth - 1, height - 2);
                    for (int row = 0; row < itemLabels.length; row++) {
                        int shift = 0;
                        int font = 3;
                        // Only the selected row gets the highlight, font 0 and the horizontal
                        // shift. Other rows use font 3.
                        if (row == optionIndex) {
                            Engine2.setColor(graphics, highlightColor);
                            graphics.fillRect(left + 3, top + 2 + rowOffset, innerWidth - 2, Engine2.fontHeights[0] + 4 - 3);
                            shift = selectedShift;
                            font = 0;
                        }
                        Engine2.drawText(font, graphics, itemLabels[row], left + shift + (width >> 1), top + rowOffset + 2, Graphics.TOP | Graphics.HCENTER);
                        // Drawing stops once the next row would start below the inner height, so
                        // no separator is drawn after the last visible row.
                        if ((rowOffset += itemGap) > height) {
                            break;
                        }
                        Engine2.setColor(graphics, 6187112);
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
        if (helpTextId > -1) {
            Engine2.setColor(graphics, 6187112);
            String text = Engine.formatText(286, new String[]{Labels.getLabel()});
            int textWidth;
            // The slide distance is the text width minus its first character plus 3, scaled by 64.
            // For example, text 50 wide with a 6 wide first character gives 47 << 6 = 3008. At
            // progress 0 that gives x = -(30 * 100 >> 6) = -46, so only the first character stays
            // on screen. At progress 50 it gives -23, and from 100 upward it gives 0.
            int slideWidth = (textWidth = Engine2.textWidth(0, text)) - Engine2.charWidth(Labels.getLabel().charAt(0)) + 3 << 6;
            // the banner slides in from the left as its progress reaches 100
            int bannerX = -(slideWidth / 100 * (100 - (bannerProgress > 100 ? (short) 100 : bannerProgress)) >> 6);
            graphics.fillRect(bannerX, headerHeight + 2, textWidth + 3, Engine2.fontHeights[0] + 2);
            graphics.fillRect(bannerX + textWidth + 3, headerHeight + 2 + 1, 1, Engine2.fontHeights[0]);
            Engine2.setColor(graphics, 0);
            graphics.fillRect(bannerX, headerHeight + 2 + Engine2.fontHeights[0] + 2, textWidth + 3, 1);
            graphics.fillRect(bannerX + textWidth + 3, headerHeight + 2 + Engine2.fontHeights[0] + 1, 1, 1);
            Engine2.drawText(0, graphics, text, bannerX + 2, headerHeight + 2 + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (actionKeyMode == 1) {
            // The soft key icon sits in the bottom-left corner, or in the bottom-right when the
            // soft keys are swapped.
            actionKeySprite.draw(graphics, Engine.softKeysSwapped ? 127 - actionKeySprite.width : 1, 159 - actionKeySprite.height);
            softKeyMask &= ~2;
        }
        // Returning here means the popup is never drawn over the loading band.
        if (loading) {
            Engine2.setColor(graphics, 4157311);
            graphics.fillRect(0, 53, 128, 53);
            Engine.drawWheel(graphics, false);
            return;
        }
        if (helpActive) {
            int width = popupWidth;
            int height = popupHeight;
            int innerWidth = width - (padX << 1) - scrollbarSegment.width;
            int innerHeight = height - (padY << 1) - (Engine2.fontHeights[2] + 3);
            // The popup is centered on the 128 by 160 display.
            int left = 64 - (width >> 1);
            int top = 80 - (height >> 1);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            drawPanel(graphics, left, top, width, height, popupTitle, true, false, -1, helpTrackHeight, helpCurrentOffset, helpThumbSize);
            int textLeft = left + padX;
            int textTop = top + padY;
            int textBottom = height - (Engine2.fontHeights[2] + 3);
            int linesTop = textTop + (Engine2.fontHeights[2] + 3);
            Engine2.setColor(graphics, 6187112);
            graphics.drawRect(textLeft, linesTop, innerWidth, innerHeight);
            graphics.clipRect(textLeft, linesTop, innerWidth, innerHeight);
            int lineOffset = 0;
            if (helpTargetOffset != helpCurrentOffset) {
                // smooth scrolling between two lines
                lineOffset = Engine2.fixedMul(Engine2.fixedDiv(helpTargetOffset - helpCurrentOffset, helpThumbSize), lineHeight << 6) >> 6;
            }
            int firstLine = this.firstLine;
            // A positive offset means the text is moving, so drawing starts one line earlier so
            // that the line above scrolls into view. That line is shifted up by itemGap.
            if (lineOffset > 0) {
                firstLine--;
                lineOffset -= itemGap;
            }
            for (int line = firstLine; line < descLines.length; line++) {
                Engine2.drawText(0, graphics, descLines[line], textLeft + 2, linesTop + lineOffset + 2, Graphics.TOP | Graphics.LEFT);
                lineOffset += lineHeight;
                Engine2.setColor(graphics, 6187112);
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
        int barWidth = 128 - (Engine.uiIcons[0].width << 1) - 4 - (sideArrowSprites[0].width << 1) - 2;
        // Icons are 12 apart, and this start places the selected icon at x = 59, inside the
        // highlight box at 57. For example, selected 2 gives x = 35, and 35 + 2 * 12 = 59.
        int x = 64 - (selected * 12 + 5);
        int barHeight = (menuHintSprites[0].height << 1) + 11 + 4 + 2;
        int iconY = yOffset + 137 + 1 + menuHintSprites[0].height + 2;
        if ((menuHintSprites[0].height << 1) + 11 + 4 > 24) {
            iconY++;
        }
        int count = entries.length / 3;
        sideArrowSprites[0].draw(graphics, Engine.uiIcons[0].width + 2, 136 + (barHeight - sideArrowSprites[1].height >> 1));
        sideArrowSprites[1].draw(graphics, 128 - sideArrowSprites[1].width - Engine.uiIcons[0].width - 2, 136 + (barHeight - sideArrowSprites[1].height >> 1));
        // Screens 11 and 12 show no hints. A submenu shows the back hint on top, and the main bar
        // shows the lower hint unless the entry's action is -100.
        if (careerState != 11 && careerState != 12) {
            if (activeList != mainMenu) {
                menuHintSprites[0].draw(graphics, 64 - (menuHintSprites[0].width >> 1), 137);
            } else if (mainMenu[mainIndex * 3 + 2] != -100) {
                menuHintSprites[1].draw(graphics, 64 - (menuHintSprites[0].width >> 1), barHeight + 137 - menuHintSprites[1].height);
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(64 - (barWidth >> 1), iconY - 2 - yOffset, barWidth, 15);
        // The color always comes from the main selection, so a submenu keeps its parent's color.
        int color = colors[mainIndex];
        // While the main bar scrolls, the fill color fades from the previous entry's color. The
        // weight is the remaining offset out of the icon distance between the two entries.
        if (entries == mainMenu && offsetX != 0) {
            int distance = Math.abs(12 * previousIndex + 5 - (selected * 12 + 5));
            color = Engine.blendColor(color, colors[previousIndex], Math.abs(offsetX), distance);
        }
        int pulse;
        // Bits 1 to 3 of the frame counter give 0 to 7, which is folded into a triangle
        // 0,1,2,3,3,2,1,0. Each step lasts two frames.
        if ((pulse = Engine.ticks >> 1 & 7) > 3) {
            pulse = 7 - pulse;
        }
        // Masking with 0xfefefe before the shift halves each RGB channel without a low bit
        // spilling into the next channel. The result then blends toward white by pulse / 4.
        int frameColor = Engine.blendColor((color & 0xfefefe) >> 1, 16777215, pulse, 4);
        Engine2.setColor(graphics, color);
        graphics.fillRect(57, iconY - 2, 13, 14);
        Engine2.setColor(graphics, frameColor);
        graphics.drawRect(57, iconY - 2, 13, 14);
        int index = 0;
        for (; index < count && x < 64 + (barWidth >> 1); x += 12, index++) {
            int entry = index;
            if (index < 0) {
                entry += count;
            }
            // Icons whose right edge is still left of the visible bar are skipped.
            if (x + 12 > 64 - (barWidth >> 1)) {
                menuIconSprites[entries[entry * 3 + 1]].draw(graphics, x + offsetX, iconY);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void updateMenuBar() {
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
        boolean inMainMenu = activeList == mainMenu;
        int index;
        int chosen;
        if (inMainMenu) {
            index = this.mainIndex;
            chosen = this.mainChosen;
        } else {
            index = subIndex;
            chosen = subChosen;
        }
        if (Engine.wasKeyPressed(8)) {
            previousIndex = index;
            // Moving right past the last entry wraps to 0, and the offset jumps back by (count -
            // 1) * 12 so the row animates across its whole length. With 5 entries, going from 4 to
            // 0 subtracts 48. A normal step adds 12 so the icons first stay where they were drawn,
            // then slide in.
            if ((index = (index + 1) % (activeList.length / 3)) == 0) {
                offsetX -= (activeList.length / 3 - 1) * 12;
            } else {
                offsetX += 12;
            }
        } else if (Engine.wasKeyPressed(4)) {
            previousIndex = index;
            if (--index < 0) {
                index = activeList.length / 3 - 1;
                offsetX += (activeList.length / 3 - 1) * 12;
            } else {
                offsetX -= 12;
            }
        } else {
            // The offset halves on each call until it reaches 0, for example 12, 6, 3, 1, 0. Back
            // and select keys are ignored until it reaches 0. Repaints are only requested while it
            // is above 3.
            if (offsetX != 0) {
                offsetX /= 2;
                if (offsetX > 3) {
                    Engine.repaintNow();
                }
                return;
            }
            // Key 1 returns from a submenu, except on screens 11 and 12.
            if (!inMainMenu && Engine.wasKeyPressed(1) && careerState != 11 && careerState != 12) {
                activeList = parentMenu;
                slideDirection = 1;
            } else if (Engine.wasKeyPressed(80) || inMainMenu && activeList[index * 3 + 2] != -100 && careerState != 11 && careerState != 12 && Engine.wasKeyPressed(2)) {
                chosen = index;
                if (activeList[chosen * 3 + 2] > -1) {
                    boolean anySuspended = false;
                    if (activeList[chosen * 3 + 2] == 10) {
                        // Action 10 is refused when any of the 16 slots has a nonzero value in
                        // bits 10 and 11. In that case message 15 is shown on screen 4 instead.
                        for (int slot = 0; slot < 16; slot++) {
                            if ((cardFlags[slot] >> 10 & 3) != 0) {
                                anySuspended = true;
                                break;
                            }
                        }
                    }
                    if (anySuspended) {
                        pendingMessage = 15;
                        showScreen(4);
                    } else {
                        showScreen(activeList[chosen * 3 + 2]);
                    }
                    // For every non-negative action, careerState ends as 8, whatever screen was
                    // shown.
                    if (careerState != 8) {
                        careerState = 8;
                    }
                } else {
                    switch (activeList[chosen * 3 + 2]) {
                        case -101:
                            loading = true;
                            Engine.repaintNow();
                            homeName = null;
                            homeLineup = null;
                            awayName = null;
                            awayLineup = null;
                            matchEvents = null;
                            matchStats = null;
                            // lastFixture only ever grows, and it keeps the fixture being left
                            // before nextFixture is reset to -1.
                            if (lastFixture < nextFixture) {
                                lastFixture = nextFixture;
                            }
                            nextFixture = -1;
                            advanceToNextEvent();
                            showScreen(0);
                            careerState = 0;
                            activeList = mainMenu;
                            // Resetting the locals as well stops the tail of this method from
                            // writing the old position back into the indexes.
                            this.mainIndex = 0;
                            chosen = 0;
                            index = 0;
                            subIndex = 0;
                            subChosen = 0;
                            finishLoading();
                            break;
                        case -100:
                            loading = true;
                            Engine.repaintNow();
                            advanceToNextEvent();
                            // Returning to screen 0 is skipped when the return target is 9 or 10.
                            // A careerState of 11 is also kept.
                            if (currentScreen != 10 && currentScreen != 9) {
                                showScreen(0);
                            } else if (careerState != 11) {
                                careerState = 8;
                            }
                            finishLoading();
                            break;
                        default:
                            // negative actions open the matching submenu
                            parentMenu = activeList;
                            activeList = subMenus[-activeList[chosen * 3 + 2] - 1];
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

    private void advanceToNextEvent() {
        busy = true;
        boolean seasonOver = false;
        if (this.nextFixture != -1) {
            int lastRelevant = -1;
            // Resolves every due fixture that leaves out the player's team and remembers the last
            // due one that includes it.
            for (int i = this.nextFixture; i < fixtures.length >> 2 && startDay + fixtures[(i << 2) + 1] <= careerDay; i++) {
                lastFixture = (short) i;
                if (fixtures[(i << 2) + 2] != activeTeam && fixtures[(i << 2) + 3] != activeTeam) {
                    resolveFixture(i);
                } else {
                    lastRelevant = i;
                }
            }

            // the player's own match is due: prepare both lineups and open the match screen
            if (fixtures[(lastRelevant << 2) + 2] == activeTeam || fixtures[(lastRelevant << 2) + 3] == activeTeam) {
                this.nextFixture = (short) lastRelevant;
                short homeTeam = fixtures[(this.nextFixture << 2) + 2];
                short awayTeam = fixtures[(this.nextFixture << 2) + 3];
                loading = true;
                Engine.repaintNow();

                int homeLeague;
                MenuEntry[] homePlayers;
                if (homeTeam != activeTeam) {
                    byte[] posIndicies = locateTeam(homeTeam);
                    homeLeague = posIndicies[0];
                    homeTactic = teamData[homeLeague][(posIndicies[1] << 2) + 1];
                    homePlayers = arrangeSlots(readPlayers(homeLeague, homeTeam, -1, -1, -1, -1, -1, true), homeTactic & 0xf);
                } else {
                    homeLeague = leagueIndex;
                    homePlayers = ownSquad;
                    homeTactic = ownTactic;
                }

                int awayLeague;
                MenuEntry[] awayPlayers;
                if (awayTeam != activeTeam) {
                    byte[] posIndicies = locateTeam(awayTeam);
                    awayLeague = posIndicies[0];
                    awayTactic = teamData[awayLeague][(posIndicies[1] << 2) + 1];
                    awayPlayers = arrangeSlots(readPlayers(awayLeague, awayTeam, -1, -1, -1, -1, -1, true), awayTactic & 0xf);
                } else {
                    awayLeague = leagueIndex;
                    awayPlayers = ownSquad;
                    awayTactic = ownTactic;
                }

                // League goes in the high byte and team in the low byte, so league 2, team 5 gives
                // 0x0205. A team index of 256 or more would overwrite the league bits.
                homeKey = (short) ((homeLeague << 8) | homeTeam);
                awayKey = (short) ((awayLeague << 8) | awayTeam);
                homeLineup = new MenuEntry[16];
                awayLineup = new MenuEntry[16];

                // Copies 16 references into fresh arrays, so both lineup sources must hold at
                // least 16 entries.
                for (int i = 0; i < 16; ++i) {
                    homeLineup[i] = homePlayers[i];
                    awayLineup[i] = awayPlayers[i];
                }

                homeName = this.getShortLabel(homeTeam);
                awayName = this.getShortLabel(awayTeam);
                homeBookedMask = 0;
                awayBookedMask = 0;

                finishLoading();
                showScreen(10);
                careerState = 11;
                activeList = preMatchMenu;
                softKeyMask = 6;
                mainIndex = 0;
                subIndex = 0;
                busy = false;
                finishLoading();
                return;
            }
        }

        stopAdvancing = false;

        advance:
        while (!stopAdvancing) {
            nextFixture = -1;
            for (int i = lastFixture + 1; i < fixtures.length >> 2; ++i) {
                if (i % 10 == 0) {
                    updateLoadingWheel();
                }
                // The early break relies on fixtures being in day order. Each fixture is four
                // shorts: flags, day relative to startDay, home team, away team.
                if (startDay + fixtures[(i << 2) + 1] == careerDay) {
                    nextFixture = (short) i;
                    break;
                }
                else if (startDay + fixtures[(i << 2) + 1] > careerDay)
                    break;
            }

            if (nextFixture != -1) {
                for (int i = nextFixture; i < fixtures.length >> 2; ++i) {
                    if (startDay + fixtures[(i << 2) + 1] > careerDay) break;
                    else if (fixtures[(i << 2) + 2] == activeTeam || fixtures[(i << 2) + 3] == activeTeam) {
                        // Leaving before the day is advanced keeps today's fixtures unresolved
                        // with nextFixture pointing at them, so the next call resolves the others
                        // and opens the player's match.
                        stopAdvancing = true;
                        break advance;
                    }
                }

                if (!stopAdvancing) {
                    for (int i = nextFixture; i < fixtures.length >> 2; ++i) {
                        if (startDay + fixtures[(i << 2) + 1] > careerDay) break;
                        else {
                            resolveFixture(i);
                            lastFixture = (short) i;
                        }
                    }
                    // today's fixtures are played, so a later stop must not point at them
                    nextFixture = -1;
                }
            }

            if (lastFixture == (fixtures.length >> 2) - 1) {
                seasonOver = true;
                stopAdvancing = true;
            } else {
                int month = calendar.get(2);
                ++careerDay;
                // The month is read before the one-day step, so the monthly totals reset on the
                // first day of a new month.
                calendar.setTime(new Date(calendar.getTime().getTime() + 86400000));
                if (month != calendar.get(2)) {
                    monthlyGate = monthlyWages = monthlyTransferIncome = monthlyTransfers = 0;
                }
            }

            int previousFlags = unreadMask;
            if (careerDay % 7 == 0)
                payWages();

            // transfer window: fourteen days starting on the first of January
            if (countdown > 0) {
                resolveDeals();
                updateTransferList();
                // The countdown runs on the fourteen days after the opening day, and entry 190 is
                // added on the day it reaches zero.
                if (--countdown == 0) {
                    addMessage(0, 190, careerDay, -1, -1,
                            new String[]{"1 " + Engine.texts[96]});
                }
            }
            else if (calendar.get(2) == 0
                    && calendar.get(5) == 1) {
                countdown = (byte) 14;
                addMessage(0, 189, careerDay, -1, -1, null);
            }

            // Flags are rescanned only when they changed. Any set slot coded 210 to 216 or 218 to
            // 220 halts advancing, and 217 does not. messages holds four ints per slot, with the
            // code in the low 16 bits of the first.
            if (!stopAdvancing && unreadMask != 0 && unreadMask != previousFlags) {
                for (byte messageSlot = 0; messageSlot < 20; ++messageSlot) {
                    if ((unreadMask & (1 << messageSlot)) != 0) {
                        int messageCode = (messages[messageSlot << 2] & 0xFFFF);
                        switch (messageCode) {
                            case 211:
                            case 212:
                            case 213:
                            case 214:
                            case 215:
                            case 216:
                            case 218:
                            case 219:
                            case 210:
                            case 220:
                                stopAdvancing = true;
                        }
                        if (stopAdvancing)
                            break;
                    }
                }
            }
        }

        busy = false;
        if (seasonOver) {
            // The prize drops 1000 for every four places. Positions 0 to 3 earn 5000 and 8 to 11
            // earn 3000, and from position 24 on it is negative.
            int prize = 5000 - (leaguePosition / 4) * 1000;
            budget += prize;
            if (leaguePosition == 0) {
                // titlesWon holds one bit per season, so season must stay below 16 to fit the
                // short.
                titlesWon = (short) (titlesWon | (1 << season));
            }
            showScreen(9);
            careerState = 8;
            busy = false;
        }
    }

    // returns {league, position within league} for a global team index
    private byte[] locateTeam(int team) {
        // Teams are numbered consecutively across leagues in teamNames order. With leagues of 20
        // and 18 teams, index 23 gives {1, 3}. Returns null beyond the last league.
        int leagueStart = 0;

        for (byte league = 0; league < teamNames.length; ++league) {
            if (team < leagueStart + teamNames[league].length) {
                return new byte[] {league, (byte) (team - leagueStart)};
            }
            else {
                leagueStart += teamNames[league].length;
            }
        }

        return null;
    }

    private String labelAt(int team) {

        // -1 stands for no team and gets the fixed text.
        if (team == -1) {
            return Engine.texts[331];
        }

        int leagueEnd = 0;
        for (int league = 0; league < teamNames.length; ++league) {
            leagueEnd += teamNames[league].length;
            if (team < leagueEnd) {
                return teamNames[league][team - (leagueEnd - teamNames[league].length)];
            }
        }

        return null;
    }

    private void resolveFixture(int fixtureIdx) {
        // lastFixture only ever moves forward here.
        if (fixtureIdx > lastFixture) lastFixture = (short) fixtureIdx;

        short homeTeam = fixtures[(fixtureIdx << 2) + 2];
        short awayTeam = fixtures[(fixtureIdx << 2) + 3];
        int[] score;

        if (homeTeam != activeTeam && awayTeam != activeTeam) {
            // quick result from the teams' overall ratings
            short homeRating = 0;
            short awayRating = 0;
            int[] result = {0, 0};
            if (homeTeam == activeTeam) {
                homeRating = ownRating;
            } else if (awayTeam == activeTeam) {
                awayRating = ownRating;
            }
            for (int league = 0; league < teamData.length; league++) {
                for (int slot = 0; slot < teamData[league].length >> 2; slot++) {
                    // teamData keeps four ints per team, with the global team index first and its
                    // tactic second. teamRatings uses the same league and slot. A rating of 0
                    // counts as not found yet, and the break leaves only the inner loop.
                    if (homeTeam == teamData[league][slot << 2]) {
                        homeRating = teamRatings[league][slot];
                    }
                    if (awayTeam == teamData[league][slot << 2]) {
                        awayRating = teamRatings[league][slot];
                    }
                    if (homeRating != 0 && awayRating != 0) {
                        break;
                    }
                }
            }
            int total = homeRating + awayRating + Engine.randomInt(500);
            int roll = Engine.randomIndex(total);
            if (homeRating > awayRating) {
                if (roll < homeRating) {
                    // (1 + random(99)) / 90 adds a goal only when the draw reaches 89. Math.max
                    // keeps the winning margin at one goal or more.
                    result[1] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90;
                    result[0] = result[1] + Math.max(1, Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 90);
                } else if (roll - homeRating < total - homeRating >> 1) {
                    result[0] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90;
                    result[1] = result[0] + Math.max(1, Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 90);
                } else {
                    result[0] = result[1] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 95;
                }
            } else if (roll < awayRating) {
                result[0] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90;
                result[1] = result[0] + Math.max(1, Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 90);
            } else if (roll - awayRating < total - awayRating >> 1) {
                result[1] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90;
                result[0] = result[1] + Math.max(1, Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 90);
            } else {
                result[0] = result[1] = Engine.randomIndex(2) + (1 + Engine.randomIndex(99)) / 90 + (1 + Engine.randomIndex(99)) / 95;
            }
            score = result;
        }
        else {
            // the player's team takes part: compare the prepared lineups
            score = new int[] {-1, -1};

            int[] homeStrength = lineupStrength(homeLineup, homeTactic & 0xf);
            int[] awayStrength = lineupStrength(awayLineup, awayTactic & 0xf);

            for (int side = 0; side < 2; ++side) {
                int[] strength = (side == 0) ? homeStrength : awayStrength;
                int tactic = (side == 0) ? homeTactic : awayTactic;

                // The low nibble of the tactic selects the formation, which shifts points between
                // defence (index 0) and attack (index 1).
                switch (tactic & 0xF) {
                    case 1:
                        strength[0] -= 10;
                        strength[1] += 10;
                        break;
                    case 2:
                        strength[0] -= 25;
                        strength[1] += 25;
                        break;
                    case 3:
                        strength[0] += 10;
                        strength[1] -= 10;
                        break;
                    case 4:
                        strength[0] += 15;
                        strength[1] -= 15;
                        break;
                    case 5:
                        strength[0] -= 5;
                        strength[1] += 5;
                        break;
                    case 6:
                        strength[0] += 5;
                        strength[1] -= 5;
                        break;
                    case 7:
                        strength[0] -= 15;
                        strength[1] += 15;
                        break;
                    case 8:
                        strength[0] -= 20;
                        strength[1] += 20;
                        break;
                    default:
                        break;
                }

                for (int nibble = 1; nibble < 7; ++nibble) {
                    // Nibbles 1 to 6 of the tactic are strategy levels. Each level above 5 moves 2
                    // points from defence to attack, so level 7 gives defence -4 and attack +4.
                    int strategyLevel = tactic >> (nibble << 2) & 0xf;
                    strength[0] += -(strategyLevel - 5) << 1;
                    strength[1] += (strategyLevel - 5) << 1;
                }
            }

            // Only the home side gets this random bonus.
            homeStrength[0] += Engine.randomIndex(20);
            homeStrength[1] += Engine.randomIndex(20);

            // The player's side loses 4% of both values, home or away: (250 << 2) / 100 = 10.
            if (activeTeam == homeTeam) {
                homeStrength[0] -= (homeStrength[0] << 2) / 100;
                homeStrength[1] -= (homeStrength[1] << 2) / 100;
            }
            else {
                awayStrength[0] -= (awayStrength[0] << 2) / 100;
                awayStrength[1] -= (awayStrength[1] << 2) / 100;
            }

            int randomShift = Engine.randomInt(30);
            // homeDeficit is away defence minus home attack, and awayDeficit is the reverse. The lower value wins,
            // and the random term moves the two in opposite directions.
            int homeDeficit = awayStrength[0] - homeStrength[1] + randomShift;
            int awayDeficit = homeStrength[0] - awayStrength[1] - randomShift;

            int winner = -1;

            int ownStrategyTotal = 0;
            int ownTacticValue = (activeTeam == homeTeam) ? homeTactic : awayTactic;
            for (int nibble = 1; nibble < 7; ++nibble) {
                ownStrategyTotal += ownTacticValue >> (nibble << 2) & 0xF;
            }

            // margin within which the match ends in a draw
            int drawMargin = (60 - ownStrategyTotal) * 100 / 60 * 40 / 100;
            if (drawMargin < 5) drawMargin = 5;

            if (Math.abs(homeDeficit - awayDeficit) < drawMargin) {
                score[1] = score[0] = Engine.randomIndex(1) + (Engine.randomIndex(4) / 3) + (Engine.randomIndex(4) / 3);
            }
            else {
                int winnerRating = -1;
                int winnerTactic = -1;

                if (homeDeficit < awayDeficit) {
                    winner = 0;
                    winnerRating = homeDeficit;
                    winnerTactic = homeTactic;
                }
                else if (homeDeficit > awayDeficit) {
                    winner = 1;
                    winnerRating = awayDeficit;
                    winnerTactic = awayTactic;
                }

                int winnerGoals = Engine.randomIndex(2);

                // Nibble 3 of the winner's tactic above 6, and again above 8, gives an extra
                // chance of one more goal.
                int winnerStrategyLevel = (winnerTactic >> 12) & 0xF;
                if (winnerStrategyLevel > 6) {
                    if (Engine.randomIndex(2) == 0) ++winnerGoals;
                }
                if (winnerStrategyLevel > 8) {
                    if (Engine.randomIndex(2) == 0) ++winnerGoals;
                }

                // A smaller winning value adds more goals: up to 100 adds 3, below 400 adds 2,
                // otherwise 1. The winner therefore scores at least 1, so random(winnerGoals) below is
                // always called with 1 or more.
                if (winnerRating <= 100) {
                    winnerGoals += 3;
                }
                else if (winnerRating < 400) {
                    winnerGoals += 2;
                }
                else {
                    ++winnerGoals;
                }

                score[winner] = winnerGoals;
                score[(winner + 1) % 2] = winnerGoals - (Engine.randomIndex(winnerGoals) + 1);
                if (score[(winner + 1) % 2] < 0) {
                    score[(winner + 1) % 2] = 0;
                }
                else if (score[winner] > 3 && score[(winner + 1) % 2] > 0) {
                    score[(winner + 1) % 2] -= Engine.randomIndex(score[(winner + 1) % 2]);
                    if (score[(winner + 1) % 2] > 3) {
                        score[(winner + 1) % 2] = 3;
                    }
                }
            }
        }

        int homeGoals = score[0];
        int awayGoals = score[1];
        if (homeTeam == activeTeam) {
            // gate income for a home match
            int gate = (64 - leaguePosition / 4 * 6) * 40 * 30 >> 6;
            budget += gate;
            monthlyGate += gate;
        }

        lastHomeGoals = homeGoals;
        lastAwayGoals = awayGoals;
        // league fixtures update the table
        if ((fixtures[fixtureIdx << 2] & 1) == 1) {
            // Each table row is eight bytes: team, played, won, drawn, lost, goals for, goals
            // against, points. A win is worth 3 points and a draw 1.
            byte[] data = this.leagueTable;
            byte homeRow = 0;
            while (homeRow < (data.length >> 3)) {
                if (data[homeRow << 3] != homeTeam) {
                    homeRow++;
                    continue;
                }
                data[(homeRow << 3) + 1]++;

                if (homeGoals > awayGoals) {
                    data[(homeRow << 3) + 2]++;
                    data[(homeRow << 3) + 7] += 3;
                }
                else if (homeGoals < awayGoals) {
                    data[(homeRow << 3) + 4]++;
                }
                else {
                    data[(homeRow << 3) + 3]++;
                    data[(homeRow << 3) + 7]++;
                }
                data[(homeRow << 3) + 5] += homeGoals;
                data[(homeRow << 3) + 6] += awayGoals;

                resortTable(homeRow, data);
                break;
            }

            // The away row is searched from the top again because resortTable may already have
            // moved rows for the home team.
            for (byte awayRow = 0; awayRow < (data.length >> 3); ++awayRow) {
                if (data[awayRow << 3] == awayTeam) {
                    data[(awayRow << 3) + 1]++;

                    if (homeGoals < awayGoals) {
                        data[(awayRow << 3) + 2]++;
                        data[(awayRow << 3) + 7] += 3;
                    }
                    else if (homeGoals > awayGoals) {
                        data[(awayRow << 3) + 4]++;
                    }
                    else {
                        data[(awayRow << 3) + 3]++;
                        data[(awayRow << 3) + 7]++;
                    }
                    data[(awayRow << 3) + 5] += awayGoals;
                    data[(awayRow << 3) + 6] += homeGoals;
                    resortTable(awayRow, data);
                    return;
                }
            }
        }
    }

    // {defence, attack} of a lineup, weakened for players out of their position
    private static int[] lineupStrength(MenuEntry[] lineup, int formation) {
        // Slot i of the formation record is matched to lineup entry i, with the position category
        // in the high nibble.
        byte[] formationSlots = readRecord(formation);
        int[] strength = new int[] {0, 0};

        for (int i = 0; i < formationSlots.length; ++i) {
            int slotCategory = formationSlots[i] >> 4;
            int natural = lineup[i].stats[0] >> 4;
            // Outside their natural position (stats[0]) players count 85% in their second one
            // (stats[1]) and 75% elsewhere, so 80 at 85% gives 68.
            int bias = 100;
            if (slotCategory != natural) {
                if (slotCategory == lineup[i].stats[1] >> 4) {
                    bias = 85;
                } else {
                    bias = 75;
                }
            }

            // Categories 0 and 1 add stats[4] to defence, category 3 adds stats[3] to attack, and
            // category 2 adds half of each.
            switch (slotCategory) {
                case 0:
                case 1:
                    strength[0] += lineup[i].stats[4] * bias / 100;
                    break;
                case 2:
                    strength[0] += lineup[i].stats[4] * bias / 100 / 2;
                    strength[1] += lineup[i].stats[3] * bias / 100 / 2;
                    break;
                case 3:
                    strength[1] += lineup[i].stats[3] * bias / 100;
                    break;
                default:
                    break;
            }
        }

        return strength;
    }

    // moves a table row up or down by points, goal difference and goals scored
    private void resortTable(byte row, byte[] data) {
        int movedUp = 0;
        byte points = data[(row << 3) + 7];
        if (row > 0) {
            byte above = (byte) (row - 1);
            byte abovePoints = data[(above << 3) + 7];
            if (points > abovePoints) {
                movedUp = 1;
            }
            else if (points == abovePoints) {
                int goalDifference = data[(row << 3) + 5] - data[(row << 3) + 6];
                int aboveGoalDifference = data[(above << 3) + 5] - data[(above << 3) + 6];
                if (goalDifference > aboveGoalDifference) {
                    movedUp = 1;
                }
                else if (goalDifference == aboveGoalDifference) {
                    if (data[(row << 3) + 5] > data[(above << 3) + 5]) {
                        movedUp = 1;
                    }
                }
            }

            if (movedUp != 0) {
                for (int j = 0; j < 8; ++j) {
                    byte b1 = data[(row << 3) + j];
                    data[(row << 3) + j] = data[(above << 3) + j];
                    data[(above << 3) + j] = b1;
                }

                // After a swap this row holds the displaced neighbour, and the check at the end of
                // this call records it. So leaguePosition follows the player's team even when another
                // team pushes it down a place.
                resortTable(above, data);
            }
        }

        // A row moves one place per call and recurses from its new row until neither neighbour
        // outranks it. It only tries moving down when it did not move up.
        if (movedUp == 0 && row < (data.length >> 3) - 1) {
            boolean movedDown = false;
            byte below = (byte) (row + 1);
            byte belowPoints = data[(below << 3) + 7];
            if (points < belowPoints) {
                movedDown = true;
            }
            else if (points == belowPoints) {
                int goalDifference = data[(row << 3) + 5] - data[(row << 3) + 6];
                int belowGoalDifference = data[(below << 3) + 5] - data[(below << 3) + 6];
                if (goalDifference < belowGoalDifference) {
                    movedDown = true;
                }
                else if (goalDifference == belowGoalDifference) {
                    if (data[(row << 3) + 5] < data[(below << 3) + 5]) {
                        movedDown = true;
                    }
                }
            }

            if (movedDown) {
                for (int j = 0; j < 8; ++j) {
                    byte b1 = data[(row << 3) + j];
                    data[(row << 3) + j] = data[(below << 3) + j];
                    data[(below << 3) + j] = b1;
                }

                resortTable(below, data);
            }
        }

        if (data == this.leagueTable && data[row << 3] == activeTeam) {
            leaguePosition = row;
        }
    }

	public final void update() {
		if (this.helpActive) {
			boolean scrolled = false;
			if (Engine.wasKeyPressed(2)) {
				// Stops scrolling once the last line is on screen, so a full page always stays
				// visible.
				if (this.firstLine < this.descLines.length - this.helpVisibleLines) {
					++this.firstLine;
					scrolled = true;
				}
			} else if (Engine.wasKeyPressed(1) && this.firstLine > 0) {
				--this.firstLine;
				scrolled = true;
			}

			if (scrolled) {
				this.updateOffset(false);
			}

			if (this.helpCurrentOffset != this.helpTargetOffset) {
				// Eases helpCurrentOffset toward helpTargetOffset by half the gap each frame and snaps once the
				// half-step is under 64. A gap of 200 moves by 100, then the remaining 100 snaps
				// at once.
				int step = (this.helpTargetOffset - this.helpCurrentOffset) >> 1;
				if (Math.abs(step) < 64) {
					step = this.helpTargetOffset - this.helpCurrentOffset;
				}

				this.helpCurrentOffset += step;
			}

			// Width left for a line once both corner paddings, both arrow sprites and 4 pixels are
			// removed.
			int visibleWidth = this.popupWidth - (this.padX << 1) - (this.sideArrowSprites[0].width << 1) - 4;

			// bounce a line that is too wide back and forth
			if (Engine.ticks % 4 == 0 && this.helpTitleWidth > visibleWidth) {
				// Moves one pixel every fourth frame, and reverses 2 pixels past half the
				// overflow. A 150-wide line in 100 pixels swings between -27 and 27.
				this.helpTitleScrollX += this.helpTitleScrollDir;
				if (this.helpTitleScrollX <= -((this.helpTitleWidth - visibleWidth) >> 1) - 2) {
					this.helpTitleScrollDir = 1;
				} else if (this.helpTitleScrollX >= ((this.helpTitleWidth - visibleWidth) >> 1) + 2) {
					this.helpTitleScrollDir = -1;
				}
			}

			// Key 128 drops the text and goes back to the mode that opened it.
			if (Engine.wasKeyPressed(128)) {
				this.descLines = null;
				this.helpActive = false;
				this.softKeyMask = this.savedState;
				return;
			}
		} else {
			if (this.bannerProgress > 0) {
				--this.bannerProgress;
			}

			switch (this.careerState) {
			case 0:
				break;

			case 5:
				try {
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Engine2.loadBytes(131088)));
					int available = stream.available();
					StringBuffer buffer = new StringBuffer();
					for (char ch = (char) stream.read(); ch != ':'; ch = (char) stream.read()) {
						buffer.append(ch);
					}

					int count = Integer.parseInt(buffer.toString());
					--available;

					// one name per entry, each made of letters only
					this.layoutSpecs = new String[count];
					--available;

					for (int index = 0; index < count; ++index) {
						StringBuffer name = new StringBuffer();
						while (true) {
							Engine.updateWheel(false);
							// The available counter ends the last name at the end of the data even
							// without a separator.
							if (available == 0) {
								break;
							}

							char ch = (char) stream.read();
							--available;
							// Any non-letter ends the name and is consumed, so two separators in a
							// row give an empty name. If an exception is swallowed, later slots
							// stay null.
							if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
								break;
							}

							name.append(ch);
						}

						this.layoutSpecs[index] = name.toString();
					}
				} catch (Exception ex) {
				}

				this.eventIconSprites = new SpriteImage[4];
				System.arraycopy(new SpriteImage(131076).split(2), 0, this.eventIconSprites, 0, 2);
				this.eventIconSprites[2] = new SpriteImage(131077);
				this.eventIconSprites[3] = new SpriteImage(131086);
				// headerHeight is static and only grows, so a taller font affects every later instance.
				if (headerHeight < Engine2.fontHeights[1] + 2) {
					headerHeight = Engine2.fontHeights[1] + 2;
				}

				this.boardHeight = 160 - headerHeight;
				if (this.boardHeight <= 160) {
					this.compact = true;
				} else {
					this.boardHeight -= 24;
					this.compact = false;
				}

				this.menuIconSprites = new SpriteImage(131078).splitGrid(10, 11);

				this.actionKeySprite = new SpriteImage(131083);

				this.cornerSprites = new SpriteImage(131072).split(4);

				this.padX = this.cornerSprites[0].width;
				this.padY = this.cornerSprites[0].height;

				this.menuHintSprites = new SpriteImage(131087).split(2);

				this.messageIcon = new SpriteImage(131082);

				this.arrowSprites = new SpriteImage(131074).split(2);

				this.scrollbarSegment = new SpriteImage(131073);

				this.sideArrowSprites = new SpriteImage(131080).split(2);

				this.iconSprites = new SpriteImage(131081).split(2);

				this.iconItems = new SpriteImage(131084).split(2);

				this.horizontalScrollbarSegment = new SpriteImage(131075);

				int lineHeight = Math.max(Engine2.fontHeights[0], this.actionKeySprite.height);
				for (int index = 0; index < boxSizes.length; index += 2) {
					// Only the odd entries, the row heights, are rewritten. With boardHeight 148
					// and lineHeight 12 each becomes 130. The array is static and shared.
					boxSizes[index + 1] = this.boardHeight - 4 - lineHeight - 2;
				}

				this.loadTables();

				// read the paired short tables
				DataInputStream tableStream = new DataInputStream(Engine2.openStream(0));
				try {
					byte leagueCount = tableStream.readByte();
					this.teamsPerLeague = tableStream.readByte();
					this.initialTable = new short[leagueCount][];
					this.teamRatings = new short[leagueCount][];

					for (int row = 0; row < this.initialTable.length; row++) {
						this.initialTable[row] = new short[this.teamsPerLeague];
						this.teamRatings[row] = new short[this.teamsPerLeague];
						for (int column = 0; column < this.initialTable[row].length; column++) {
							this.initialTable[row][column] = tableStream.readShort();
							this.teamRatings[row][column] = tableStream.readShort();
						}
					}

					tableStream.close();
				} catch (IOException ex) {
				}

				this.loadTeams(-1);

				if (this.loadedGame) {
					this.chooseCurrency();

					// leagueOffset must start at 0. It sums the sizes of earlier groups. With sizes 20,
					// 20 and 18 and activeTeam 45, this gives leagueIndex 2 and leagueOffset 40.
					for (int group = 0; group < this.teamNames.length; group++) {
						this.leagueIndex = group;
						if (group > 0) {
							this.leagueOffset += this.teamNames[group - 1].length;
						}

						if (this.activeTeam < this.leagueOffset + this.teamNames[group].length) {
							break;
						}
					}

					MenuEntry[] entries = this.readPlayers(-1, this.activeTeam, -1, -1, -1, -1, -1, false);
					// Has 23 slots, and unused ones stay null when the list is sorted. A longer
					// list throws.
					this.ownSquad = new MenuEntry[23];
					System.arraycopy(entries, 0, this.ownSquad, 0, entries.length);
					this.ownSquad = sortBySlot(this.ownSquad);
					this.calendar = Calendar.getInstance();
					// careerDay counts whole days after this base instant; 86400000 is one day in
					// milliseconds.
					this.calendar.setTime(new Date(1187452115088L + this.careerDay * 86400000L));

					this.messageCount = -1;
					// messages holds groups of four. messageCount is the first group marked -1, or
					// stays -1 when there is none.
					for (int index = 0; index < this.messages.length / 4; ++index) {
						if (this.messages[index << 2] == -1) {
							this.messageCount = (byte) index;
							break;
						}
					}

					// Days left before the 14th in early January, otherwise days left of the first
					// 14 after startDay. A difference of 3 gives 11.
					if (this.calendar.get(Calendar.MONTH) == Calendar.JANUARY && this.calendar.get(Calendar.DATE) < 14) {
						this.countdown = (byte) (14 - this.calendar.get(Calendar.DATE));
					} else if (this.careerDay - this.startDay < 14) {
						this.countdown = (byte) (14 - (this.careerDay - this.startDay));
					}

					this.setupRegion();
				} else {
					this.cardFlags = new int[23];
					this.careerState = 8;
					this.openClubChoice();
				}

				// Returns here so selection handling does not run on the frame that finishes
				// loading.
				this.engine.onMenuCommand(3, 2, 1);
				this.softKeyMask = 3;
				Engine.clearRepaint();
				return;

			case 8:
				this.updateScreen();
				if (Engine.wasKeyPressed(128)) {
					if (!this.newCareerSetup) {
						// Compared by identity to choose which report the key opens.
						if (this.activeList == this.preMatchMenu) {
							this.showScreen(10);
							this.careerState = 11;
							this.softKeyMask = 6;
							return;
						}

						if (this.activeList == this.postMatchMenu) {
							this.showScreen(11);
							this.careerState = 12;
							this.softKeyMask = 6;
							return;
						}

						this.showScreen(0);
						this.careerState = 0;
						this.softKeyMask = 6;
						return;
					}

					return;
				}

				if (this.helpTextId > -1 && Engine.wasKeyPressed(4096)) {
					this.openHelp(this.helpTextId);
				}

				return;

			case 11:
			case 12:
				if (this.careerState != 0) {
					this.animateCenteredBox();
				}
				break;

			default:
				return;
			}

			// Reached only in states 0, 11 and 12.
			this.updateMenuBar();
			if (this.helpTextId > -1 && Engine.wasKeyPressed(4096)) {
				this.openHelp(this.helpTextId);
				return;
			}
		}
	}

   /** Handles the input of the current screen. */
   private void updateScreen() {
      switch (currentScreen) {
      case 1:
         pollInput();
         // A textEntryState of 0 accepts the entered text and -1 cancels it.
         if (textEntryState == 0) {
            playerName = entryText;
            showScreen(3);
            return;
         }
         if (textEntryState == -1) {
            openClubChoice();
            return;
         }
         return;
      case 3:
         handleInput(1);
         if (Engine.wasKeyPressed(80)) {
            // Any open session is ended before a new game starts.
            if (Engine2.hasSession()) {
               Engine2.endSession();
            }
            setupGame();
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            openNameEntry();
            return;
         }
         return;
      case 4:
         handleInput(1);
         // These confirmation types do nothing on select. Any other type returns to screen 0 and
         // restores the saved softKeyMask.
         if (Engine.wasKeyPressed(80) && pendingMessage != 15 && pendingMessage != 11 && pendingMessage != 13
               && pendingMessage != 14 && pendingMessage != 16 && pendingMessage != 19 && pendingMessage != 18
               && pendingMessage != 1 && pendingMessage != 0) {
            if (pendingMessage == 12) {
               loading = true;
               Engine.clearKeys();
               // Only the low four bits are incremented and the high four bits are kept. The high
               // nibble is what the bid check below reads.
               transferCounts = (byte) (transferCounts & 0xf0 | (transferCounts & 0xf) + 1);
               // For this confirmation the message payload is an offer index into eventData, which
               // holds five ints per offer.
               int offer = messages[(openMessage << 2) + 2];
               int playerId = eventData[offer * 5 + 1];
               int cost = eventData[offer * 5 + 4];
               int wage = eventData[offer * 5 + 2];
               short ratingBefore = sumRatings(ownSquad, squadSize);
               MenuEntry[] created = readPlayers(-1, -1, -1, -1, -1, -1, playerId, false);
               storeEntry(created[0], 0, (byte) activeTeam, null);
               // The post-increment gives the new player the old squadSize as its position, then
               // grows the squad.
               storeEntry(created[0], 2, squadSize++, null);
               ownSquad[created[0].slot] = created[0];
               wages[created[0].slot] = (short) wage;
               budget -= cost;
               monthlyTransfers += cost;
               // The team rating moves by five times the change in squad rating caused by the
               // signing.
               ownRating += (sumRatings(ownSquad, squadSize) - ratingBefore) * 5;
               removeDeal(offer);
               showScreen(16);
               finishLoading();
               return;
            }
            if (pendingMessage == 8) {
               // The payload of a bid message packs three fields: bits 0 to 2 are the league, bits
               // 3 to 9 the team, and bits 10 and up the squad slot. For example, 5218 gives slot
               // 5, team 12 and league 2.
               int bidderTeam = messages[(openMessage << 2) + 2] >> 3 & 0x7f;
               int bidderLeague = messages[(openMessage << 2) + 2] & 7;
               MenuEntry player = ownSquad[messages[(openMessage << 2) + 2] >> 10];
               setTransferStatus(player, 2);
               // The loan lasts two rounds, or fewer when countdown is below 2.
               int until = careerDay + 2;
               if (countdown < 2) {
                  until = careerDay + countdown;
               }
               int bidderRating = teamRatings[bidderLeague][bidderTeam] + Engine.randomInt(150);
               // A bid is accepted only while the high nibble of transferCounts is below 2 and the
               // own rating lies between 400 below and 800 above the randomised bidder rating.
               // Otherwise the player goes to team -1.
               if (transferCounts >> 4 < 2 && teamRatings[leagueIndex][activeTeam] > bidderRating - 400
                     && teamRatings[leagueIndex][activeTeam] < bidderRating + 800) {
                  recordSale(player, bidderTeam, until, messages[(openMessage << 2) + 3]);
               } else {
                  recordSale(player, -1, until, messages[(openMessage << 2) + 3]);
               }
               showScreen(16);
               return;
            }
            showScreen(0);
            careerState = 0;
            softKeyMask = savedState;
            return;
         }
         // The back key maps confirmation types to screens. Type 15 ignores it.
         if (pendingMessage != 15 && Engine.wasKeyPressed(128)) {
            if (pendingMessage != 0 && pendingMessage != 18 && pendingMessage != 19 && pendingMessage != 7) {
               if (pendingMessage != 8 && pendingMessage != 13 && pendingMessage != 14 && pendingMessage != 12) {
                  if (pendingMessage == 1) {
                     showScreen(16);
                     return;
                  }
                  return;
               }
               showScreen(17);
               return;
            }
            showScreen(7);
            return;
         }
         return;
      case 5:
         handleInput(0);
         if (Engine.wasKeyPressed(80)) {
            leagueIndex = leagueSelection;
            chooseCurrency();
            // This adds the team counts of all earlier leagues onto whatever leagueOffset already
            // holds.
            for (int i = 0; i < leagueIndex; i++) {
               leagueOffset += teamNames[i].length;
            }
            // teamData holds four ints per team, and the first of them is the team id.
            activeTeam = teamData[leagueIndex][cursorIndex << 2];
            ownRating = teamRatings[leagueIndex][cursorIndex];
            openNameEntry();
         } else if (Engine.wasKeyPressed(128)) {
            engine.onMenuCommand(3, 33, -1);
         }
         if (headers != null) {
            int previous = leagueSelection;
            if (Engine.wasKeyPressed(8)) {
               // Left and right keys wrap around in both directions.
               leagueSelection = (leagueSelection + 1) % headers.length;
            } else if (Engine.wasKeyPressed(4)) {
               leagueSelection--;
               if (leagueSelection < 0) {
                  leagueSelection = headers.length - 1;
               }
            }
            if (previous != leagueSelection) {
               setupList(0, headers, null, null, teamNames[leagueSelection], 100, boardHeight / 5 << 2,
                     leagueSelection, 0);
               return;
            }
         }
         return;
      case 7:
         animateCenteredBox();
         handleInput(0);
         if (Engine.wasKeyPressed(80)) {
            if (squadSize < ownSquad.length) {
               boolean offered = false;
               for (int i = 0; i < eventData.length / 5; i++) {
                  if (eventData[i * 5 + 1] == candidates[selectedPlayerIndex].ids[0]) {
                     offered = true;
                     break;
                  }
               }
               // The checks run in a fixed order: no transfers left gives confirm 19 before the
               // offer check, then a type that is not yet offered opens the picker, and an
               // existing offer gives confirm 18.
               if (countdown <= 0) {
                  pendingMessage = 19;
                  showScreen(4);
                  return;
               }
               if (!offered) {
                  showScreen(14);
                  return;
               }
               pendingMessage = 18;
               showScreen(4);
               return;
            }
            // With a full squad softKeyMask is parked in savedState. The confirm screen restores it
            // when this is accepted.
            pendingMessage = 7;
            savedState = softKeyMask;
            softKeyMask = 1;
            showScreen(4);
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            if (pickerContext == 0) {
               showScreen(25);
               return;
            }
            if (pickerContext == 1) {
               softKeyMask = savedState;
               showScreen(21);
               return;
            }
            if (pickerContext == 2) {
               showScreen(25);
               return;
            }
         }
         return;
      case 8:
      case 12:
      case 18:
      case 19:
         break;
      case 9:
         handleInput(1);
         if (Engine.wasKeyPressed(80)) {
            int status = computeScore();
            // Only status 10 or 12 continues. Any other status shows message 33.
            if (status != 12 && status != 10) {
               engine.onMenuCommand(3, 33, -1);
               return;
            }
            season++;
            calendar.setTime(new Date(generateSchedule()));
            showScreen(0);
            careerState = 0;
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            return;
         }
         return;
      case 10:
         animateCenteredBox();
         moveOptionIndex();
         if (Engine.wasKeyPressed(80)) {
            // An expired session blocks playing the match.
            if (Engine2.hasSession() && Engine2.sessionExpired()) {
               engine.onMenuCommand(3, 33, -1);
               return;
            }
            resolveFixture(nextFixture);
            int home = lastHomeGoals;
            int away = lastAwayGoals;
            // suspensions count down by one match
            for (int i = 0; i < squadSize; i++) {
               int suspension;
               if ((suspension = cardFlags[ownSquad[i].slot] >> 10 & 3) > 0) {
                  cardFlags[ownSquad[i].slot] &= ~0xc00;
                  suspension--;
                  cardFlags[ownSquad[i].slot] |= suspension << 10;
                  if (suspension == 0) {
                     suspendedCount--;
                  }
               }
            }
            int[] stats = new int[14];
            // Each side gets at least 3, or three per goal, plus a random offset. stats[0] and
            // stats[1] are never below these values.
            stats[2] = Math.max(3, home * 3) + Engine.randomInt(3);
            stats[3] = Math.max(3, away * 3) + Engine.randomInt(3);
            stats[0] = stats[2] + Engine.randomIndex(6);
            stats[1] = stats[3] + Engine.randomIndex(6);
            // Bookings are only generated when at least 16 players remain after the suspended
            // count plus one. Otherwise stats 8 to 11 stay 0.
            if (squadSize - (suspendedCount + 1) >= 16) {
               stats[8] = Engine.randomIndex(2) + (Engine.randomIndex(100) > 75 ? Engine.randomIndex(2) : 0);
               stats[9] = Engine.randomIndex(2) + (Engine.randomIndex(100) > 75 ? Engine.randomIndex(2) : 0);
               stats[10] = Engine.randomIndex(100) < 2 ? Engine.randomIndex(3) : 0;
               stats[11] = Engine.randomIndex(100) < 2 ? Engine.randomIndex(3) : 0;
            }
            stats[6] = stats[8] + stats[10] + 7 + Engine.randomIndex(7);
            stats[7] = stats[9] + stats[11] + 7 + Engine.randomIndex(7);
            // stats[12] and stats[13] always sum to 100. Each goal of margin moves the split by 4,
            // so a 2–0 result adds 8 to the base of 40.
            stats[12] = 40 + Engine.randomIndex(10) + (home - away << 2);
            stats[13] = 100 - stats[12];
            stats[4] = Engine.randomIndex(10);
            stats[5] = Engine.randomIndex(10);
            // fixtures holds four shorts per match: index 2 is the home team and index 3 the away
            // team.
            short homeTeam = fixtures[(nextFixture << 2) + 2];
            short awayTeam = fixtures[(nextFixture << 2) + 3];
            homeName = getShortLabel(homeTeam);
            awayName = getShortLabel(awayTeam);
            matchStats = stats;
            int[] totals = new int[2];
            // per side: goals, yellow cards, red cards still to place
            int[][] remaining = new int[2][3];
            remaining[0][0] = home;
            remaining[0][1] = stats[8];
            remaining[0][2] = stats[10];
            remaining[1][0] = away;
            remaining[1][1] = stats[9];
            remaining[1][2] = stats[11];
            totals[0] = remaining[0][0] + remaining[0][1] + remaining[0][2];
            int homeEvents = totals[0];
            totals[1] = remaining[1][0] + remaining[1][1] + remaining[1][2];
            int eventCount;
            if ((eventCount = homeEvents + totals[1]) == 0) {
               matchEvents = new String[][]{{" "}, {" "}};
            } else {
               // The minutes count down from near 90 by random steps of up to 90 / eventCount.
               // Slots are filled from the last index back, so lower indices hold earlier minutes.
               int minute = 90 - Engine.randomIndex(90 / eventCount);
               String[][] events = new String[2][eventCount];
               int[] used = new int[2];
               for (int n = eventCount - 1; n >= 0; n--) {
                  int side = Engine.randomIndex(2);
                  int kind;
                  // Side and kind are redrawn until a bucket with events left is found. This
                  // always ends, because the loop runs exactly as many times as the three buckets
                  // hold in total.
                  for (kind = Engine.randomIndex(3); remaining[side][kind] == 0; kind = Engine.randomIndex(3),
                        side = Engine.randomIndex(2)) {}
                  remaining[side][kind]--;
                  MenuEntry[] lineup = side == 0 ? homeLineup : awayLineup;
                  String code = null;
                  // The draw covers indices 1 to 10, so lineup slot 0 never gets an event.
                  int player = 1 + Engine.randomIndex(10);
                  if (kind == 0) {
                     code = "GS";
                     int roll = Engine.randomIndex(10);
                     // This redraws the scorer by role, taken from the high nibble of stats[0].
                     // Role 3 is kept only on a roll below 7, role 2 below 5 and role 1 below 3,
                     // so those roles score less often. Any other role is always kept.
                     for (; roll >= 7 && lineup[player].stats[0] >> 4 == 3 || roll >= 5 && lineup[player].stats[0] >> 4 == 2
                           || roll >= 3 && lineup[player].stats[0] >> 4 == 1; player = 1 + Engine.randomIndex(10),
                           roll = Engine.randomIndex(10)) {}
                  } else if (kind == 1) {
                     if (addBooking(lineup[player], 4)) {
                        // a second yellow turns the earlier yellow into a red
                        for (int j = events[side].length - 1; j > n; j--) {
                           // This relies on the format built below ("CODE name minute'"). The name
                           // is read between the first and last space, so names that contain
                           // spaces still match.
                           if (events[side][j].length() >= 2 && events[side][j].substring(0, 2).equals("YC")
                                 && events[side][j]
                                 .substring(events[side][j].indexOf(32) + 1, events[side][j].lastIndexOf(32))
                                 .equals(lineup[player].name)) {
                              events[side][j] = new StringBuffer().append("YR")
                                    .append(events[side][j].substring(2)).toString();
                           }
                        }
                        // matchStats is the same array as stats, so this raises the red count of
                        // that side in stats[10] or stats[11].
                        matchStats[side + 10]++;
                     }
                     code = "YC";
                  } else if (kind == 2) {
                     // A red card only goes to a lineup slot that has no event yet on that side in
                     // this match.
                     for (; (used[side] & 1 << player) != 0; player = 1 + Engine.randomIndex(10)) {}
                     code = "RC";
                     addBooking(lineup[player], 8);
                  }
                  used[side] |= 1 << player;
                  events[side][n] = new StringBuffer().append(code).append(" ").append(lineup[player].name).append(" ")
                        .append(minute).append("'").toString();
                  // The other column gets a blank at the same index so both sides stay aligned row
                  // by row.
                  events[(side + 1) % 2][n] = " ";
                  minute -= Engine.randomIndex(90 / eventCount);
               }
               if (matchEvents == null) {
                  matchEvents = events;
               } else {
                  int length = matchEvents[0].length;
                  // A trailing row whose two entries are both shorter than 2 characters is a blank
                  // filler and is dropped before the new events are appended.
                  if (matchEvents[0][length - 1].length() < 2 && matchEvents[1][length - 1].length() < 2) {
                     length--;
                  }
                  String[][] merged = new String[2][length + events[0].length];
                  for (int j = 0; j < length; j++) {
                     merged[0][j] = matchEvents[0][j];
                     merged[1][j] = matchEvents[1][j];
                  }
                  for (int j = 0; j < events[0].length; j++) {
                     merged[0][length + j] = events[0][j];
                     merged[1][length + j] = events[1][j];
                  }
                  matchEvents = merged;
               }
            }
            homeLineup = null;
            awayLineup = null;
            showScreen(11);
            careerState = 12;
            activeList = postMatchMenu;
            softKeyMask = 6;
            mainIndex = 0;
            subIndex = 0;
            Engine.clearKeys();
            finishLoading();
            return;
         }
         return;
      case 11:
         animateCenteredBox();
         return;
      case 13:
         {
            int previous = firstVisible;
            if (caption != null) {
               scrollTitle(bodyWidth - 2 - (padX << 1));
            }
            if (Engine.wasKeyPressed(1)) {
               if (firstVisible > 0) {
                  firstVisible--;
               }
            } else if (Engine.wasKeyPressed(2) && firstVisible < captionLines.length - scrollWindow) {
               firstVisible++;
            }
            if (previous != firstVisible) {
               if (firstVisible == scrollPositions - 1) {
                  // On the last line the goal is pinned to the full range minus the tail, instead
                  // of the proportional position.
                  targetOffset = (scrollTrackHeight << 6) - scrollThumbSize;
               } else {
                  targetOffset = Engine2.fixedMul(Engine2.fixedDiv(firstVisible << 6, scrollPositions << 6), scrollTrackHeight << 6);
               }
            }
            if (currentOffset != targetOffset) {
               int step;
               // Positions are fixed point with 6 fraction bits. Each tick covers half the
               // distance and snaps once a step falls below 64: a distance of 300 moves by 150,
               // then 75, then the last 75.
               if (Math.abs(step = targetOffset - currentOffset >> 1) < 64) {
                  step = targetOffset - currentOffset;
               }
               currentOffset += step;
            }
            return;
         }
      case 14:
         handlePickerInput();
         if (Engine.wasKeyPressed(80)) {
            int playerId = candidates[selectedPlayerIndex].ids[0];
            MenuEntry candidate = candidates[selectedPlayerIndex];
            addDeal(playerId, candidate.price & 0xffff, 0, pickerValues[1], candidates[selectedPlayerIndex].team,
                  candidates[selectedPlayerIndex].name);
            pendingMessage = 0;
            savedState = softKeyMask;
            softKeyMask = 2;
            showScreen(4);
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            showScreen(7);
            return;
         }
         return;
      case 15:
         handlePickerInput();
         if (Engine.wasKeyPressed(80)) {
            savedState = softKeyMask;
            softKeyMask = 2;
            if (pickerContext == 1) {
               addDeal(candidates[0].ids[0], weeklyWage(candidates[0]), 1, pickerValues[1],
                     eventData[messages[(openMessage << 2) + 2] * 5 + 2], candidates[0].name);
               removeDeal(messages[(openMessage << 2) + 2]);
               // Clearing the payload makes a later open of this kind 4 message go to confirmation
               // 13 instead of the picker.
               messages[(openMessage << 2) + 2] = -1;
               pendingMessage = 1;
               showScreen(4);
               return;
            }
            if (pickerContext == 10) {
               // Own players are passed as a negative type, -(slot + 1), so slot 0 becomes -1 and
               // never collides with a non-negative player type.
               addDeal(-(candidates[0].slot + 1), wages[candidates[0].slot], 1, pickerValues[1], 0,
                     candidates[0].name);
               pendingMessage = 3;
               showScreen(4);
               return;
            }
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            if (pickerContext == 1) {
               showScreen(16);
            }
            candidates = null;
            return;
         }
         return;
      case 16:
         handleInput(2);
         if (Engine.wasKeyPressed(80)) {
            loading = true;
            Engine.clearKeys();
            // The list shows messages newest first. With 5 rows, selection 0 opens message 4.
            openMessage = listRows.length - 1 - cursorIndex;
            unreadMask &= ~(1 << openMessage);
            cellColorIndex[openMessage] = -1;
            showScreen(17);
            finishLoading();
            return;
         }
         return;
      case 17:
         handleInput(1);
         if (Engine.wasKeyPressed(128)) {
            loading = true;
            Engine.clearKeys();
            showScreen(16);
            finishLoading();
            actionKeyMode = -1;
            return;
         }
         if (Engine.wasKeyPressed(80)) {
            actionKeyMode = -1;
            // A message header keeps the kind in the high 16 bits and the code in the low 16 bits.
            int kind = messages[openMessage << 2] >> 16;
            int code = messages[openMessage << 2] & 0xffff;
            if (kind == 4) {
               if (messages[(openMessage << 2) + 2] > -1) {
                  pickerContext = 1;
                  showScreen(15);
                  return;
               }
               pendingMessage = 13;
               showScreen(4);
               return;
            }
            if (kind == 1) {
               int slot = messages[(openMessage << 2) + 2] >> 10;
               // The first of the four shorts per slot in transferStates is the player state. State
               // 1 asks for confirm 8, state 2 for confirm 14 and state 0 for confirm 13.
               if (transferStates[slot << 2] == 1) {
                  pendingMessage = 8;
               } else if (transferStates[slot << 2] == 2) {
                  pendingMessage = 14;
               } else if (transferStates[slot << 2] == 0) {
                  pendingMessage = 13;
               }
               showScreen(4);
               return;
            }
            if (code == 210) {
               int offer = messages[(openMessage << 2) + 2];
               // An offer whose first int is -1 has been removed.
               if (eventData[offer * 5] != -1) {
                  pendingMessage = 12;
                  showScreen(4);
                  return;
               }
               pendingMessage = 13;
               showScreen(4);
            }
            return;
         }
         return;
      case 20:
         handleInput(1);
         return;
      case 21:
         if (!listVisible) {
            handleInput(2);
         } else {
            moveOptionIndex();
            if (Engine.wasKeyPressed(128)) {
               closePopup();
            }
         }
         if (Engine.wasKeyPressed(80)) {
            if (!listVisible) {
               // A swapIndex of -1 means no swap is pending. Picking the same row again cancels
               // the swap.
               if (swapIndex == -1) {
                  openPopup(new String[]{Engine.texts[268], Engine.texts[269]}, 1000, 1000, popupAnchor, -1);
                  return;
               }
               if (swapIndex == cursorIndex) {
                  swapIndex = -1;
                  return;
               }
               byte slot = ownSquad[cursorIndex].slot;
               // Each player takes the other's position value, so field 2 keeps matching the array
               // index after the swap. Wages and flags move with them.
               storeEntry(ownSquad[cursorIndex], 2, ownSquad[swapIndex].slot, null);
               storeEntry(ownSquad[swapIndex], 2, slot, null);
               short wage = wages[cursorIndex];
               wages[cursorIndex] = wages[swapIndex];
               wages[swapIndex] = wage;
               int flags = cardFlags[cursorIndex];
               cardFlags[cursorIndex] = cardFlags[swapIndex];
               cardFlags[swapIndex] = flags;
               MenuEntry player = ownSquad[cursorIndex];
               ownSquad[cursorIndex] = ownSquad[swapIndex];
               ownSquad[swapIndex] = player;
               // If a prepared lineup is the own team's, it is refreshed so it points at the
               // swapped entries.
               if (homeKey == activeTeam && homeLineup != null || awayKey == activeTeam && awayLineup != null) {
                  MenuEntry[] lineup = homeKey == activeTeam ? homeLineup : awayLineup;
                  if (cursorIndex < lineup.length) {
                     lineup[cursorIndex] = ownSquad[cursorIndex];
                  }
                  if (swapIndex < lineup.length) {
                     lineup[swapIndex] = ownSquad[swapIndex];
                  }
               }
               String[] row = listRows[cursorIndex];
               listRows[cursorIndex] = listRows[swapIndex];
               listRows[swapIndex] = row;
               swapIndex = -1;
               return;
            }
            if (optionIndex == 1) {
               selectedPlayerIndex = cursorIndex;
               pickerContext = 1;
               showScreen(7);
            } else {
               swapIndex = cursorIndex;
            }
            closePopup();
            return;
         }
         return;
      case 22:
         {
            int previous = pickerValues[pickerIndex];
            handlePickerInput();
            // Index 0 is written only when its value changed in this call.
            if (pickerIndex == 0 && pickerValues[pickerIndex] != previous) {
               ownTactic &= ~0xf;
               ownTactic |= pickerValues[pickerIndex] & 0xf;
               return;
            }
            // ownTactic holds four bits per picker index. For example, index 2 with value 5
            // clears bits 8 to 11 and sets 0x500.
            ownTactic &= ~(15 << (pickerIndex << 2));
            ownTactic |= pickerValues[pickerIndex] << (pickerIndex << 2);
            return;
         }
      case 23:
         handlePickerInput();
         for (int i = 0; i < designatedPlayers.length; i++) {
            designatedPlayers[i] = (byte) pickerValues[i];
         }
         return;
      case 24:
         if (textEntryState == 0) {
            handleInput(2);
            if (Engine.wasKeyPressed(80)) {
               startTextEntry(ownSquad[cursorIndex].name, Engine.texts[251]);
               return;
            }
            return;
         }
         pollInput();
         if (textEntryState == 0) {
            storeEntry(ownSquad[cursorIndex], 102, (byte) -1, entryText);
            listRows[cursorIndex][0] = ownSquad[cursorIndex].name;
            endTextEntry();
            softKeyMask = 3;
            return;
         }
         if (textEntryState == -1) {
            endTextEntry();
            softKeyMask = 3;
            return;
         }
         return;
      case 25:
         handleInput(2);
         if (Engine.wasKeyPressed(80)) {
            selectedPlayerIndex = cursorIndex;
            pickerContext = 0;
            showScreen(7);
            return;
         }
         if (Engine.wasKeyPressed(128)) {
            showScreen(26);
            candidates = null;
            return;
         }
         return;
      case 26:
         {
            int previous = leagueSelection;
            if (Engine.wasKeyPressed(8)) {
               leagueSelection = (leagueSelection + 1) % headers.length;
            } else if (Engine.wasKeyPressed(4)) {
               leagueSelection--;
               if (leagueSelection < 0) {
                  leagueSelection = headers.length - 1;
               }
            }
            if (previous != leagueSelection) {
               // leagueSelection is saved and restored around setupList, so the chosen league
               // stands whatever the call leaves in the field.
               int chosen = leagueSelection;
               setupList(0, headers, null, null, teamNames[leagueSelection], boxSizes[2], boxSizes[3],
                     leagueSelection, 0);
               leagueSelection = chosen;
               if (leagueSelection == leagueIndex) {
                  // When the own league is shown, highlightedRow is set to the row of the own team.
                  for (int i = 0; i < teamData[leagueSelection].length; i++) {
                     if (activeTeam == teamData[leagueSelection][i << 2]) {
                        highlightedRow = (byte) i;
                        break;
                     }
                  }
               }
            }
            handleInput(0);
            // Selecting the own team does nothing.
            if (Engine.wasKeyPressed(80) && teamData[leagueSelection][cursorIndex << 2] != activeTeam) {
               loading = true;
               Engine.clearKeys();
               candidates = readPlayers(leagueSelection, teamData[leagueSelection][cursorIndex << 2], activeTeam, -1,
                     -1, -1, -1, false);
               // League in the high 16 bits, team row in the low 16 bits.
               browsedTeam = leagueSelection << 16 | cursorIndex;
               selectedPlayerIndex = 0;
               showScreen(25);
               finishLoading();
               return;
            }
            return;
         }
      case 27:
         if (Engine.wasKeyPressed(80)) {
            // This toggles state 1 and 0. Players in state 2 are left unchanged.
            if (transferStates[ownSquad[cursorIndex].slot << 2] == 1) {
               setTransferStatus(ownSquad[cursorIndex], 0);
               listRows[cursorIndex][1] = " ";
               break;
            }
            if (transferStates[ownSquad[cursorIndex].slot << 2] != 2) {
               setTransferStatus(ownSquad[cursorIndex], 1);
               listRows[cursorIndex][1] = Engine.texts[125];
            }
         }
         break;
      default:
         return;
      }
      // Cases 8, 12, 18, 19 and 27 all end with the shared list input.
      handleInput(2);
   }

	private void setupGame() {
    loading = true;
    Engine.repaintNow();
    careerDay = 0;
    season = 0;
    for (int idx = 0; idx < teamNames[leagueIndex].length; idx++) {
        if (teamData[leagueIndex][idx << 2] == activeTeam) {
            ownTactic = teamData[leagueIndex][(idx << 2) + 1];
            break;
        }
    }
    transferStates = new short[92];
    ownSquad = new MenuEntry[23];
    MenuEntry[] cardList;
    System.arraycopy(
        cardList = sortBySlot(readPlayers(leagueIndex, activeTeam, -1, -1, -1, -1, -1, false)),
        0, ownSquad, 0, cardList.length
    );
    season = 0;
    int total = 0;
    int count;
    for (count = 0; count < ownSquad.length && ownSquad[count] != null; count++) {
        total += ownSquad[count].getRating();
    }
    int average;
    if ((average = total / count) < 55) {
        budget = 15000;
    } else if (average > 75) {
        budget = 80000;
    } else {
        budget = average * 1000;
        int factor;
        if ((factor = (20 - (average - 55)) * 10) < 100) {
            factor = 100;
        }
        budget = average * 1000 * 100 / factor;
    }
    budget = budget / 3 << 1;
    budget = budget / 1000 * 1000;
    monthlyWages = 0;
    monthlyGate = 0;
    messageCount = 0;
    messages = new int[80];
    for (int j = 3; j < messages.length; j++) {
        messages[j] = -1;
    }
    messageArgs = new String[80];
    for (int j = 0; j < eventData.length; j++) {
        eventData[j] = -1;
    }
    designatedPlayers = new byte[6];
    for (int j = 0; j < designatedPlayers.length; j++) {
        designatedPlayers[j] = -1;
    }
    calendar = Calendar.getInstance();
    calendar.setTime(new Date(generateSchedule()));
    wages = new short[23];
    for (int j = 0; j < wages.length; j++) {
        if (ownSquad[j] != null) {
            wages[j] = (short) weeklyWage(ownSquad[j]);
        } else {
            wages[j] = -1;
        }
    }
    addMessage(0, 185, 0, -1, -1,
        new String[]{Engine.texts[2], playerName, Labels.getLabel()});
    addMessage(0, 186, careerDay, -1, -1,
        new String[]{playerName, Engine.texts[246], labelAt(activeTeam)});
    setupRegion();
}
	
	private void setupRegion() {
    openMessage = -1;
    switch (leagueIndex) {
        case 0: case 2: case 3: tableZones = 51;          break;
        case 1: case 4:         tableZones = 35;          break;
        case 5:                 tableZones = 34;           break;
        case 6:                 tableZones = 17; break;
    }
    mainMenu = loadedMainMenu;
    activeList = mainMenu;
    previousIndex = 0;
    byte idx = 0;
    while (idx < ownSquad.length && ownSquad[idx] != null) {
        squadSize = (byte) (idx + 1);
        idx++;
    }
    suspendedCount = 0;
    for (int j = 0; j < cardFlags.length; j++) {
        if ((cardFlags[j] >> 10 & 3) != 0) {
            suspendedCount++;
        }
    }
    for (int j = (fixtures.length >> 2) - 1; j >= 0; j--) {
        if ((fixtures[j << 2] & 1) != 0) {
            lastLeagueFixture = j;
            break;
        }
    }
    if (fixtures[(lastLeagueFixture << 2) + 1] < careerDay) {
        lastLeagueFixture = -1;
    }
    careerState = 0;
    showScreen(0);
    newCareerSetup = false;
    Engine.repaintNow();
    finishLoading();
}
  
    private void loadTables() {
    
		DataInputStream stream = new DataInputStream(Engine.midlet.getClass().getResourceAsStream("ca.bin"));
		try {
			stream.skip(99L);
			this.loadedMainMenu = new int[3 * stream.readInt()];
			for (int j = 0; j < this.loadedMainMenu.length; ++j) {
				this.loadedMainMenu[j] = stream.readInt();
			}
			this.preMatchMenu = new int[3 * stream.readInt()];
			for (int j = 0; j < this.preMatchMenu.length; ++j) {
				this.preMatchMenu[j] = stream.readInt();
			}
			this.postMatchMenu = new int[3 * stream.readInt()];
			for (int j = 0; j < this.postMatchMenu.length; ++j) {
				this.postMatchMenu[j] = stream.readInt();
			}
			this.subMenus = new int[stream.readInt()][];
			for (int j = 0; j < this.subMenus.length; ++j) {
				this.subMenus[j] = new int[3 * stream.readInt()];
				for (int k = 0; k < this.subMenus[j].length; ++k) {
					this.subMenus[j][k] = stream.readInt();
				}
			}
			this.colors = new int[stream.readInt()];
			for (int j = 0; j < this.colors.length; ++j) {
				this.colors[j] = stream.readInt();
			}
			stream.close();
		}
		catch (IOException exception) {
			exception.printStackTrace();
		}
    
   
		
  }
    private static int countBits(final int n) {
        final int n2 = n - (n >> 1 & 0x55555555);
        final int n3 = (n2 & 0x33333333) + (n2 >> 2 & 0x33333333);
        return (n3 + (n3 >> 4) & 0xF0F0F0F) * 16843009 >> 24;
    }
    
    private void chooseCurrency() {
        if (this.leagueIndex == 0 || this.leagueIndex == 6) {
            this.currencySymbol = '\u00a3';
            this.usesEuro = false;
        }
        else {
            this.currencySymbol = '\u20ac';
            this.usesEuro = true;
        }
    }
    
    private String formatMoney(int value, final int n) {
        if (this.usesEuro) {
            value = value * this.euroRate >> 6;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(this.currencySymbol);
        if (value > 999) {
            sb.append(value / 1000);
            sb.append('.');
            sb.append(String.valueOf(1000 + value % 1000).substring(1));
            sb.append('M');
        }
        else {
            sb.append(value);
            sb.append('K');
        }
        return sb.toString();
    }
    
    public final void releaseWidgets() {
        this.menuIconSprites = null;
        this.actionKeySprite = null;
        this.menuHintSprites = null;
        this.messageIcon = null;
        this.cornerSprites = null;
        this.arrowSprites = null;
        this.scrollbarSegment = null;
        this.sideArrowSprites = null;
        this.eventIconSprites = null;
        this.iconSprites = null;
        this.iconItems = null;
        this.horizontalScrollbarSegment = null;
    }
    
    public final void releaseText() {
        this.leagueNames = null;
        this.teamNames = null;
        EconomyScreen.teamData = null;
    }
    
    private void loadTeams(final int n) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(Engine2.openStream(1));
            final int teamCount = dataInputStream.read();
            if (this.leagueNames == null) {
                // one group of teamsPerLeague entries per league
                this.leagueNames = new String[teamCount / this.teamsPerLeague];
                this.teamNames = new String[teamCount / this.teamsPerLeague][];
                EconomyScreen.teamData = new int[teamCount / this.teamsPerLeague][];
            }
            int league = -1;
            // the entry counter is advanced by the inner loop
            for (int team = 0, nextLeagueStart = 0; team < teamCount; ) {
                if (team % 10 == 0) {
                    updateLoadingWheel();
                }
                if (team == nextLeagueStart) {
                    this.leagueNames[++league] = Engine.texts[league + 108];
                    nextLeagueStart += this.teamsPerLeague;
                    this.teamNames[league] = new String[this.teamsPerLeague];
                    EconomyScreen.teamData[league] = new int[this.teamsPerLeague << 2];
                }
                for (int j = 0; j < this.teamsPerLeague; ++j, ++team) {
                    this.teamNames[league][j] = dataInputStream.readUTF();
                    EconomyScreen.teamData[league][j << 2] = team;
                    EconomyScreen.teamData[league][(j << 2) + 1] = dataInputStream.readInt();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            // a failed read still closes the stream
            try {
                if (dataInputStream != null) dataInputStream.close();
            } catch (IOException e) {}
        }
    }
    
    
private void openClubChoice() {
    newCareerSetup = true;
    showScreen(5);
    finishLoading();
}

private void openNameEntry() {
    if (playerName == null) {
        playerName = Engine.texts[28];
    }
    showScreen(1);
    finishLoading();
}

private MenuEntry[] readPlayers(int fileIndex, int team, int excludedTeam, int reservedA, int reservedB, int reservedC, int id, boolean rename) {
    Vector vector = new Vector<>();
    for (int file = 0; file < fileIds.length; file++) {
        if (file == fileIndex || fileIndex == -1) {
            DataInputStream stream = new DataInputStream(Engine2.openStream(fileIds[file]));
            try {
                byte slotInTeam = 0;
                byte lastTeam = -1;
                short count = stream.readShort();
                for (int j = 0; j < count; j++) {
                    if (j % 10 == 0) {
                        updateLoadingWheel();
                    }
                    short playerId = stream.readShort();
                    String name = stream.readUTF();
                    MenuEntry entry;
                    (entry = new MenuEntry()).price = stream.readShort();
                    entry.name = name;
                    entry.stats = new byte[12];
                    entry.ids = new int[2];
                    entry.ids[0] = playerId;
                    stream.readByte();
                    byte fileTeam;
                    if ((fileTeam = stream.readByte()) != lastTeam) {
                        lastTeam = fileTeam;
                        slotInTeam = 0;
                    } else {
                        slotInTeam++;
                    }
                    entry.team = fileTeam;
                    entry.slot = slotInTeam;
                    for (int stat = 0; stat < 12; stat++) {
                        entry.stats[stat] = stream.readByte();
                    }
                    entry.stats[11] = (byte) (entry.stats[11] & 0x3f);
                    loadEntry(entry);
                    // a card that changed team is replaced by a weaker copy with a scrambled name
                    if (rename && fileTeam != entry.team) {
                        MenuEntry copy;
                        (copy = new MenuEntry()).stats = new byte[entry.stats.length];
                        copy.stats[11] = (byte) (19 + season);
                        copy.name = scrambleName(entry.name);
                        Engine.randomIndex(2);
                        copy.stats[7] = (byte) (entry.stats[7] - 10);
                        copy.stats[3] = (byte) (entry.stats[3] - 10);
                        copy.stats[4] = (byte) (entry.stats[4] - 10);
                        copy.stats[6] = (byte) (entry.stats[6] - 10);
                        copy.stats[8] = (byte) (entry.stats[8] - 10);
                        copy.stats[5] = (byte) (entry.stats[5] - 10);
                        copy.stats[0] = entry.stats[0];
                        copy.stats[1] = entry.stats[1];
                        entry = copy;
                        copy.team = fileTeam;
                    }
                    if ((entry.team == team || team == -1) && entry.team != excludedTeam && (entry.price & 0xffff) >= -1
                            && (id == -1 || entry.ids[0] == id)) {
                        vector.addElement(entry);
                    }
                }
                stream.close();
            } catch (IOException exception) {}
        }
    }
    MenuEntry[] entries = new MenuEntry[vector.size()];
    vector.copyInto(entries);
    return entries;
}

private static String scrambleName(String name) {
    StringBuffer buffer = new StringBuffer();
    char initial;
    if ((initial = (char) (name.charAt(0) + 10)) > 'Z') {
        initial = (char) (65 + (initial - 91));
    }
    buffer.append(initial);
    buffer.append(' ');
    char[] chars;
    if (name.charAt(1) != ' ') {
        chars = name.toCharArray();
    } else {
        chars = name.substring(2).toCharArray();
    }
    // swap the first two vowels found
    char swaps = '\0';
    for (int i = 0; i < chars.length; i++) {
        if (chars[i] == 'A') {
            chars[i] = 'O';
            swaps++;
        } else if (chars[i] == 'a') {
            chars[i] = 'o';
            swaps++;
        } else if (chars[i] == 'O') {
            chars[i] = 'A';
            swaps++;
        } else if (chars[i] == 'o') {
            chars[i] = 'a';
            swaps++;
        } else if (chars[i] == 'E') {
            chars[i] = 'I';
            swaps++;
        } else if (chars[i] == 'e') {
            chars[i] = 'i';
            swaps++;
        } else if (chars[i] == 'I') {
            chars[i] = 'E';
            swaps++;
        } else if (chars[i] == 'i') {
            chars[i] = 'e';
            swaps++;
        }
        if (swaps == '\u0002') {
            break;
        }
    }
    buffer.append(chars);
    if (swaps == '\u0001') {
        buffer.append('i');
    }
    return buffer.toString();
}

private static MenuEntry[] sortBySlot(MenuEntry[] entries) {
    quickSort(entries, 0, entries.length - 1);
    return entries;
}

private static void quickSort(MenuEntry[] entries, int low, int high) {
    int start = low;
    int end = high;
    MenuEntry pivot = entries[low];
    while (low < high) {
        for (; (entries[high] == null || entries[high].slot >= pivot.slot) && low < high; high--) {}
        if (low != high) {
            MenuEntry swap = entries[low];
            entries[low] = entries[high];
            entries[high] = swap;
            low++;
        }
        for (; (entries[low] == null || entries[low].slot <= pivot.slot) && low < high; low++) {}
        if (low != high) {
            MenuEntry swap = entries[high];
            entries[high] = entries[low];
            entries[low] = swap;
            high--;
        }
    }
    entries[low] = pivot;
    int middle = low;
    if (start < middle) {
        quickSort(entries, start, middle - 1);
    }
    if (end > middle) {
        quickSort(entries, middle + 1, end);
    }
}

private void addDeal(int playerId, int askingAmount, int type, int offeredAmount, int value, String text) {
    for (int index = 0; index < eventData.length / 5; ++index) {
        if (eventData[index * 5] == -1) {
            eventData[index * 5] = (type << 12 | this.careerDay);
            eventData[index * 5 + 1] = playerId;
            eventData[index * 5 + 2] = offeredAmount;
            eventData[index * 5 + 3] = askingAmount;
            eventData[index * 5 + 4] = value;
            this.eventTexts[index] = text;
            return;
        }
    }
}

private void removeDeal(int index) {
    this.eventData[index * 5] = -1;
    this.eventData[index * 5 + 1] = -1;
    this.eventData[index * 5 + 2] = -1;
    this.eventData[index * 5 + 3] = -1;
    this.eventData[index * 5 + 4] = -1;
    this.eventTexts[index] = null;
}

private void resolveDeals() {
    for (int index = 0; index < this.eventData.length / 5; ++index) {
        if (this.eventData[index * 5] != -1) {
            if ((this.eventData[index * 5] >> 12 & 15) != 2 || this.careerDay != (this.eventData[index * 5] & 4095) + 3) {
                if ((this.eventData[index * 5] >> 12 & 15) != 1 && (this.eventData[index * 5] >> 12 & 15) != 0 || this.careerDay != (this.eventData[index * 5] & 4095) + 1) {
                    continue;
                }
                int chance = this.eventData[index * 5 + 2] * 100 / this.eventData[index * 5 + 3];
                if ((this.transferCounts & 15) < 2 && Engine.randomIndex(200) < chance) {
                    if ((this.eventData[index * 5] >> 12 & 15) != 1) {
                        this.addMessage(4, 214, this.careerDay, index, -1, new String[] { this.eventTexts[index], this.labelAt(this.eventData[index * 5 + 4]) });
                        continue;
                    }
                    if (this.squadSize >= this.ownSquad.length) {
                        this.addMessage(2, 398, this.careerDay, index, -1, new String[] { this.eventTexts[index] });
                    } else if (this.budget < this.eventData[index * 5 + 4]) {
                        this.addMessage(2, 217, this.careerDay, index, -1, new String[] { this.eventTexts[index] });
                    } else if (this.eventData[index * 5 + 1] > -1) {
                        this.addMessage(5, 210, this.careerDay, index, -1, new String[] { this.eventTexts[index] });
                        this.eventData[index * 5] = (this.eventData[index * 5] & 0xFFFF0000 & -1 | 8192 | this.careerDay);
                        continue;
                    } else {
                        this.addMessage(5, 211, this.careerDay, index, -1, new String[] { this.eventTexts[index] });
                        int cardSlot = -this.eventData[index * 5 + 1] - 1;
                        this.wages[cardSlot] = (short)this.eventData[index * 5 + 2];
                    }
                } else if ((this.eventData[index * 5] >> 12 & 15) == 1) {
                    this.addMessage(2, 212, this.careerDay, index, -1, new String[] { this.eventTexts[index] });
                } else {
                    this.addMessage(2, 213, this.careerDay, index, -1, new String[] { this.eventTexts[index], this.labelAt(this.eventData[index * 5 + 4]) });
                }
            }
            this.removeDeal(index);
        }
    }
}

private static short sumRatings(MenuEntry[] entries, int count) {
    short sum = 0;
    for (int i = 0; i < count; ++i) {
        sum = (short)(sum + entries[i].getRating());
    }
    return sum;
}

private void recordSale(MenuEntry entry, int team, int day, int fee) {
    this.transferStates[(entry.slot << 2) + 1] = (short)team;
    this.transferStates[(entry.slot << 2) + 2] = (short)day;
    this.transferStates[(entry.slot << 2) + 3] = (short)fee;
}

private void setTransferStatus(MenuEntry entry, int status) {
    if (status == 1) {
        this.transferStates[entry.slot << 2] = 1;
    } else if (status != 0 && status != 0) {
        if (status == 2) {
            this.transferStates[entry.slot << 2] = 2;
        }
    } else {
        this.transferStates[entry.slot << 2] = 0;
    }
}

private void updateTransferList() {
    for (int slot = 0; slot < this.transferStates.length / 4; ++slot) {
        if (this.transferStates[slot << 2] == 2) {
            if (this.transferStates[(slot << 2) + 2] <= this.careerDay) {
                this.transferStates[slot << 2] = 0;
                if (this.transferStates[(slot << 2) + 1] != -1) {
                    this.addMessage(5, 198, this.careerDay, (this.transferStates[(slot << 2) + 1] << 16 | slot), this.transferStates[(slot << 2) + 3], new String[] { this.ownSquad[slot].name, this.ownSquad[slot].name, this.labelAt(this.transferStates[(slot << 2) + 1]) });
                    this.transferCounts = (byte)((byte)(this.transferCounts >> 4) + 1 << 4 | (this.transferCounts & 15));
                    // hand the card to its new team and close the gap in the squad
                    MenuEntry sold = this.ownSquad[slot];
                    short newTeam = this.transferStates[(slot << 2) + 1];
                    short fee = this.transferStates[(slot << 2) + 3];
                    short ratingBefore = sumRatings(this.ownSquad, this.squadSize);
                    if (sold.ids[0] < 0) {
                        sold.team = newTeam;
                    } else {
                        this.storeEntry(sold, 0, (byte) newTeam, null);
                    }
                    this.ownSquad[sold.slot] = null;
                    for (int index = sold.slot; index < this.squadSize - 1; index++) {
                        this.ownSquad[index] = this.ownSquad[index + 1];
                        this.storeEntry(this.ownSquad[index], 2, (byte) index, null);
                        this.wages[index] = this.wages[index + 1];
                        this.cardFlags[index] = this.cardFlags[index + 1];
                        for (int field = 0; field < 4; field++) {
                            this.transferStates[(index << 2) + field] = this.transferStates[(index + 1 << 2) + field];
                        }
                    }
                    // the last place is left empty
                    this.ownSquad[this.squadSize - 1] = null;
                    this.wages[this.squadSize - 1] = 0;
                    this.cardFlags[this.squadSize - 1] = 0;
                    for (int field = 0; field < 4; field++) {
                        if (field == 0) {
                            this.transferStates[(this.squadSize - 1 << 2) + field] = 0;
                        } else {
                            this.transferStates[(this.squadSize - 1 << 2) + field] = -1;
                        }
                    }
                    this.budget += fee;
                    this.monthlyTransferIncome += fee;
                    this.squadSize--;
                    this.ownRating += (sumRatings(this.ownSquad, this.squadSize) - ratingBefore) * 5;
                } else {
                    this.addMessage(5, 216, this.careerDay, (this.transferStates[(slot << 2) + 1] << 16 | slot), this.transferStates[(slot << 2) + 3], new String[] { this.ownSquad[slot].name });
                    this.setTransferStatus(this.ownSquad[slot], 1);
                    // cleared only here: after a sale the slot holds the next card and its deal
                    this.transferStates[(slot << 2) + 1] = -1;
                    this.transferStates[(slot << 2) + 2] = -1;
                    this.transferStates[(slot << 2) + 3] = -1;
                }
            }
        } else if (this.transferStates[slot << 2] == 1) {
            int buyer;
            for (buyer = this.activeTeam; buyer == this.activeTeam; buyer = Engine.randomIndex(this.teamsPerLeague)) {
            }
            int targetRating = this.teamRatings[this.leagueIndex][buyer] / 100 + Engine.randomInt(5);
            int rating = this.ownSquad[slot].getRating();
            if ((this.transferCounts >> 4) < 2 && rating > targetRating - 8 && rating < targetRating + 8) {
                int offer = (this.ownSquad[slot].price & 0xffff) + Engine.randomInt((this.ownSquad[slot].price & 0xffff) / 10);
                this.addMessage(1, 215, this.careerDay, (slot << 10 | buyer << 3 | this.leagueIndex), offer, new String[] { this.labelAt(buyer), this.ownSquad[slot].name, this.formatMoney(offer, 1000) });
            }
        }
    }
}

    // Builds the weekend fixture list (4 shorts per match) and returns the resulting start time.
    private long generateSchedule() {
        if ((this.season) == 0) {
            leagueTable = new byte[this.teamNames[this.leagueIndex].length << 3];
            for (int i = 0; i < this.teamNames[this.leagueIndex].length; i++) {
                leagueTable[i << 3] = (byte) this.initialTable[this.leagueIndex][i];
            }

            this.initialTable = null;
        } else {
            for (int i = 0; i < leagueTable.length; i++) {
                if (i % 8 != 0) {
                    leagueTable[i] = 0;
                }
            }

        }

        Calendar date;
        date = Calendar.getInstance();
        date.set(Calendar.YEAR, 2008 + season);
        date.set(Calendar.MONTH, Calendar.MAY);
        date.set(Calendar.DATE, 1);
        // Lands on the Wednesday between the 19th and 25th of May. For example, if May 1 is a
        // Sunday (1), DATE becomes 25, and 25 - 1 = 24 days later is a Wednesday.
        date.set(Calendar.DATE, Calendar.WEDNESDAY - date.get(Calendar.DAY_OF_WEEK) + 22);
        int teamCount = teamNames[leagueIndex].length;
        int remaining;
        // Double round robin: (2n - 2) match days of n / 2 matches. For 20 teams that is 38 * 10 =
        // 380 matches.
        int slot = remaining = ((teamCount << 1) - 2) * (teamCount >> 1);
        byte[] played = new byte[teamCount];
        fixtures = new short[slot << 2];
        slot--;
        int dayIndex = 0;
        int half = teamCount >> 1;
        int phase = 0;
        int[] pairings = new int[teamCount << 1];
        int swap = 1;
        byte[] order = new byte[teamCount];
        // Bit masks here and in pairings hold one bit per team, so teamCount must stay at or below
        // 32.
        int usedBits = 0;
        // random permutation of the team indices
        for (int pick = 0; pick < order.length; pick++) {
            byte candidate;
            // Redraws until it hits a team whose bit is still clear.
            for (candidate = (byte) Engine.randomIndex(teamCount); (usedBits & 1 << candidate) == (1 << candidate);
                    candidate = (byte) Engine.randomIndex(teamCount)) {
            }

            order[pick] = candidate;
            usedBits ^= 1 << candidate;
        }

        // walk backwards day by day, filling match slots from the end
        while (slot > 0) {
            if (dayIndex % 10 == 0) {
                updateLoadingWheel();
            }

            switch (date.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                case Calendar.SATURDAY:
                    // Only the weekday equal to matchWeekday gets matches. 7 is Saturday, so Sunday
                    // falls through without effect.
                    if ((matchWeekday == date.get(Calendar.DAY_OF_WEEK))
                            && (remaining >= 1)) {
                        int from = 0;
                        int to = half;
                        // With fewer than 16 teams, every other round is split over two match
                        // days. Phase 1 plays the first half of the pairs and phase 2 the second.
                        if (teamCount < 16) {
                            if (phase == 1) {
                                to = half >> 1;
                            } else if (phase == 2) {
                                from = half >> 1;
                            }
                        }

                        for (int pair = from; pair < to; pair++) {
                            byte homeIndex;
                            byte awayIndex;
                            if (swap != 0) {
                                homeIndex = order[(pair << 1)];
                                awayIndex = order[(pair << 1) + 1];
                            } else {
                                homeIndex = order[(pair << 1) + 1];
                                awayIndex = order[(pair << 1)];
                            }

                            // Even words record home opponents, odd words away opponents.
                            pairings[(homeIndex << 1)] ^= 1 << awayIndex;
                            pairings[(awayIndex << 1) + 1] ^= 1 << homeIndex;
                            played[homeIndex]++;
                            played[awayIndex]++;
                            int index = slot--;
                            int homeTeam = teamData[leagueIndex][(homeIndex << 2)];
                            int awayTeam = teamData[leagueIndex][(awayIndex << 2)];
                            fixtures[(index << 2)] = 1;
                            fixtures[(index << 2) + 1] = (short) dayIndex;
                            fixtures[(index << 2) + 2] = (short) homeTeam;
                            fixtures[(index << 2) + 3] = (short) awayTeam;
                            if (--remaining < 1) {
                                break;
                            }
                        }

                        int rotate = 1;
                        if (teamCount < 16) {
                            if (phase == 0) {
                                phase++;
                            } else if (phase == 1) {
                                // Phase 1 leaves the circle unrotated so that phase 2 plays the
                                // rest of the same round.
                                rotate = 0;
                                phase++;
                            } else if (phase == 2) {
                                phase = 0;
                            }
                        }

                        // rotate every entry but the first one place around the pairing circle
                        if (rotate != 0) {
                            byte[] circle = order;
                            int step = 2;
                            int position = 1;
                            byte carried = circle[1];
                            // Steps up the odd positions, then back down the even ones, until
                            // position 2 is reached. Each moved entry takes the next position on
                            // that path.
                            while (position != 2) {
                                byte displaced = circle[position + step];
                                circle[position + step] = carried;
                                carried = displaced;
                                position += step;
                                if (position == circle.length - 1) {
                                    step = -1;
                                } else if (position == circle.length - 2) {
                                    step = -2;
                                }
                            }

                            circle[1] = carried;
                            // Alternates which side of each pair is listed first, round by round.
                            swap = swap == 0 ? 1 : 0;
                        }
                    }
                    break;
                default:
                    break;
            }

            // A fixed 24 hours is subtracted, so the calendar moves one day back.
            date.setTime(new Date(date.getTime().getTime() - 86400000L));
            dayIndex++;
        }

        // Moves a further 13 days back. This is the date that is returned.
        date.setTime(new Date(date.getTime().getTime() - 1123200000L));

        for (int fixture = 0; fixture < fixtures.length >> 2; fixture++) {
            // Turns the backward day count into days after the returned time. A match walked at
            // step d lies (dayIndex - 1 - d) days after the final walked day, which is 14 days
            // after the returned time.
            fixtures[(fixture << 2) + 1] = (short) (dayIndex - 1 - fixtures[(fixture << 2) + 1] + 14);
        }

        long time = date.getTime().getTime();
        if ((this.season) == 0) {
            calendar.setTime(new Date(time));
        } else {
            // Whole days between the new start and the stored calendar are added to careerDay, and
            // startDay takes the sum.
            this.startDay = this.careerDay += (time - (calendar.getTime().getTime())) / 86400000L;
        }

        this.boardTargets = (byte) 2;
        addMessage(0, 188, 0, -1, -1, null);
        this.leaguePosition = (byte) 0;
        this.lastFixture = -1;
        this.nextFixture = -1;
        this.countdown = (byte) 14;
        addMessage(0, 189, this.careerDay, -1, -1, null);
        this.transferCounts = (byte) 0;
        return time;
    }

    /**
     * Each set flag adds 10 when the condition holds and subtracts 10 when it does not.
     */
    private int computeScore() {
        if ((this.season) == 9) {
            return -99;
        }

        int score = 0;
        score += this.leaguePosition == 0 ? 2 : 0;
        if ((this.boardTargets & 4) == 4) {
            score += this.leaguePosition <= this.teamNames[this.leagueIndex].length >> 1 ? 10 : -10;
        }

        if ((this.boardTargets & 2) == 2) {
            score += this.leaguePosition < this.teamNames[this.leagueIndex].length - (this.tableZones & 15) - 1 ? 10
                    : -10;
        }

        return score;
    }

    // Applies the values stored under "<id>S" (-6 means unset) and "<id>F" to the entry.
    private void loadEntry(MenuEntry entry) {
        if ((this.playerOverrides).containsKey("" + (entry.ids)[0] + "S")) {
            byte[] stored = (byte[]) this.playerOverrides.get("" + (entry.ids)[0] + "S");

            for (int k = 0; k < stored.length; k++) {
                if (stored[k] != -6) {
                    switch (k) {
                    case 0:
                        entry.team = stored[0];
                        break;
                    case 2:
                        entry.slot = stored[2];
                        break;
                    case 10:
                        entry.number = stored[10];
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                        (entry.stats)[k] = stored[k];
                    }
                }
            }
        }

        if ((this.playerOverrides).containsKey("" + (entry.ids)[0] + "F")) {
            entry.name = (String) this.playerOverrides.get("" + (entry.ids)[0] + "F");
        }
    }

    // Sets a value on the entry and records it in the table when the entry has an id.
    private void storeEntry(MenuEntry entry, int key, byte value, String text) {
        byte[] stored = null;
        if (((entry.ids)[0]) > -1 && key < 100) {
            if ((this.playerOverrides).containsKey("" + (entry.ids)[0] + "S")) {
                stored = (byte[]) this.playerOverrides.get("" + (entry.ids)[0] + "S");
            } else {
                stored = new byte[12];

                for (int k = 0; k < stored.length; k++) {
                    stored[k] = -6;
                }
            }
        }

        switch (key) {
        case 0:
            entry.team = value;
            if (((entry.ids)[0]) > -1) {
                stored[0] = value;
            }
            break;
        case 1:
            if (((entry.ids)[0]) > -1) {
                stored[1] = value;
            }
            break;
        default:
            break;
        case 2:
            entry.slot = value;
            if (((entry.ids)[0]) > -1) {
                stored[2] = value;
            }
            break;
        case 10:
            entry.number = value;
            if (((entry.ids)[0]) > -1) {
                stored[10] = value;
            }
            break;
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 11:
            // Out-of-range stat values change nothing. The array is still written back, so a fresh
            // all -6 array can be stored.
            if (value < 0 || value >= 100) {
                break;
            }

            (entry.stats)[key] = value;
            if (((entry.ids)[0]) > -1) {
                stored[key] = value;
            }
            break;
        case 102:
            entry.name = text;
            if (((entry.ids)[0]) > -1) {
                this.playerOverrides.put("" + (entry.ids)[0] + "F", text);
            }
        }

        if (((entry.ids)[0]) > -1 && key < 100) {
            this.playerOverrides.put("" + (entry.ids)[0] + "S", stored);
        }
    }

    private static int weeklyWage(MenuEntry entry) {
        return entry.getRating() <= 40 ? 2 : entry.getRating() - 40;
    }

   /**
    * Switches to the given screen, laying out its boxes from the screen's layout spec.
    */
   private void showScreen(int screen) {
      // Releases whatever the previous screen (currentScreen) built before the new one is set up.
      // Screens 2 and 6 have no case here.
      switch(this.currentScreen) {
         // Falls through, so screen 10 also clears the options like 0 and 11.
         case 10:
            this.closePopup();
         case 0:
         case 11:
            this.clearCenteredBox();
            break;
         case 1:
            this.endTextEntry();
            break;
         case 3:
         case 4:
         case 9:
         case 17:
         case 20:
            this.resetList(1);
            break;
         // Falls through, so screen 7 clears the options and then resets list 0.
         case 7:
            this.clearCenteredBox();
         case 5:
         case 26:
         case 27:
            this.resetList(0);
            break;
         case 8:
         case 12:
         case 16:
         case 18:
         case 19:
         case 21:
         case 24:
         case 25:
            this.resetList(2);
            break;
         case 13:
            this.caption = null;
            this.captionLines = null;
            this.captionValues = null;
            break;
         case 14:
         case 15:
         case 22:
         case 23:
            this.pickerLabels = null;
            this.pickerKinds = null;
            this.pickerValues = null;
            this.pickerBounds = null;
            this.pickerChoices = null;
            // Scroll and table fields go back to zero so the next table screen starts unscrolled.
            this.pickerIndex = this.pickerFirstVisible = this.scrollThumbSize = this.currentOffset = this.scrollPositions = this.scrollTrackHeight = this.targetOffset = 0;
      }

      // A negative screen only tears down the current one; currentScreen, softKeyMask and layout stay as
      // they were.
      if (screen >= 0) {
         this.currentScreen = screen;
         this.layoutSpec = this.layoutSpecs[this.currentScreen];
         // Default softKeyMask is 6 for screen 0 and 3 otherwise; many cases below override it.
         if (this.currentScreen == 0) {
            this.softKeyMask = 6;
         } else {
            this.softKeyMask = 3;
         }

         switch(this.currentScreen) {
            case 0: {
               String[] lines = new String[4];
               // Calendar fields 5, 2 and 1 are day of month, month and year. The month is
               // zero-based, hence the +1.
               lines[0] = new StringBuffer().append(this.calendar.get(5)).append("/").append(this.calendar.get(2) + 1).append("/").append(this.calendar.get(1)).toString();
               Calendar nextMatch = Calendar.getInstance();
               // This stays -1 when the active team has no later fixture, and the date below is
               // still computed from it.
               int matchDay = -1;

               // find the next fixture of the active team
               for(int fixture = this.lastFixture + 1; fixture < this.fixtures.length >> 2; ++fixture) {
                  // fixtures holds four shorts per fixture: entry 1 is the day, entries 2 and 3
                  // the two team ids. The search starts at the fixture after lastFixture.
                  if (this.fixtures[(fixture << 2) + 2] == this.activeTeam || this.fixtures[(fixture << 2) + 3] == this.activeTeam) {
                     matchDay = this.fixtures[(fixture << 2) + 1];
                     break;
                  }
               }

               // The offset is counted from the current calendar date. matchDay 20 with careerDay
               // 15 and startDay 5 gives 20 - 10 = 10 days ahead. 86400000 is milliseconds per
               // day, and the L suffix keeps the product in long arithmetic.
               nextMatch.setTime(new Date(this.calendar.getTime().getTime() + (matchDay - (this.careerDay - this.startDay)) * 86400000L));
               lines[1] = Engine.texts[284];
               lines[2] = new StringBuffer().append(nextMatch.get(5)).append("/").append(nextMatch.get(2) + 1).append("/").append(nextMatch.get(1)).toString();
               // A lastFixture of -1 shows texts[331] instead of leaguePosition + 1.
               lines[3] = new StringBuffer().append(Engine.texts[285]).append(this.lastFixture == -1 ? Engine.texts[331] : new StringBuffer().append(this.leaguePosition + 1).append(" ").toString()).toString();
               int maxWidth = 100;

               for(int line = 0; line < lines.length; ++line) {
                  int width;
                  if ((width = Engine2.textWidth(2, lines[line])) > maxWidth) {
                     maxWidth = width;
                  }
               }

               // The width is at least 100 and at most 124 minus both paddings. padX 4 caps it at
               // 116, and the box below adds the paddings and 2 back, making it 126 wide.
               if (maxWidth > 124 - (this.padX << 1)) {
                  maxWidth = 124 - (this.padX << 1);
               }

               this.setCenteredBox(lines, maxWidth + (this.padX << 1) + 2);
               this.cursorIndex = -1;
               this.selectedPlayerIndex = 0;
               this.browsedTeam = 0;
               break;
            }
            case 1:
               this.startTextEntry(this.playerName, Engine.texts[251]);
               break;
            case 3:
               this.setupList(1, new String[]{Engine.texts[246]}, null, Engine.texts[249], null, -1, this.boardHeight / 5 << 2, 0, 0);
               break;
            case 4: {
               String message = null;
               // pendingMessage picks the message. Values 0, 11, 15 and the 1/3 branch save the previous
               // softKeyMask before forcing softKeyMask 1. Values 13, 14, 16, 18 and 19 force softKeyMask 1 without
               // saving it, and 7 sets softKeyMask 2. Any unlisted value leaves message null.
               if (this.pendingMessage == 0) {
                  message = Engine.texts[342];
                  this.savedState = this.softKeyMask;
                  this.softKeyMask = 1;
               } else if (this.pendingMessage != 1 && this.pendingMessage != 3) {
                  if (this.pendingMessage == 11) {
                     message = Engine.texts[118];
                     this.savedState = this.softKeyMask;
                     this.softKeyMask = 1;
                  } else if (this.pendingMessage == 15) {
                     message = Engine.texts[363];
                     this.savedState = this.softKeyMask;
                     this.softKeyMask = 1;
                  } else if (this.pendingMessage == 0) {
                     message = Engine.texts[342];
                  } else if (this.pendingMessage == 12) {
                     // messages entry 2 of the active slot is an event index into eventTexts and
                     // into the five-int records of eventData.
                     int eventIndex = this.messages[(this.openMessage << 2) + 2];
                     message = Engine.formatText(347, new String[]{this.eventTexts[eventIndex], this.formatMoney(this.eventData[eventIndex * 5 + 4], 1000)});
                  } else if (this.pendingMessage != 14 && this.pendingMessage != 18) {
                     if (this.pendingMessage == 19) {
                        message = Engine.texts[352];
                        this.softKeyMask = 1;
                     } else if (this.pendingMessage == 13) {
                        message = Engine.texts[348];
                        this.softKeyMask = 1;
                     } else if (this.pendingMessage == 7) {
                        this.softKeyMask = 2;
                        message = Engine.texts[345];
                     } else if (this.pendingMessage == 8) {
                        message = Engine.texts[346];
                     } else if (this.pendingMessage == 9) {
                        message = Engine.formatText(364, new String[]{this.ownSquad[this.selectedPlayerIndex].name});
                     } else if (this.pendingMessage == 16) {
                        message = Engine.texts[350];
                        this.softKeyMask = 1;
                     }
                  } else {
                     message = Engine.texts[349];
                     this.softKeyMask = 1;
                  }
               } else {
                  // For pendingMessage 1 or 3, the name is read from candidates[0] before candidates is cleared.
                  message = Engine.formatText(344, new String[]{this.candidates[0].name});
                  this.candidates = null;
                  this.savedState = this.softKeyMask;
                  this.softKeyMask = 1;
               }

               this.setupList(1, null, null, message, null, boxSizes[0], boxSizes[1], 0, 0);
               break;
            }
            case 5: {
               int selection = 0;
               if (this.teamNames.length > 1) {
                  // This is only read when there is more than one description table. parseByte
                  // throws NumberFormatException for a non-numeric string, and negative values
                  // clamp to 0.
                  selection = Math.max(0, Byte.parseByte(Engine.texts[1]));
               }

               this.setupList(0, this.leagueNames, null, null, this.teamNames[selection], 100, this.boardHeight / 5 << 2, selection, 0);
               break;
            }
            case 6:
               this.setupList(0, null, null, null, namesOf(this.candidates, this.candidates.length), boxSizes[2], boxSizes[3], -1, 0);
               break;
            case 7: {
               MenuEntry entry = null;
               // pickerContext 0 or 2 takes the entry from candidates; 1 takes it from ownSquad and also
               // saves softKeyMask.
               if (this.pickerContext != 0 && this.pickerContext != 2) {
                  if (this.pickerContext == 1) {
                     entry = this.ownSquad[this.selectedPlayerIndex];
                     this.savedState = this.softKeyMask;
                     this.softKeyMask = 1;
                  }
               } else {
                  entry = this.candidates[this.selectedPlayerIndex];
               }

               this.setCenteredBox(new String[]{entry.name}, 96);
               String[] details;
               (details = new String[17])[0] = new StringBuffer().append(Engine.texts[116]).append(": ").append(this.labelAt(entry.team)).toString();
               details[1] = new StringBuffer().append(Engine.texts[115]).append(": ").append(Engine.texts[108 + this.locateTeam(entry.team)[0]]).toString();
               // The high nibble of stats[0] picks the role string from index 132 on; the squad
               // tables below use the same mapping.
               details[2] = new StringBuffer().append(Engine.texts[319]).append(": ").append(Engine.texts[132 + (entry.stats[0] >> 4)]).toString();
               // A stats[1] of -1 shows texts[331].
               details[3] = new StringBuffer().append(Engine.texts[320]).append(": ").append(entry.stats[1] != -1 ? Engine.texts[132 + (entry.stats[1] >> 4)] : Engine.texts[331]).toString();
               details[4] = new StringBuffer().append(Engine.texts[317]).append(": ").append(entry.stats[11]).toString();
               details[5] = new StringBuffer().append(Engine.texts[321]).append(":").toString();
               details[6] = new StringBuffer().append("#").append(entry.stats[3]).toString();
               details[7] = new StringBuffer().append(Engine.texts[322]).append(":").toString();
               details[8] = new StringBuffer().append("#").append(entry.stats[4]).toString();
               details[9] = new StringBuffer().append(Engine.texts[324]).append(":").toString();
               details[10] = new StringBuffer().append("#").append(entry.stats[7]).toString();
               details[11] = new StringBuffer().append(Engine.texts[325]).append(":").toString();
               details[12] = new StringBuffer().append("#").append(entry.stats[8]).toString();
               details[13] = new StringBuffer().append(Engine.texts[326]).append(":").toString();
               details[14] = new StringBuffer().append("#").append(entry.stats[6]).toString();
               details[15] = new StringBuffer().append(Engine.texts[151]).append(":").toString();
               details[16] = new StringBuffer().append("#").append(entry.stats[5]).toString();
               // The list height is what is left of the board after the boxHeight box, one font
               // line and 3 pixels.
               this.setupList(0, null, null, null, details, 96, this.boardHeight - this.boxHeight - 1 - Engine2.fontHeights[0] - 2, -1, 0);
               break;
            }
            case 8: {
               // The chosen squad must hold at least 16 entries; only the first 16 are listed.
               MenuEntry[] squad = this.homeKey == this.activeTeam ? this.awayLineup : this.homeLineup;
               String[][] rows = new String[16][2];

               for(int row = 0; row < 16; ++row) {
                  rows[row][0] = squad[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.texts[132 + (squad[row].stats[0] >> 4)]).toString();
               }

               this.setupList(2, null, rows, null, null, boxSizes[16], boxSizes[17], -1, this.selectedPlayerIndex);
               this.softKeyMask = 1;
               break;
            }
            case 9: {
               int score = this.computeScore();
               // Scores -99, 12, 11 and 10 map to messages 316, 314, 313 and 312; any other score
               // gets 315.
               int messageId = score == -99 ? 316 : (score == 12 ? 314 : (score == 11 ? 313 : (score == 10 ? 312 : 315)));
               this.setupList(1, null, null, Engine.texts[messageId], null, -1, boxSizes[1], 0, 0);
               this.softKeyMask = 2;
               break;
            }
            case 10: {
               StringBuffer title;
               (title = new StringBuffer()).append(Engine.texts[338]);
               title.append(' ');
               title.append(Engine.texts[77]);
               // nextFixture indexes a fixture in fixtures (four shorts each), whose entries 2 and 3
               // are the two teams.
               String[] teams = new String[]{this.labelAt(this.fixtures[(this.nextFixture << 2) + 2]), " - ", this.labelAt(this.fixtures[(this.nextFixture << 2) + 3])};
               title.toString();
               this.setCenteredBox(teams, 126);
               // The vertical position is 80 plus half of boxHeight.
               this.openPopup(new String[]{Engine.texts[399]}, 200, 200, 80 + (this.boxHeight >> 1), 1);
               break;
            }
            case 11:
               // The middle line shows lastHomeGoals and lastAwayGoals as the score, e.g. "2 - 1".
               this.setCenteredBox(new String[]{this.labelAt(this.fixtures[(this.nextFixture << 2) + 2]), new StringBuffer().append(this.lastHomeGoals).append(" - ").append(this.lastAwayGoals).toString(), this.labelAt(this.fixtures[(this.nextFixture << 2) + 3])}, 126);
               this.savedState = this.softKeyMask;
               this.softKeyMask = 3;
               break;
            case 12: {
               String[] homeLines = this.matchEvents[0];
               String[] awayLines = this.matchEvents[1];
               int lineCount = Math.max(homeLines != null ? homeLines.length : 0, awayLines != null ? awayLines.length : 0);
               String[][] rows;
               // With no commentary, a single blank row keeps the table non-empty; otherwise the
               // shorter side is padded with " ".
               if (lineCount == 0) {
                  (rows = new String[1][2])[0][0] = " ";
                  rows[0][1] = " ";
               } else {
                  rows = new String[lineCount][2];

                  for(int row = 0; row < rows.length; ++row) {
                     if (homeLines != null && row < homeLines.length) {
                        rows[row][0] = homeLines[row];
                     } else {
                        rows[row][0] = " ";
                     }

                     if (awayLines != null && row < awayLines.length) {
                        rows[row][1] = awayLines[row];
                     } else {
                        rows[row][1] = " ";
                     }
                  }
               }

               this.showsMatchEvents = true;
               this.setupList(2, new String[]{new StringBuffer().append(this.abbreviate(this.homeName)).append(" ").append(this.lastHomeGoals).toString(), new StringBuffer().append(this.lastAwayGoals).append(" ").append(this.abbreviate(this.awayName)).toString()}, rows, null, null, 120, this.boardHeight / 5 << 2, 0, 0);
               this.savedState = this.softKeyMask;
               this.softKeyMask = 1;
               break;
            }
            case 13: {
               String[] lines = new String[7];

               for(int line = 0; line < 7; ++line) {
                  lines[line] = Engine.texts[line + 371];
               }

               String title = new StringBuffer().append(this.homeName).append(" - ").append(this.awayName).toString();
               // Division binds before the shift, so this is (boardHeight / 5) * 4; a boardHeight of
               // 160 gives 128.
               int availableHeight = this.boardHeight / 5 << 2;
               this.caption = title;
               this.captionLines = lines;
               this.captionValues = this.matchStats;
               this.bodyWidth = 120;
               this.textLineHeight = Engine2.fontHeights[0] + 2;
               this.doubleLineHeight = this.textLineHeight << 1;
               this.firstVisible = 0;
               // caption was just set to a non-null title, so the title row is always reserved
               // here.
               if (this.caption != null) {
                  availableHeight -= Engine2.fontHeights[2] + 3;
                  this.initTitleScroll(this.caption, this.bodyWidth - 2 - (this.padX << 1));
               }

               // Only whole line pairs count. With availableHeight 113 and doubleLineHeight 24 the
               // window holds 4 of the 7 lines, so scrollPositions = 7 - 4 + 1 = 4 scroll positions.
               // When the window covers all lines exactly, scrollPositions becomes 1.
               this.scrollWindow = availableHeight / this.doubleLineHeight;
               if (this.scrollWindow > this.captionLines.length) {
                  this.scrollWindow = this.captionLines.length;
                  this.scrollPositions = 1;
               } else {
                  this.scrollPositions = this.captionLines.length - this.scrollWindow;
                  ++this.scrollPositions;
               }

               this.bodyHeight = this.scrollWindow * this.doubleLineHeight + (this.padY << 1) + 2;
               this.scrollTrackHeight = this.bodyHeight - (this.padY << 1);
               // This value is scaled by 64. With scrollTrackHeight 96 and scrollPositions 4 it is 1536,
               // which is 24 in whole units.
               this.scrollThumbSize = (this.scrollTrackHeight << 6) / this.scrollPositions;
               if (this.caption != null) {
                  this.bodyHeight += Engine2.fontHeights[2] + 3;
               }

               this.softKeyMask = 1;
               break;
            }
            case 14: {
               String[] headers = new String[]{Engine.texts[28], Engine.texts[339]};
               int[] kinds = new int[]{2, 4};
               // Only the low 16 bits of price are used, read unsigned.
               int[] values = new int[]{0, this.candidates[this.selectedPlayerIndex].price & 0xffff};
               int[] limits = new int[]{-1, -1, -1, -1};
               String name = this.candidates[this.selectedPlayerIndex].name;

               // shorten the name until it fits
               while(Engine2.textWidth(0, name) > 122) {
                  // Each pass drops three characters and appends "..", so the name shrinks by one
                  // character per pass until it fits 122 pixels.
                  name = new StringBuffer().append(name.substring(0, name.length() - 3)).append("..").toString();
               }

               this.setItems(headers, kinds, values, limits, new String[][]{new String[]{name}, null}, 122, 106);
               break;
            }
            case 15:
               // busy and loading are raised and the engine refreshed before the cards are
               // read; busy drops again once finishLoading has run.
               this.busy = true;
               loading = true;
               Engine.repaintNow();
               if (this.pickerContext == 10) {
                  this.candidates = new MenuEntry[]{this.ownSquad[this.selectedPlayerIndex]};
               } else {
                  // Entry 1 of the active slot's event record selects which card list is read.
                  this.candidates = this.readPlayers(-1, -1, -1, -1, -1, -1, this.eventData[this.messages[(this.openMessage << 2) + 2] * 5 + 1], false);
               }

               this.setItems(new String[]{Engine.texts[28], Engine.texts[339]}, new int[]{2, 4}, new int[]{0, weeklyWage(this.candidates[0])}, new int[]{-1, -1, -1, -1}, new String[][]{new String[]{this.candidates[0].name}, null}, 96, 106);
               finishLoading();
               this.busy = false;
               break;
            case 16: {
               String[] header;
               (header = new String[3])[0] = "@";
               header[1] = Engine.texts[168];
               header[2] = Engine.texts[169];
               String[][] rows = new String[this.messageCount][3];
               this.cellColorIndex = new byte[this.messageCount];
               // Rows run newest slot first: slot last lands in row 0 and slot 0 in the last row.
               int last = this.messageCount - 1;
               Calendar date = Calendar.getInstance();

               for(int slot = last; slot >= 0; --slot) {
                  int base = slot << 2;
                  int row = last - slot;
                  // Each slot has one bit of unreadMask. Java masks int shift counts to five
                  // bits, so only 32 slots can have distinct bits.
                  rows[row][0] = (this.unreadMask & 1 << slot) == 1 << slot ? "@" : " ";
                  rows[row][1] = labelForKey(this.messages[base] & 0xffff);
                  // messages entry 1 is a day number, shown as the current date moved by that day
                  // minus careerDay. Day 18 with careerDay 15 is 3 days on.
                  date.setTime(new Date(this.calendar.getTime().getTime() + (this.messages[base + 1] - this.careerDay) * 86400000L));
                  rows[row][2] = new StringBuffer().append(date.get(5)).append(" ").append(date.get(2) + 1).append(" ").append(date.get(1)).toString();
                  if ((this.unreadMask & 1 << slot) == 1 << slot) {
                     // Colors apply only to active slots and depend on the key range. Keys 188–197
                     // get 0; 198–204 and 207–209 get 1; 210–216, 218–220, 345 and 398 get 2;
                     // other keys get none.
                     switch(this.messages[base] & 0xffff) {
                        case 188:
                        case 189:
                        case 190:
                        case 191:
                        case 192:
                        case 193:
                        case 194:
                        case 195:
                        case 196:
                        case 197:
                           this.cellColorIndex[row] = 0;
                           break;
                        case 198:
                        case 199:
                        case 200:
                        case 201:
                        case 202:
                        case 203:
                        case 204:
                        case 207:
                        case 208:
                        case 209:
                           this.cellColorIndex[row] = 1;
                           break;
                        case 210:
                        case 211:
                        case 212:
                        case 213:
                        case 214:
                        case 215:
                        case 216:
                        case 218:
                        case 219:
                        case 220:
                        case 345:
                        case 398:
                           this.cellColorIndex[row] = 2;
                           break;
                        default:
                           this.cellColorIndex[row] = -1;
                     }
                  } else {
                     this.cellColorIndex[row] = -1;
                  }
               }

               // This selects the active slot's row in the reversed order, or row 0 when none is
               // active; openMessage is cleared right after.
               this.setupList(2, header, rows, null, null, 118, boxSizes[15], 0, this.openMessage < 0 ? 0 : last - this.openMessage);
               this.openMessage = -1;
               this.softKeyMask = 3;
               break;
            }
            case 17: {
               int argCount = 0;

               for(int arg = 0; arg < 4; ++arg) {
                  // Only the first argCount labels are copied, so a slot's non-null labels must
                  // sit at the front of its four entries. A null followed by a label would drop
                  // that label and pass the null instead.
                  if (this.messageArgs[(this.openMessage << 2) + arg] != null) {
                     ++argCount;
                  }
               }

               String[] args = null;
               if (argCount != 0) {
                  args = new String[argCount];
                  System.arraycopy(this.messageArgs, this.openMessage << 2, args, 0, argCount);
               }

               int key = this.messages[this.openMessage << 2] & 0xffff;
               // The low 16 bits are the string key and the bits above them the category; the
               // shift is signed.
               int category = this.messages[this.openMessage << 2] >> 16;
               String message;
               if (argCount > 0) {
                  message = Engine.formatText(key, args);
               } else {
                  message = Engine.texts[key];
               }

               this.setupList(1, new String[]{labelForKey(key)}, null, message, null, -1, boxSizes[1], 0, 0);
               // These keys save softKeyMask and force softKeyMask 1.
               if (key == 185 || key == 198 || key == 216) {
                  this.savedState = this.softKeyMask;
                  this.softKeyMask = 1;
               }

               // Categories 1 and 4 and key 210 defer softKeyMask 1 through actionKeyMode; everything
               // else saves softKeyMask and switches now, unless the keys above already did.
               if (category == 4 || category == 1 || key == 210) {
                  this.actionKeyMode = 1;
               } else if (key != 185 && key != 198 && key != 216) {
                  this.savedState = this.softKeyMask;
                  this.softKeyMask = 1;
               }
               break;
            }
            case 18: {
               String[] header;
               (header = new String[9])[0] = " ";
               header[1] = " ";
               header[2] = Engine.texts[161];
               header[3] = Engine.texts[162];
               header[4] = Engine.texts[163];
               header[5] = Engine.texts[164];
               header[6] = Engine.texts[165];
               header[7] = Engine.texts[166];
               header[8] = Engine.texts[167];
               String[][] rows = new String[this.teamNames[this.leagueIndex].length][9];
               this.cellColorIndex = new byte[this.teamNames[this.leagueIndex].length];

               // each table row takes 8 bytes: team, then 7 numeric columns
               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = new StringBuffer().append(row + 1).append("").toString();
                  // The first byte of the 8-byte row is a team id; subtracting leagueOffset turns it
                  // into an index into this league's teamNames.
                  rows[row][1] = this.teamNames[this.leagueIndex][this.leagueTable[row << 3] - this.leagueOffset];

                  for(int column = 1; column < 8; ++column) {
                     String cell;
                     // Single-digit values get a leading space so the columns line up; negative
                     // bytes print with their sign.
                     if ((cell = new String(new StringBuffer().append(this.leagueTable[(row << 3) + column]).append("").toString())).length() < 2) {
                        cell = new StringBuffer().append(" ").append(cell).toString();
                     }

                     rows[row][column + 1] = cell;
                  }

                  // tableZones packs two counts. A high nibble n colors rows 0..n-1 with 0 and rows
                  // n..2n-1 with 1, and a low nibble m colors the last m rows with 2. With 0x23,
                  // rows 0–1 get 0, rows 2–3 get 1 and the last three rows get 2. tableZones is a
                  // byte, so a high nibble of 8 or more shifts to a negative count.
                  if (row < this.tableZones >> 4) {
                     this.cellColorIndex[row] = 0;
                  } else if (row < this.tableZones >> 4 << 1) {
                     this.cellColorIndex[row] = 1;
                  } else if (row > this.cellColorIndex.length - 1 - (this.tableZones & 15)) {
                     this.cellColorIndex[row] = 2;
                  } else {
                     this.cellColorIndex[row] = -1;
                  }
               }

               this.setupList(2, header, rows, null, null, 100, boxSizes[15], 0, 0);
               this.softKeyMask = 1;
               break;
            }
            case 19: {
               String[][] rows;
               (rows = new String[5][2])[0][0] = Engine.texts[239];
               rows[0][1] = this.formatMoney(this.budget, 1000);
               rows[1][0] = Engine.texts[240];
               rows[1][1] = this.monthlyGate == 0 ? Engine.texts[331] : this.formatMoney(this.monthlyGate, 1000);
               rows[2][0] = Engine.texts[241];
               rows[2][1] = this.monthlyWages == 0 ? Engine.texts[331] : this.formatMoney(this.monthlyWages, 1000);
               rows[3][0] = Engine.texts[242];
               rows[3][1] = this.formatMoney(this.monthlyTransferIncome, 1000);
               rows[4][0] = Engine.texts[243];
               rows[4][1] = this.formatMoney(this.monthlyTransfers, 1000);
               this.cellColorIndex = new byte[5];
               this.cellColorIndex[0] = -1;
               this.cellColorIndex[1] = 0;
               this.cellColorIndex[2] = 2;
               this.cellColorIndex[3] = 0;
               this.cellColorIndex[4] = 2;
               this.setupList(2, new String[]{Engine.texts[238], " "}, rows, null, null, 100, this.boardHeight / 5 << 2, 0, 0);
               this.softKeyMask = 1;
               break;
            }
            case 20: {
               StringBuffer text;
               (text = new StringBuffer()).append(this.playerName);
               text.append('\n');
               text.append(Engine.texts[246]);
               text.append('\n');
               text.append(this.labelAt(this.activeTeam));
               text.append('\n');
               text.append(Engine.texts[378]);
               text.append('\n');
               text.append(Engine.formatText(379, new String[]{Engine.texts[338]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.titlesWon));
               text.append('\n');
               text.append(Engine.formatText(379, new String[]{Engine.texts[336]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.cupsWon));
               text.append('\n');
               text.append(Engine.formatText(379, new String[]{Engine.texts[337]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.shieldsWon));
               text.append('\n');
               this.setupList(1, null, null, text.toString(), null, -1, boxSizes[1], -1, 0);
               this.savedState = this.softKeyMask;
               this.softKeyMask = 1;
               break;
            }
            case 21: {
               int columns = 3;

               for(int card = 0; card < this.cardFlags.length; ++card) {
                  // Bits 10–11 of a card's flags select the "#S" marker, and bits 12–14 are tested
                  // for "#Y". The fourth column exists only when some card carries a marker.
                  if ((this.cardFlags[card] >> 10 & 3) != 0 || (this.cardFlags[card] >> 12 & 7) == 4) {
                     columns = 4;
                     break;
                  }
               }

               // The low four bits of ownTactic pick the record. It must hold at least 11 bytes,
               // since rows 0–10 read it.
               byte[] record = this.readRecord(this.ownTactic & 15);
               String[][] rows = new String[this.squadSize][columns];
               this.cellColorIndex = new byte[this.squadSize];

               for(int row = 0; row < this.squadSize; ++row) {
                  rows[row][0] = this.ownSquad[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.texts[132 + (this.ownSquad[row].stats[0] >> 4)]).toString();
                  rows[row][2] = new StringBuffer().append(this.ownSquad[row].getRating()).append("").toString();
                  if (columns == 4) {
                     if ((this.cardFlags[row] >> 10 & 3) != 0) {
                        rows[row][3] = "#S";
                     } else if ((this.cardFlags[row] >> 12 & 7) == 4) {
                        rows[row][3] = "#Y";
                     } else {
                        rows[row][3] = " ";
                     }
                  }

                  // Rows 0–10 take 3 plus the high nibble of their record byte, rows 11–15 take
                  // color 7, and rows from 16 on take none.
                  if (row > 15) {
                     this.cellColorIndex[row] = -1;
                  } else if (row > 10) {
                     this.cellColorIndex[row] = 7;
                  } else {
                     this.cellColorIndex[row] = (byte)(3 + (record[row] >> 4));
                  }
               }

               this.setupList(2, null, rows, null, null, boxSizes[16], boxSizes[17], -1, this.selectedPlayerIndex);
               break;
            }
            case 22:
               this.setupTacticsPicker(this.ownTactic);
               break;
            case 23:
               this.setupDesignationPicker();
               break;
            case 24: {
               String[][] rows = new String[this.squadSize][2];

               for(int row = 0; row < this.squadSize; ++row) {
                  rows[row][0] = this.ownSquad[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.texts[132 + (this.ownSquad[row].stats[0] >> 4)]).toString();
               }

               this.setupList(2, null, rows, null, null, boxSizes[2], boxSizes[3], -1, 0);
               break;
            }
            case 25: {
               String[] names = namesOf(this.candidates, this.candidates.length);
               String[] roles = positionLabelsOf(this.candidates, this.candidates.length);
               String[][] rows = new String[names.length][3];

               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = names[row];
                  rows[row][1] = new StringBuffer().append("%").append(roles[row]).toString();
                  rows[row][2] = new StringBuffer().append(this.candidates[row].getRating()).append("").toString();
               }

               this.setupList(2, null, rows, null, null, boxSizes[2], boxSizes[3], -1, this.selectedPlayerIndex);
               break;
            }
            case 26: {
               // A browsedTeam of 0 means the team's own table. Otherwise its bits from 16 up pick
               // the table and its low 8 bits the initial selection.
               int table = this.browsedTeam == 0 ? this.leagueIndex : this.browsedTeam >> 16;
               this.setupList(0, this.leagueNames, null, null, this.teamNames[table], boxSizes[2], boxSizes[3], table, this.browsedTeam & 255);
               if (this.leagueSelection == this.leagueIndex) {
                  for(int entry = 0; entry < teamData[this.leagueSelection].length; ++entry) {
                     // teamData stores four ints per entry, team id first; highlightedRow becomes the
                     // entry number of the active team.
                     if (this.activeTeam == teamData[this.leagueSelection][entry << 2]) {
                        this.highlightedRow = (byte)entry;
                        break;
                     }
                  }
               }
               break;
            }
            case 27: {
               String[][] rows = new String[this.squadSize][2];

               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = this.ownSquad[row].name;
                  rows[row][1] = this.transferStates[this.ownSquad[row].slot << 2] != 0 ? Engine.texts[125] : " ";
               }

               // Row 0 is forced to the texts[125] marker for the setupList call and restored
               // from transferStates right after it, so these three statements must stay in this
               // order.
               rows[0][1] = Engine.texts[125];
               this.setupList(2, null, rows, null, null, boxSizes[14], boxSizes[15], -1, 0);
               rows[0][1] = this.transferStates[this.ownSquad[0].slot << 2] != 0 ? Engine.texts[125] : " ";
            }
         }

         // the layout spec holds rows separated by 'r'; each letter is a box, 'c' marks spacing
         int rowStart = this.layoutSpec.indexOf(114);
         int rowEnd;
         if ((rowEnd = this.layoutSpec.indexOf(114, rowStart + 1)) < 0) {
            rowEnd = this.layoutSpec.length();
         }

         int totalHeight = 0;
         // There is one width per layout row, so a spec may hold at most three rows.
         this.layoutRowWidths = new int[3];
         int rowIndex = 0;
         String[] spare = new String[2];

         while(true) {
            this.layoutRowWidths[rowIndex] = 0;
            String row = this.layoutSpec.substring(rowStart + 1, rowEnd);
            int gaps = 0;

            // Counts the 'c' spacers in this row.
            for(int gap = row.indexOf(99); gap != -1; gap = row.indexOf(99, gap + 1)) {
               ++gaps;
            }

            char[] boxes = row.toCharArray();
            int rowHeight = 0;

            for(int box = 0; box < boxes.length; ++box) {
               int height;
               int width = height = 0;
               // Letters not listed here, including 'c', add no width or height.
               switch(boxes[box]) {
                  case 'A':
                  case 'B':
                  case 'H':
                  case 'J':
                  case 'T':
                  case 'Y':
                  case 'Z':
                     width = this.listPanelWidth;
                     height = this.listPanelHeight;
                     break;
                  case 'D':
                     width = boxSizes[6];
                     height = boxSizes[7];
                     break;
                  case 'E':
                     width = boxSizes[8];
                     height = boxSizes[9];
                     break;
                  case 'F':
                     width = boxSizes[10];
                     height = boxSizes[11];
                     break;
                  case 'G':
                  case 'P':
                     width = this.pickerWidth;
                     height = this.pickerHeight;
                     break;
                  case 'I':
                     width = this.listPanelWidth;
                     height = this.listPanelHeight;
                     break;
                  case 'K':
                     width = boxSizes[20];
                     height = boxSizes[21];
                     break;
                  case 'L':
                     width = boxSizes[22];
                     height = boxSizes[23];
                     break;
                  case 'O':
                     width = this.boxWidth;
                     height = this.boxHeight;
                     break;
                  case 'Q':
                     width = this.bodyWidth;
                     height = this.bodyHeight;
               }

               if (height > rowHeight) {
                  rowHeight = height;
               }

               this.layoutRowWidths[rowIndex] += width;
            }

            if (gaps > 1) {
               // With more than one spacer, the row width grows by a share of the 128-pixel line.
               // A row 100 wide with 2 spacers adds (128 - 100) / 3 = 9.
               this.layoutRowWidths[rowIndex] += (128 - this.layoutRowWidths[rowIndex]) / (gaps + 1);
            }

            totalHeight += rowHeight;
            ++rowIndex;
            // Stops after the row that reaches the end of the spec.
            if (rowEnd == this.layoutSpec.length()) {
               break;
            }

            rowStart = rowEnd;
            if ((rowEnd = this.layoutSpec.indexOf(114, rowStart + 1)) == -1) {
               rowEnd = this.layoutSpec.length();
            }
         }

         if (spare[0] == null && spare[1] != null) {
            spare[0] = spare[1];
         }

         // Compact layout reserves a font line plus one pixel and shifts everything down by
         // headerHeight, except on screens 0, 10 and 11.
         if (this.compact && this.currentScreen != 0 && this.currentScreen != 10 && this.currentScreen != 11) {
            this.layoutRowGap = (this.boardHeight - totalHeight - Engine2.fontHeights[0] - 1) / (rowIndex + 1);
            // The shift binds after the subtractions, so this halves boardHeight minus the font
            // height minus 1.
            this.layoutTop = (this.boardHeight - Engine2.fontHeights[0] - 1 >> 1) - (totalHeight >> 1) - this.layoutRowGap * (rowIndex - 1);
            this.layoutTop += headerHeight;
         } else {
            this.layoutRowGap = (this.boardHeight - totalHeight) / (rowIndex + 1);
            // The vertical gap is shared evenly. boardHeight 160, totalHeight 100 and 2 rows give
            // layoutRowGap 20 and layoutTop 80 - 50 - 20 = 10.
            this.layoutTop = (this.boardHeight >> 1) - (totalHeight >> 1) - this.layoutRowGap * (rowIndex - 1);
         }

         int titleKey = -1;
         switch(this.currentScreen) {
            case 0:
               titleKey = 287;
               this.helpTitleId = 288;
               break;
            case 16:
               titleKey = 289;
               this.helpTitleId = 54;
               break;
            case 18:
               titleKey = 291;
               this.helpTitleId = 56;
               break;
            case 19:
               titleKey = 293;
               this.helpTitleId = 57;
               break;
            case 20:
               titleKey = 294;
               this.helpTitleId = 58;
               break;
            case 21:
               titleKey = 295;
               this.helpTitleId = 60;
               break;
            case 22:
               titleKey = 296;
               this.helpTitleId = 62;
               break;
            case 23:
               titleKey = 297;
               this.helpTitleId = 63;
               break;
            case 24:
               titleKey = 299;
               this.helpTitleId = 64;
               break;
            case 26:
               titleKey = 304;
               this.helpTitleId = 69;
               break;
            case 27:
               titleKey = 305;
               this.helpTitleId = 70;
               break;
            default:
               this.helpTitleId = -1;
         }

         // Title string key, or -1 for screens without a title.
         this.helpTextId = titleKey;
         // Only a zero bannerProgress is set to 150; a value already set is kept.
         if (this.bannerProgress == 0) {
            this.bannerProgress = 150;
         }

         // Redraws only when the engine has flagged one.
         if (Engine.forceRepaint) {
            Engine.clearRepaint();
         }
      }

   }


	private void setupDesignationPicker() {
		String names[] = { Engine.texts[365], Engine.formatText(366, new String[] { Engine.texts[369] }),
				Engine.formatText(366, new String[] { Engine.texts[370] }),
				Engine.formatText(367, new String[] { Engine.texts[369] }),
				Engine.formatText(367, new String[] { Engine.texts[370] }), Engine.texts[368] };

		int kinds[] = new int[6];
		int initialValues[] = new int[6];

		int limits[] = new int[12];

		for (int i = 0; i < kinds.length; i++) {
			kinds[i] = 5;
			initialValues[i] = designatedPlayers[i];

			// limits holds two entries per item, at 2i and 2i+1.
			limits[i << 1] = -1;
			limits[(i << 1) + 1] = squadSize;
		}

		setItems(names, kinds, initialValues, limits, null, boxSizes[12], boxSizes[13]);

		// Keep the prior softKeyMask before forcing softKeyMask 1.
		savedState = softKeyMask;
		softKeyMask = 1;
	}

	private void setupTacticsPicker(int bits) {
		String names[] = { Engine.texts[353], Engine.texts[145], Engine.texts[146], Engine.texts[147],
				Engine.texts[325], Engine.texts[148], Engine.texts[149] };

		int kinds[] = { 0, 1, 1, 1, 1, 1, 1 };
		// Each 4-bit nibble of bits is one item's initial value, lowest nibble first; 0x321 gives 1, 2,
		// 3 and zeros after. Only bits 0 to 27 are read.
		int initialValues[] = { bits & 0x0f, (bits >> 4) & 0x0f, (bits >> 8) & 0x0f, (bits >> 12) & 0x0f, (bits >> 16) & 0x0f,
				(bits >> 20) & 0x0f, (bits >> 24) & 0x0f };

		// Two entries per item: -1, -1 for the first, then 0, 10 for each of the other six.
		int limits[] = { -1, -1, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10 };

		String subNames[] = new String[9];
		for (int i = 0; i < subNames.length; i++)
			subNames[i] = Engine.texts[i + 136];

		String multiNames[][] = new String[7][];
		multiNames[0] = subNames;

		setItems(names, kinds, initialValues, limits, multiNames, boxSizes[20], boxSizes[21]);

		softKeyMask = 1;
	}

	private static String[] namesOf(MenuEntry[] entries, int count) {
		String names[] = new String[count];
		for (int i = 0; i < names.length; i++)
			names[i] = entries[i].name;
		return names;
	}

	private static String[] positionLabelsOf(MenuEntry[] entries, int count) {
		String names[] = new String[count];
		// The high bits of stats[0] pick a string from index 132 on.
		for (int i = 0; i < names.length; i++)
			names[i] = Engine.texts[132 + (entries[i].stats[0] >> 4)];
		return names;
	}

	private void drawBackground(Graphics g) {
		Engine2.setColor(g, 0x000000);
		g.fillRect(0, headerHeight, 128, boardHeight);

		// With headerHeight 12 each of the three top bands is 4 pixels tall.
		int bandH = headerHeight / 3;
		for (int i = 0; i < 3; i++) {
			int y = bandH * i;
			Engine2.setColor(g, Engine.blendColor(0xa7bbc3, 0xffffff, i, 8 >> 1));
			g.fillRect(0, y, 128, bandH);

			if (!compact || careerState == 0 || careerState == 0xb || careerState == 0xc) {
				// Bottom bands sit at y 152, 144 and 136.
				y = 160 - (i << 3) - 8;
				g.fillRect(0, y, 128, 8);
			}
		}

		if (unreadMask != 0) {
			// pulsing frame brightness, rising then falling over 16 steps
			int pulseStep = (Engine.ticks >> 1) & (0xf);
			// Values 8 to 15 fold back to 7 down to 0, so pulseStep never exceeds the step count 7 given
			// to blend; tick 20 gives 10, drawn as 5.
			if (pulseStep >= (0xf >> 1) + 1)
				pulseStep = 0xf - pulseStep;

			Engine2.setColor(g, Engine.blendColor(0x000000, 0xba9a00, pulseStep, 0xf >> 1));
			final int m = 3;
			int x = 128 - messageIcon.width - m - 2;
			int y = headerHeight - messageIcon.height - 2;
			messageIcon.draw(g, x, y);
			g.drawRect(x, y, messageIcon.width - 1, messageIcon.height - 1);
		}

		String detail = null;
		String title = null;

		int offX = 0;
		int offY = 135;

		if (mainMenu != null) {
			int titleIdx;
			int iconIndex;

			int iconHeight = menuIconSprites[0].height;

			int iconX = 3;

			// Centres the menu icon sprite in the title strip: (12 - iconHeight) / 2.
			int iconY = (headerHeight - iconHeight) >> 1;

			if (activeList == preMatchMenu || activeList == postMatchMenu) {
				titleIdx = (activeList == preMatchMenu) ? 77 : 332;
				iconIndex = 6;
				title = Engine.texts[titleIdx];
				// Entries come in triples; subIndex picks the triple and its first value is a
				// string index.
				detail = Engine.texts[activeList[subIndex * 3]];
			} else {
				Engine2.setColor(g, colors[mainIndex]);
				g.fillRect(iconX - 1, iconY, 1, iconHeight);
				g.fillRect(iconX, iconY - 1, menuIconSprites[0].width, iconHeight + 2);
				g.fillRect(iconX + menuIconSprites[0].width, iconY, 1, iconHeight);

				// mainMenu holds three values per entry: title string, then menuIconSprites
				// index.
				titleIdx = mainMenu[(mainIndex * 3) + 0];
				iconIndex = mainMenu[(mainIndex * 3) + 1];
				title = Engine.texts[titleIdx];

				if (activeList != mainMenu && !newCareerSetup && mainIndex < subMenus.length
						&& subMenus[mainIndex] != null) {
					detail = Engine.texts[subMenus[mainIndex][subIndex * 3]];
				}
			}

			// Other currentScreen values move the detail text from y 135 to 159.
			if ((currentScreen != 0) && (currentScreen != 11) && (currentScreen != 10)) {
				offY += 24;
			}

			// An iconIndex of -1 means no sprite is drawn.
			if (iconIndex > -1)
				menuIconSprites[iconIndex].draw(g, iconX, iconY);

			offX = iconX + menuIconSprites[0].width;
		} else {
			if (currentScreen == 5) {
				title = Engine.texts[85];
			} else if (currentScreen == 1) {
				title = Engine.texts[86];
			} else if (currentScreen == 3) {
				title = Engine.texts[88];
			}
		}

		if (title != null)
			Engine2.drawText(1, g, title, offX + (3), (2), Graphics.TOP | Graphics.LEFT);
		if (detail != null)
			Engine2.drawText(0, g, detail, 0x80 >> 1, offY, Graphics.BOTTOM | Graphics.HCENTER);
	}

   /**
    * Walks the layout string row by row. Each letter draws one element at the running x and moves
    * x right by that element's width. After a row, y moves down by its tallest element plus
    * layoutRowGap. Letters not handled below move nothing. Text before the first 'r' is skipped; with no
    * 'r' the whole string is one row. Nothing is painted while busy is set.
    */
   private void paintRows(Graphics graphics, int x, int y) {
      if(this.busy) {
         return;
      }

      // rows of the layout are separated by 'r'; each 'c' in a row marks one column
      int start = this.layoutSpec.indexOf(114);
      int end;
      if((end = this.layoutSpec.indexOf(114, start + 1)) < 0) {
         end = this.layoutSpec.length();
      }

      int rowY = this.layoutTop;
      int rowIdx = 0;

      while(true) {
         String rowText = this.layoutSpec.substring(start + 1, end);
         int segments = 0;

         for(int pos = rowText.indexOf(99); pos > -1; pos = rowText.indexOf(99, pos + 1)) {
            ++segments;
         }

         char[] chars = rowText.toCharArray();
         // Each row is centred on a 128-pixel-wide area: a row listed as 100 pixels wide starts at
         // 64 - 50 = 14.
         int colX = 64 - (this.layoutRowWidths[rowIdx] >> 1);
         int maxH = 0;
         int elementHeight = 0;

         for(int k = 0; k < chars.length; ++k) {
            char ch = chars[k];
            // elementWidth is the element's horizontal advance and elementHeight its height. elementHeight is not reset per letter,
            // which does no harm because only the maximum is kept.
            int elementWidth = 0;
            switch(ch) {
            case 65:
               elementWidth = this.listPanelWidth;
               elementHeight = this.listPanelHeight;
               paintList(1, graphics, colX, rowY);
               break;
            case 66:
            case 84:
            case 89:
            case 90:
               elementWidth = this.listPanelWidth;
               elementHeight = this.listPanelHeight;
               paintList(0, graphics, colX, rowY);
               break;
            case 70:
               elementWidth = boxSizes[10];
               elementHeight = boxSizes[11];
               paintList(0, graphics, colX, rowY);
               break;
            case 71:
            case 80:
               elementWidth = this.pickerWidth;
               elementHeight = this.pickerHeight;
               drawList(graphics, colX, rowY);
               break;
            case 72:
            case 73:
               {
                  elementWidth = this.listPanelWidth;
                  elementHeight = this.listPanelHeight;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  int areaW = this.listPanelWidth;
                  int areaH = listPanelHeight;
                  int innerW = areaW - 2 - (scrollbarSegment.width << 1);
                  // Each composite element saves the clip and restores it at the end. clipRect
                  // only narrows the clip, so without the restore later elements would be cut off.
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  if(curHeaders != null) {
                     if(curHeaders.length > 1) {
                        String[] labels = curHeaders;
                        int[] widths = cellWidths;
                        int yy = y2;
                        int padHalfX = padX >> 1;
                        int padHalfY = padY >> 1;
                        Engine2.setColor(g, 9085091);
                        g.fillRect(x2 + padHalfX, yy + padHalfY, areaW - (padHalfX << 1), areaH - (padHalfY << 1));
                        cornerSprites[0].draw(g, x2, yy);
                        cornerSprites[1].draw(g, x2 + areaW - padX, yy);
                        cornerSprites[2].draw(g, x2, yy + areaH - padY);
                        cornerSprites[3].draw(g, x2 + areaW - padX, yy + areaH - padY);
                        Engine2.setColor(g, 6187112);
                        g.fillRect(x2 + 2, yy, areaW - 4, 1);
                        g.fillRect(x2 + 2, yy + areaH - 1, areaW - 4, 1);
                        g.fillRect(x2, yy + 2, 1, areaH - 4);
                        g.fillRect(x2 + areaW - 1, yy + 2, 1, areaH - 4);
                        Engine2.setColor(g, 0);
                        g.fillRect(x2 + 1, yy + areaH, areaW - 2, 1);
                        if(labels != null) {
                           int headerClipX = g.getClipX();
                           int headerClipY = g.getClipY();
                           int headerClipWidth = g.getClipWidth();
                           int headerClipHeight = g.getClipHeight();
                           // Header labels are clipped inside the frame corners and shifted by
                           // hScroll so they move with their columns.
                           g.clipRect(x2 + padX + 1, yy + 2, areaW - (padX + 1 << 1), Engine2.fontHeights[0] + 3);
                           int labelX = padX + 3;

                           for(int li = 0; li < labels.length; ++li) {
                              Engine2.drawText(0, g, labels[li], x2 + hScroll + labelX, yy + 2, Graphics.TOP | Graphics.LEFT);
                              labelX += widths[li] + 6;
                           }

                           g.setClip(headerClipX, headerClipY, headerClipWidth, headerClipHeight);
                           yy += Engine2.fontHeights[2] + 3;
                        }

                        // vertical scroll bar
                        Engine2.setColor(g, 3684408);
                        g.fillRect(x2 + areaW - arrowSprites[0].width - 1, yy, 3, scrollTrackHeight);
                        Engine2.setColor(g, 0);
                        g.fillRect(x2 + areaW - arrowSprites[0].width, yy, 1, scrollTrackHeight);
                        // currentOffset and scrollThumbSize carry 6 fractional bits, so >> 6 gives
                        // pixels for the thumb's position and length.
                        int thumbY = yy + (currentOffset >> 6);
                        arrowSprites[0].draw(g, x2 + areaW - 2 - arrowSprites[0].width, thumbY);
                        int barY = thumbY + arrowSprites[0].height;

                        // The thumb body repeats border pieces between the two arrow caps until it
                        // spans scrollThumbSize >> 6 less both caps.
                        for(int seg = 0; seg < (scrollThumbSize >> 6) - (arrowSprites[0].height << 1); seg += scrollbarSegment.height) {
                           scrollbarSegment.draw(g, x2 + areaW - 2 - scrollbarSegment.width, barY);
                           barY += scrollbarSegment.height;
                        }

                        arrowSprites[1].draw(g, x2 + areaW - 2 - arrowSprites[1].width, barY);
                     } else {
                        drawPanel(g, x2, y2, areaW, areaH, curHeaders[0], true, false, -1, scrollTrackHeight, currentOffset, scrollThumbSize);
                     }

                     // The header band comes off the list area only when headers exist.
                     areaH -= Engine2.fontHeights[2] + 3;
                     y2 += Engine2.fontHeights[2] + 3;
                  } else {
                     drawPanel(g, x2, y2, areaW, areaH, null, true, false, -1, scrollTrackHeight, currentOffset, scrollThumbSize);
                  }

                  g.clipRect(x2, y2 + 3, areaW, areaH);
                  int rowOff = 0;
                  // While currentOffset lags targetOffset, rows are shifted by the scaled
                  // fraction. A ratio of 32 with itemGap 20 gives 32 * 20 >> 6 = 10 pixels.
                  if(targetOffset != currentOffset) {
                     int delta = targetOffset - currentOffset;
                     int ratio = Engine2.fixedDiv(delta, scrollThumbSize);
                     rowOff = ratio * itemGap >> 6;
                  }

                  int first = firstVisible;
                  // A downward shift would leave a gap at the top, so one extra row above
                  // firstVisible is drawn and everything moves up one row height.
                  if(rowOff > 0 && first > 0) {
                     --first;
                     rowOff -= tableRowHeight;
                  }

                  int listH = tableBodyHeight;
                  int listX = x2 + padX;
                  y2 += 2;
                  Engine2.setColor(g, 6187112);
                  g.drawRect(listX, y2 + 1, innerW, listH - 1);
                  g.clipRect(listX + 1, y2, innerW - 1, listH);
                  // On the last page, unless the list starts at row 0, rows are pushed down so the
                  // last row meets the bottom. With listH 100 and 4 visible rows of 22 the shift
                  // is 100 - 88 - 1 = 11.
                  if(firstVisible != 0 && firstVisible == listRows.length - visibleCount) {
                     rowOff += listH - visibleCount * tableRowHeight - 1;
                  }

                  int lineOff = rowOff;
                  // Grid lines sit one row height apart, starting from the scroll offset, and stop
                  // once past the list's bottom.
                  int maxRows = tableBodyHeight / (Engine2.fontHeights[0] + 2);

                  for(int r = 0; r < maxRows; ++r) {
                     Engine2.setColor(g, 6187112);
                     if((lineOff += tableRowHeight) > listH) {
                        break;
                     }

                     g.drawLine(listX + 1, y2 + lineOff + 1, listX + innerW, y2 + lineOff + 1);
                  }

                  for(int r = first; r < listRows.length; ++r) {
                     // A negative colour index leaves the row without a background.
                     if(cellColorIndex != null && cellColorIndex[r] > -1) {
                        Engine2.setColor(g, bgColors[cellColorIndex[r]]);
                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine2.fontHeights[0] + 4 - 3);
                     }

                     int style = 3;
                     // The row equal to swapIndex is always highlighted, in a brighter shade when
                     // it is also the cursor row. Highlighted rows use text style 0, all others
                     // style 3.
                     if(r == swapIndex) {
                        style = 0;
                        if(r == cursorIndex) {
                           Engine2.setColor(g, 14918687);
                        } else {
                           Engine2.setColor(g, 10975511);
                        }

                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine2.fontHeights[0] + 4 - 3);
                     } else if(!showsMatchEvents && r == cursorIndex) {
                        style = 0;
                        Engine2.setColor(g, 6187112);
                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine2.fontHeights[0] + 4 - 3);
                        // Records the bottom edge of the cursor row in screen pixels.
                        popupAnchor = y2 + rowOff + tableRowHeight;
                     }

                     int colOff = 0;

                     // Cell prefixes: with showsMatchEvents, the first two characters pick an icon. '#'
                     // draws only an icon chosen by the second character, '%' draws the rest on a
                     // coloured band and '@' draws the messageIcon sprite alone. Every cell string must
                     // be non-empty because charAt(0) is read.
                     for(int c = 0; c < listRows[r].length; ++c) {
                        int w = Engine2.textWidth(0, listRows[r][c]);
                        // A cell is skipped only when it lies wholly left of the view. colOff
                        // still advances, so later columns keep their place.
                        if(hScroll + colOff > -w) {
                           if(showsMatchEvents && listRows[r][c].length() > 2) {
                              // event cell: two-letter icon code followed by the text
                              String iconCode = listRows[r][c].substring(0, 2);
                              int icon = -1;
                              if(iconCode.equals("GS")) {
                                 icon = 2;
                              } else if(iconCode.equals("RC") || iconCode.equals("YR")) {
                                 icon = 0;
                              } else if(iconCode.equals("YC")) {
                                 icon = 1;
                              }

                              eventIconSprites[icon].draw(g, listX + 3 + hScroll + colOff, y2 + rowOff + 2 + (tableRowHeight - eventIconSprites[icon].height >> 1));
                              int textX = eventIconSprites[icon].width + 2;
                              Engine2.drawText(style, g, listRows[r][c].substring(2), textX + listX + 3 + hScroll + colOff, y2 + rowOff + 2, Graphics.TOP | Graphics.LEFT);
                           } else if(listRows[r][c].charAt(0) == 35) {
                              int icon = -1;
                              if(listRows[r][c].charAt(1) == 83) {
                                 icon = 3;
                              } else if(listRows[r][c].charAt(1) == 89) {
                                 icon = 1;
                              }

                              eventIconSprites[icon].draw(g, listX + 3 + hScroll + colOff, y2 + rowOff + 2 + (tableRowHeight - eventIconSprites[icon].height >> 1));
                           } else if(listRows[r][c].charAt(0) == 37) {
                              String label;
                              int idx;
                              // The label is matched against three texts for band colours 0 to 2;
                              // any other label gets colour 3. The band covers the column width
                              // plus the 6-pixel gap.
                              if((label = listRows[r][c].substring(1)).equals(Engine.texts[132])) {
                                 idx = 0;
                              } else if(label.equals(Engine.texts[133])) {
                                 idx = 1;
                              } else if(label.equals(Engine.texts[134])) {
                                 idx = 2;
                              } else {
                                 idx = 3;
                              }

                              Engine2.setColor(g, highlightColors[idx]);
                              g.fillRect(listX + hScroll + colOff, y2 + rowOff + 2, cellWidths[c] + 6, tableRowHeight - 1);
                              Engine2.drawText(style, g, label, listX + 3 + hScroll + colOff, y2 + rowOff + 2, Graphics.TOP | Graphics.LEFT);
                           } else if(listRows[r][c].charAt(0) == 64) {
                              messageIcon.draw(g, listX + 3 + hScroll + colOff, y2 + rowOff + 2 + (tableRowHeight - messageIcon.height + 2 >> 1));
                           } else {
                              Engine2.drawText(style, g, listRows[r][c], listX + 3 + hScroll + colOff, y2 + rowOff + 2, Graphics.TOP | Graphics.LEFT);
                           }
                        }

                        colOff += cellWidths[c] + 6;
                     }

                     if((rowOff += tableRowHeight) > listH) {
                        break;
                     }
                  }

                  Engine2.setColor(g, 6187112);
                  int lineX = hScroll;

                  // Separators follow the first row's column count, so listRows needs at least one
                  // row. A line is drawn only right of the view's left edge.
                  for(int c = 0; c < listRows[0].length; ++c) {
                     if(lineX > 0) {
                        g.drawLine(listX + lineX, y2 + 1, listX + lineX, y2 + 1 + listH - 2);
                     }

                     lineX += cellWidths[c] + 6;
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  if(scrollsHorizontally) {
                     // horizontal scroll bar
                     int track = innerW - horizontalThumbWidth;
                     y2 += 2;
                     Engine2.setColor(g, 3684408);
                     g.fillRect(listX + 1, y2 + tableBodyHeight + 1, innerW - 2, 3);
                     Engine2.setColor(g, 0);
                     g.fillRect(listX + 1, y2 + tableBodyHeight + 2, innerW - 2, 1);
                     // Maps the scrolled distance over the scrollable width onto the track.
                     // horizontalThumbWidth is the thumb length and track is what remains of innerW. Shift
                     // binds looser than + and -, so the divisor is (contentWidth - listPanelWidth +
                     // scrollbarSegment.width) << 6.
                     int thumbX = Engine2.fixedMul(Engine2.fixedDiv(-hScroll << 6, contentWidth - listPanelWidth + scrollbarSegment.width << 6), track << 6) >> 6;
                     iconItems[0].draw(g, listX + 1 + thumbX, y2 + tableBodyHeight);
                     int bx = listX + (thumbX + 1 + iconItems[0].width);

                     for(int bi = 0; bi < horizontalThumbWidth - (iconItems[0].width << 1); bi += horizontalScrollbarSegment.width) {
                        horizontalScrollbarSegment.draw(g, bx, y2 + tableBodyHeight);
                        bx += horizontalScrollbarSegment.width;
                     }

                     iconItems[1].draw(g, bx, y2 + tableBodyHeight);
                  }
               }
               break;
            case 74:
               elementWidth = this.listPanelWidth;
               elementHeight = this.listPanelHeight;
               paintList(0, graphics, colX, rowY);
               break;
            case 75:
               elementWidth = boxSizes[20];
               elementHeight = boxSizes[21];
               drawList(graphics, colX, rowY);
               break;
            case 76:
               elementWidth = boxSizes[22];
               elementHeight = boxSizes[23];
               drawTextEntry(graphics);
               break;
            case 79:
               {
                  elementWidth = this.boxWidth;
                  elementHeight = this.boxHeight;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  drawPanel(g, x2, y2, boxWidth, boxHeight, null, false, false, -1, -1, -1, -1);
                  g.clipRect(x2 + padX, y2 + padY, boxWidth - (padX << 1), boxHeight - (padY << 1));
                  // A single line is centred with centerOffsetX added. Several lines are centred
                  // as a block with a pitch of fontHeights[2] + 2, so 3 lines of height 12 in a
                  // 60-pixel box start at (60 - 42) / 2 = 9.
                  if(centeredLines.length == 1) {
                     Engine2.drawText(2, g, centeredLines[0], x2 + (boxWidth >> 1) + centerOffsetX, y2 + (boxHeight - Engine2.fontHeights[2] >> 1), Graphics.TOP | Graphics.HCENTER);
                  } else {
                     for(int li = 0; li < centeredLines.length; ++li) {
                        Engine2.drawText(2, g, centeredLines[li], x2 + (boxWidth >> 1), y2 + (boxHeight - (Engine2.fontHeights[2] + 2) * centeredLines.length >> 1) + (Engine2.fontHeights[2] + 2) * li, Graphics.TOP | Graphics.HCENTER);
                     }
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
               break;
            case 81:
               {
                  elementWidth = this.bodyWidth;
                  elementHeight = this.bodyHeight;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  int areaW = this.bodyWidth;
                  int areaH = bodyHeight;
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  // Scroll arrows are asked for only when there are more lines than scrollWindow
                  // shows.
                  drawPanel(g, x2, y2, areaW, areaH, caption, scrollWindow < captionLines.length, false, -1, scrollTrackHeight, currentOffset, scrollThumbSize);
                  if(caption != null) {
                     areaH -= Engine2.fontHeights[2] + 3;
                     y2 += Engine2.fontHeights[2] + 3;
                     // The caption band and the scroll-bar width come off the area only when a
                     // caption exists.
                     areaW -= arrowSprites[0].width + 2;
                  }

                  int innerH = areaH - (padY + 1);
                  ++y2;
                  int innerW = areaW - (padX << 1);
                  int listX = x2 + padX;
                  Engine2.setColor(g, 6187112);
                  g.drawRect(listX, y2, innerW, innerH);
                  g.clipRect(listX, y2, innerW, innerH);
                  int textW = innerW - 1;
                  int rowOff = 0;
                  int first = firstVisible;
                  if(currentOffset != targetOffset) {
                     int delta = targetOffset - currentOffset;
                     int ratio = Engine2.fixedDiv(delta, scrollThumbSize);
                     rowOff = ratio * doubleLineHeight >> 6;
                     if(first > 0 && rowOff > 0) {
                        --first;
                        rowOff -= doubleLineHeight;
                     }
                  }

                  // When the list end is on screen, rows shift down by the leftover pixels so the
                  // end lines up with the bottom. innerH 100 with doubleLineHeight 24 gives 4.
                  if(firstVisible + scrollWindow == captionLines.length) {
                     rowOff += innerH % doubleLineHeight;
                  }

                  // Each line takes two textLineHeight bands: first its caption text, then the numbers
                  // and bar. captionValues holds line r's two values at 2r and 2r + 1.
                  for(int r = first; r < captionLines.length; ++r) {
                     if(rowOff != 0) {
                        Engine2.setColor(g, 6187112);
                        g.fillRect(listX + 1, y2 + rowOff + 1, innerW - 1, 1);
                     }

                     Engine2.drawText(0, g, captionLines[r], listX + (innerW >> 1), y2 + rowOff + 1, Graphics.TOP | Graphics.HCENTER);
                     int barOff;
                     if((barOff = rowOff + textLineHeight) > innerH) {
                        break;
                     }

                     int leftValue = captionValues[r << 1];
                     int rightValue = captionValues[(r << 1) + 1];
                     Engine2.drawText(0, g, (new StringBuffer()).append(leftValue).append("").toString(), listX + 2, y2 + barOff + 1, Graphics.TOP | Graphics.LEFT);
                     Engine2.drawText(0, g, (new StringBuffer()).append(rightValue).append("").toString(), listX + textW - 1, y2 + barOff + 1, Graphics.TOP | Graphics.RIGHT);
                     // Two zero values are treated as 5 and 5, so the bar splits in half and the
                     // sum below is never zero.
                     if(leftValue == 0 && rightValue == 0) {
                        rightValue = 5;
                        leftValue = 5;
                     }

                     // bar split in proportion to the two values
                     int barWidth = textW - Engine2.textWidth(0, "00000000") - 4;
                     int leftWidth;
                     // Integer percent scaling: barWidth 80 with values 3 and 1 gives 80 * 100 / 4
                     // = 2000, then * 3 = 6000, then / 100 = 60.
                     if((leftWidth = barWidth * 100 / (leftValue + rightValue) * leftValue / 100) > 0) {
                        paintBar(g, listX + (textW >> 1) - (barWidth >> 1), y2 + barOff + 1, leftWidth, textLineHeight, 15054851, 0);
                     }

                     if(barWidth - leftWidth > 0) {
                        // When a left part exists, the right part starts 2 pixels under it, so the
                        // two rounded ends join without a gap.
                        int overlap = 0;
                        if(leftValue != 0) {
                           overlap = 2;
                        }

                        paintBar(g, listX + (textW >> 1) - (barWidth >> 1) + leftWidth - overlap, y2 + barOff + 1, barWidth - leftWidth + overlap, textLineHeight, 16777215, 1);
                     }

                     if((rowOff = barOff + textLineHeight) > innerH) {
                        break;
                     }
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
               break;
            default:
               break;
            }

            if(elementHeight > maxH) {
               maxH = elementHeight;
            }

            colX += elementWidth;
            if(elementWidth != 0 && segments > 1) {
               // Spare width is spread between columns, but only after an element that took space
               // and only in rows with more than one 'c'. A 100-pixel row with two columns gets
               // (128 - 100) / 3 = 9 pixels after each element.
               colX += (128 - this.layoutRowWidths[rowIdx]) / (segments + 1);
            }
         }

         rowY += maxH + this.layoutRowGap;
         // The string's end closes the last row. Otherwise the next row starts at the 'r' that
         // ended this one.
         if(end == this.layoutSpec.length()) {
            break;
         }

         ++rowIdx;
         start = end;
         if((end = this.layoutSpec.indexOf(114, start + 1)) < 0) {
            end = this.layoutSpec.length();
         }
      }

   }

   /**
    * Draws a rounded bar h - 3 pixels tall: an inset top line, a body of h - 6 rows, an inset
    * bottom line, dark corner pixels and a dark line beneath. With inset 1 the left edge starts
    * one pixel in and gets no corner pixel, so it can join a segment on its left. h must be at
    * least 7 for the body to have height; for h = 12 the bar covers y to y + 8.
    */
   private static void paintBar(Graphics graphics, int x, int y, int w, int h, int color, int inset) {
      Engine2.setColor(graphics, color);
      graphics.fillRect(x + 1, y, w - 2, 1);
      graphics.fillRect(x + inset, y + 1, w - inset, h - 3 - 3);
      graphics.fillRect(x + 1, y + (h - 3) - 2, w - 2, 1);
      Engine2.setColor(graphics, 0);
      if(inset == 0) {
         graphics.fillRect(x, y + (h - 3) - 2, 1, 1);
      }

      graphics.fillRect(x + w - 1, y + (h - 3) - 2, 1, 1);
      graphics.fillRect(x + 1, y + (h - 3) - 1, w - 2, 1);
   }

    static {
        boxSizes = new int[]{120, 53, 120, 40 + 40, 64, 40 + 40, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
                40 + 40, 120, 40 + 40, 120, 32, 120, 128, 120, 96};
    }

    // draw a framed panel with an optional scrolling title and an optional scrollbar
    private void drawPanel(Graphics g, int x, int y, int width, int height, String title, boolean scrollBar,
            boolean showTitleArrows, int ignored, int trackHeight, int thumbPos, int thumbSize) {
        int halfPadX = padX >> 1;
        int halfPadY = padY >> 1;
        Engine2.setColor(g, 9085091);
        g.fillRect(x + halfPadX, y + halfPadY, width - (halfPadX << 1), height - (halfPadY << 1));
        cornerSprites[0].draw(g, x, y);
        cornerSprites[1].draw(g, x + width - padX, y);
        cornerSprites[2].draw(g, x, y + height - padY);
        cornerSprites[3].draw(g, x + width - padX, y + height - padY);
        Engine2.setColor(g, 6187112);
        // Edge lines start 2 px in from each end so they meet the corner sprites, and the black
        // line at y + height is a shadow below the panel.
        g.fillRect(x + 2, y, width - 4, 1);
        g.fillRect(x + 2, y + height - 1, width - 4, 1);
        g.fillRect(x, y + 2, 1, height - 4);
        g.fillRect(x + width - 1, y + 2, 1, height - 4);
        Engine2.setColor(g, 0);
        g.fillRect(x + 1, y + height, width - 2, 1);
        if (title != null) {
            int clipXSaved = g.getClipX();
            int clipYSaved = g.getClipY();
            int clipWSaved = g.getClipWidth();
            int clipHSaved = g.getClipHeight();
            // The title is clipped to the space between the two arrow sprites, so a wide title
            // shows only through that gap while it scrolls.
            g.clipRect(x + padX + 1 + sideArrowSprites[0].width + 1, y + 2,
                    width - (padX + 1 << 1) - (sideArrowSprites[1].width << 1) - 2, Engine2.fontHeights[2] + 3);
            Engine2.drawText(2, g, title, x + (width >> 1) + (helpActive ? helpTitleScrollX : titleScrollX), y + 2, 5);
            g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
            if (showTitleArrows) {
                sideArrowSprites[0].draw(g, x + padX + 1, y + padY + 1);
                sideArrowSprites[1].draw(g, x + width - (padX + 1) - sideArrowSprites[1].width, y + padY + 1);
            }
            // The scrollbar starts below the title row when a title is drawn.
            y += Engine2.fontHeights[2] + 3;
        }
        if (scrollBar) {
            int barY = y + padY;
            Engine2.setColor(g, 3684408);
            g.fillRect(x + width - arrowSprites[0].width - 1, barY, 3, trackHeight);
            Engine2.setColor(g, 0);
            g.fillRect(x + width - arrowSprites[0].width, barY, 1, trackHeight);
            // thumb position and size are in 26.6 fixed point
            int thumbY = barY + (thumbPos >> 6);
            arrowSprites[0].draw(g, x + width - 2 - arrowSprites[0].width, thumbY);
            int segmentY = thumbY + arrowSprites[0].height;
            for (int i = 0; i < (thumbSize >> 6) - (arrowSprites[0].height << 1); i += scrollbarSegment.height) {
                scrollbarSegment.draw(g, x + width - 2 - scrollbarSegment.width, segmentY);
                segmentY += scrollbarSegment.height;
            }
            arrowSprites[1].draw(g, x + width - 2 - arrowSprites[1].width, segmentY);
        }
    }

    // measure the title and start scrolling it when it does not fit between the arrows
    private void initTitleScroll(String title, int width) {
        titleWidth = Engine2.textWidth(2, title);
        int available = width - (sideArrowSprites[0].width << 1) - (padX << 1) - 4;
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
        int available = width - (sideArrowSprites[0].width << 1) - (padX << 1) - 4;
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
    private static MenuEntry[] arrangeSlots(MenuEntry[] squad, int e) {
        MenuEntry[] arranged = new MenuEntry[squad.length];
        byte[] ratings = new byte[squad.length];
        int i;
        for(i = 0; i < ratings.length; ++i) {
            ratings[i] = (byte)squad[i].getRating();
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
            byte bestRating = -1;
            int bestIdx = -1;

            for(int j = 0; j < squad.length; ++j) {
                // i is reused as a bitmask of entries already placed, so at most 32 entries can be
                // tracked.
                if ((i & 1 << j) == 0) {
                    int kind;
                    if (bestIdx == -1 && squad[j].stats[1] >> 4 == code >> 4) {
                        kind = squad[j].stats[1] & 15;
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

                    if (squad[j].stats[0] >> 4 == code >> 4) {
                        kind = squad[j].stats[0] & 15;
                        // Among primary positions the highest rating that matches wins. Until a
                        // match is found, any entry in the group is kept as a fallback, and that
                        // fallback replaces a pick from a secondary position.
                        if (ratings[j] > bestRating) {
                            boolean shouldSelect = want == kind
                                    || want == 6
                                    || want == 0 && (kind == 5 || kind == 3)
                                    || want == 1 && (kind == 5 || kind == 4)
                                    || want == 2 && (kind == 3 || kind == 4)
                                    || kind == 6;
                            if (shouldSelect) {
                                bestRating = ratings[j];
                                bestIdx = j;
                            }
                        }

                        if (bestRating == -1) {
                            bestIdx = j;
                        }
                    }
                }
            }

            arranged[k] = squad[bestIdx];
            i |= 1 << bestIdx;
        }

        // Entries left unplaced fill from index 11 onward in their original order, right after the
        // 11 slots of the record.
        for(k = 11, e = 0; e < squad.length; ++e) {
            if ((i & 1 << e) == 0) {
                arranged[k++] = squad[e];
            }
        }

        return arranged;
    }

    // read one 11-byte record from /ca.bin, null if reading fails
    private static byte[] readRecord(int idx) {
        DataInputStream formationStream = new DataInputStream(Engine.midlet.getClass().getResourceAsStream("/ca.bin"));
        byte[] result = null;

        try {
            // Records are 11 bytes each, so record 3 starts at byte 33.
            formationStream.skip(idx * 11);
            // Once this array exists, a failed read returns it with the unread bytes left as zero
            // rather than null.
            result = new byte[11];

            for (int i = 0; i < result.length; i++) {
                result[i] = formationStream.readByte();
            }

            formationStream.close();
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
        int length = s.length();
        if (length <= 3) {
            return s;
        } else {
            int indexOfSpace = s.indexOf(" ");
            if (indexOfSpace > -1) {
                int start = indexOfSpace + 1;
                int end;
                if (indexOfSpace == 1) {
                    end = indexOfSpace + 4;
                    return start <= length && end <= length ? s.substring(0, 1) + " " + s.substring(start, end)
                            : s.substring(0, 1) + " " + s.substring(length, length);
                } else {
                    end = indexOfSpace + 2;
                    return start <= length && end <= length ? s.substring(0, 3) + " " + s.substring(start, end)
                            : s.substring(0, 3) + " " + s.substring(length, length);
                }
            } else {
                return s.substring(0, 3);
            }
        }
    }

    // set up the option list and its scrollbar
    private void setItems(String[] rowLabels, int[] kinds, int[] values, int[] limits, String[][] choiceTexts,
                          int boxWidth2, int height) {
        this.pickerLabels = rowLabels;
        this.pickerKinds = kinds;
        this.pickerValues = values;
        this.pickerBounds = limits;
        this.pickerChoices = choiceTexts;
        pickerIndex = 0;
        pickerFirstVisible = 0;
        this.pickerWidth = boxWidth2;
        textLineHeight = Engine2.fontHeights[0] + 2;
        doubleLineHeight = textLineHeight << 1;
        // scrollWindow is the number of visible rows, each taking two lines. scrollPositions is the
        // number of distinct scroll positions: 10 rows with 4 visible give 7.
        scrollWindow = height / doubleLineHeight;
        if (scrollWindow > this.pickerLabels.length) {
            scrollWindow = this.pickerLabels.length;
            scrollPositions = 1;
        } else {
            scrollPositions = this.pickerLabels.length - scrollWindow;
            ++scrollPositions;
        }

        pickerHeight = scrollWindow * doubleLineHeight + (padY << 1) + 2;
        scrollTrackHeight = pickerHeight - (padY << 1);
        // Thumb length is in 26.6 fixed point. A track of 50 px over 5 positions gives 3200 / 5 =
        // 640, which is 10 px.
        scrollThumbSize = (scrollTrackHeight << 6) / scrollPositions;
    }

    // move through the option list and change the selected value
    private void handlePickerInput() {
        int currentColIdx = pickerFirstVisible;
        if (pickerKeyDelay > 0) {
            --pickerKeyDelay;
        }

        if (Engine.wasKeyPressed(1)) {
            --pickerIndex;
            if (pickerIndex < 0) {
                pickerIndex = 0;
            }

            // pickerFirstVisible is the first visible row. These checks scroll the window just enough to
            // keep the selected row pickerIndex visible.
            if (pickerIndex < pickerFirstVisible) {
                pickerFirstVisible = pickerIndex;
            }
        } else if (Engine.wasKeyPressed(2)) {
            ++pickerIndex;
            if (pickerIndex >= pickerKinds.length) {
                pickerIndex = pickerKinds.length - 1;
            }

            if (pickerIndex - pickerFirstVisible >= scrollWindow) {
                ++pickerFirstVisible;
            }
        } else if (pickerKinds[pickerIndex] != 2 && Engine.isKeyHeld(8) && pickerKeyDelay == 0) {
            if (stepAndCountdown >> 16 < 0) {
                // Reversing direction while a step is active flips only the sign in the upper half
                // and restarts the countdown at 5. For example, a step of -10 becomes +10, so the
                // speed built up so far carries over to the new direction.
                stepAndCountdown = -(stepAndCountdown & ~0xffff) | 5;
            }

            // Actions are throttled. pickerKeyDelay drops by one at the top of every call, so a held
            // key acts on every second call: 2 becomes 1 with no action, then 1 becomes 0 and the
            // key acts.
            pickerKeyDelay = 2;
            int step;
            // pickerKinds holds each row's kind and pickerValues its current value. pickerBounds holds a
            // pair per row, [2i] as the lower and [2i+1] as the upper bound, where -1 means
            // unbounded for kinds 3, 4 and 6. Kind 2 is never changed.
            switch (pickerKinds[pickerIndex]) {
                case 0:
                    ++pickerValues[pickerIndex];
                    if (pickerValues[pickerIndex] >= pickerChoices[pickerIndex].length) {
                        --pickerValues[pickerIndex];
                    }
                    break;
                case 1:
                    ++pickerValues[pickerIndex];
                    if (pickerValues[pickerIndex] > pickerBounds[(pickerIndex << 1) + 1]) {
                        --pickerValues[pickerIndex];
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                case 6:
                    // With no upper bound, kinds 3 and 6 move in steps of 10 without a cap. Going
                    // down with no lower bound, they step by 10 and stop at 0.
                    if (pickerBounds[(pickerIndex << 1) + 1] == -1) {
                        pickerValues[pickerIndex] += 10;
                    } else {
                        ++pickerValues[pickerIndex];
                        if (pickerValues[pickerIndex] > pickerBounds[(pickerIndex << 1) + 1]) {
                            --pickerValues[pickerIndex];
                        }
                    }
                    break;
                case 4:
                    // Row kind 4 accelerates. The value moves by the step held in stepAndCountdown, and
                    // each time the countdown in the low half reaches zero the step may grow
                    // tenfold once the value passes 9, 99 or 999. It then starts another 5-action
                    // countdown.
                    step = stepAndCountdown >> 16;
                    pickerValues[pickerIndex] += step;
                    if ((stepAndCountdown & 65535) == 0) {
                        if (step == 1 && pickerValues[pickerIndex] > 9) {
                            step = 10;
                        } else if (step == 10 && pickerValues[pickerIndex] > 99) {
                            step = 100;
                        } else if (step == 100 && pickerValues[pickerIndex] > 999) {
                            step = 1000;
                        }

                        stepAndCountdown = step << 16 | 5;
                    } else {
                        // This decrements only the low 16-bit countdown and keeps the signed step
                        // in the upper half intact.
                        stepAndCountdown = stepAndCountdown & ~0xffff | (stepAndCountdown & 65535) - 1;
                    }

                    if (pickerBounds[(pickerIndex << 1) + 1] != -1 && pickerValues[pickerIndex] > pickerBounds[(pickerIndex << 1) + 1]) {
                        pickerValues[pickerIndex] = pickerBounds[(pickerIndex << 1) + 1];
                    }
                    break;
                case 5:
                    ++pickerValues[pickerIndex];
                    // Kind 5 indexes ownSquad, so its upper bound is exclusive and its values run
                    // from the lower bound to max-1. The value -1 is drawn as texts[331].
                    if (pickerValues[pickerIndex] > pickerBounds[(pickerIndex << 1) + 1] - 1) {
                        --pickerValues[pickerIndex];
                    }
            }
        } else if (pickerKinds[pickerIndex] != 2 && Engine.isKeyHeld(4) && pickerKeyDelay == 0) {
            if (stepAndCountdown >> 16 > 0) {
                stepAndCountdown = -(stepAndCountdown & ~0xffff) | 5;
            }

            pickerKeyDelay = 2;
            switch (pickerKinds[pickerIndex]) {
                case 0:
                    --pickerValues[pickerIndex];
                    if (pickerValues[pickerIndex] < 0) {
                        ++pickerValues[pickerIndex];
                    }
                    break;
                case 1:
                    --pickerValues[pickerIndex];
                    if (pickerValues[pickerIndex] < pickerBounds[pickerIndex << 1]) {
                        ++pickerValues[pickerIndex];
                    }
                    break;
                case 2:
                default:
                    break;
                case 3:
                case 6:
                    if (pickerBounds[pickerIndex << 1] == -1) {
                        pickerValues[pickerIndex] -= 10;
                        if (pickerValues[pickerIndex] < 0) {
                            pickerValues[pickerIndex] = 0;
                        }
                    } else {
                        --pickerValues[pickerIndex];
                        if (pickerValues[pickerIndex] < pickerBounds[pickerIndex << 1]) {
                            ++pickerValues[pickerIndex];
                        }
                    }
                    break;
                case 4:
                    int steps = stepAndCountdown >> 16;
                    pickerValues[pickerIndex] += steps;
                    if ((stepAndCountdown & 65535) == 0) {
                        if (steps == -1 && pickerValues[pickerIndex] > 9) {
                            steps = -10;
                        } else if (steps == -10 && pickerValues[pickerIndex] > 99) {
                            steps = -100;
                        } else if (steps == -100 && pickerValues[pickerIndex] > 999) {
                            steps = -1000;
                        }

                        stepAndCountdown = steps << 16 | 5;
                    } else {
                        stepAndCountdown = stepAndCountdown & ~0xffff | (stepAndCountdown & 65535) - 1;
                    }

                    // A value of kind 4 never drops below 1.
                    if (pickerValues[pickerIndex] < 1) {
                        pickerValues[pickerIndex] = 1;
                    }
                    break;
                case 5:
                    --pickerValues[pickerIndex];
                    if (pickerValues[pickerIndex] < pickerBounds[pickerIndex << 1]) {
                        ++pickerValues[pickerIndex];
                    }
            }
        }

        // fall back to smaller steps when the key is no longer held
        int multiplier;
        // This runs on every call, not only on action frames. While the step is ±10 or larger, the
        // countdown drops each call, and at zero the step shrinks tenfold and the count resets to
        // 5. So 100 falls to 10 and then to 1, and -10 divided by 10 stays negative.
        if (Math.abs(multiplier = stepAndCountdown >> 16) != 1) {
            if ((stepAndCountdown & 65535) == 0) {
                stepAndCountdown = multiplier / 10 << 16 | 5;
            } else {
                stepAndCountdown = stepAndCountdown & ~0xffff | (stepAndCountdown & 65535) - 1;
            }
        }

        if (currentColIdx != pickerFirstVisible) {
            // The last scroll position pins the thumb to the bottom of the track so that rounding
            // leaves no gap.
            if (pickerFirstVisible == scrollPositions - 1) {
                targetOffset = (scrollTrackHeight << 6) - scrollThumbSize;
            } else {
                targetOffset = Engine2.fixedMul(Engine2.fixedDiv(pickerFirstVisible << 6, scrollPositions << 6), scrollTrackHeight << 6);
            }
        }

        // ease the scrollbar towards its target
        if (currentOffset != targetOffset) {
            int offsetStep;
            // The thumb closes half the remaining distance each call and jumps the rest once that
            // half is under one pixel (64). A gap of 640 moves 320, 160 and 80, then the last 80
            // at once.
            if (Math.abs(offsetStep = targetOffset - currentOffset >> 1) < 64) {
                offsetStep = targetOffset - currentOffset;
            }

            currentOffset += offsetStep;
        }
    }

    // draw the option list
    private void drawList(Graphics g, int x, int y) {
        int panelWidth = pickerWidth;
        int panelHeight = pickerHeight;
        int clipXSaved = g.getClipX();
        int clipYSaved = g.getClipY();
        int clipWSaved = g.getClipWidth();
        int clipHSaved = g.getClipHeight();
        this.drawPanel(g, x, y, panelWidth, panelHeight, null, scrollWindow < pickerKinds.length, false, -1, scrollTrackHeight,
                currentOffset, scrollThumbSize);
        g.clipRect(x, y, panelWidth, panelHeight);
        y += 2;
        if (scrollWindow < pickerKinds.length) {
            // When the scrollbar is shown, the rows are narrowed by its width plus 2 so text does
            // not run under it.
            panelWidth += -arrowSprites[0].width - 2;
        } else {
            --panelWidth;
        }
        Engine2.setColor(g, 6187112);
        g.fillRect(x + 1, y + doubleLineHeight * (pickerIndex - pickerFirstVisible) + 1 + textLineHeight, panelWidth - 1, doubleLineHeight - textLineHeight);

        for (int i = 0; i < scrollWindow; ++i) {
            int itemY = i * doubleLineHeight;
            Engine2.setColor(g, 5941602);
            g.fillRect(x + 1, y + itemY + 1, panelWidth - 1, textLineHeight);
            Engine2.setColor(g, 6187112);
            g.fillRect(x + 1, y + itemY + 1, panelWidth - 1, 1);
            if (i + pickerFirstVisible != pickerIndex) {
                // The separator under the header is skipped for the selected row so its highlight
                // band joins the header.
                g.fillRect(x + 1, y + itemY + 1 + textLineHeight, panelWidth - 1, 1);
            }

            Engine2.drawText(0, g, pickerLabels[pickerFirstVisible + i], x + (panelWidth >> 1), y + itemY + 1, Graphics.TOP | Graphics.HCENTER);
            itemY += textLineHeight + 1;
            int dy = (textLineHeight - iconSprites[0].height >> 1) + 1;
            int width;
            // The left icon shows while the value can still go down: above 0, or for kind 5 above
            // -1.
            if ((pickerKinds[pickerFirstVisible + i] != 2 && pickerValues[pickerFirstVisible + i] > 0 || pickerKinds[pickerFirstVisible + i] == 5 && pickerValues[pickerFirstVisible
                    + i] > -1)) {
                iconSprites[0].draw(g, x + 2, y + itemY + dy);
            }

            boolean doDrawArrow = true;
            switch (pickerKinds[pickerFirstVisible + i]) {
                case 0:
                    Engine2.drawText(0, g, pickerChoices[pickerFirstVisible + i][pickerValues[pickerFirstVisible + i]], x + (panelWidth >> 1), y + itemY, Graphics.TOP | Graphics.HCENTER);
                    doDrawArrow = pickerValues[pickerFirstVisible + i] < pickerChoices[pickerFirstVisible + i].length - 1;
                    break;
                case 1:
                    doDrawArrow = pickerValues[pickerFirstVisible + i] < pickerBounds[(pickerFirstVisible + i << 1) + 1];
                    width = panelWidth - 4 - (iconSprites[0].width << 1) - 2;
                    int trackX = x + 2 + iconSprites[0].width + 1;
                    Engine2.setColor(g, 3684408);
                    g.fillRect(trackX, y + itemY + dy + (iconSprites[1].height >> 1) - 2, width, 4);
                    Engine2.setColor(g, 0);
                    g.fillRect(trackX + 1, y + itemY + dy + (iconSprites[1].height >> 1) - 1, width - 2, 2);
                    int offset = pickerBounds[pickerFirstVisible + i << 1] << 6;
                    int denom = (pickerBounds[(pickerFirstVisible + i << 1) + 1] << 6) - offset;
                    // The knob sits at (value - min) / (max - min) of the track. With min 0, max
                    // 10, value 5 and width 80 it is at 40.
                    int knobX = Engine2.fixedMul(Engine2.fixedDiv((pickerValues[pickerFirstVisible + i] << 6) - offset, denom), width << 6) >> 6;
                    iconItems[0].draw(g, trackX + knobX - iconItems[0].width, y + itemY + dy + (iconSprites[1].height >> 1) - (iconItems[0].height >> 1));
                    iconItems[1].draw(g, trackX + knobX, y + itemY + dy + (iconSprites[1].height >> 1) - (iconItems[1].height >> 1));
                    break;
                case 2:
                    doDrawArrow = false;
                    Engine2.drawText(0, g, pickerChoices[pickerFirstVisible + i][pickerValues[pickerFirstVisible + i]], x + (panelWidth >> 1), y + itemY, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    doDrawArrow = true;
                    Engine2.drawText(0, g, pickerValues[pickerFirstVisible + i] + "", x + (panelWidth >> 1), y + itemY, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    doDrawArrow = true;
                    Engine2.drawText(0, g, formatMoney(pickerValues[pickerFirstVisible + i], 1000), x + (panelWidth >> 1), y + itemY, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 5:
                    doDrawArrow = pickerValues[pickerFirstVisible + i] < pickerBounds[(pickerFirstVisible + i << 1) + 1] - 1;
                    Engine2.drawText(0,
                            g,
                            pickerValues[pickerFirstVisible + i] == -1 ? Engine.texts[331] : ownSquad[pickerValues[pickerFirstVisible + i]].name,
                            x + (panelWidth >> 1),
                            y + itemY,
                            Graphics.TOP | Graphics.HCENTER);
                    break;
                case 6:
                    doDrawArrow = true;
                    Engine2.drawText(0, g, pickerValues[pickerFirstVisible + i] + " " + Engine.texts[341], x + (panelWidth >> 1), y + itemY, Graphics.TOP | Graphics.HCENTER);
            }

            if (doDrawArrow) {
                iconSprites[1].draw(g, x + panelWidth - (iconSprites[1].width + 2), y + itemY + dy);
            }
        }

        g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
    }

    // open the text entry box with an optional title
    private void startTextEntry(String text, String title) {
        entryText = text;
        textEntryState = 1;
        Engine.beginTextInput(entryText);
        if (title != null) {
            entryTitle = title;
            // This uses the same width as pollInput so the title's scroll bounds agree between the
            // two.
            initTitleScroll(entryTitle, boxSizes[22] - (padX << 1));
        }

        softKeyMask = 18;
    }

    private void endTextEntry() {
        textEntryState = 0;
        entryText = null;
        entryTitle = null;
        Engine.endTextInput();
    }

    // update the text entry box
    private void pollInput() {
        if (entryTitle != null) {
            scrollTitle(boxSizes[22] - (padX << 1));
        }

        // An empty buffer whose first character is a space leaves softKeyMask at 1. Key 128 in that
        // condition cancels with textEntryState -1.
        if (Engine.inputLength == 0 && Engine.inputChars[0] == ' ') {
            softKeyMask = 1;
        } else {
            softKeyMask = 18;
        }

        if (Engine.inputLength == 0 && Engine.inputChars[0] == ' ' && Engine.wasKeyPressed(128)) {
            textEntryState = -1;
        } else {
            entryText = Engine.pollTextInput();
            if (entryText != null) {
                textEntryState = 0;
            }
        }

        // Keys are cleared here so a press used by the text box does not reach the next state.
        Engine.clearKeys();
    }

    // draw the text entry box centred on the screen
    private void drawTextEntry(Graphics g) {
        int width = boxSizes[22];
        int height = Engine2.fontHeights[2] + 3 + (padY << 1) + 2 + Engine2.fontHeights[0];
        // The box is centred on a 128 x 160 screen.
        int x = 64 - (width >> 1);
        int y = 80 - (height >> 1);
        int clipXSaved = g.getClipX();
        int clipYSaved = g.getClipY();
        int clipWSaved = g.getClipWidth();
        int clipHSaved = g.getClipHeight();
        this.drawPanel(g, x, y, width, height, entryTitle, false, false, -1, scrollTrackHeight, currentOffset, scrollThumbSize);
        if (entryTitle != null) {
            height -= Engine2.fontHeights[2] + 3;
            y += Engine2.fontHeights[2] + 3;
        }

        g.clipRect(x, y, width, height);
        x += padX;
        width -= padX << 1;
        y += padY;
        height -= padY << 1;

        Engine2.setColor(g, 6187112);
        g.drawRect(x, y, width, height);
        Engine.drawInputText(g, x + 3, y + 1 + (height - Engine2.fontHeights[0] - 2 >> 1));
        g.setClip(clipXSaved, clipYSaved, clipWSaved, clipHSaved);
    }

    private static void finishLoading() {
        loading = false;
        Engine.clearKeys();
        Engine.clearRepaint();
        Engine.repaintNow();
    }

    private static void updateLoadingWheel() {
        if (loading) {
            Engine.updateWheel(true);
        }

    }

    // measure the menu and position it on the screen; bit 1 of anchor centres it horizontally, bit 2 vertically
    private void openPopup(String[] itemLabels, int w, int h, int y, int anchor) {
        listWidth = w;
        listHeight = h;
        listX = 64;
        listY = y;
        itemGap = Engine2.fontHeights[0] + 2;
        listVisible = true;
        this.itemLabels = itemLabels;
        widestLabelWidth = 0;

        int itemWidth;
        for (int i = 0; i < this.itemLabels.length; ++i) {
            // widestLabelWidth temporarily holds the widest label, which sets listWidth. The w and h arguments
            // are always replaced by the measured size.
            if ((itemWidth = Engine2.textWidth(0, this.itemLabels[i])) > widestLabelWidth) {
                widestLabelWidth = itemWidth;
            }
        }

        listWidth = widestLabelWidth + (padX << 1) + 4 + scrollbarSegment.width;
        int menuHeight = this.itemLabels.length * itemGap + 2 + (padY << 1);
        if (listHeight != menuHeight) {
            listHeight = menuHeight;
        }

        if ((anchor & 1) == 1) {
            listX -= listWidth >> 1;
        }

        if ((anchor & 2) == 2) {
            listY -= listHeight >> 1;
        }

        // The menu is kept inside the 128 x 160 screen with a 1 px margin on the right and bottom.
        if (listX + listWidth > 126) {
            listX = 128 - listWidth - 1;
        }

        if (listY + listHeight > 158) {
            listY = 160 - listHeight - 1;
        }

        optionIndex = 0;
    }


	private void closePopup() {
		itemLabels = null;
		listVisible = false;
	}

	private void moveOptionIndex() {
		if(Engine.wasKeyPressed(1)) {
			--optionIndex;
			if(optionIndex < 0) {
				optionIndex = itemLabels.length - 1;
			}
		} else if(Engine.wasKeyPressed(2)) {
			++optionIndex;
			if(optionIndex > itemLabels.length - 1) {
				optionIndex = 0;
			}
		}

	}

	/**
	 * Returns null for any key not listed, so callers must handle a missing label.
	 */
	private static String labelForKey(int key) {
		String label = null;
		switch(key) {
		case 185:
		case 186:
			label = Engine.texts[171];
			break;
		case 188:
			label = Engine.texts[184];
			break;
		case 189:
		case 190:
			label = Engine.texts[172];
			break;
		case 191:
		case 192:
		case 194:
		case 195:
		case 218:
			label = Engine.texts[173];
			break;
		case 193:
			label = Engine.texts[175];
			break;
		case 196:
		case 197:
			label = Engine.texts[178];
			break;
		case 198:
		case 200:
		case 210:
		case 213:
		case 214:
		case 215:
		case 216:
		case 217:
		case 345:
		case 398:
			label = Engine.texts[179];
			break;
		case 199:
		case 204:
		case 211:
		case 212:
			label = Engine.texts[180];
			break;
		case 201:
		case 202:
		case 203:
			label = Engine.texts[181];
			break;
		case 207:
		case 208:
		case 209:
			label = Engine.texts[182];
			break;
		case 219:
		case 220:
			label = Engine.texts[183];
			break;
		default:
			break;
		}

		return label;
	}

	/**
	 * Each entry takes four consecutive cells in messages and messageArgs, and its bit in
	 * unreadMask. When every slot is full, older entries shift down one slot so the new one
	 * always goes at the end.
	 */
	private void addMessage(int category, int textKey, int day, int value2, int value3, String[] texts) {
		int slot;
		if(this.messageCount == this.messages.length / 4) {
			// all slots used: shift entries forward until a free one turns up, else free the last slot
			slot = 0;
			while(true) {
				// Reaching the last slot without finding an empty one means the oldest entry has
				// been pushed out. The last slot is wiped and becomes the target for the new
				// entry.
				if(slot >= this.messages.length / 4 - 1) {
					this.messageCount = (byte)(this.messages.length / 4 - 1);
					this.messages[this.messageCount << 2] = -1;
					this.messages[(this.messageCount << 2) + 1] = -1;
					this.messages[(this.messageCount << 2) + 2] = -1;
					this.messages[(this.messageCount << 2) + 3] = -1;
					int n = 0;
					while(n < 4) {
						this.messageArgs[(this.messageCount << 2) + n] = null;
						++n;
					}
					break;
				}

				this.messages[slot << 2] = this.messages[slot + 1 << 2];
				this.messages[(slot << 2) + 1] = this.messages[(slot + 1 << 2) + 1];
				this.messages[(slot << 2) + 2] = this.messages[(slot + 1 << 2) + 2];
				this.messages[(slot << 2) + 3] = this.messages[(slot + 1 << 2) + 3];
				System.arraycopy(this.messageArgs, slot + 1 << 2, this.messageArgs, slot << 2, 4);
				// The shifted slot's active bit is cleared first and then copied from the slot it
				// came from, so the mask moves along with the data.
				this.unreadMask &= ~(1 << slot);
				// An id of -1 marks an unused slot. Shifting stops at the first one, and that slot
				// is where the new entry goes.
				if(this.messages[slot << 2] == -1) {
					this.messageCount = (byte)slot;
					break;
				}

				this.unreadMask |= (this.unreadMask >> slot + 1 & 1) << slot;
				++slot;
			}
		}

		// The first cell packs category in the upper 16 bits, so textKey must fit in 16 unsigned bits or
		// it overwrites category's bits. For example, category 3 and textKey 5 give 196613 (0x30005).
		this.messages[this.messageCount << 2] = category << 16 | textKey;
		this.messages[(this.messageCount << 2) + 1] = day;
		this.messages[(this.messageCount << 2) + 2] = value2;
		this.messages[(this.messageCount << 2) + 3] = value3;
		slot = 0;
		while(slot < 4) {
			// A null or short texts array leaves the remaining label cells null, so stale labels
			// from a reused slot never survive.
			if(texts != null && slot < texts.length) {
				this.messageArgs[(this.messageCount << 2) + slot] = texts[slot];
			} else {
				this.messageArgs[(this.messageCount << 2) + slot] = null;
			}

			++slot;
		}

		this.unreadMask |= 1 << this.messageCount;
		++this.messageCount;
	}

	/**
	 * Sums the cost of the first squadSize cards. A stored cost of -1 means the cost comes from
	 * weeklyWage on the card instead. The total is taken from budget and added to monthlyWages.
	 */
	private void payWages() {
		int total = 0;
		int n = 0;
		while(n < this.squadSize) {
			if(this.wages[n] != -1) {
				total += this.wages[n];
			} else {
				total += weeklyWage(this.ownSquad[n]);
			}

			++n;
		}

		this.budget -= total;
		this.monthlyWages = (short)(this.monthlyWages + total);
	}

	/**
	 * Sets up the scrolling help box: wraps the text to fit inside the 96-pixel-wide box and caps
	 * the height at 107. It also remembers the current softKeyMask so it can be restored later, then
	 * switches to softKeyMask 1.
	 */
	private void openHelp(int textId) {
		String text;
		this.firstLine = 0;
		if(textId == 287) {
			text = Engine.formatText(textId, new String[]{Labels.getLabel()});
		} else if(textId == 296) {
			text = Engine.formatText(textId, new String[]{" "});
		} else {
			text = Engine.texts[textId];
		}

		this.popupWidth = 96;
		this.popupTitle = Engine.texts[this.helpTitleId];
		this.helpTitleWidth = Engine2.textWidth(2, this.popupTitle);
		this.popupHeight = 107;
		this.descLines = Engine.wrapText(text, this.popupWidth - (this.padX << 1) - (this.scrollbarSegment.width + 1) - 3 - 7, 0);
		int fullHeight = (this.descLines.length + 1) * this.lineHeight + (Engine2.fontHeights[2] + 3) + (this.padY << 1);
		if(fullHeight < this.popupHeight) {
			this.popupHeight = fullHeight;
		}

		// A title wider than the space between the two arrows starts offset by half the overflow
		// plus 2, and helpTitleScrollDir starts at -1 so it drifts back and forth.
		int maxTitleWidth = this.popupWidth - (this.padX << 1) - (this.sideArrowSprites[0].width << 1) - 4;
		if(this.helpTitleWidth > maxTitleWidth) {
			this.helpTitleScrollX = (short)((this.helpTitleWidth - maxTitleWidth >> 1) + 2);
			this.helpTitleScrollDir = (short)-1;
		} else {
			this.helpTitleScrollX = 0;
		}

		this.helpTrackHeight = this.popupHeight - (this.padY << 1) - (Engine2.fontHeights[2] + 3);
		if(this.helpTrackHeight % this.lineHeight != 0) {
			this.popupHeight -= this.helpTrackHeight % this.lineHeight;
		}

		// From here on, helpTrackHeight holds the height of the scroll track in pixels, not a color.
		this.helpTrackHeight = this.popupHeight - (this.padY << 1) - (Engine2.fontHeights[2] + 3);
		int textHeight = this.popupHeight - Engine2.fontHeights[2] - 3 - (this.padY << 1);
		if(this.descLines.length * this.lineHeight > textHeight) {
			this.helpVisibleLines = textHeight / this.lineHeight;
		} else {
			this.helpVisibleLines = this.descLines.length;
		}

		// helpScrollPositions is the number of scroll positions: with 10 lines and 4 visible, there are 7
		// positions.
		this.helpScrollPositions = this.descLines.length - this.helpVisibleLines + 1;
		// The thumb length is kept in 1/64-pixel units. A 60-pixel track with 5 positions gives
		// (60 << 6) / 5 = 768, which is 12 pixels.
		this.helpThumbSize = (this.helpTrackHeight << 6) / this.helpScrollPositions;
		this.helpTargetOffset = 0;
		this.helpCurrentOffset = 0;
		this.updateOffset(true);
		this.helpActive = true;
		this.savedState = this.softKeyMask;
		this.softKeyMask = 1;
	}

	private void updateOffset(boolean snap) {
		// The last position pins the thumb to the bottom of the track, so rounding never leaves a
		// gap under it. Passing snap = true makes the drawn position jump there instead of easing
		// toward it.
		if(this.firstLine == this.helpScrollPositions - 1) {
			this.helpTargetOffset = (this.helpTrackHeight << 6) - this.helpThumbSize;
		} else {
			this.helpTargetOffset = Engine2.fixedMul(Engine2.fixedDiv(this.firstLine << 6, this.helpScrollPositions << 6), this.helpTrackHeight << 6);
		}

		if(snap) {
			this.helpCurrentOffset = this.helpTargetOffset;
		}

	}

	/**
	 * A single line wider than maxWidth is clamped, and it starts shifted by half its overflow
	 * plus 3 so animateCenteredBox can sweep it. With several lines, the box takes the widest
	 * line's width, but the starting shift is computed from the first line only.
	 */
	private void setCenteredBox(String[] lines, int maxWidth) {
		this.centeredLines = lines;
		if(this.centeredLines.length == 1) {
			this.boxWidth = Engine2.textWidth(2, this.centeredLines[0]) + (this.padX << 2);
			if(this.boxWidth > maxWidth) {
				this.boxWidth = maxWidth;
				this.centerOffsetX = (Engine2.textWidth(2, this.centeredLines[0]) - (this.boxWidth - (this.padX << 1)) >> 1) + 3;
				this.shiftDir = true;
			} else {
				this.centerOffsetX = 0;
			}

			this.boxHeight = (this.padY << 1) + Engine2.fontHeights[2];
			return;
		}

		this.boxHeight = (this.padY << 1) + (Engine2.fontHeights[2] + 2) * this.centeredLines.length;
		this.boxWidth = 0;
		int n = 0;
		while(n < lines.length) {
			int lineWidth = Engine2.textWidth(2, this.centeredLines[n]) + (this.padX << 2);
			if(lineWidth > this.boxWidth) {
				this.boxWidth = lineWidth;
			}

			++n;
		}

		if(this.boxWidth > maxWidth) {
			this.boxWidth = maxWidth;
			this.centerOffsetX = (Engine2.textWidth(2, this.centeredLines[0]) - (this.boxWidth - (this.padX << 1)) >> 1) + 3;
			this.shiftDir = true;
			return;
		}

		this.centerOffsetX = 0;
	}

	private void animateCenteredBox() {
		// Moves one pixel every third frame, and only for a single overflowing line. The direction
		// flips when the shift reaches half the overflow plus 3.
		if(Engine.ticks % 3 == 0 && this.centeredLines.length == 1) {
			int textWidth = Engine2.textWidth(2, this.centeredLines[0]);
			if(textWidth > this.boxWidth - (this.padX << 1)) {
				if(this.shiftDir) {
					--this.centerOffsetX;
				} else {
					++this.centerOffsetX;
				}

				if(Math.abs(this.centerOffsetX) == (textWidth - (this.boxWidth - (this.padX << 1)) >> 1) + 3) {
					this.shiftDir = !this.shiftDir;
				}
			}
		}

	}

	private void clearCenteredBox() {
		this.centeredLines = null;
		this.centerOffsetX = 0;
	}

	/**
	 * cardFlags keeps a three-bit level in bits 12-14 and a two-bit flag in bits 10-11. Event 4
	 * records the entry in homeBookedMask or awayBookedMask and updates the level. Event 8 sets bit 11
	 * (2048) when any flag is present, and it always returns true.
	 */
	private boolean addBooking(MenuEntry entry, int event) {
		int slot;
		boolean seen = false;
		if(event == 4) {
			if(entry.team == this.homeKey) {
				slot = 0;
				while(slot < this.homeLineup.length && this.homeLineup[slot] != entry) {
					++slot;
				}

				seen = (this.homeBookedMask & 1 << slot) != 0;
				this.homeBookedMask = (short)(this.homeBookedMask | 1 << slot);
			} else {
				slot = 0;
				while(slot < this.awayLineup.length && this.awayLineup[slot] != entry) {
					++slot;
				}

				seen = (this.awayBookedMask & 1 << slot) != 0;
				this.awayBookedMask = (short)(this.awayBookedMask | 1 << slot);
			}

			if(entry.team == this.activeTeam) {
				int flag = 0;
				// The stored level is 0-4, so this value is 1-5 before the adjustment.
				int level = (this.cardFlags[entry.slot] >> 12 & 7) + 1;
				this.cardFlags[entry.slot] &= ~0x7000;
				if(seen) {
					flag = 1;
				}

				if(flag == 1) {
					level = Math.max(0, level - 2);
				}

				if(level >= 5) {
					level = 0;
					flag = 1;
				}

				if(flag != 0) {
					this.cardFlags[entry.slot] |= flag << 10;
				}

				this.cardFlags[entry.slot] |= level << 12;
			}
		} else if(event == 8) {
			seen = true;
			if(entry.team == this.activeTeam) {
				int flag = this.cardFlags[entry.slot] >> 10 & 3;
				if(flag != 0) {
					this.cardFlags[entry.slot] |= 2048;
				}
			}
		}

		return seen;
	}

	/**
	 * Mode 0 shows the given lines as a selectable list. Mode 1 wraps text into a 120-pixel-wide
	 * reader. Mode 2 shows a table and requires at least one row, since it reads table[0].
	 */
	private void setupList(int mode, String[] titles, String[][] table, String text, String[] lines, int width, int height, int titleIndex, int selection) {
		this.headers = titles;
		this.listPanelWidth = width;
		this.listPanelHeight = height;
		this.itemGap = Engine2.fontHeights[0] + 2;
		this.leagueSelection = titleIndex;
		if(mode == 1) {
			this.listPanelWidth = boxSizes[0];
			this.listLines = Engine.wrapText(text, this.listPanelWidth - 7 - 7, 0);
		} else if(mode == 0) {
			this.listLines = lines;
			this.highlightedRow = (byte)-1;
		}

		if(mode == 0 || mode == 1) {
			int listHeight = this.listPanelHeight;
			if(this.headers != null) {
				listHeight -= Engine2.fontHeights[2] + 3;
				this.initTitleScroll(this.headers[this.leagueSelection], this.listPanelWidth);
			}

			int available = listHeight - (this.padY << 1);
			if(this.listLines.length * this.itemGap > available) {
				this.visibleCount = available / this.itemGap;
			} else {
				this.visibleCount = this.listLines.length;
			}

			int rowsHeight = this.visibleCount * this.itemGap;
			this.listPanelHeight = rowsHeight + (this.padY << 1) + (this.headers != null ? Engine2.fontHeights[2] + 3 : 0);
			// scrollPositions is at least 1 because visibleCount never exceeds the row count, so the
			// thumb division never divides by zero.
			this.scrollPositions = this.listLines.length - this.visibleCount;
			++this.scrollPositions;
			this.scrollTrackHeight = rowsHeight - this.padY;
			this.scrollThumbSize = (this.scrollTrackHeight << 6) / this.scrollPositions;
			this.currentOffset = 0;
			this.cursorIndex = selection;
			this.currentOffset = 0;
			this.keyRepeatDelay = 0;
			this.listRowCount = this.listLines.length;
		}

		if(mode == 0) {
			if(this.cursorIndex > this.visibleCount - 1) {
				this.firstVisible = this.cursorIndex - (this.visibleCount - 1);
			}

			this.updateTargetOffset(true);
			this.minCursorIndex = 0;
			this.upScrollMargin = 0;
			return;
		}

		if(mode == 1) {
			this.firstVisible = 0;
			// In mode 1 the cursor stays on the bottom visible row, between visibleCount - 1 and
			// the last row, so moving it scrolls the text.
			this.upScrollMargin = this.visibleCount;
			this.minCursorIndex = this.visibleCount - 1;
			this.cursorIndex = this.minCursorIndex;
			this.updateTargetOffset(true);
			return;
		}

		if(mode == 2) {
			if(this.showsMatchEvents) {
				this.upScrollMargin = this.visibleCount;
				this.minCursorIndex = this.visibleCount - 1;
				this.cursorIndex = this.minCursorIndex;
			} else {
				this.upScrollMargin = 0;
				this.minCursorIndex = 0;
			}

			this.listRows = table;
			this.cellWidths = new int[table[0].length];
			this.listRowCount = this.listRows.length;
			this.tableBodyHeight = this.listPanelHeight - (this.padY << 1);
			if(titles != null) {
				this.tableBodyHeight -= Engine2.fontHeights[2] + 3;
				if(titles.length > 1) {
					this.curHeaders = titles;
					int column = 0;
					while(column < this.curHeaders.length) {
						int headerWidth;
						// a header starting with '@' is replaced by an icon
						if(this.curHeaders[column].charAt(0) == 64) {
							headerWidth = this.messageIcon.width + 2;
							this.curHeaders[column] = " ";
						} else {
							headerWidth = Engine2.textWidth(0, this.curHeaders[column]);
						}

						// A column is as wide as the larger of its header and its widest cell,
						// plus 6 pixels of gap added below.
						if(headerWidth > this.cellWidths[column]) {
							this.cellWidths[column] = headerWidth;
						}

						++column;
					}
				} else if(this.curHeaders == null || this.curHeaders[0] != titles[0]) {
					this.curHeaders = titles;
					this.initTitleScroll(this.curHeaders[0], this.listPanelWidth - (this.padX << 1) - 4 - (this.sideArrowSprites[0].width << 1));
				}
			}

			this.contentWidth = 0;
			this.swapIndex = -1;
			this.keyRepeatDelay = 0;
			int column = 0;
			while(column < table[0].length) {
				int row = 0;
				while(row < table.length) {
					int cellWidth = Engine2.textWidth(0, table[row][column]);
					if(cellWidth > this.cellWidths[column]) {
						this.cellWidths[column] = cellWidth;
					}

					++row;
				}

				this.contentWidth += this.cellWidths[column] + 6;
				++column;
			}

			this.contentWidth += 2 + this.scrollbarSegment.width + (this.padX << 1);
			this.hScrollTarget = 0;
			this.hScroll = 0;
			this.selectedShift = 0;
			// A table wider than the panel scrolls sideways, and the body loses horizontalScrollbarSegment's height
			// to make room for the horizontal bar.
			this.scrollsHorizontally = this.contentWidth - 6 > this.listPanelWidth - 2 - this.scrollbarSegment.width;
			this.tableRowHeight = Engine2.fontHeights[0] + 2;
			this.cursorIndex = selection;
			this.firstVisible = 0;
			this.leagueSelection = 0;
			if(this.scrollsHorizontally) {
				this.tableBodyHeight -= this.horizontalScrollbarSegment.height;
			} else {
				int maxWidth = width - (this.sideArrowSprites[0].width << 1) - (this.padX << 1) - 4;
				if(this.titleWidth < maxWidth) {
					this.listPanelWidth = this.contentWidth - 6 + 2 + this.scrollbarSegment.width + (this.padX << 1);
				}
			}

			int oldBodyHeight = this.tableBodyHeight;
			if(this.listRows.length * (Engine2.fontHeights[0] + 2) > this.tableBodyHeight) {
				this.visibleCount = this.tableBodyHeight / (Engine2.fontHeights[0] + 2);
			} else {
				this.visibleCount = this.listRows.length;
			}

			this.tableBodyHeight = this.visibleCount * this.tableRowHeight;
			// The panel shrinks by whatever body height is left over after fitting whole rows.
			this.listPanelHeight -= oldBodyHeight - this.tableBodyHeight;
			if(this.cursorIndex > this.visibleCount - 1) {
				this.firstVisible = this.cursorIndex - (this.visibleCount - 1);
			}

			this.scrollPositions = this.listRows.length - this.visibleCount;
			++this.scrollPositions;
			this.scrollTrackHeight = this.tableBodyHeight;
			this.scrollThumbSize = (this.scrollTrackHeight << 6) / this.scrollPositions;
			this.currentOffset = 0;
			this.updateTargetOffset(true);
			if(this.scrollsHorizontally) {
				// horizontalThumbWidth is the average column width, capped at half the
				// visible width.
				this.horizontalThumbWidth = this.contentWidth / this.listRows[0].length;
				int visibleWidth = this.listPanelWidth - 2 - this.scrollbarSegment.width;
				if(this.horizontalThumbWidth > visibleWidth / 2) {
					this.horizontalThumbWidth = visibleWidth / 2;
				}
			}
		}

	}

	/**
	 * keyRepeatDelay delays held-key repeats: it is set to 3 and counted down, so a held key steps every
	 * third frame. With showsMatchEvents set, the arrow keys move the window and the cursor does not move.
	 */
	private void handleInput(int mode) {
		int step;
		int scrolled = 0;
		int previousCursor = this.cursorIndex;
		if(Engine.isKeyHeld(2) && this.keyRepeatDelay == 0) {
			if(this.showsMatchEvents) {
				if(this.firstVisible < this.listRowCount - this.visibleCount) {
					++this.firstVisible;
					scrolled = 1;
					this.keyRepeatDelay = 3;
				}
			} else if(this.cursorIndex < this.listRowCount - 1) {
				++this.cursorIndex;
				if(this.cursorIndex - this.firstVisible >= this.visibleCount) {
					++this.firstVisible;
					scrolled = 1;
				}

				this.keyRepeatDelay = 3;
			}
		}

		if(Engine.isKeyHeld(1) && this.keyRepeatDelay == 0) {
			if(this.showsMatchEvents) {
				if(this.firstVisible > 0) {
					--this.firstVisible;
					scrolled = 1;
					this.keyRepeatDelay = 3;
				}
			} else if(this.cursorIndex > this.minCursorIndex) {
				--this.cursorIndex;
				if(this.firstVisible > 0 && this.cursorIndex - this.upScrollMargin < this.firstVisible) {
					--this.firstVisible;
					scrolled = 1;
				}

				this.keyRepeatDelay = 3;
			}
		}

		if(this.keyRepeatDelay > 0) {
			--this.keyRepeatDelay;
		}

		if(scrolled != 0) {
			this.updateTargetOffset(false);
		}

		if(mode == 2) {
			// The horizontal target moves 5 pixels per frame and is clamped between 0 and
			// -(contentWidth - listPanelWidth + border width).
			if(Engine.isKeyHeld(8) && this.hScrollTarget > -(this.contentWidth - this.listPanelWidth + this.scrollbarSegment.width)) {
				this.hScrollTarget -= 5;
				if(this.hScrollTarget < -(this.contentWidth - this.listPanelWidth + this.scrollbarSegment.width)) {
					this.hScrollTarget = -(this.contentWidth - this.listPanelWidth + this.scrollbarSegment.width);
				}
			}

			if(Engine.isKeyHeld(4) && this.hScrollTarget < 0) {
				this.hScrollTarget += 5;
				if(this.hScrollTarget > 0) {
					this.hScrollTarget = 0;
				}
			}

			if(this.hScrollTarget != this.hScroll) {
				// hScroll covers half the remaining distance each frame, and at least one pixel,
				// so it always arrives.
				step = this.hScrollTarget - this.hScroll >> 1;
				if(step == 0) {
					if(this.hScroll < this.hScrollTarget) {
						step = 1;
					} else {
						step = -1;
					}
				}

				this.hScroll = this.hScroll + step;
			}

			if(this.curHeaders != null && this.curHeaders.length == 1) {
				this.scrollTitle(this.listPanelWidth - (this.padX << 1) - 4 - (this.sideArrowSprites[0].width << 1));
			}
		} else if(this.headers != null) {
			this.scrollTitle(this.listPanelWidth);
		}

		if(this.currentOffset != this.targetOffset) {
			step = this.targetOffset - this.currentOffset >> 1;
			// Once less than one pixel remains (64 in 1/64 units), the offset snaps to the target
			// instead of halving forever.
			if(Math.abs(step) < 64) {
				step = this.targetOffset - this.currentOffset;
			}

			this.currentOffset = this.currentOffset + step;
		}

		if(mode == 0) {
			// the selected row scrolls sideways when its text is wider than the list
			int maxTextWidth = this.listPanelWidth - 2 - this.scrollbarSegment.width - (this.padX << 1);
			if(previousCursor != this.cursorIndex) {
				this.selectedTextWidth = Engine2.textWidth(0, this.listLines[this.cursorIndex]);
				if(this.selectedTextWidth > maxTextWidth) {
					this.selectedTextWidth += 3;
					this.selectedRowScrolls = true;
					this.selectedShiftPause = 25;
					this.selectedShift = 0;
					this.selectedShiftStep = -1;
				} else {
					this.selectedRowScrolls = false;
					this.selectedShiftPause = 0;
					this.selectedShift = 0;
					this.selectedShiftStep = 0;
				}
			} else if(this.selectedRowScrolls) {
				// The selected row's text pauses 25 frames at each end. In between it moves one
				// pixel every other frame, and selectedShiftStep holds the direction, +1 or -1.
				if(this.selectedShiftPause == 0) {
					this.selectedShift = this.selectedShift + this.selectedShiftStep;
					if(this.selectedShift == 0 || -this.selectedShift == this.selectedTextWidth - maxTextWidth) {
						this.selectedShiftStep = -this.selectedShiftStep;
						this.selectedShiftPause = 25;
					} else {
						this.selectedShiftPause = 1;
					}
				} else {
					--this.selectedShiftPause;
				}
			}
		}

	}

	private void resetList(int mode) {
		if(mode == 0) {
			this.currentOffset = 0;
			this.leagueSelection = 0;
			this.highlightedRow = (byte)-1;
		} else if(mode != 2) {
			if(mode == 1) {
				this.showsMatchEvents = false;
				this.cursorIndex = 0;
				this.currentOffset = 0;
				this.leagueSelection = 0;
			}
		}

		this.selectedRowScrolls = false;
		this.selectedTextWidth = 0;
		this.selectedShift = 0;
		this.selectedShiftStep = 0;
		this.selectedShiftPause = 0;
		this.keyRepeatDelay = 0;
		this.showsMatchEvents = false;
		this.listRows = null;
		this.cellColorIndex = null;
		this.listLines = null;
		this.headers = null;
		this.curHeaders = null;
		this.firstVisible = 0;
		this.targetOffset = 0;
	}

	/**
	 * The clip is narrowed to the list interior and restored at the end, so callers keep their own
	 * clip.
	 */
	private void paintList(int mode, Graphics graphics, int x, int y) {
		int width = this.listPanelWidth;
		int height = this.listPanelHeight;
		int innerWidth = width - (this.padX << 1) - this.scrollbarSegment.width;
		int innerHeight = height - (this.padY << 1);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if(this.headers != null) {
			this.drawPanel(graphics, x, y, width, height, this.headers[this.leagueSelection], true, this.headers.length > 1, -1, this.scrollTrackHeight, this.currentOffset, this.scrollThumbSize);
			y += Engine2.fontHeights[2] + 3;
			innerHeight -= Engine2.fontHeights[2] + 3;
		} else {
			this.drawPanel(graphics, x, y, width, height, null, true, false, -1, this.scrollTrackHeight, this.currentOffset, this.scrollThumbSize);
		}

		x += this.padX;
		y += this.padY;
		Engine2.setColor(graphics, 6187112);
		graphics.drawRect(x, y + 1, innerWidth, innerHeight - 1);
		graphics.clipRect(x, y + 1, innerWidth, innerHeight - 1);
		int rowY = 0;
		// While the scroll animation runs, rows are offset by the thumb distance still to travel,
		// converted to rows and scaled by the row height. A positive offset starts one row early
		// so no gap shows at the top.
		if(this.targetOffset != this.currentOffset) {
			rowY = Engine2.fixedDiv(this.targetOffset - this.currentOffset, this.scrollThumbSize) * this.itemGap >> 6;
		}

		int row = this.firstVisible;
		if(rowY > 0 && row > 0) {
			--row;
			rowY -= this.itemGap;
		}

		if(mode == 0 || mode == 1) {
			for(; row < this.listLines.length; ++row) {
				int textShift = 0;
				int font = 3;
				if(mode == 0) {
					if(this.highlightedRow == row) {
						if(row == this.cursorIndex) {
							Engine2.setColor(graphics, Engine.blendColor(bgColors[2], 16777215, 5, 10));
						} else {
							Engine2.setColor(graphics, bgColors[2]);
						}

						graphics.fillRect(x + 1, y + 2 + rowY, innerWidth - 1, Engine2.fontHeights[0] + 4 - 2);
					} else if(row == this.cursorIndex) {
						Engine2.setColor(graphics, 3684408);
						graphics.fillRect(x + 1, y + 2 + rowY, innerWidth - 1, Engine2.fontHeights[0] + 4 - 2);
						textShift = this.selectedShift;
						font = 0;
					}
				}

				// a row like "#75" is drawn as a percentage bar
				if(mode == 0 && this.listLines[row].charAt(0) == 35) {
					// A '#' row must be followed by digits, or parseInt throws
					// NumberFormatException.
					this.paintBar(graphics, x + 4, y + rowY + 2 + 1, Engine2.fixedMul(innerWidth - 2 << 6, (Integer.parseInt(this.listLines[row].substring(1)) << 6) / 100) >> 6, this.itemGap, 15054851, 0);
				} else {
					Engine2.drawText(font, graphics, this.listLines[row], x + 4 + textShift, y + rowY + 2, Graphics.TOP | Graphics.LEFT);
				}

				rowY += this.itemGap;
				// Drawing stops once a row falls below the panel height.
				if(rowY > height) {
					break;
				}

				Engine2.setColor(graphics, 6187112);
				graphics.drawLine(x + 1, y + rowY + 1, x + innerWidth, y + rowY + 1);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void updateTargetOffset(boolean snap) {
		// Same 1/64-pixel thumb position as updateOffset: the last page pins the thumb to the
		// bottom.
		if(this.firstVisible == this.scrollPositions - 1) {
			this.targetOffset = (this.scrollTrackHeight << 6) - this.scrollThumbSize;
		} else {
			this.targetOffset = Engine2.fixedMul(Engine2.fixedDiv(this.firstVisible << 6, this.scrollPositions << 6), this.scrollTrackHeight << 6);
		}

		if(snap) {
			this.currentOffset = this.targetOffset;
		}

	}

}
