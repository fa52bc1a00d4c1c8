import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class EconomyScreen {
	private Engine game;
	public byte state = 1;
	private byte pendingState = -1;
	public int scrollOffset;
	private int scrollTarget;
	private int scrollVelocity;
	private int cursorPos;
	private int cursor;
	public short bonus;
	private boolean dirty;
	private int boxX;
	private int awayValue;
	public byte[] data;
	private MenuEntry[] cells;
	private boolean finished;
	private char separator;
	public byte[] levels;
	private int bestIndex;
	private byte bitIndex;
	private boolean musicOn;
	private int limit = 88;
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
	private Sprite[] iconSprites2;
	private static int[] fileIds = {2};
	public static boolean gameOver;
	private int selected;
	private int frameCount;
	private Sprite[] digitSprites;
	private int[] activeList;
	private int[] activeNodes;
	private int[] nodeTable;
	private int[] colors;
	private int[] eventBuffer;
	private int[] incomeTable;
	private int[][] eventTables;
	private String[] labels;
	private String[][] descriptions;
	private static int[][] indexTable;
	private MenuEntry[] cards;
	public short[] cardCosts;
	private byte itemCount;
	public String playerName;
	private int teamIndex;
	public int activeTeam;
	public short bonus2;
	public int baseLine;
	private Calendar calendar;
	public short monthlyGoals;
	public short agility;
	public int budget;
	public int baseCost;
	public int[] eventData = new int[50];
	public String[] eventTexts = new String[10];
	public short[] cardStates;
	public byte alertLevel;
	private byte blockSize;
	private short[][] priceTable;
	private byte facing;
	public short[] equipSlots;
	private int activeCount;
	private byte entryCount;
	public int[] cardIds;
	public String[] cardLabels;
	private int activeSlot;
	public short lossCount;
	public int[] cardFlags;
	
	
	private void setupGame() {
    gameOver = true;
    Engine.clearState();
    baseLine = 0;
    bitIndex = 0;
    for (int idx = 0; idx < descriptions[teamIndex].length; idx++) {
        if (indexTable[teamIndex][idx << 2] == activeTeam) {
            baseCost = indexTable[teamIndex][(idx << 2) + 1];
            break;
        }
    }
    cardStates = new short[92];
    cards = new MenuEntry[23];
    MenuEntry[] cardList;
    System.arraycopy(
        cardList = sortCards(readCardList(teamIndex, activeTeam, -1, -1, -1, -1, -1, false)),
        0, cards, 0, cardList.length
    );
    bitIndex = 0;
    EconomyScreen self = this;
    int total = 0;
    int spare = 0;
    int count;
    for (count = 0; count < self.cards.length && self.cards[count] != null; count++) {
        total += self.cards[count].cost();
    }
    int average;
    if ((average = total / count) < 55) {
        self.budget = 15000;
    } else if (average > 75) {
        self.budget = 80000;
    } else {
        self.budget = average * 1000;
        int factor;
        if ((factor = (20 - (average - 55)) * 10) < 100) {
            factor = 100;
        }
        self.budget = average * 1000 * 100 / factor;
    }
    self.budget = self.budget / 3 << 1;
    self.budget = self.budget / 1000 * 1000;
    self.monthlyGoals = 0;
    self.lossCount = 0;
    entryCount = 0;
    cardIds = new int[80];
    for (int j = 3; j < cardIds.length; j++) {
        cardIds[j] = -1;
    }
    cardLabels = new String[80];
    for (int j = 0; j < eventData.length; j++) {
        eventData[j] = -1;
    }
    levels = new byte[6];
    for (int j = 0; j < levels.length; j++) {
        levels[j] = -1;
    }
    calendar = Calendar.getInstance();
    calendar.setTime(new Date(generateSchedule()));
    cardCosts = new short[23];
    for (int j = 0; j < cardCosts.length; j++) {
        if (cards[j] != null) {
            cardCosts[j] = (short) toIndex(cards[j]);
        } else {
            cardCosts[j] = -1;
        }
    }
    addEntry(0, 185, 0, -1, -1,
        new String[]{Engine.texts[2], playerName, Labels.text()});
    addEntry(0, 186, baseLine, -1, -1,
        new String[]{playerName, Engine.texts[246], labelAt(activeTeam)});
    setupRegion();
}
	
	private void setupRegion() {
    activeSlot = -1;
    switch (teamIndex) {
        case 0: case 2: case 3: facing = 51;          break;
        case 1: case 4:         facing = 35;          break;
        case 5:                 facing = 34;           break;
        case 6:                 facing = 17; break;
    }
    activeNodes = nodeTable;
    activeList = activeNodes;
    cursor = 0;
    byte idx = 0;
    while (idx < cards.length && cards[idx] != null) {
        itemCount = (byte) (idx + 1);
        idx++;
    }
    activeCount = 0;
    for (int j = 0; j < cardFlags.length; j++) {
        if ((cardFlags[j] >> 10 & 3) != 0) {
            activeCount++;
        }
    }
    for (int j = (equipSlots.length >> 2) - 1; j >= 0; j--) {
        if ((equipSlots[j << 2] & 1) != 0) {
            bestIndex = j;
            break;
        }
    }
    if (equipSlots[(bestIndex << 2) + 1] < baseLine) {
        bestIndex = -1;
    }
    scrollOffset = 0;
    showScreen(0);
    finished = false;
    Engine.refresh();
    resetState();
}
  
    private void loadTables() {
    
		DataInputStream stream = new DataInputStream(((Object) Engine.host).getClass().getResourceAsStream("ca.bin"));
		try {
			stream.skip(99L);
			this.nodeTable = new int[3 * stream.readInt()];
			for (int j = 0; j < this.nodeTable.length; ++j) {
				this.nodeTable[j] = stream.readInt();
			}
			this.eventBuffer = new int[3 * stream.readInt()];
			for (int j = 0; j < this.eventBuffer.length; ++j) {
				this.eventBuffer[j] = stream.readInt();
			}
			this.incomeTable = new int[3 * stream.readInt()];
			for (int j = 0; j < this.incomeTable.length; ++j) {
				this.incomeTable[j] = stream.readInt();
			}
			this.eventTables = new int[stream.readInt()][];
			for (int j = 0; j < this.eventTables.length; ++j) {
				this.eventTables[j] = new int[3 * stream.readInt()];
				for (int k = 0; k < this.eventTables[j].length; ++k) {
					this.eventTables[j][k] = stream.readInt();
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
        if (this.teamIndex == 0 || this.teamIndex == 6) {
            this.separator = '\u00a3';
            this.musicOn = false;
        }
        else {
            this.separator = '\u20ac';
            this.musicOn = true;
        }
    }
    
    private String formatMoney(int value, final int n) {
        if (this.musicOn) {
            value = value * this.limit >> 6;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(this.separator);
        if (value > 999) {
            sb.append(value / 1000);
            sb.append('.');
            sb.append(value % 1000);
            sb.append('M');
        }
        else {
            sb.append(value);
            sb.append('K');
        }
        return sb.toString();
    }
    
    public final void releaseWidgets() {
        this.digitSprites = null;
        this.cursorSprite = null;
        this.bodySprites = null;
        this.awayKeeper = null;
        this.cornerSprites = null;
        this.arrowSprites = null;
        this.borderItem = null;
        this.arrowSprites2 = null;
        this.iconSprites2 = null;
        this.iconSprites = null;
        this.iconItems = null;
        this.awayBest = null;
    }
    
    public final void releaseText() {
        this.labels = null;
        this.descriptions = null;
        EconomyScreen.indexTable = null;
    }
    
    private void loadDescriptions(final int n) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(Engine.openResource(1));
            final int total = dataInputStream.read();
            if (this.labels == null) {
                this.labels = new String[1];
                this.descriptions = new String[1][];
                EconomyScreen.indexTable = new int[1][];
            }
            int group = -1;
            // the entry counter is advanced by the inner loop
            for (int i = 0, groupEnd = 0; i < total; ) {
                if (i % 10 == 0) {
                    flushPending();
                }
                if (i == groupEnd) {
                    this.labels[++group] = Engine.texts[group + 108];
                    groupEnd += this.blockSize;
                    this.descriptions[group] = new String[this.blockSize];
                    EconomyScreen.indexTable[group] = new int[this.blockSize << 2];
                }
                for (int j = 0; j < this.blockSize; ++j, ++i) {
                    this.descriptions[group][j] = dataInputStream.readUTF();
                    EconomyScreen.indexTable[group][j << 2] = i;
                    EconomyScreen.indexTable[group][(j << 2) + 1] = dataInputStream.readInt();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }
    
    
private void markDirty() {
    finished = true;
    showScreen(5);
    resetState();
}

private void initPlayerName() {
    if (playerName == null) {
        playerName = Engine.texts[28];
    }
    showScreen(1);
    resetState();
}

private MenuEntry[] readCardList(int fileIndex, int team, int excludedTeam, int reservedA, int reservedB, int reservedC, int id, boolean rename) {
    Vector vector = new Vector<>();
    for (int file = 0; file < fileIds.length; file++) {
        if (file == fileIndex || fileIndex == -1) {
            DataInputStream stream = new DataInputStream(Engine.openResource(fileIds[file]));
            try {
                byte position = 0;
                byte lastTeam = -1;
                short count = stream.readShort();
                for (int j = 0; j < count; j++) {
                    if (j % 10 == 0) {
                        flushPending();
                    }
                    short cardId = stream.readShort();
                    String name = stream.readUTF();
                    MenuEntry entry;
                    (entry = new MenuEntry()).price = stream.readShort();
                    entry.name = name;
                    entry.stats = new byte[12];
                    entry.ids = new int[2];
                    entry.ids[0] = cardId;
                    stream.readByte();
                    byte cardTeam;
                    if ((cardTeam = stream.readByte()) != lastTeam) {
                        lastTeam = cardTeam;
                        position = 0;
                    } else {
                        position++;
                    }
                    entry.team = cardTeam;
                    entry.slot = position;
                    for (int stat = 0; stat < 12; stat++) {
                        entry.stats[stat] = stream.readByte();
                    }
                    entry.stats[11] = (byte) (entry.stats[11] & 0x3f);
                    applyTransfer(entry);
                    // a card that changed team is replaced by a weaker copy with a scrambled name
                    if (rename && cardTeam != entry.team) {
                        EconomyScreen self = this;
                        MenuEntry copy;
                        (copy = new MenuEntry()).stats = new byte[entry.stats.length];
                        copy.stats[11] = (byte) (19 + self.bitIndex);
                        copy.name = scrambleName(entry.name);
                        Engine.randomInt(2);
                        copy.stats[7] = (byte) (entry.stats[7] - 10);
                        copy.stats[3] = (byte) (entry.stats[3] - 10);
                        copy.stats[4] = (byte) (entry.stats[4] - 10);
                        copy.stats[6] = (byte) (entry.stats[6] - 10);
                        copy.stats[8] = (byte) (entry.stats[8] - 10);
                        copy.stats[5] = (byte) (entry.stats[5] - 10);
                        copy.stats[0] = entry.stats[0];
                        copy.stats[1] = entry.stats[1];
                        entry = copy;
                        copy.team = cardTeam;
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
        initial = (char) (65 + (90 - initial));
    }
    buffer.append(initial);
    buffer.append(' ');
    char[] chars;
    if (name.charAt(1) != ' ') {
        chars = name.toCharArray();
    } else {
        chars = name.substring(1).toCharArray();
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

private static MenuEntry[] sortCards(MenuEntry[] entries) {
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

private void queueEvent(int target, int scale, int type, int weight, int value, String text) {
    for (int index = 0; index < eventData.length / 5; ++index) {
        if (eventData[index * 5] == -1) {
            eventData[index * 5] = (type << 12 | this.baseLine);
            eventData[index * 5 + 1] = target;
            eventData[index * 5 + 2] = weight;
            eventData[index * 5 + 3] = scale;
            eventData[index * 5 + 4] = value;
            this.eventTexts[index] = text;
            return;
        }
    }
}

private void clearEvent(int index) {
    this.eventData[index * 5] = -1;
    this.eventData[index * 5 + 1] = -1;
    this.eventData[index * 5 + 2] = -1;
    this.eventData[index * 5 + 3] = -1;
    this.eventData[index * 5 + 4] = -1;
    this.eventTexts[index] = null;
}

private void resolveEvents() {
    for (int index = 0; index < this.eventData.length / 5; ++index) {
        if (this.eventData[index * 5] != -1) {
            if ((this.eventData[index * 5] >> 12 & 15) != 2 || this.baseLine != (this.eventData[index * 5] & 4095) + 3) {
                if ((this.eventData[index * 5] >> 12 & 15) != 1 && (this.eventData[index * 5] >> 12 & 15) != 0 || this.baseLine != (this.eventData[index * 5] & 4095) + 1) {
                    continue;
                }
                int chance = this.eventData[index * 5 + 2] * 100 / this.eventData[index * 5 + 3];
                if ((this.alertLevel & 15) < 2 && Engine.randomInt(200) < chance) {
                    if ((this.eventData[index * 5] >> 12 & 15) != 1) {
                        this.addEntry(4, 214, this.baseLine, index, -1, new String[] { this.eventTexts[index], this.labelAt(this.eventData[index * 5 + 4]) });
                        continue;
                    }
                    if (this.itemCount >= this.cards.length) {
                        this.addEntry(2, 398, this.baseLine, index, -1, new String[] { this.eventTexts[index] });
                    } else if (this.budget < this.eventData[index * 5 + 4]) {
                        this.addEntry(2, 217, this.baseLine, index, -1, new String[] { this.eventTexts[index] });
                    } else if (this.eventData[index * 5 + 1] > -1) {
                        this.addEntry(5, 210, this.baseLine, index, -1, new String[] { this.eventTexts[index] });
                        this.eventData[index * 5] = (this.eventData[index * 5] & 0xFFFF0000 & -1 | 8192 | this.baseLine);
                        continue;
                    } else {
                        this.addEntry(5, 211, this.baseLine, index, -1, new String[] { this.eventTexts[index] });
                        int cardSlot = -this.eventData[index * 5 + 1] - 1;
                        this.cardCosts[cardSlot] = (short)this.eventData[index * 5 + 2];
                    }
                } else if ((this.eventData[index * 5] >> 12 & 15) == 1) {
                    this.addEntry(2, 212, this.baseLine, index, -1, new String[] { this.eventTexts[index] });
                } else {
                    this.addEntry(2, 213, this.baseLine, index, -1, new String[] { this.eventTexts[index], this.labelAt(this.eventData[index * 5 + 4]) });
                }
            }
            this.clearEvent(index);
        }
    }
}

private static short sumCosts(MenuEntry[] entries, int count) {
    short sum = 0;
    for (int i = 0; i < count; ++i) {
        sum = (short)(sum + entries[i].cost());
    }
    return sum;
}

private void setCardSlot(MenuEntry entry, int team, int day, int value) {
    this.cardStates[(entry.slot << 2) + 1] = (short)team;
    this.cardStates[(entry.slot << 2) + 2] = (short)day;
    this.cardStates[(entry.slot << 2) + 3] = (short)value;
}

private void setCardStatus(MenuEntry entry, int status) {
    if (status == 1) {
        this.cardStates[entry.slot << 2] = 1;
    } else if (status != 0 && status != 0) {
        if (status == 2) {
            this.cardStates[entry.slot << 2] = 2;
        }
    } else {
        this.cardStates[entry.slot << 2] = 0;
    }
}

private void updateCardStates() {
    for (int slot = 0; slot < this.cardStates.length / 4; ++slot) {
        if (this.cardStates[slot << 2] == 2) {
            if (this.cardStates[(slot << 2) + 2] <= this.baseLine) {
                this.cardStates[slot << 2] = 0;
                if (this.cardStates[(slot << 2) + 1] != -1) {
                    this.addEntry(5, 198, this.baseLine, (this.cardStates[(slot << 2) + 1] << 16 | slot), this.cardStates[(slot << 2) + 3], new String[] { this.cards[slot].name, this.cards[slot].name, this.labelAt(this.cardStates[(slot << 2) + 1]) });
                    this.alertLevel = (byte)((byte)(this.alertLevel >> 4) + 1 << 4 | (this.alertLevel & 15));
                    // hand the card to its new team and close the gap in the squad
                    MenuEntry sold = this.cards[slot];
                    short newTeam = this.cardStates[(slot << 2) + 1];
                    short fee = this.cardStates[(slot << 2) + 3];
                    short costBefore = sumCosts(this.cards, this.itemCount);
                    if (sold.ids[0] < 0) {
                        sold.team = newTeam;
                    } else {
                        this.moveCard(sold, 0, (byte) newTeam, null);
                    }
                    this.cards[sold.slot] = null;
                    for (int index = sold.slot; index < this.itemCount - 1; index++) {
                        this.cards[index] = this.cards[index + 1];
                        this.cards[index].slot = (byte) index;
                        this.cardCosts[index] = this.cardCosts[index + 1];
                        for (int field = 0; field < 4; field++) {
                            this.cardStates[(index << 2) + field] = this.cardStates[(index + 1 << 2) + field];
                        }
                    }
                    if (sold.slot == this.itemCount - 1) {
                        this.cardCosts[sold.slot] = 0;
                        for (int field = 0; field < 4; field++) {
                            if (field == 0) {
                                this.cardStates[(sold.slot << 2) + field] = 0;
                            } else {
                                this.cardStates[(sold.slot << 2) + field] = -1;
                            }
                        }
                    }
                    this.budget += fee;
                    this.agility += fee;
                    this.itemCount--;
                    this.bonus2 += (sumCosts(this.cards, this.itemCount) - costBefore) * 5;
                } else {
                    this.addEntry(5, 216, this.baseLine, (this.cardStates[(slot << 2) + 1] << 16 | slot), this.cardStates[(slot << 2) + 3], new String[] { this.cards[slot].name });
                    this.setCardStatus(this.cards[slot], 1);
                }
                this.cardStates[(slot << 2) + 1] = -1;
                this.cardStates[(slot << 2) + 2] = -1;
                this.cardStates[(slot << 2) + 3] = -1;
            }
        } else if (this.cardStates[slot << 2] == 1) {
            int unusedCount = 0;
            int buyer;
            for (buyer = this.activeTeam; buyer == this.activeTeam; buyer = Engine.randomInt(this.blockSize)) {
            }
            int targetCost = this.priceTable[this.teamIndex][buyer] / 100 + Engine.roll(5);
            int cost = this.cards[slot].cost();
            if ((this.alertLevel >> 4) < 2 && cost > targetCost - 8 && cost < targetCost + 8) {
                int offer = (this.cards[slot].price & 0xffff) + Engine.roll((this.cards[slot].price & 0xffff) / 10);
                this.addEntry(1, 215, this.baseLine, (slot << 10 | buyer << 3 | this.teamIndex), offer, new String[] { this.labelAt(buyer), this.cards[slot].name, this.formatMoney(offer, 1000) });
            }
        }
    }
}
}
