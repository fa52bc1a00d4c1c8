import java.util.Calendar;
import java.util.Date;

/**
 * Holds the data and layout state of the management screens. showScreen tears down the current
 * screen and builds the next one.
 */
public final class EconomyScreen {
   private Engine game;
   public byte state = 1;
   private byte pendingState = -1;
   public int scrollOffset;
   private int cursor;
   private short currentDay;
   public short bonus;
   private boolean dirty;
   private int boxX;
   private int awayValue;
   /**
    * Eight bytes per league-table row: a team id followed by seven numeric columns.
    */
   public byte[] data;
   private MenuEntry[] cells;
   private char separator;
   private static int margin = 12;
   private Sprite[] cornerSprites;
   private Sprite[] bodySprites;
   private Sprite[] arrowSprites2;
   private Sprite awayBest;
   private Sprite awayKeeper;
   private int padX;
   private int padY;
   private int boardWidth;
   private boolean compact;
   private int selected = 0;
   private int minuteCounter = 0;
   private String[] labels = null;
   private String[][] descriptions = null;
   private static int[][] indexTable = null;
   private MenuEntry[] cards;
   private byte itemCount;
   public String playerName;
   private int teamIndex;
   public int activeTeam;
   public short coins;
   public short health;
   public short kind;
   public int baseLine;
   private int startDay;
   private Calendar calendar;
   public short monthlyGoals;
   public short agility;
   public short fatigue;
   public int budget;
   private int offset;
   public int baseCost;
   /**
    * Five ints per event, so 50 entries cover the 10 eventTexts; screens 15 and 4 read entries 1
    * and 4 of a record.
    */
   public int[] eventData = new int[50];
   public String[] eventTexts = new String[10];
   /**
    * Four shorts per card; a nonzero first entry marks the card in screen 27.
    */
   public short[] cardStates;
   private byte facing;
   /**
    * Four shorts per fixture: entry 1 the day, entries 2 and 3 the teams.
    */
   public short[] equipSlots;
   /**
    * Read in pairs, a width then a height: box 'D' uses entries 6 and 7, and setupList calls pass
    * pairs such as 0 and 1.
    */
   private static int[] columnWidths = {120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
         80, 120, 80, 120, 32, 120, 128, 120, 96};
   private String layoutSpec;
   private int hoverIndex;
   private String[] descriptions2;
   private int columnX;
   private int[] priceList;
   private int buyCount;
   private int menuChoice;
   private int hitTimer;
   private boolean autoSave = false;
   private int rowCount;
   private int colWidth;
   private int firstVisible;
   private int cursorIndex;
   private int tableIndex;
   private int currentOffset;
   private int dialogWidth;
   private int dialogHeight;
   private int pageCount2;
   private int targetOffset;
   private byte alignment;
   private short focusItem;
   private String homeName;
   private MenuEntry[] focusItems;
   private String awayName;
   private MenuEntry[] awayPlayers;
   private String[][] commentary;
   private int[] icons;
   private String[] columnHeaders;
   private int[] colWidths;
   private int[] rowHeights;
   private int[] cellValues;
   private String[][] cellTexts;
   private int boxWidth2;
   private int boxHeight3;
   private int colIndex;
   private int scrollWindow;
   private int lineHeight2;
   private int lineGap;
   private boolean hasInfo;
   private byte[] cellColorIndex = null;
   public static boolean gameOver;
   private byte entryCount;
   public int activeSlotMask;
   /**
    * Four ints per slot: entry 0 holds key and category, entry 1 a day, entry 2 an event index.
    */
   public int[] cardIds;
   /**
    * Four optional format arguments per slot, matching cardIds; non-null ones must come first.
    */
   public String[] cardLabels;
   private int activeSlot;
   private byte level;
   public short lossCount;
   private int repeatKey;
   private byte savedState;
   private int helpId;
   private short timeLimit;
   private int boxWidth;
   private int boxHeight2;
   public int[] cardFlags;
   private int bodyWidth;
   private int bodyHeight;
   private String caption;
   private String[] captionLines;
   private int[] captionIcons;
   private int animTick;
   private int animFrame;

