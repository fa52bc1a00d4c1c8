import javax.microedition.lcdui.Graphics;

public final class EconomyScreen {
	private Engine game;

	public byte state = 1;
	private byte pendingState = -1;
	public int scrollOffset;

	private int cursor;
	private boolean finished;

	public byte[] levels;
	private static int margin = 12;
	private Sprite[] cornerSprites;
	private Sprite[] bodySprites;
	private Sprite awayKeeper;
	private int boardWidth;

	private boolean compact;

	private int selected = 0;
	private int frameCount = 0;

	private Sprite[] digitSprites = null;
	private int[] activeList = null;
	private int[] activeNodes = null;
	private int[] colors = null;
	private int[] eventBuffer = null;
	private int[] incomeTable = null;
	private int[][] eventTables = null;

	private byte itemCount;

	public String playerName;
	private static int[] columnWidths = { 120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120,
			44, 120, 80, 120, 80, 120, 32, 120, 128, 120, 96 };

	private int hoverIndex;

	public int activeSlotMask;

	private byte savedState;

	private void setupSlotsA() {
		String names[] = { Engine.strings[365], Engine.composeText(366, new String[] { Engine.strings[369] }),
				Engine.composeText(366, new String[] { Engine.strings[370] }),
				Engine.composeText(367, new String[] { Engine.strings[369] }),
				Engine.composeText(367, new String[] { Engine.strings[370] }), Engine.strings[368] };

		int values[] = new int[6];
		int minimums[] = new int[6];

		int limits[] = new int[12];

		for (int i = 0; i < values.length; i++) {
			values[i] = 5;
			minimums[i] = levels[i];

			// limits holds two entries per item, at 2i and 2i+1.
			limits[i << 1] = -1;
			limits[(i << 1) + 1] = itemCount;
		}

		setItems(names, values, minimums, limits, null, columnWidths[12], columnWidths[13]);

		// Keep the prior state before forcing state 1.
		savedState = state;
		state = 1;
	}

	private void setupFromBits(int bits) {
		String names[] = { Engine.strings[353], Engine.strings[145], Engine.strings[146], Engine.strings[147],
				Engine.strings[325], Engine.strings[148], Engine.strings[149] };

		int values[] = { 0, 1, 1, 1, 1, 1, 1 };
		// Each 4-bit nibble of bits is one item's minimum, lowest nibble first; 0x321 gives 1, 2,
		// 3 and zeros after. Only bits 0 to 27 are read.
		int minimums[] = { bits & 0x0f, (bits >> 4) & 0x0f, (bits >> 8) & 0x0f, (bits >> 12) & 0x0f, (bits >> 16) & 0x0f,
				(bits >> 20) & 0x0f, (bits >> 24) & 0x0f };

		// Two entries per item: -1, -1 for the first, then 0, 10 for each of the other six.
		int limits[] = { -1, -1, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10, 0, 10 };

		String subNames[] = new String[9];
		for (int i = 0; i < subNames.length; i++)
			subNames[i] = Engine.strings[i + 136];

		String multiNames[][] = new String[7][];
		multiNames[0] = subNames;

		setItems(names, values, minimums, limits, multiNames, columnWidths[20], columnWidths[21]);

		state = 1;
	}

	private static String[] namesOf(MenuEntry[] entries, int count) {
		String names[] = new String[count];
		for (int i = 0; i < names.length; i++)
			names[i] = entries[i].label;
		return names;
	}

	private static String[] labelsOf(MenuEntry[] entries, int count) {
		String names[] = new String[count];
		// The high bits of data[0] pick a string from index 132 on.
		for (int i = 0; i < names.length; i++)
			names[i] = Engine.strings[132 + (entries[i].data[0] >> 4)];
		return names;
	}

	private void drawPanel(Graphics g) {
		Engine.setColor(g, 0x000000);
		g.fillRect(0, margin, 128, boardWidth);

		// With margin 12 each of the three top bands is 4 pixels tall.
		int bandH = margin / 3;
		for (int i = 0; i < 3; i++) {
			int y = bandH * i;
			Engine.setColor(g, Engine.blend(0xa7bbc3, 0xffffff, i, 8 >> 1));
			g.fillRect(0, y, 128, bandH);

			if (!compact || scrollOffset == 0 || scrollOffset == 0xb || scrollOffset == 0xc) {
				// Bottom bands sit at y 152, 144 and 136.
				y = 160 - (i << 3) - 8;
				g.fillRect(0, y, 128, 8);
			}
		}

		if (activeSlotMask != 0) {
			// pulsing frame brightness, rising then falling over 16 steps
			int b = (Engine.tick >> 1) & (0xf);
			// Values 8 to 15 fold back to 7 down to 0, so b never exceeds the step count 7 given
			// to blend; tick 20 gives 10, drawn as 5.
			if (b >= (0xf >> 1) + 1)
				b = 0xf - b;

			Engine.setColor(g, Engine.blend(0x000000, 0xba9a00, b, 0xf >> 1));
			final int m = 3;
			int x = 128 - awayKeeper.width - m - 2;
			int y = margin - awayKeeper.height - 2;
			awayKeeper.draw(g, x, y);
			g.drawRect(x, y, awayKeeper.width - 1, awayKeeper.height - 1);
		}

		String detail = null;
		String title = null;

		int offX = 0;
		int offY = 135;

		if (activeNodes != null) {
			int titleIdx;
			int detailIdx;

			int itemHeight = digitSprites[0].height;
			int titleHeight = margin;

			final int m = 3;
			int margin1 = m;

			final int spc = 1;
			// Centres the digit sprite in the title strip: (12 - itemHeight) / 2.
			int vOff = (titleHeight - itemHeight) >> spc;

			if (activeList == eventBuffer || activeList == incomeTable) {
				titleIdx = (activeList == eventBuffer) ? 77 : 332;
				detailIdx = 6;
				title = Engine.strings[titleIdx];
				// Entries come in triples; frameCount picks the triple and its first value is a
				// string index.
				detail = Engine.strings[activeList[frameCount * 3]];
			} else {
				Engine.setColor(g, colors[selected]);
				g.fillRect(margin1 - 1, vOff, 1, itemHeight);
				g.fillRect(margin1, vOff - 1, digitSprites[0].width, itemHeight + 2);
				g.fillRect(margin1 + digitSprites[0].width, vOff, 1, itemHeight);

				// activeNodes holds three values per entry: title string, then detail sprite
				// index.
				titleIdx = activeNodes[(selected * 3) + 0];
				detailIdx = activeNodes[(selected * 3) + 1];
				title = Engine.strings[titleIdx];

				if (activeList != activeNodes && !finished && selected < eventTables.length
						&& eventTables[selected] != null) {
					detail = Engine.strings[eventTables[selected][frameCount * 3]];
				}
			}

			// Other hover indices move the detail text from y 135 to 159.
			if ((hoverIndex != 0) && (hoverIndex != 11) && (hoverIndex != 10)) {
				offY += 24;
			}

			// A detail index of -1 means no sprite is drawn.
			if (detailIdx > -1)
				digitSprites[detailIdx].draw(g, margin1, vOff);

			offX = margin1 + digitSprites[0].width;
		} else {
			if (hoverIndex == 5) {
				title = Engine.strings[85];
			} else if (hoverIndex == 1) {
				title = Engine.strings[86];
			} else if (hoverIndex == 3) {
				title = Engine.strings[88];
			}
		}

		if (title != null)
			Engine.drawText(1, g, title, offX + (3), (2), Graphics.TOP | Graphics.LEFT);
		if (detail != null)
			Engine.drawText(0, g, detail, 0x80 >> 1, offY, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
