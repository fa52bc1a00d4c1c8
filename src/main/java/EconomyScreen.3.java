import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class EconomyScreen {

	private Engine game;
	public byte screenMode = 1;
	private byte pendingChoice = -1;
	public int state;
	private int offsetX;
	private int offsetY;
	private int selection;
	private int selectionCount;
	private boolean dirty;
	private int itemCount;
	private MenuEntry[] menuEntries;
	private boolean busy;
	private char separator;
	private static int margin = 12;
	private Sprite[] cornerSprites;
	private Sprite[] arrowSprites;
	private Sprite borderItem;
	private Sprite[] bodySprites;
	private Sprite[] arrowSprites2;
	private Sprite[] iconSprites;
	private Sprite[] iconItems;
	private Sprite awayBest;
	private Sprite awayKeeper;
	private Sprite cursorSprite;
	private Sprite[] buttonSprites;
	private int padX;
	private int padY;
	private int panelHeight;
	private boolean compact;
	private Sprite[] digitSprites = null;
	private int[] activeList = null;
	private int[] eventBuffer = null;
	private int[] incomeTable = null;
	private String[][] descriptions = null;
	private MenuEntry[] cards;
	public boolean confirmed;
	private int teamIndex;
	public int activeTeam;
	public short selectedRound;
	public int leagueInfo;
	private int startDay;
	private Calendar calendar;
	private int offset;
	private byte countdown;
	private byte blockCount;
	private short[][] skillLevels;
	private short[][] priceTable;
	// pairs of column width and row height
	private static int[] columnWidths = {120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120,
			80, 120, 80, 120, 32, 120, 128, 120, 96};
	private String[] descriptions2;
	private byte entryCount;
	public int[] cardIds;
	private String[] descLines;
	private int descStart;
	private int descTotal;
	private int visibleLineCount;
	private int firstLine;
	public boolean active;
	private int shortcutTarget;
	private byte returnMode;
	private short delayTicks;
	private int hpBarTargetWidth;
	private short descX;
	private short barX;
	private int descHeight;
	public int[] cardFlags;

	public final void update() {
		if (this.active) {
			boolean scrolled = false;
			if (Engine.isKeyPressed(2)) {
				// Stops scrolling once the last line is on screen, so a full page always stays
				// visible.
				if (this.firstLine < this.descLines.length - this.visibleLineCount) {
					++this.firstLine;
					scrolled = true;
				}
			} else if (Engine.isKeyPressed(1) && this.firstLine > 0) {
				--this.firstLine;
				scrolled = true;
			}

			if (scrolled) {
				this.updateOffset(false);
			}

			if (this.descTotal != this.descStart) {
				// Eases descTotal toward descStart by half the gap each frame and snaps once the
				// half-step is under 64. A gap of 200 moves by 100, then the remaining 100 snaps
				// at once.
				int step = (this.descStart - this.descTotal) >> 1;
				if (Math.abs(step) < 64) {
					step = this.descStart - this.descTotal;
				}

				this.descTotal += step;
			}

			// Width left for a line once both corner paddings, both arrow sprites and 4 pixels are
			// removed.
			int visibleWidth = this.descHeight - (this.padX << 1) - (this.arrowSprites2[0].width << 1) - 4;

			// bounce a line that is too wide back and forth
			if (Engine.frameCount % 4 == 0 && this.hpBarTargetWidth > visibleWidth) {
				// Moves one pixel every fourth frame, and reverses 2 pixels past half the
				// overflow. A 150-wide line in 100 pixels swings between -27 and 27.
				this.descX += this.barX;
				if (this.descX <= -((this.hpBarTargetWidth - visibleWidth) >> 1) - 2) {
					this.barX = 1;
				} else if (this.descX >= ((this.hpBarTargetWidth - visibleWidth) >> 1) + 2) {
					this.barX = -1;
				}
			}

			// Key 128 drops the text and goes back to the mode that opened it.
			if (Engine.isKeyPressed(128)) {
				this.descLines = null;
				this.active = false;
				this.screenMode = this.returnMode;
				return;
			}
		} else {
			if (this.delayTicks > 0) {
				--this.delayTicks;
			}

			switch (this.state) {
			case 0:
				break;

			case 5:
				try {
					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Engine.loadBytes(131088)));
					int available = stream.available();
					StringBuffer buffer = new StringBuffer();
					for (char ch = (char) stream.read(); ch != ':'; ch = (char) stream.read()) {
						buffer.append(ch);
					}

					int count = Integer.parseInt(buffer.toString());
					--available;

					// one name per entry, each made of letters only
					this.descriptions2 = new String[count];
					--available;

					for (int index = 0; index < count; ++index) {
						StringBuffer name = new StringBuffer();
						while (true) {
							Engine.keepAlive(false);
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

						this.descriptions2[index] = name.toString();
					}
				} catch (Exception ex) {
				}

				this.buttonSprites = new Sprite[4];
				System.arraycopy(new Sprite(131076).split(2), 0, this.buttonSprites, 0, 2);
				this.buttonSprites[2] = new Sprite(131077);
				this.buttonSprites[3] = new Sprite(131086);
				// margin is static and only grows, so a taller font affects every later instance.
				if (margin < Engine.fontMetrics[1] + 2) {
					margin = Engine.fontMetrics[1] + 2;
				}

				this.panelHeight = 160 - margin;
				if (this.panelHeight <= 160) {
					this.compact = true;
				} else {
					this.panelHeight -= 24;
					this.compact = false;
				}

				this.digitSprites = new Sprite(131078).splitGrid(10, 11);

				this.cursorSprite = new Sprite(131083);

				this.cornerSprites = new Sprite(131072).split(4);

				this.padX = this.cornerSprites[0].width;
				this.padY = this.cornerSprites[0].height;

				this.bodySprites = new Sprite(131087).split(2);

				this.awayKeeper = new Sprite(131082);

				this.arrowSprites = new Sprite(131074).split(2);

				this.borderItem = new Sprite(131073);

				this.arrowSprites2 = new Sprite(131080).split(2);

				this.iconSprites = new Sprite(131081).split(2);

				this.iconItems = new Sprite(131084).split(2);

				this.awayBest = new Sprite(131075);

				int lineHeight = Math.max(Engine.fontMetrics[0], this.cursorSprite.height);
				for (int index = 0; index < columnWidths.length; index += 2) {
					// Only the odd entries, the row heights, are rewritten. With panelHeight 148
					// and lineHeight 12 each becomes 130. The array is static and shared.
					columnWidths[index + 1] = this.panelHeight - 4 - lineHeight - 2;
				}

				this.loadTables();

				// read the paired short tables
				DataInputStream tableStream = new DataInputStream(Engine.openStream(0));
				try {
					byte blockSize = tableStream.readByte();
					this.blockCount = tableStream.readByte();
					this.skillLevels = new short[blockSize][];
					this.priceTable = new short[blockSize][];

					for (int row = 0; row < this.skillLevels.length; row++) {
						this.skillLevels[row] = new short[this.blockCount];
						this.priceTable[row] = new short[this.blockCount];
						for (int column = 0; column < this.skillLevels[row].length; column++) {
							this.skillLevels[row][column] = tableStream.readShort();
							this.priceTable[row][column] = tableStream.readShort();
						}
					}

					tableStream.close();
				} catch (IOException ex) {
				}

				this.loadDescriptions(-1);

				this.cardFlags = new int[23];

				if (this.confirmed) {
					this.chooseCurrency();

					// offset must start at 0. It sums the sizes of earlier groups. With sizes 20,
					// 20 and 18 and activeTeam 45, this gives teamIndex 2 and offset 40.
					for (int group = 0; group < this.descriptions.length; group++) {
						this.teamIndex = group;
						if (group > 0) {
							this.offset += this.descriptions[group - 1].length;
						}

						if (this.activeTeam < this.offset + this.descriptions[group].length) {
							break;
						}
					}

					MenuEntry[] entries = this.readCardList(-1, this.activeTeam, -1, -1, -1, -1, -1, false);
					// Has 23 slots, and unused ones stay null when the list is sorted. A longer
					// list throws.
					this.cards = new MenuEntry[23];
					System.arraycopy(entries, 0, this.cards, 0, entries.length);
					this.cards = sortCards(this.cards);
					this.calendar = Calendar.getInstance();
					// leagueInfo counts whole days after this base instant; 86400000 is one day in
					// milliseconds.
					this.calendar.setTime(new Date(1187452115088L + this.leagueInfo * 86400000L));

					this.entryCount = -1;
					// cardIds holds groups of four. entryCount is the first group marked -1, or
					// stays -1 when there is none.
					for (int index = 0; index < this.cardIds.length / 4; ++index) {
						if (this.cardIds[index << 2] == -1) {
							this.entryCount = (byte) index;
							break;
						}
					}

					// Days left before the 14th in early January, otherwise days left of the first
					// 14 after startDay. A difference of 3 gives 11.
					if (this.calendar.get(Calendar.MONTH) == Calendar.JANUARY && this.calendar.get(Calendar.DATE) < 14) {
						this.countdown = (byte) (14 - this.calendar.get(Calendar.DATE));
					} else if (this.leagueInfo - this.startDay < 14) {
						this.countdown = (byte) (14 - (this.leagueInfo - this.startDay));
					}

					this.setupRegion();
				} else {
					this.state = 8;
					this.prepareList();
				}

				// Returns here so selection handling does not run on the frame that finishes
				// loading.
				Transition.begin(3, 1);
				this.screenMode = 3;
				Engine.requestRepaint();
				return;

			case 8:
				this.updateState();
				if (Engine.isKeyPressed(128)) {
					if (!this.busy) {
						// Compared by identity to choose which report the key opens.
						if (this.activeList == this.eventBuffer) {
							this.enterState(10);
							this.state = 11;
							this.screenMode = 6;
							return;
						}

						if (this.activeList == this.incomeTable) {
							this.enterState(11);
							this.state = 12;
							this.screenMode = 6;
							return;
						}

						this.enterState(0);
						this.state = 0;
						this.screenMode = 6;
						return;
					}

					return;
				}

				if (this.shortcutTarget > -1 && Engine.isKeyPressed(4096)) {
					this.openShortcut(this.shortcutTarget);
				}

				return;

			case 11:
			case 12:
				if (this.state != 0) {
					this.updateReport();
				}
				break;

			default:
				return;
			}

			// Reached only in states 0, 11 and 12.
			this.updateSelection();
			if (this.shortcutTarget > -1 && Engine.isKeyPressed(4096)) {
				this.openShortcut(this.shortcutTarget);
				return;
			}
		}
	}
}