   /**
    * Switches to the given screen, laying out its boxes from the screen's layout spec.
    */
   private void showScreen(int screen) {
      // Releases whatever the previous screen (hoverIndex) built before the new one is set up.
      // Screens 2 and 6 have no case here.
      switch(this.hoverIndex) {
         // Falls through, so screen 10 also clears the options like 0 and 11.
         case 10:
            this.resetOptionItems();
         case 0:
         case 11:
            this.clearOptions();
            break;
         case 1:
            this.clearMessage();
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
            this.clearOptions();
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
            this.captionIcons = null;
            break;
         case 14:
         case 15:
         case 22:
         case 23:
            this.columnHeaders = null;
            this.colWidths = null;
            this.rowHeights = null;
            this.cellValues = null;
            this.cellTexts = null;
            // Scroll and table fields go back to zero so the next table screen starts unscrolled.
            this.targetOffset = this.colIndex = this.dialogWidth = this.currentOffset = this.pageCount2 = this.dialogHeight = this.targetOffset = 0;
      }

      // A negative screen only tears down the current one; hoverIndex, state and layout stay as
      // they were.
      if (screen >= 0) {
         this.hoverIndex = screen;
         this.layoutSpec = this.descriptions2[this.hoverIndex];
         // Default state is 6 for screen 0 and 3 otherwise; many cases below override it.
         if (this.hoverIndex == 0) {
            this.state = 6;
         } else {
            this.state = 3;
         }

         switch(this.hoverIndex) {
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
               for(int fixture = this.currentDay + 1; fixture < this.equipSlots.length >> 2; ++fixture) {
                  // equipSlots holds four shorts per fixture: entry 1 is the day, entries 2 and 3
                  // the two team ids. The search starts at the fixture after currentDay.
                  if (this.equipSlots[(fixture << 2) + 2] == this.activeTeam || this.equipSlots[(fixture << 2) + 3] == this.activeTeam) {
                     matchDay = this.equipSlots[(fixture << 2) + 1];
                     break;
                  }
               }

               // The offset is counted from the current calendar date. matchDay 20 with baseLine
               // 15 and startDay 5 gives 20 - 10 = 10 days ahead. 86400000 is milliseconds per
               // day, and the L suffix keeps the product in long arithmetic.
               nextMatch.setTime(new Date(this.calendar.getTime().getTime() + (matchDay - (this.baseLine - this.startDay)) * 86400000L));
               lines[1] = Engine.strings[284];
               lines[2] = new StringBuffer().append(nextMatch.get(5)).append("/").append(nextMatch.get(2) + 1).append("/").append(nextMatch.get(1)).toString();
               // A currentDay of -1 shows strings[331] instead of level + 1.
               lines[3] = new StringBuffer().append(Engine.strings[285]).append(this.currentDay == -1 ? Engine.strings[331] : new StringBuffer().append(this.level + 1).append(" ").toString()).toString();
               int maxWidth = 100;

               for(int line = 0; line < lines.length; ++line) {
                  int width;
                  if ((width = Engine.textWidth(2, lines[line])) > maxWidth) {
                     maxWidth = width;
                  }
               }

               // The width is at least 100 and at most 124 minus both paddings. padX 4 caps it at
               // 116, and the box below adds the paddings and 2 back, making it 126 wide.
               if (maxWidth > 124 - (this.padX << 1)) {
                  maxWidth = 124 - (this.padX << 1);
               }

               this.setOptions(lines, maxWidth + (this.padX << 1) + 2);
               this.cursorIndex = -1;
               this.rowCount = 0;
               this.colWidth = 0;
               break;
            }
            case 1:
               this.showMessage(this.playerName, Engine.strings[251]);
               break;
            case 3:
               this.setupList(1, new String[]{Engine.strings[246]}, (String[][])null, Engine.strings[249], (String[])null, -1, this.boardWidth / 5 << 2, 0, 0);
               break;
            case 4: {
               String message = null;
               // hitTimer picks the message. Values 0, 11, 15 and the 1/3 branch save the previous
               // state before forcing state 1. Values 13, 14, 16, 18 and 19 force state 1 without
               // saving it, and 7 sets state 2. Any unlisted value leaves message null.
               if (this.hitTimer == 0) {
                  message = Engine.strings[342];
                  this.savedState = this.state;
                  this.state = 1;
               } else if (this.hitTimer != 1 && this.hitTimer != 3) {
                  if (this.hitTimer == 11) {
                     message = Engine.strings[118];
                     this.savedState = this.state;
                     this.state = 1;
                  } else if (this.hitTimer == 15) {
                     message = Engine.strings[363];
                     this.savedState = this.state;
                     this.state = 1;
                  } else if (this.hitTimer == 0) {
                     message = Engine.strings[342];
                  } else if (this.hitTimer == 12) {
                     // cardIds entry 2 of the active slot is an event index into eventTexts and
                     // into the five-int records of eventData.
                     int eventIndex = this.cardIds[(this.activeSlot << 2) + 2];
                     message = Engine.format(347, new String[]{this.eventTexts[eventIndex], this.formatMoney(this.eventData[eventIndex * 5 + 4], 1000)});
                  } else if (this.hitTimer != 14 && this.hitTimer != 18) {
                     if (this.hitTimer == 19) {
                        message = Engine.strings[352];
                        this.state = 1;
                     } else if (this.hitTimer == 13) {
                        message = Engine.strings[348];
                        this.state = 1;
                     } else if (this.hitTimer == 7) {
                        this.state = 2;
                        message = Engine.strings[345];
                     } else if (this.hitTimer == 8) {
                        message = Engine.strings[346];
                     } else if (this.hitTimer == 9) {
                        message = Engine.format(364, new String[]{this.cards[this.rowCount].name});
                     } else if (this.hitTimer == 16) {
                        message = Engine.strings[350];
                        this.state = 1;
                     }
                  } else {
                     message = Engine.strings[349];
                     this.state = 1;
                  }
               } else {
                  // For hitTimer 1 or 3, the name is read from cells[0] before cells is cleared.
                  message = Engine.format(344, new String[]{this.cells[0].name});
                  this.cells = null;
                  this.savedState = this.state;
                  this.state = 1;
               }

               this.setupList(1, (String[])null, (String[][])null, message, (String[])null, columnWidths[0], columnWidths[1], 0, 0);
               break;
            }
            case 5: {
               int selection = 0;
               if (this.descriptions.length > 1) {
                  // This is only read when there is more than one description table. parseByte
                  // throws NumberFormatException for a non-numeric string, and negative values
                  // clamp to 0.
                  selection = Math.max(0, Byte.parseByte(Engine.strings[1]));
               }

               this.setupList(0, this.labels, (String[][])null, (String)null, this.descriptions[selection], 100, this.boardWidth / 5 << 2, selection, 0);
               break;
            }
            case 6:
               this.setupList(0, (String[])null, (String[][])null, (String)null, namesOf(this.cells, this.cells.length), columnWidths[2], columnWidths[3], -1, 0);
               break;
            case 7: {
               MenuEntry entry = null;
               // menuChoice 0 or 2 takes the entry from cells; 1 takes it from cards and also
               // saves the state.
               if (this.menuChoice != 0 && this.menuChoice != 2) {
                  if (this.menuChoice == 1) {
                     entry = this.cards[this.rowCount];
                     this.savedState = this.state;
                     this.state = 1;
                  }
               } else {
                  entry = this.cells[this.rowCount];
               }

               this.setOptions(new String[]{entry.name}, 96);
               String[] details;
               (details = new String[17])[0] = new StringBuffer().append(Engine.strings[116]).append(": ").append(this.labelAt(entry.teamId)).toString();
               details[1] = new StringBuffer().append(Engine.strings[115]).append(": ").append(Engine.strings[108 + this.locateIndex(entry.teamId)[0]]).toString();
               // The high nibble of stats[0] picks the role string from index 132 on; the squad
               // tables below use the same mapping.
               details[2] = new StringBuffer().append(Engine.strings[319]).append(": ").append(Engine.strings[132 + (entry.stats[0] >> 4)]).toString();
               // A stats[1] of -1 shows strings[331].
               details[3] = new StringBuffer().append(Engine.strings[320]).append(": ").append(entry.stats[1] != -1 ? Engine.strings[132 + (entry.stats[1] >> 4)] : Engine.strings[331]).toString();
               details[4] = new StringBuffer().append(Engine.strings[317]).append(": ").append(entry.stats[11]).toString();
               details[5] = new StringBuffer().append(Engine.strings[321]).append(":").toString();
               details[6] = new StringBuffer().append("#").append(entry.stats[3]).toString();
               details[7] = new StringBuffer().append(Engine.strings[322]).append(":").toString();
               details[8] = new StringBuffer().append("#").append(entry.stats[4]).toString();
               details[9] = new StringBuffer().append(Engine.strings[324]).append(":").toString();
               details[10] = new StringBuffer().append("#").append(entry.stats[7]).toString();
               details[11] = new StringBuffer().append(Engine.strings[325]).append(":").toString();
               details[12] = new StringBuffer().append("#").append(entry.stats[8]).toString();
               details[13] = new StringBuffer().append(Engine.strings[326]).append(":").toString();
               details[14] = new StringBuffer().append("#").append(entry.stats[6]).toString();
               details[15] = new StringBuffer().append(Engine.strings[151]).append(":").toString();
               details[16] = new StringBuffer().append("#").append(entry.stats[5]).toString();
               // The list height is what is left of the board after the boxHeight2 box, one font
               // line and 3 pixels.
               this.setupList(0, (String[])null, (String[][])null, (String)null, details, 96, this.boardWidth - this.boxHeight2 - 1 - Engine.fontHeights[0] - 2, -1, 0);
               break;
            }
            case 8: {
               // The chosen squad must hold at least 16 entries; only the first 16 are listed.
               MenuEntry[] squad = this.focusItem == this.activeTeam ? this.awayPlayers : this.focusItems;
               String[][] rows = new String[16][2];

               for(int row = 0; row < 16; ++row) {
                  rows[row][0] = squad[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.strings[132 + (squad[row].stats[0] >> 4)]).toString();
               }

               this.setupList(2, (String[])null, rows, (String)null, (String[])null, columnWidths[16], columnWidths[17], -1, this.rowCount);
               this.state = 1;
               break;
            }
            case 9: {
               int score = this.computeScore();
               // Scores -99, 12, 11 and 10 map to messages 316, 314, 313 and 312; any other score
               // gets 315.
               int messageId = score == -99 ? 316 : (score == 12 ? 314 : (score == 11 ? 313 : (score == 10 ? 312 : 315)));
               this.setupList(1, (String[])null, (String[][])null, Engine.strings[messageId], (String[])null, -1, columnWidths[1], 0, 0);
               this.state = 2;
               break;
            }
            case 10: {
               StringBuffer title;
               (title = new StringBuffer()).append(Engine.strings[338]);
               title.append(' ');
               title.append(Engine.strings[77]);
               // bonus indexes a fixture in equipSlots (four shorts each), whose entries 2 and 3
               // are the two teams.
               String[] teams = new String[]{this.labelAt(this.equipSlots[(this.bonus << 2) + 2]), " - ", this.labelAt(this.equipSlots[(this.bonus << 2) + 3])};
               title.toString();
               this.setOptions(teams, 126);
               // The vertical position is 80 plus half of boxHeight2.
               this.layoutMenu(new String[]{Engine.strings[399]}, 200, 200, 80 + (this.boxHeight2 >> 1), 1);
               break;
            }
            case 11:
               // The middle line shows boxX and awayValue as the score, e.g. "2 - 1".
               this.setOptions(new String[]{this.labelAt(this.equipSlots[(this.bonus << 2) + 2]), new StringBuffer().append(this.boxX).append(" - ").append(this.awayValue).toString(), this.labelAt(this.equipSlots[(this.bonus << 2) + 3])}, 126);
               this.savedState = this.state;
               this.state = 3;
               break;
            case 12: {
               String[] homeLines = this.commentary[0];
               String[] awayLines = this.commentary[1];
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

               this.hasInfo = true;
               this.setupList(2, new String[]{new StringBuffer().append(this.abbreviate(this.homeName)).append(" ").append(this.boxX).toString(), new StringBuffer().append(this.awayValue).append(" ").append(this.abbreviate(this.awayName)).toString()}, rows, (String)null, (String[])null, 120, this.boardWidth / 5 << 2, 0, 0);
               this.savedState = this.state;
               this.state = 1;
               break;
            }
            case 13: {
               String[] lines = new String[7];

               for(int line = 0; line < 7; ++line) {
                  lines[line] = Engine.strings[line + 371];
               }

               String title = new StringBuffer().append(this.homeName).append(" - ").append(this.awayName).toString();
               // Division binds before the shift, so this is (boardWidth / 5) * 4; a boardWidth of
               // 160 gives 128.
               int availableHeight = this.boardWidth / 5 << 2;
               this.caption = title;
               this.captionLines = lines;
               this.captionIcons = this.icons;
               this.bodyWidth = 120;
               this.lineGap = Engine.fontHeights[0] + 2;
               this.lineHeight2 = this.lineGap << 1;
               this.firstVisible = 0;
               // caption was just set to a non-null title, so the title row is always reserved
               // here.
               if (this.caption != null) {
                  availableHeight -= Engine.fontHeights[2] + 3;
                  this.initTitleScroll(this.caption, this.bodyWidth - 2 - (this.padX << 1));
               }

               // Only whole line pairs count. With availableHeight 113 and lineHeight2 24 the
               // window holds 4 of the 7 lines, so pageCount2 = 7 - 4 + 1 = 4 scroll positions.
               // When the window covers all lines exactly, pageCount2 becomes 1.
               this.scrollWindow = availableHeight / this.lineHeight2;
               if (this.scrollWindow > this.captionLines.length) {
                  this.scrollWindow = this.captionLines.length;
               } else {
                  this.pageCount2 = this.captionLines.length - this.scrollWindow;
                  ++this.pageCount2;
               }

               this.bodyHeight = this.scrollWindow * this.lineHeight2 + (this.padY << 1) + 2;
               this.dialogHeight = this.bodyHeight - (this.padY << 1);
               // This value is scaled by 64. With dialogHeight 96 and pageCount2 4 it is 1536,
               // which is 24 in whole units.
               this.dialogWidth = (this.dialogHeight << 6) / this.pageCount2;
               if (this.caption != null) {
                  this.bodyHeight += Engine.fontHeights[2] + 3;
               }

               this.state = 1;
               break;
            }
            case 14: {
               String[] headers = new String[]{Engine.strings[28], Engine.strings[339]};
               int[] styles = new int[]{2, 4};
               // Only the low 16 bits of code are used, read unsigned.
               int[] values = new int[]{0, this.cells[this.rowCount].code & 0xffff};
               int[] marks = new int[]{-1, -1, -1, -1};
               String name = this.cells[this.rowCount].name;

               // shorten the name until it fits
               while(Engine.textWidth(0, name) > 122) {
                  // Each pass drops three characters and appends "..", so the name shrinks by one
                  // character per pass until it fits 122 pixels.
                  name = new StringBuffer().append(name.substring(0, name.length() - 3)).append("..").toString();
               }

               this.setItems(headers, styles, values, marks, new String[][]{new String[]{name}, null}, 122, 106);
               break;
            }
            case 15:
               // autoSave and gameOver are raised and the engine refreshed before the cards are
               // read; autoSave drops again once resetState has run.
               this.autoSave = true;
               gameOver = true;
               Engine.refresh();
               if (this.menuChoice == 10) {
                  this.cells = new MenuEntry[]{this.cards[this.rowCount]};
               } else {
                  // Entry 1 of the active slot's event record selects which card list is read.
                  this.cells = this.readCardList(-1, -1, -1, -1, -1, -1, this.eventData[this.cardIds[(this.activeSlot << 2) + 2] * 5 + 1], false);
               }

               this.setItems(new String[]{Engine.strings[28], Engine.strings[339]}, new int[]{2, 4}, new int[]{0, toIndex(this.cells[0])}, new int[]{-1, -1, -1, -1}, new String[][]{new String[]{this.cells[0].name}, null}, 96, 106);
               resetState();
               this.autoSave = false;
               break;
            case 16: {
               String[] header;
               (header = new String[3])[0] = "@";
               header[1] = Engine.strings[168];
               header[2] = Engine.strings[169];
               String[][] rows = new String[this.entryCount][3];
               this.cellColorIndex = new byte[this.entryCount];
               // Rows run newest slot first: slot last lands in row 0 and slot 0 in the last row.
               int last = this.entryCount - 1;
               Calendar date = Calendar.getInstance();

               for(int slot = last; slot >= 0; --slot) {
                  int base = slot << 2;
                  int row = last - slot;
                  // Each slot has one bit of activeSlotMask. Java masks int shift counts to five
                  // bits, so only 32 slots can have distinct bits.
                  rows[row][0] = (this.activeSlotMask & 1 << slot) == 1 << slot ? "@" : " ";
                  rows[row][1] = labelForKey(this.cardIds[base] & 0xffff);
                  // cardIds entry 1 is a day number, shown as the current date moved by that day
                  // minus baseLine. Day 18 with baseLine 15 is 3 days on.
                  date.setTime(new Date(this.calendar.getTime().getTime() + (this.cardIds[base + 1] - this.baseLine) * 86400000L));
                  rows[row][2] = new StringBuffer().append(date.get(5)).append(" ").append(date.get(2) + 1).append(" ").append(date.get(1)).toString();
                  if ((this.activeSlotMask & 1 << slot) == 1 << slot) {
                     // Colors apply only to active slots and depend on the key range. Keys 188–197
                     // get 0; 198–204 and 207–209 get 1; 210–216, 218–220, 345 and 398 get 2;
                     // other keys get none.
                     switch(this.cardIds[base] & 0xffff) {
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
               // active; activeSlot is cleared right after.
               this.setupList(2, header, rows, (String)null, (String[])null, 118, columnWidths[15], 0, this.activeSlot < 0 ? 0 : last - this.activeSlot);
               this.activeSlot = -1;
               this.state = 3;
               break;
            }
            case 17: {
               int argCount = 0;

               for(int arg = 0; arg < 4; ++arg) {
                  // Only the first argCount labels are copied, so a slot's non-null labels must
                  // sit at the front of its four entries. A null followed by a label would drop
                  // that label and pass the null instead.
                  if (this.cardLabels[(this.activeSlot << 2) + arg] != null) {
                     ++argCount;
                  }
               }

               String[] args = null;
               if (argCount != 0) {
                  args = new String[argCount];
                  System.arraycopy(this.cardLabels, this.activeSlot << 2, args, 0, argCount);
               }

               int key = this.cardIds[this.activeSlot << 2] & 0xffff;
               // The low 16 bits are the string key and the bits above them the category; the
               // shift is signed.
               int category = this.cardIds[this.activeSlot << 2] >> 16;
               String message;
               if (argCount > 0) {
                  message = Engine.format(key, args);
               } else {
                  message = Engine.strings[key];
               }

               this.setupList(1, new String[]{labelForKey(key)}, (String[][])null, message, (String[])null, -1, columnWidths[1], 0, 0);
               // These keys save the state and force state 1.
               if (key == 185 || key == 198 || key == 216) {
                  this.savedState = this.state;
                  this.state = 1;
               }

               // Categories 1 and 4 and key 210 defer state 1 through pendingState; everything
               // else saves the state and switches now.
               if (category == 4 || category == 1 || key == 210) {
                  this.pendingState = 1;
               } else {
                  this.savedState = this.state;
                  this.state = 1;
               }
               break;
            }
            case 18: {
               String[] header;
               (header = new String[9])[0] = " ";
               header[1] = " ";
               header[2] = Engine.strings[161];
               header[3] = Engine.strings[162];
               header[4] = Engine.strings[163];
               header[5] = Engine.strings[164];
               header[6] = Engine.strings[165];
               header[7] = Engine.strings[166];
               header[8] = Engine.strings[167];
               String[][] rows = new String[this.descriptions[this.teamIndex].length][9];
               this.cellColorIndex = new byte[this.descriptions[this.teamIndex].length];

               // each table row takes 8 bytes: team, then 7 numeric columns
               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = new StringBuffer().append(row + 1).append("").toString();
                  // The first byte of the 8-byte row is a team id; subtracting offset turns it
                  // into an index into this team's descriptions.
                  rows[row][1] = this.descriptions[this.teamIndex][this.data[row << 3] - this.offset];

                  for(int column = 1; column < 8; ++column) {
                     String cell;
                     // Single-digit values get a leading space so the columns line up; negative
                     // bytes print with their sign.
                     if ((cell = new String(new StringBuffer().append(this.data[(row << 3) + column]).append("").toString())).length() < 2) {
                        cell = new StringBuffer().append(" ").append(cell).toString();
                     }

                     rows[row][column + 1] = cell;
                  }

                  // facing packs two counts. A high nibble n colors rows 0..n-1 with 0 and rows
                  // n..2n-1 with 1, and a low nibble m colors the last m rows with 2. With 0x23,
                  // rows 0–1 get 0, rows 2–3 get 1 and the last three rows get 2. facing is a
                  // byte, so a high nibble of 8 or more shifts to a negative count.
                  if (row < this.facing >> 4) {
                     this.cellColorIndex[row] = 0;
                  } else if (row < this.facing >> 4 << 1) {
                     this.cellColorIndex[row] = 1;
                  } else if (row > this.cellColorIndex.length - 1 - (this.facing & 15)) {
                     this.cellColorIndex[row] = 2;
                  } else {
                     this.cellColorIndex[row] = -1;
                  }
               }

               this.setupList(2, header, rows, (String)null, (String[])null, 100, columnWidths[15], 0, 0);
               this.state = 1;
               break;
            }
            case 19: {
               String[][] rows;
               (rows = new String[5][2])[0][0] = Engine.strings[239];
               rows[0][1] = this.formatMoney(this.budget, 1000);
               rows[1][0] = Engine.strings[240];
               rows[1][1] = this.lossCount == 0 ? Engine.strings[331] : this.formatMoney(this.lossCount, 1000);
               rows[2][0] = Engine.strings[241];
               rows[2][1] = this.monthlyGoals == 0 ? Engine.strings[331] : this.formatMoney(this.monthlyGoals, 1000);
               rows[3][0] = Engine.strings[242];
               rows[3][1] = this.formatMoney(this.agility, 1000);
               rows[4][0] = Engine.strings[243];
               rows[4][1] = this.formatMoney(this.fatigue, 1000);
               this.cellColorIndex = new byte[5];
               this.cellColorIndex[0] = -1;
               this.cellColorIndex[1] = 0;
               this.cellColorIndex[2] = 2;
               this.cellColorIndex[3] = 0;
               this.cellColorIndex[4] = 2;
               this.setupList(2, new String[]{Engine.strings[238], " "}, rows, (String)null, (String[])null, 100, this.boardWidth / 5 << 2, 0, 0);
               this.state = 1;
               break;
            }
            case 20: {
               StringBuffer text;
               (text = new StringBuffer()).append(this.playerName);
               text.append('\n');
               text.append(Engine.strings[246]);
               text.append('\n');
               text.append(this.labelAt(this.activeTeam));
               text.append('\n');
               text.append(Engine.strings[378]);
               text.append('\n');
               text.append(Engine.format(379, new String[]{Engine.strings[338]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.coins));
               text.append('\n');
               text.append(Engine.format(379, new String[]{Engine.strings[336]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.health));
               text.append('\n');
               text.append(Engine.format(379, new String[]{Engine.strings[337]}));
               text.append(':');
               text.append(' ');
               text.append(countBits(this.kind));
               text.append('\n');
               this.setupList(1, (String[])null, (String[][])null, text.toString(), (String[])null, -1, columnWidths[1], -1, 0);
               this.savedState = this.state;
               this.state = 1;
               break;
            }
            case 21: {
               int columns = 3;

               for(int card = 0; card < this.cardFlags.length; ++card) {
                  // Bits 10–11 of a card's flags select the "#S" marker, and bits 12–13 are tested
                  // for "#Y". The fourth column exists only when some card carries a marker.
                  if ((this.cardFlags[card] >> 10 & 3) != 0 || (this.cardFlags[card] >> 12 & 3) == 4) {
                     columns = 4;
                     break;
                  }
               }

               // The low four bits of baseCost pick the record. It must hold at least 11 bytes,
               // since rows 0–10 read it.
               byte[] record = this.readRecord(this.baseCost & 15);
               String[][] rows = new String[this.itemCount][columns];
               this.cellColorIndex = new byte[this.itemCount];

               for(int row = 0; row < this.itemCount; ++row) {
                  rows[row][0] = this.cards[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.strings[132 + (this.cards[row].stats[0] >> 4)]).toString();
                  rows[row][2] = new StringBuffer().append(this.cards[row].score()).append("").toString();
                  if (columns == 4) {
                     if ((this.cardFlags[row] >> 10 & 3) != 0) {
                        rows[row][3] = "#S";
                     } else if ((this.cardFlags[row] >> 12 & 3) == 4) {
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

               this.setupList(2, (String[])null, rows, (String)null, (String[])null, columnWidths[16], columnWidths[17], -1, this.rowCount);
               break;
            }
            case 22:
               this.setupFromBits(this.baseCost);
               break;
            case 23:
               this.setupSlotsA();
               break;
            case 24: {
               String[][] rows = new String[this.itemCount][2];

               for(int row = 0; row < this.itemCount; ++row) {
                  rows[row][0] = this.cards[row].name;
                  rows[row][1] = new StringBuffer().append("%").append(Engine.strings[132 + (this.cards[row].stats[0] >> 4)]).toString();
               }

               this.setupList(2, (String[])null, rows, (String)null, (String[])null, columnWidths[2], columnWidths[3], -1, 0);
               break;
            }
            case 25: {
               String[] names = namesOf(this.cells, this.cells.length);
               String[] roles = labelsOf(this.cells, this.cells.length);
               String[][] rows = new String[names.length][3];

               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = names[row];
                  rows[row][1] = new StringBuffer().append("%").append(roles[row]).toString();
                  rows[row][2] = new StringBuffer().append(this.cells[row].score()).append("").toString();
               }

               this.setupList(2, (String[])null, rows, (String)null, (String[])null, columnWidths[2], columnWidths[3], -1, this.rowCount);
               break;
            }
            case 26: {
               // A colWidth of 0 means the team's own table. Otherwise its bits from 16 up pick
               // the table and its low 8 bits the initial selection.
               int table = this.colWidth == 0 ? this.teamIndex : this.colWidth >> 16;
               this.setupList(0, this.labels, (String[][])null, (String)null, this.descriptions[table], columnWidths[2], columnWidths[3], table, this.colWidth & 255);
               if (this.tableIndex == this.teamIndex) {
                  for(int entry = 0; entry < indexTable[this.tableIndex].length; ++entry) {
                     // indexTable stores four ints per entry, team id first; alignment becomes the
                     // entry number of the active team.
                     if (this.activeTeam == indexTable[this.tableIndex][entry << 2]) {
                        this.alignment = (byte)entry;
                        break;
                     }
                  }
               }
               break;
            }
            case 27: {
               String[][] rows = new String[this.itemCount][2];

               for(int row = 0; row < rows.length; ++row) {
                  rows[row][0] = this.cards[row].name;
                  rows[row][1] = this.cardStates[this.cards[row].index << 2] != 0 ? Engine.strings[125] : " ";
               }

               // Row 0 is forced to the strings[125] marker for the setupList call and restored
               // from cardStates right after it, so these three statements must stay in this
               // order.
               rows[0][1] = Engine.strings[125];
               this.setupList(2, (String[])null, rows, (String)null, (String[])null, columnWidths[14], columnWidths[15], -1, 0);
               rows[0][1] = this.cardStates[this.cards[0].index << 2] != 0 ? Engine.strings[125] : " ";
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
         this.priceList = new int[3];
         int rowIndex = 0;
         String[] spare = new String[2];

         while(true) {
            this.priceList[rowIndex] = 0;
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
                     width = this.animTick;
                     height = this.animFrame;
                     break;
                  case 'D':
                     width = columnWidths[6];
                     height = columnWidths[7];
                     break;
                  case 'E':
                     width = columnWidths[8];
                     height = columnWidths[9];
                     break;
                  case 'F':
                     width = columnWidths[10];
                     height = columnWidths[11];
                     break;
                  case 'G':
                  case 'P':
                     width = this.boxWidth2;
                     height = this.boxHeight3;
                     break;
                  case 'I':
                     width = this.animTick;
                     height = this.animFrame;
                     break;
                  case 'K':
                     width = columnWidths[20];
                     height = columnWidths[21];
                     break;
                  case 'L':
                     width = columnWidths[22];
                     height = columnWidths[23];
                     break;
                  case 'O':
                     width = this.boxWidth;
                     height = this.boxHeight2;
                     break;
                  case 'Q':
                     width = this.bodyWidth;
                     height = this.bodyHeight;
               }

               if (height > rowHeight) {
                  rowHeight = height;
               }

               this.priceList[rowIndex] += width;
            }

            if (gaps > 1) {
               // With more than one spacer, the row width grows by a share of the 128-pixel line.
               // A row 100 wide with 2 spacers adds (128 - 100) / 3 = 9.
               this.priceList[rowIndex] += (128 - this.priceList[rowIndex]) / (gaps + 1);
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
         // margin, except on screens 0, 10 and 11.
         if (this.compact && this.hoverIndex != 0 && this.hoverIndex != 10 && this.hoverIndex != 11) {
            this.buyCount = (this.boardWidth - totalHeight - Engine.fontHeights[0] - 1) / (rowIndex + 1);
            // The shift binds after the subtractions, so this halves boardWidth minus the font
            // height minus 1.
            this.columnX = (this.boardWidth - Engine.fontHeights[0] - 1 >> 1) - (totalHeight >> 1) - this.buyCount * (rowIndex - 1);
            this.columnX += margin;
         } else {
            this.buyCount = (this.boardWidth - totalHeight) / (rowIndex + 1);
            // The vertical gap is shared evenly. boardWidth 160, totalHeight 100 and 2 rows give
            // buyCount 20 and columnX 80 - 50 - 20 = 10.
            this.columnX = (this.boardWidth >> 1) - (totalHeight >> 1) - this.buyCount * (rowIndex - 1);
         }

         int screenId = this.hoverIndex;
         int titleKey = -1;
         switch(screenId) {
            case 0:
               titleKey = 287;
               this.helpId = 288;
               break;
            case 16:
               titleKey = 289;
               this.helpId = 54;
               break;
            case 18:
               titleKey = 291;
               this.helpId = 56;
               break;
            case 19:
               titleKey = 293;
               this.helpId = 57;
               break;
            case 20:
               titleKey = 294;
               this.helpId = 58;
               break;
            case 21:
               titleKey = 295;
               this.helpId = 60;
               break;
            case 22:
               titleKey = 296;
               this.helpId = 62;
               break;
            case 23:
               titleKey = 297;
               this.helpId = 63;
               break;
            case 24:
               titleKey = 299;
               this.helpId = 64;
               break;
            case 26:
               titleKey = 304;
               this.helpId = 69;
               break;
            case 27:
               titleKey = 305;
               this.helpId = 70;
               break;
            default:
               this.helpId = -1;
         }

         // Title string key, or -1 for screens without a title.
         this.repeatKey = titleKey;
         // Only a zero timeLimit is set to 150; a value already set is kept.
         if (this.timeLimit == 0) {
            this.timeLimit = 150;
         }

         // Redraws only when the engine has flagged one.
         if (Engine.redrawPending) {
            Engine.redraw();
         }
      }

   }

}
