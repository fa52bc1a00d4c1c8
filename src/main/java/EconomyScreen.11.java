import javax.microedition.lcdui.Graphics;

public final class EconomyScreen {
	private Engine game;
	public byte state = 1;
	private byte pendingState = -1;
	private int cursorX;
	private int cursorPos;
	private int cursor;
	private char separator;
	private Sprite borderItem;
	private Sprite[] bodySprites;
	private Sprite[] arrowSprites2;
	private Sprite awayBest;
	private Sprite awayKeeper;
	private int padX;
	private int padY;
	private int minuteCounter = 0;
	private int savedRow = 0;
	private String[][] descriptions = null;
	private MenuEntry[] cards;
	public short[] cardCosts;
	private byte itemCount;
	private int teamIndex;
	public int activeTeam;
	private int startDay;
	public short monthlyGoals;
	public int budget;
	private int offset;
	private static int[] columnWidths = new int[]{120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120, 80, 120, 80, 120, 32, 120, 128, 120, 96};
	private int lineHeight = Engine.fontHeights[0] + 2;
	private boolean showHelp;
	private int pageStart;
	private int indentX;
	private int pageCount;
	private int columnX2;
	private int columnY;
	private String[] buttonLabels;
	private String[] headers;
	private int firstVisible;
	private int visibleCount;
	private int cursorIndex;
	private int itemHeight;
	private int selectedIndex;
	private int currentOffset;
	private int dialogWidth;
	private int dialogHeight;
	private int pageCount2;
	private int targetOffset;
	private int itemGap;
	private byte alignment;
	private int listWidth;
	private short focusItem;
	private short focusMask;
	private MenuEntry[] focusItems;
	private short awayFormation;
	private MenuEntry[] awayPlayers;
	private int colsWidth;
	private int bodyHeight2;
	private boolean fadingOut;
	private int contentWidth;
	private int hScroll;
	private int columnCount;
	private int scrollOffset2;
	private String[] curHeaders;
	private boolean hasInfo;
	private static int[] bgColors = new int[]{10079606, 10079606, 14117735, 11265408, 15064452, 8045029, 15969374, 14079702};
	private String[][] cellText = null;
	private int[] cellWidths = null;
	private byte[] cellColorIndex = null;
	private int bufferPos;
	private String[] itemLabels;
	private int optionIndex;
	private boolean menuActive;
	private byte entryCount;
	public int activeSlotMask;
	public int[] cardIds;
	public String[] cardLabels;
	private String[] descLines;
	private int descStart;
	private int descTotal;
	private int descWidth;
	private int descHeight;
	private int bgColor;
	private int firstLine;
	private int lineCount;
	public boolean active;
	private byte savedState;
	private int helpId;
	private String titleText;
	private int bounceRange;
	private short bounceOffset;
	private short accel;
	private int bounceBase;
	private int boxHeight;
	private String[] centeredLines;
	private int centerOffsetX;
	private boolean shiftDir;
	private int boxWidth;
	private int boxHeight2;
	public int[] cardFlags;
	private int animTick;
	private int animFrame;
	private int idleTicks = 0;
	private int idleLimit = 0;

	private void resetOptionItems() {
		itemLabels = null;
		menuActive = false;
	}

	private void moveOptionIndex() {
		if(Engine.keyPressed(1)) {
			--optionIndex;
			if(optionIndex < 0) {
				optionIndex = itemLabels.length - 1;
			}
		} else if(Engine.keyPressed(2)) {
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
	 * Each entry takes four consecutive cells in cardIds and cardLabels, and its bit in
	 * activeSlotMask. When every slot is full, older entries shift down one slot so the new one
	 * always goes at the end.
	 */
	private void addEntry(int high, int low, int value1, int value2, int value3, String[] texts) {
		int slot;
		if(this.entryCount == this.cardIds.length / 4) {
			// all slots used: shift entries forward until a free one turns up, else free the last slot
			slot = 0;
			while(true) {
				// Reaching the last slot without finding an empty one means the oldest entry has
				// been pushed out. The last slot is wiped and becomes the target for the new
				// entry.
				if(slot >= this.cardIds.length / 4 - 1) {
					this.entryCount = (byte)(this.cardIds.length / 4 - 1);
					this.cardIds[this.entryCount << 2] = -1;
					this.cardIds[(this.entryCount << 2) + 1] = -1;
					this.cardIds[(this.entryCount << 2) + 2] = -1;
					this.cardIds[(this.entryCount << 2) + 3] = -1;
					int n = 0;
					while(n < 4) {
						this.cardLabels[(this.entryCount << 2) + n] = null;
						++n;
					}
					break;
				}

				this.cardIds[slot << 2] = this.cardIds[slot + 1 << 2];
				this.cardIds[(slot << 2) + 1] = this.cardIds[(slot + 1 << 2) + 1];
				this.cardIds[(slot << 2) + 2] = this.cardIds[(slot + 1 << 2) + 2];
				this.cardIds[(slot << 2) + 3] = this.cardIds[(slot + 1 << 2) + 3];
				System.arraycopy(this.cardLabels, slot + 1 << 2, this.cardLabels, slot << 2, 4);
				// The shifted slot's active bit is cleared first and then copied from the slot it
				// came from, so the mask moves along with the data.
				this.activeSlotMask &= ~(1 << slot);
				// An id of -1 marks an unused slot. Shifting stops at the first one, and that slot
				// is where the new entry goes.
				if(this.cardIds[slot << 2] == -1) {
					this.entryCount = (byte)slot;
					break;
				}

				this.activeSlotMask |= (this.activeSlotMask >> slot + 1 & 1) << slot;
				++slot;
			}
		}

		// The first cell packs high in the upper 16 bits, so low must fit in 16 unsigned bits or
		// it overwrites high's bits. For example, high 3 and low 5 give 196613 (0x30005).
		this.cardIds[this.entryCount << 2] = high << 16 | low;
		this.cardIds[(this.entryCount << 2) + 1] = value1;
		this.cardIds[(this.entryCount << 2) + 2] = value2;
		this.cardIds[(this.entryCount << 2) + 3] = value3;
		slot = 0;
		while(slot < 4) {
			// A null or short texts array leaves the remaining label cells null, so stale labels
			// from a reused slot never survive.
			if(texts != null && slot < texts.length) {
				this.cardLabels[(this.entryCount << 2) + slot] = texts[slot];
			} else {
				this.cardLabels[(this.entryCount << 2) + slot] = null;
			}

			++slot;
		}

		this.activeSlotMask |= 1 << this.entryCount;
		++this.entryCount;
	}

	/**
	 * Sums the cost of the first itemCount cards. A stored cost of -1 means the cost comes from
	 * toIndex on the card instead. The total is taken from budget and added to monthlyGoals.
	 */
	private void computeFreeWidth() {
		int total = 0;
		int n = 0;
		while(n < this.itemCount) {
			if(this.cardCosts[n] != -1) {
				total += this.cardCosts[n];
			} else {
				total += toIndex(this.cards[n]);
			}

			++n;
		}

		this.budget -= total;
		this.monthlyGoals = (short)(this.monthlyGoals + total);
	}

	/**
	 * Sets up the scrolling help box: wraps the text to fit inside the 96-pixel-wide box and caps
	 * the height at 107. It also remembers the current state so it can be restored later, then
	 * switches to state 1.
	 */
	private void setupTitle(int textId) {
		String text;
		this.firstLine = 0;
		if(textId == 287) {
			text = Engine.formatText(textId, new String[]{Labels.title()});
		} else if(textId == 296) {
			text = Engine.formatText(textId, new String[]{" "});
		} else {
			text = Engine.texts[textId];
		}

		this.bounceBase = 96;
		this.titleText = Engine.texts[this.helpId];
		this.bounceRange = Engine.textWidth(2, this.titleText);
		this.boxHeight = 107;
		this.descLines = Engine.wrapText(text, this.bounceBase - (this.padX << 1) - (this.borderItem.width + 1) - 3 - 7, 0);
		int fullHeight = (this.descLines.length + 1) * this.lineHeight + (Engine.fontHeights[2] + 3) + (this.padY << 1);
		if(fullHeight < this.boxHeight) {
			this.boxHeight = fullHeight;
		}

		// A title wider than the space between the two arrows starts offset by half the overflow
		// plus 2, and accel starts at -1 so it drifts back and forth.
		int maxTitleWidth = this.bounceBase - (this.padX << 1) - (this.arrowSprites2[0].width << 1) - 4;
		if(this.bounceRange > maxTitleWidth) {
			this.bounceOffset = (short)((this.bounceRange - maxTitleWidth >> 1) + 2);
			this.accel = (short)-1;
		} else {
			this.bounceOffset = 0;
		}

		this.bgColor = this.boxHeight - (this.padY << 1) - (Engine.fontHeights[2] + 3);
		if(this.lineHeight % this.bgColor != 0) {
			this.boxHeight -= this.lineHeight % this.bgColor;
		}

		// From here on, bgColor holds the height of the scroll track in pixels, not a color.
		this.bgColor = this.boxHeight - (this.padY << 1) - (Engine.fontHeights[2] + 3);
		int textHeight = this.boxHeight - Engine.fontHeights[2] - 3 - (this.padY << 1);
		if(this.descLines.length * this.lineHeight > textHeight) {
			this.descHeight = textHeight / this.lineHeight;
		} else {
			this.descHeight = this.descLines.length;
		}

		// lineCount is the number of scroll positions: with 10 lines and 4 visible, there are 7
		// positions.
		this.lineCount = this.descLines.length - this.descHeight + 1;
		// The thumb length is kept in 1/64-pixel units. A 60-pixel track with 5 positions gives
		// (60 << 6) / 5 = 768, which is 12 pixels.
		this.descWidth = (this.bgColor << 6) / this.lineCount;
		this.descStart = 0;
		this.descTotal = 0;
		this.updateOffset(true);
		this.active = true;
		this.savedState = this.state;
		this.state = 1;
	}

	private void updateOffset(boolean snap) {
		// The last position pins the thumb to the bottom of the track, so rounding never leaves a
		// gap under it. Passing snap = true makes the drawn position jump there instead of easing
		// toward it.
		if(this.firstLine == this.lineCount - 1) {
			this.descStart = (this.bgColor << 6) - this.descWidth;
		} else {
			this.descStart = Engine.min(Engine.divide(this.firstLine << 6, this.lineCount << 6), this.bgColor << 6);
		}

		if(snap) {
			this.descTotal = this.descStart;
		}

	}

	/**
	 * A single line wider than maxWidth is clamped, and it starts shifted by half its overflow
	 * plus 3 so animateOptionShift can sweep it. With several lines, the box takes the widest
	 * line's width, but the starting shift is computed from the first line only.
	 */
	private void setOptions(String[] lines, int maxWidth) {
		this.centeredLines = lines;
		if(this.centeredLines.length == 1) {
			this.boxWidth = Engine.textWidth(2, this.centeredLines[0]) + (this.padX << 2);
			if(this.boxWidth > maxWidth) {
				this.boxWidth = maxWidth;
				this.centerOffsetX = (Engine.textWidth(2, this.centeredLines[0]) - (this.boxWidth - (this.padX << 1)) >> 1) + 3;
				this.shiftDir = true;
			} else {
				this.centerOffsetX = 0;
			}

			this.boxHeight2 = (this.padY << 1) + Engine.fontHeights[2];
			return;
		}

		this.boxHeight2 = (this.padY << 1) + (Engine.fontHeights[2] + 2) * this.centeredLines.length;
		this.boxWidth = 0;
		int n = 0;
		while(n < lines.length) {
			int lineWidth = Engine.textWidth(2, this.centeredLines[n]) + (this.padX << 2);
			if(lineWidth > this.boxWidth) {
				this.boxWidth = lineWidth;
			}

			++n;
		}

		if(this.boxWidth > maxWidth) {
			this.boxWidth = maxWidth;
			this.centerOffsetX = (Engine.textWidth(2, this.centeredLines[0]) - (this.boxWidth - (this.padX << 1)) >> 1) + 3;
			this.shiftDir = true;
			return;
		}

		this.centerOffsetX = 0;
	}

	private void animateOptionShift() {
		// Moves one pixel every third frame, and only for a single overflowing line. The direction
		// flips when the shift reaches half the overflow plus 3.
		if(Engine.frameCount % 3 == 0 && this.centeredLines.length == 1) {
			int textWidth = Engine.textWidth(2, this.centeredLines[0]);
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

	private void clearOptions() {
		this.centeredLines = null;
		this.centerOffsetX = 0;
	}

	/**
	 * cardFlags keeps a two-bit level in bits 12-13 and a two-bit flag in bits 10-11. Event 4
	 * records the entry in focusMask or awayFormation and updates the level. Event 8 sets bit 11
	 * (2048) when any flag is present, and it always returns true.
	 */
	private boolean applyItemFlags(MenuEntry entry, int event) {
		int slot;
		boolean seen = false;
		if(event == 4) {
			if(entry.id == this.focusItem) {
				slot = 0;
				while(slot < this.focusItems.length && this.focusItems[slot] != entry) {
					++slot;
				}

				seen = this.focusMask * (1 << slot) != 0;
				this.focusMask = (short)(this.focusMask | 1 << slot);
			} else {
				slot = 0;
				while(slot < this.awayPlayers.length && this.awayPlayers[slot] != entry) {
					++slot;
				}

				seen = this.awayFormation * (1 << slot) != 0;
				this.awayFormation = (short)(this.awayFormation | 1 << slot);
			}

			if(entry.id == this.activeTeam) {
				int flag = 0;
				// The stored level is 0-3, so this value is 1-4 before the adjustment.
				int level = (this.cardFlags[entry.index] >> 12 & 3) + 1;
				this.cardFlags[entry.index] &= ~0x3000;
				if(seen) {
					flag = 1;
				}

				if(flag == 1) {
					level -= 2;
				}

				if(level >= 5) {
					level = 0;
					flag = 1;
				}

				if(flag != 0) {
					this.cardFlags[entry.index] |= flag << 10;
				}

				this.cardFlags[entry.index] |= level << 12;
			}
		} else if(event == 8) {
			seen = true;
			if(entry.id == this.activeTeam) {
				int flag = this.cardFlags[entry.index] >> 10 & 3;
				if(flag != 0) {
					this.cardFlags[entry.index] |= 2048;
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
		this.animTick = width;
		this.animFrame = height;
		this.itemGap = Engine.fontHeights[0] + 2;
		this.selectedIndex = titleIndex;
		if(mode == 1) {
			this.animTick = columnWidths[0];
			this.buttonLabels = Engine.wrapText(text, this.animTick - 7 - 7, 0);
		} else if(mode == 0) {
			this.buttonLabels = lines;
			this.alignment = (byte)-1;
		}

		if(mode == 0 || mode == 1) {
			int listHeight = this.animFrame;
			if(this.headers != null) {
				listHeight -= Engine.fontHeights[2] + 3;
				this.setHeader(this.headers[this.selectedIndex], this.animTick);
			}

			int available = listHeight - (this.padY << 1);
			if(this.buttonLabels.length * this.itemGap > available) {
				this.visibleCount = available / this.itemGap;
			} else {
				this.visibleCount = this.buttonLabels.length;
			}

			int rowsHeight = this.visibleCount * this.itemGap;
			this.animFrame = rowsHeight + (this.padY << 1) + (this.headers != null ? Engine.fontHeights[2] + 3 : 0);
			// pageCount2 is at least 1 because visibleCount never exceeds the row count, so the
			// thumb division never divides by zero.
			this.pageCount2 = this.buttonLabels.length - this.visibleCount;
			++this.pageCount2;
			this.dialogHeight = rowsHeight - this.padY;
			this.dialogWidth = (this.dialogHeight << 6) / this.pageCount2;
			this.currentOffset = 0;
			this.cursorIndex = selection;
			this.currentOffset = 0;
			this.columnY = 0;
			this.idleTicks = this.buttonLabels.length;
		}

		if(mode == 0) {
			if(this.cursorIndex > this.visibleCount - 1) {
				this.firstVisible = this.cursorIndex - (this.visibleCount - 1);
			}

			this.updateTargetOffset(true);
			this.itemHeight = 0;
			this.idleLimit = 0;
			return;
		}

		if(mode == 1) {
			this.firstVisible = 0;
			// In mode 1 the cursor stays on the bottom visible row, between visibleCount - 1 and
			// the last row, so moving it scrolls the text.
			this.idleLimit = this.visibleCount;
			this.itemHeight = this.visibleCount - 1;
			this.cursorIndex = this.itemHeight;
			this.updateTargetOffset(true);
			return;
		}

		if(mode == 2) {
			if(this.hasInfo) {
				this.idleLimit = this.visibleCount;
				this.itemHeight = this.visibleCount - 1;
				this.cursorIndex = this.itemHeight;
			} else {
				this.idleLimit = 0;
				this.itemHeight = 0;
			}

			this.cellText = table;
			this.cellWidths = new int[table[0].length];
			this.idleTicks = this.cellText.length;
			this.bodyHeight2 = this.animFrame - (this.padY << 1);
			if(titles != null) {
				this.bodyHeight2 -= Engine.fontHeights[2] + 3;
				if(titles.length > 1) {
					this.curHeaders = titles;
					int column = 0;
					while(column < this.curHeaders.length) {
						int headerWidth;
						// a header starting with '@' is replaced by an icon
						if(this.curHeaders[column].charAt(0) == 64) {
							headerWidth = this.awayKeeper.width + 2;
							this.curHeaders[column] = " ";
						} else {
							headerWidth = Engine.textWidth(0, this.curHeaders[column]);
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
					this.setHeader(this.curHeaders[0], this.animTick - (this.padX << 1) - 4 - (this.arrowSprites2[0].width << 1));
				}
			}

			this.contentWidth = 0;
			this.colsWidth = -1;
			this.columnY = 0;
			int column = 0;
			while(column < table[0].length) {
				int row = 0;
				while(row < table.length) {
					int cellWidth = Engine.textWidth(0, table[row][column]);
					if(cellWidth > this.cellWidths[column]) {
						this.cellWidths[column] = cellWidth;
					}

					++row;
				}

				this.contentWidth += this.cellWidths[column] + 6;
				++column;
			}

			this.contentWidth += 2 + this.borderItem.width + (this.padX << 1);
			this.scrollOffset2 = 0;
			this.hScroll = 0;
			this.indentX = 0;
			// A table wider than the panel scrolls sideways, and the body loses awayBest's height
			// to make room for the horizontal bar.
			this.fadingOut = this.contentWidth - 6 > this.animTick - 2 - this.borderItem.width;
			this.bufferPos = Engine.fontHeights[0] + 2;
			this.cursorIndex = selection;
			this.firstVisible = 0;
			this.selectedIndex = 0;
			if(this.fadingOut) {
				this.bodyHeight2 -= this.awayBest.height;
			} else {
				int maxWidth = width - (this.arrowSprites2[0].width << 1) - (this.padX << 1) - 4;
				if(this.listWidth < maxWidth) {
					this.animTick = this.contentWidth - 6 + 2 + this.borderItem.width + (this.padX << 1);
				}
			}

			int oldBodyHeight = this.bodyHeight2;
			if(this.cellText.length * (Engine.fontHeights[0] + 2) > this.bodyHeight2) {
				this.visibleCount = this.bodyHeight2 / (Engine.fontHeights[0] + 2);
			} else {
				this.visibleCount = this.cellText.length;
			}

			this.bodyHeight2 = this.visibleCount * this.bufferPos;
			// The panel shrinks by whatever body height is left over after fitting whole rows.
			this.animFrame -= oldBodyHeight - this.bodyHeight2;
			if(this.cursorIndex > this.visibleCount - 1) {
				this.firstVisible = this.cursorIndex - (this.visibleCount - 1);
			}

			this.pageCount2 = this.cellText.length - this.visibleCount;
			++this.pageCount2;
			this.dialogHeight = this.bodyHeight2;
			this.dialogWidth = (this.dialogHeight << 6) / this.pageCount2;
			this.currentOffset = 0;
			this.updateTargetOffset(true);
			if(this.fadingOut) {
				// The horizontal scroll step is the average column width, capped at half the
				// visible width.
				this.columnCount = this.contentWidth / this.cellText[0].length;
				int visibleWidth = this.animTick - 2 - this.borderItem.width;
				if(this.columnCount > visibleWidth / 2) {
					this.columnCount = visibleWidth / 2;
				}
			}
		}

	}

	/**
	 * columnY delays held-key repeats: it is set to 3 and counted down, so a held key steps every
	 * third frame. With hasInfo set, the arrow keys move the window and the cursor does not move.
	 */
	private void handleInput(int mode) {
		int step;
		int scrolled = 0;
		int previousCursor = this.cursorIndex;
		if(Engine.keyHeld(2) && this.columnY == 0) {
			if(this.hasInfo) {
				if(this.firstVisible < this.idleTicks - this.visibleCount) {
					++this.firstVisible;
					scrolled = 1;
					this.columnY = 3;
				}
			} else if(this.cursorIndex < this.idleTicks - 1) {
				++this.cursorIndex;
				if(this.cursorIndex - this.firstVisible >= this.visibleCount) {
					++this.firstVisible;
					scrolled = 1;
				}

				this.columnY = 3;
			}
		}

		if(Engine.keyHeld(1) && this.columnY == 0) {
			if(this.hasInfo) {
				if(this.firstVisible > 0) {
					--this.firstVisible;
					scrolled = 1;
					this.columnY = 3;
				}
			} else if(this.cursorIndex > this.itemHeight) {
				--this.cursorIndex;
				if(this.firstVisible > 0 && this.cursorIndex - this.idleLimit < this.firstVisible) {
					--this.firstVisible;
					scrolled = 1;
				}

				this.columnY = 3;
			}
		}

		if(this.columnY > 0) {
			--this.columnY;
		}

		if(scrolled != 0) {
			this.updateTargetOffset(false);
		}

		if(mode == 2) {
			// The horizontal target moves 5 pixels per frame and is clamped between 0 and
			// -(contentWidth - animTick + border width).
			if(Engine.keyHeld(8) && this.scrollOffset2 > -(this.contentWidth - this.animTick + this.borderItem.width)) {
				this.scrollOffset2 -= 5;
				if(this.scrollOffset2 < -(this.contentWidth - this.animTick + this.borderItem.width)) {
					this.scrollOffset2 = -(this.contentWidth - this.animTick + this.borderItem.width);
				}
			}

			if(Engine.keyHeld(4) && this.scrollOffset2 < 0) {
				this.scrollOffset2 += 5;
				if(this.scrollOffset2 > 0) {
					this.scrollOffset2 = 0;
				}
			}

			if(this.scrollOffset2 != this.hScroll) {
				// hScroll covers half the remaining distance each frame, and at least one pixel,
				// so it always arrives.
				step = this.scrollOffset2 - this.hScroll >> 1;
				if(step == 0) {
					if(this.hScroll < this.scrollOffset2) {
						step = 1;
					} else {
						step = -1;
					}
				}

				this.hScroll = this.hScroll + step;
			}

			if(this.curHeaders != null && this.curHeaders.length == 1) {
				this.scrollTitle(this.animTick - (this.padX << 1) - 4 - (this.arrowSprites2[0].width << 1));
			}
		} else if(this.headers != null) {
			this.scrollTitle(this.animTick);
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
			int maxTextWidth = this.animTick - 2 - this.borderItem.width - (this.padX << 1);
			if(previousCursor != this.cursorIndex) {
				this.pageStart = Engine.textWidth(0, this.buttonLabels[this.cursorIndex]);
				if(this.pageStart > maxTextWidth) {
					this.pageStart += 3;
					this.showHelp = true;
					this.columnX2 = 25;
					this.indentX = 0;
					this.pageCount = -1;
				} else {
					this.showHelp = false;
					this.columnX2 = 0;
					this.indentX = 0;
					this.pageCount = 0;
				}
			} else if(this.showHelp) {
				// The selected row's text pauses 25 frames at each end. In between it moves one
				// pixel every other frame, and pageCount holds the direction, +1 or -1.
				if(this.columnX2 == 0) {
					this.indentX = this.indentX + this.pageCount;
					if(this.indentX == 0 || -this.indentX == this.pageStart - maxTextWidth) {
						this.pageCount = -this.pageCount;
						this.columnX2 = 25;
					} else {
						this.columnX2 = 1;
					}
				} else {
					--this.columnX2;
				}
			}
		}

	}

	private void resetList(int mode) {
		if(mode == 0) {
			this.currentOffset = 0;
			this.selectedIndex = 0;
			this.alignment = (byte)-1;
		} else if(mode != 2) {
			if(mode == 1) {
				this.hasInfo = false;
				this.cursorIndex = 0;
				this.currentOffset = 0;
				this.selectedIndex = 0;
			}
		}

		this.showHelp = false;
		this.pageStart = 0;
		this.indentX = 0;
		this.pageCount = 0;
		this.columnX2 = 0;
		this.columnY = 0;
		this.hasInfo = false;
		this.cellText = null;
		this.cellColorIndex = null;
		this.buttonLabels = null;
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
		int width = this.animTick;
		int height = this.animFrame;
		int innerWidth = width - (this.padX << 1) - this.borderItem.width;
		int innerHeight = height - (this.padY << 1);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if(this.headers != null) {
			this.drawPanel(graphics, x, y, width, height, this.headers[this.selectedIndex], true, this.headers.length > 1, -1, this.dialogHeight, this.currentOffset, this.dialogWidth);
			y += Engine.fontHeights[2] + 3;
			innerHeight -= Engine.fontHeights[2] + 3;
		} else {
			this.drawPanel(graphics, x, y, width, height, null, true, false, -1, this.dialogHeight, this.currentOffset, this.dialogWidth);
		}

		x += this.padX;
		y += this.padY;
		Engine.setColor(graphics, 6187112);
		graphics.drawRect(x, y + 1, innerWidth, innerHeight - 1);
		graphics.clipRect(x, y + 1, innerWidth, innerHeight - 1);
		int rowY = 0;
		// While the scroll animation runs, rows are offset by the thumb distance still to travel,
		// converted to rows and scaled by the row height. A positive offset starts one row early
		// so no gap shows at the top.
		if(this.targetOffset != this.currentOffset) {
			rowY = Engine.divide(this.targetOffset - this.currentOffset, this.dialogWidth) * this.itemGap >> 6;
		}

		int row = this.firstVisible;
		if(rowY > 0) {
			--row;
			rowY -= this.itemGap;
		}

		if(mode == 0 || mode == 1) {
			for(; row < this.buttonLabels.length; ++row) {
				int textShift = 0;
				int font = 3;
				if(mode == 0) {
					if(this.alignment == row) {
						if(row == this.cursorIndex) {
							Engine.setColor(graphics, Engine.blendColor(bgColors[2], 16777215, 5, 10));
						} else {
							Engine.setColor(graphics, bgColors[2]);
						}

						graphics.fillRect(x + 1, y + 2 + rowY, innerWidth - 1, Engine.fontHeights[0] + 4 - 2);
					} else if(row == this.cursorIndex) {
						Engine.setColor(graphics, 3684408);
						graphics.fillRect(x + 1, y + 2 + rowY, innerWidth - 1, Engine.fontHeights[0] + 4 - 2);
						textShift = this.indentX;
						font = 0;
					}
				}

				int anchor = 20;
				// a row like "#75" is drawn as a percentage bar
				if(mode == 0 && this.buttonLabels[row].charAt(0) == 35) {
					// A '#' row must be followed by digits, or parseInt throws
					// NumberFormatException.
					this.drawBar(graphics, x + 4, y + rowY + 2 + 1, Engine.min(innerWidth - 2 << 6, (Integer.parseInt(this.buttonLabels[row].substring(1)) << 6) / 100) >> 6, this.itemGap, 15054851, 0);
				} else {
					Engine.drawText(font, graphics, this.buttonLabels[row], x + 4 + textShift, y + rowY + 2, anchor);
				}

				rowY += this.itemGap;
				// Drawing stops once a row falls below the panel height.
				if(rowY > height) {
					break;
				}

				Engine.setColor(graphics, 6187112);
				graphics.drawLine(x + 1, y + rowY + 1, x + innerWidth, y + rowY + 1);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private void updateTargetOffset(boolean snap) {
		// Same 1/64-pixel thumb position as updateOffset: the last page pins the thumb to the
		// bottom.
		if(this.firstVisible == this.pageCount2 - 1) {
			this.targetOffset = (this.dialogHeight << 6) - this.dialogWidth;
		} else {
			this.targetOffset = Engine.min(Engine.divide(this.firstVisible << 6, this.pageCount2 << 6), this.dialogHeight << 6);
		}

		if(snap) {
			this.currentOffset = this.targetOffset;
		}

	}

}
