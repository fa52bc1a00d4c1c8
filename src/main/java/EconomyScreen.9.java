import javax.microedition.lcdui.Graphics;

public final class EconomyScreen {
   private Engine game;
   private byte pendingState = -1;
   public int scrollOffset;
   private Sprite[] cornerSprites;
   private Sprite[] arrowSprites;
   private Sprite borderItem;
   private Sprite[] bodySprites;
   private Sprite[] iconItems;
   private Sprite awayBest;
   private Sprite awayKeeper;
   private Sprite[] iconSprites2;
   private int padX;
   private int padY;
   private int selected = 0;
   public String playerName;
   public short kind;
   /**
    * Read in pairs: an even index is a width and the next index its height, as the F, K and L
    * elements use them.
    */
   private static int[] columnWidths = new int[]{120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120, 106, 120, 44, 120, 80, 120, 80, 120, 32, 120, 128, 120, 96};
   private String layoutSpec;
   private int baseY;
   private int[] priceList;
   private int rowGap;
   private boolean autoSave = false;
   private int firstVisible;
   private int visibleCount;
   private int cursorIndex;
   private int currentOffset;
   private int dialogWidth;
   private int dialogHeight;
   private int targetOffset;
   private int itemGap;
   /**
    * Band colours for '%' cells: 0 to 2 for the three matched texts, 3 for any other label.
    */
   private static int[] highlightColors = new int[]{7922983, 15062306, 1220069, 15957760, 65793};
   private int boxWidth2;
   private int boxHeight3;
   private int scrollWindow;
   private int lineHeight2;
   private int lineGap;
   private int colsWidth;
   private int bodyHeight2;
   private boolean fadingOut;
   private int contentWidth;
   private int hScroll;
   private int columnCount;
   private String[] curHeaders;
   private boolean hasInfo;
   /**
    * Row backgrounds, indexed by cellColorIndex.
    */
   private static int[] bgColors = new int[]{10079606, 10079606, 14117735, 11265408, 15064452, 8045029, 15969374, 14079702};
   private String[][] cellText = (String[][])null;
   private int[] cellWidths = null;
   private byte[] cellColorIndex = null;
   private int bufferPos;
   private int bufferLen;
   private String[] centeredLines;
   private int centerOffsetX;
   private int boxWidth;
   private int boxHeight2;
   private int bodyWidth;
   private int bodyHeight;
   private String caption;
   private String[] captionLines;
   private int[] captionIcons;
   private int animTick;
   private int animFrame;

   /**
    * Walks the layout string row by row. Each letter draws one element at the running x and moves
    * x right by that element's width. After a row, y moves down by its tallest element plus
    * rowGap. Letters not handled below move nothing. Text before the first 'r' is skipped; with no
    * 'r' the whole string is one row. Nothing is painted while autoSave is set.
    */
   private void paintRows(Graphics graphics, int x, int y) {
      if(this.autoSave) {
         return;
      }

      // rows of the layout are separated by 'r'; each 'c' in a row marks one column
      int start = this.layoutSpec.indexOf(114);
      int end;
      if((end = this.layoutSpec.indexOf(114, start + 1)) < 0) {
         end = this.layoutSpec.length();
      }

      int rowY = this.baseY;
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
         int colX = 64 - (this.priceList[rowIdx] >> 1);
         int maxH = 0;
         int h = 0;

         for(int k = 0; k < chars.length; ++k) {
            char ch = chars[k];
            // pos is the element's horizontal advance and h its height. h is not reset per letter,
            // which does no harm because only the maximum is kept.
            int pos = 0;
            switch(ch) {
            case 65:
               pos = this.animTick;
               h = this.animFrame;
               paintList(1, graphics, colX, rowY);
               break;
            case 66:
            case 84:
            case 89:
            case 90:
               pos = this.animTick;
               h = this.animFrame;
               paintList(0, graphics, colX, rowY);
               break;
            case 70:
               pos = columnWidths[10];
               h = columnWidths[11];
               paintList(0, graphics, colX, rowY);
               break;
            case 71:
            case 80:
               pos = this.boxWidth2;
               h = this.boxHeight3;
               drawList(graphics, colX, rowY);
               break;
            case 72:
            case 73:
               {
                  pos = this.animTick;
                  h = this.animFrame;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  EconomyScreen self = this;
                  int areaW = this.animTick;
                  int areaH = self.animFrame;
                  int innerW = areaW - 2 - (self.borderItem.width << 1);
                  // Each composite element saves the clip and restores it at the end. clipRect
                  // only narrows the clip, so without the restore later elements would be cut off.
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  if(self.curHeaders != null) {
                     if(self.curHeaders.length > 1) {
                        String[] labels = self.curHeaders;
                        int[] widths = self.cellWidths;
                        int yy = y2;
                        int padHalfX = self.padX >> 1;
                        int padHalfY = self.padY >> 1;
                        Engine.setColor(g, 9085091);
                        g.fillRect(x2 + padHalfX, yy + padHalfY, areaW - (padHalfX << 1), areaH - (padHalfY << 1));
                        self.cornerSprites[0].draw(g, x2, yy);
                        self.cornerSprites[1].draw(g, x2 + areaW - self.padX, yy);
                        self.cornerSprites[2].draw(g, x2, yy + areaH - self.padY);
                        self.cornerSprites[3].draw(g, x2 + areaW - self.padX, yy + areaH - self.padY);
                        Engine.setColor(g, 6187112);
                        g.fillRect(x2 + 2, yy, areaW - 4, 1);
                        g.fillRect(x2 + 2, yy + areaH - 1, areaW - 4, 1);
                        g.fillRect(x2, yy + 2, 1, areaH - 4);
                        g.fillRect(x2 + areaW - 1, yy + 2, 1, areaH - 4);
                        Engine.setColor(g, 0);
                        g.fillRect(x2 + 1, yy + areaH, areaW - 2, 1);
                        if(labels != null) {
                           int headerClipX = g.getClipX();
                           int headerClipY = g.getClipY();
                           int headerClipWidth = g.getClipWidth();
                           int headerClipHeight = g.getClipHeight();
                           // Header labels are clipped inside the frame corners and shifted by
                           // hScroll so they move with their columns.
                           g.clipRect(x2 + self.padX + 1, yy + 2, areaW - (self.padX + 1 << 1), Engine.fontHeights[0] + 3);
                           int labelX = self.padX + 3;

                           for(int li = 0; li < labels.length; ++li) {
                              Engine.drawString(0, g, labels[li], x2 + self.hScroll + labelX, yy + 2, 20);
                              labelX += widths[li] + 6;
                           }

                           g.setClip(headerClipX, headerClipY, headerClipWidth, headerClipHeight);
                           yy += Engine.fontHeights[2] + 3;
                        }

                        // vertical scroll bar
                        Engine.setColor(g, 3684408);
                        g.fillRect(x2 + areaW - self.arrowSprites[0].width - 1, yy, 3, self.dialogHeight);
                        Engine.setColor(g, 0);
                        g.fillRect(x2 + areaW - self.arrowSprites[0].width, yy, 1, self.dialogHeight);
                        // currentOffset and dialogWidth carry 6 fractional bits, so >> 6 gives
                        // pixels for the thumb's position and length.
                        int iconY = yy + (self.currentOffset >> 6);
                        self.arrowSprites[0].draw(g, x2 + areaW - 2 - self.arrowSprites[0].width, iconY);
                        int barY = iconY + self.arrowSprites[0].height;

                        // The thumb body repeats border pieces between the two arrow caps until it
                        // spans dialogWidth >> 6 less both caps.
                        for(int seg = 0; seg < (self.dialogWidth >> 6) - (self.arrowSprites[0].height << 1); seg += self.borderItem.height) {
                           self.borderItem.draw(g, x2 + areaW - 2 - self.borderItem.width, barY);
                           barY += self.borderItem.height;
                        }

                        self.arrowSprites[1].draw(g, x2 + areaW - 2 - self.arrowSprites[1].width, barY);
                     } else {
                        self.drawPanel(g, x2, y2, areaW, areaH, self.curHeaders[0], true, false, -1, self.dialogHeight, self.currentOffset, self.dialogWidth);
                     }

                     // The header band comes off the list area only when headers exist.
                     areaH -= Engine.fontHeights[2] + 3;
                     y2 += Engine.fontHeights[2] + 3;
                  } else {
                     self.drawPanel(g, x2, y2, areaW, areaH, (String)null, true, false, -1, self.dialogHeight, self.currentOffset, self.dialogWidth);
                  }

                  g.clipRect(x2, y2 + 3, areaW, areaH);
                  int rowOff = 0;
                  // While currentOffset lags targetOffset, rows are shifted by the scaled
                  // fraction. A ratio of 32 with itemGap 20 gives 32 * 20 >> 6 = 10 pixels.
                  if(self.targetOffset != self.currentOffset) {
                     int delta = self.targetOffset - self.currentOffset;
                     int ratio = Engine.fixedDiv(delta, self.dialogWidth);
                     rowOff = ratio * self.itemGap >> 6;
                  }

                  int first = self.firstVisible;
                  // A downward shift would leave a gap at the top, so one extra row above
                  // firstVisible is drawn and everything moves up one row height.
                  if(rowOff > 0) {
                     --first;
                     rowOff -= self.bufferPos;
                  }

                  int listH = self.bodyHeight2;
                  int listX = x2 + self.padX;
                  y2 += 2;
                  Engine.setColor(g, 6187112);
                  g.drawRect(listX, y2 + 1, innerW, listH - 1);
                  g.clipRect(listX + 1, y2, innerW - 1, listH);
                  // On the last page, unless the list starts at row 0, rows are pushed down so the
                  // last row meets the bottom. With listH 100 and 4 visible rows of 22 the shift
                  // is 100 - 88 - 1 = 11.
                  if(self.firstVisible != 0 && self.firstVisible == self.cellText.length - self.visibleCount) {
                     rowOff += listH - self.visibleCount * self.bufferPos - 1;
                  }

                  int lineOff = rowOff;
                  // Grid lines sit one row height apart, starting from the scroll offset, and stop
                  // once past the list's bottom.
                  int maxRows = self.bodyHeight2 / (Engine.fontHeights[0] + 2);

                  for(int r = 0; r < maxRows; ++r) {
                     Engine.setColor(g, 6187112);
                     if((lineOff += self.bufferPos) > listH) {
                        break;
                     }

                     g.drawLine(listX + 1, y2 + lineOff + 1, listX + innerW, y2 + lineOff + 1);
                  }

                  for(int r = first; r < self.cellText.length; ++r) {
                     // A negative colour index leaves the row without a background.
                     if(self.cellColorIndex != null && self.cellColorIndex[r] > -1) {
                        Engine.setColor(g, bgColors[self.cellColorIndex[r]]);
                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine.fontHeights[0] + 4 - 3);
                     }

                     int style = 3;
                     // The row equal to colsWidth is always highlighted, in a brighter shade when
                     // it is also the cursor row. Highlighted rows use text style 0, all others
                     // style 3.
                     if(r == self.colsWidth) {
                        style = 0;
                        if(r == self.cursorIndex) {
                           Engine.setColor(g, 14918687);
                        } else {
                           Engine.setColor(g, 10975511);
                        }

                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine.fontHeights[0] + 4 - 3);
                     } else if(!self.hasInfo && r == self.cursorIndex) {
                        style = 0;
                        Engine.setColor(g, 6187112);
                        g.fillRect(listX + 1, y2 + 1 + rowOff + 1, innerW, Engine.fontHeights[0] + 4 - 3);
                        // Records the bottom edge of the cursor row in screen pixels.
                        self.bufferLen = y2 + rowOff + self.bufferPos;
                     }

                     int colOff = 0;

                     // Cell prefixes: with hasInfo, the first two characters pick an icon. '#'
                     // draws only an icon chosen by the second character, '%' draws the rest on a
                     // coloured band and '@' draws the keeper sprite alone. Every cell string must
                     // be non-empty because charAt(0) is read.
                     for(int c = 0; c < self.cellText[r].length; ++c) {
                        int w = Engine.textWidth(0, self.cellText[r][c]);
                        // A cell is skipped only when it lies wholly left of the view. colOff
                        // still advances, so later columns keep their place.
                        if(self.hScroll + colOff > -w) {
                           if(self.hasInfo && self.cellText[r][c].length() > 2) {
                              // event cell: two-letter icon code followed by the text
                              String s = self.cellText[r][c].substring(0, 2);
                              int icon = -1;
                              if(s.equals("GS")) {
                                 icon = 2;
                              } else if(s.equals("RC")) {
                                 icon = 0;
                              } else if(s.equals("YC")) {
                                 icon = 1;
                              }

                              self.iconSprites2[icon].draw(g, listX + 3 + self.hScroll + colOff, y2 + rowOff + 2 + (self.bufferPos - self.iconSprites2[icon].height >> 1));
                              int textX = self.iconSprites2[icon].width + 2;
                              Engine.drawString(style, g, self.cellText[r][c].substring(2), textX + listX + 3 + self.hScroll + colOff, y2 + rowOff + 2, 20);
                           } else if(self.cellText[r][c].charAt(0) == 35) {
                              int icon = -1;
                              if(self.cellText[r][c].charAt(1) == 83) {
                                 icon = 3;
                              } else if(self.cellText[r][c].charAt(1) == 89) {
                                 icon = 1;
                              }

                              self.iconSprites2[icon].draw(g, listX + 3 + self.hScroll + colOff, y2 + rowOff + 2 + (self.bufferPos - self.iconSprites2[icon].height >> 1));
                           } else if(self.cellText[r][c].charAt(0) == 37) {
                              String label;
                              int idx;
                              // The label is matched against three texts for band colours 0 to 2;
                              // any other label gets colour 3. The band covers the column width
                              // plus the 6-pixel gap.
                              if((label = self.cellText[r][c].substring(1)).equals(Engine.texts[132])) {
                                 idx = 0;
                              } else if(label.equals(Engine.texts[133])) {
                                 idx = 1;
                              } else if(label.equals(Engine.texts[134])) {
                                 idx = 2;
                              } else {
                                 idx = 3;
                              }

                              Engine.setColor(g, highlightColors[idx]);
                              g.fillRect(listX + self.hScroll + colOff, y2 + rowOff + 2, self.cellWidths[c] + 6, self.bufferPos - 1);
                              Engine.drawString(style, g, label, listX + 3 + self.hScroll + colOff, y2 + rowOff + 2, 20);
                           } else if(self.cellText[r][c].charAt(0) == 64) {
                              self.awayKeeper.draw(g, listX + 3 + self.hScroll + colOff, y2 + rowOff + 2 + (self.bufferPos - self.awayKeeper.width + 2 >> 1));
                           } else {
                              Engine.drawString(style, g, self.cellText[r][c], listX + 3 + self.hScroll + colOff, y2 + rowOff + 2, 20);
                           }
                        }

                        colOff += self.cellWidths[c] + 6;
                     }

                     if((rowOff += self.bufferPos) > listH) {
                        break;
                     }
                  }

                  Engine.setColor(g, 6187112);
                  int lineX = self.hScroll;

                  // Separators follow the first row's column count, so cellText needs at least one
                  // row. A line is drawn only right of the view's left edge.
                  for(int c = 0; c < self.cellText[0].length; ++c) {
                     if(lineX > 0) {
                        g.drawLine(listX + lineX, y2 + 1, listX + lineX, y2 + 1 + listH - 2);
                     }

                     lineX += self.cellWidths[c] + 6;
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
                  if(self.fadingOut) {
                     // horizontal scroll bar
                     int track = innerW - self.columnCount;
                     y2 += 2;
                     Engine.setColor(g, 3684408);
                     g.fillRect(listX + 1, y2 + self.bodyHeight2 + 1, innerW - 2, 3);
                     Engine.setColor(g, 0);
                     g.fillRect(listX + 1, y2 + self.bodyHeight2 + 2, innerW - 2, 1);
                     // Maps the scrolled distance over the scrollable width onto the track.
                     // columnCount is the thumb length and track is what remains of innerW. Shift
                     // binds looser than + and -, so the divisor is (contentWidth - animTick +
                     // borderItem.width) << 6.
                     int thumbX = Engine.fixedMul(Engine.fixedDiv(-self.hScroll << 6, self.contentWidth - self.animTick + self.borderItem.width << 6), track << 6) >> 6;
                     self.iconItems[0].draw(g, listX + 1 + thumbX, y2 + self.bodyHeight2);
                     int bx = listX + (thumbX + 1 + self.iconItems[0].width);

                     for(int bi = 0; bi < self.columnCount - (self.iconItems[0].width << 1); bi += self.awayBest.width) {
                        self.awayBest.draw(g, bx, y2 + self.bodyHeight2);
                        bx += self.awayBest.width;
                     }

                     self.iconItems[1].draw(g, bx, y2 + self.bodyHeight2);
                  }
               }
               break;
            case 74:
               pos = this.animTick;
               h = this.animFrame;
               paintList(0, graphics, colX, rowY);
               break;
            case 75:
               pos = columnWidths[20];
               h = columnWidths[21];
               drawList(graphics, colX, rowY);
               break;
            case 76:
               pos = columnWidths[22];
               h = columnWidths[23];
               drawMessageBox(graphics);
               break;
            case 79:
               {
                  pos = this.boxWidth;
                  h = this.boxHeight2;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  EconomyScreen self = this;
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  self.drawPanel(g, x2, y2, self.boxWidth, self.boxHeight2, null, false, false, -1, -1, -1, -1);
                  g.clipRect(x2 + self.padX, y2 + self.padY, self.boxWidth - (self.padX << 1), self.boxHeight2 - (self.padY << 1));
                  // A single line is centred with centerOffsetX added. Several lines are centred
                  // as a block with a pitch of fontHeights[2] + 2, so 3 lines of height 12 in a
                  // 60-pixel box start at (60 - 42) / 2 = 9.
                  if(self.centeredLines.length == 1) {
                     Engine.drawString(2, g, self.centeredLines[0], x2 + (self.boxWidth >> 1) + self.centerOffsetX, y2 + (self.boxHeight2 - Engine.fontHeights[2] >> 1), 17);
                  } else {
                     for(int li = 0; li < self.centeredLines.length; ++li) {
                        Engine.drawString(2, g, self.centeredLines[li], x2 + (self.boxWidth >> 1), y2 + (self.boxHeight2 - (Engine.fontHeights[2] + 2) * self.centeredLines.length >> 1) + (Engine.fontHeights[2] + 2) * li, 17);
                     }
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
               break;
            case 81:
               {
                  pos = this.bodyWidth;
                  h = this.bodyHeight;
                  int y2 = rowY;
                  int x2 = colX;
                  Graphics g = graphics;
                  EconomyScreen self = this;
                  int areaW = this.bodyWidth;
                  int areaH = self.bodyHeight;
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  // Scroll arrows are asked for only when there are more lines than scrollWindow
                  // shows.
                  self.drawPanel(g, x2, y2, areaW, areaH, self.caption, self.scrollWindow < self.captionLines.length, false, -1, self.dialogHeight, self.currentOffset, self.dialogWidth);
                  if(self.caption != null) {
                     areaH -= Engine.fontHeights[2] + 3;
                     y2 += Engine.fontHeights[2] + 3;
                     // The caption band and the scroll-bar width come off the area only when a
                     // caption exists.
                     areaW -= self.arrowSprites[0].width + 2;
                  }

                  int innerH = areaH - (self.padY + 1);
                  ++y2;
                  int innerW = areaW - (self.padX << 1);
                  int listX = x2 + self.padX;
                  Engine.setColor(g, 6187112);
                  g.drawRect(listX, y2, innerW, innerH);
                  g.clipRect(listX, y2, innerW, innerH);
                  int textW = innerW - 1;
                  int rowOff = 0;
                  int first = self.firstVisible;
                  if(self.currentOffset != self.targetOffset) {
                     int delta = self.targetOffset - self.currentOffset;
                     int ratio = Engine.fixedDiv(delta, self.dialogWidth);
                     rowOff = ratio * self.lineHeight2 >> 6;
                     if(first > 0 && rowOff > 0) {
                        --first;
                        rowOff -= self.lineHeight2;
                     }
                  }

                  // When the list end is on screen, rows shift down by the leftover pixels so the
                  // end lines up with the bottom. innerH 100 with lineHeight2 24 gives 4.
                  if(self.firstVisible + self.scrollWindow == self.captionLines.length) {
                     rowOff += innerH % self.lineHeight2;
                  }

                  // Each line takes two lineGap bands: first its caption text, then the numbers
                  // and bar. captionIcons holds line r's two values at 2r and 2r + 1.
                  for(int r = first; r < self.captionLines.length; ++r) {
                     if(rowOff != 0) {
                        Engine.setColor(g, 6187112);
                        g.fillRect(listX + 1, y2 + rowOff + 1, innerW - 1, 1);
                     }

                     Engine.drawString(0, g, self.captionLines[r], listX + (innerW >> 1), y2 + rowOff + 1, 17);
                     int barOff;
                     if((barOff = rowOff + self.lineGap) > innerH) {
                        break;
                     }

                     int leftValue = self.captionIcons[r << 1];
                     int rightValue = self.captionIcons[(r << 1) + 1];
                     Engine.drawString(0, g, (new StringBuffer()).append(leftValue).append("").toString(), listX + 2, y2 + barOff + 1, 20);
                     Engine.drawString(0, g, (new StringBuffer()).append(rightValue).append("").toString(), listX + textW - 1, y2 + barOff + 1, 24);
                     // Two zero values are treated as 5 and 5, so the bar splits in half and the
                     // sum below is never zero.
                     if(leftValue == 0 && rightValue == 0) {
                        rightValue = 5;
                        leftValue = 5;
                     }

                     // bar split in proportion to the two values
                     int barWidth = textW - Engine.textWidth(0, "00000000") - 4;
                     int leftWidth;
                     // Integer percent scaling: barWidth 80 with values 3 and 1 gives 80 * 100 / 4
                     // = 2000, then * 3 = 6000, then / 100 = 60.
                     if((leftWidth = barWidth * 100 / (leftValue + rightValue) * leftValue / 100) > 0) {
                        paintFrame(g, listX + (textW >> 1) - (barWidth >> 1), y2 + barOff + 1, leftWidth, self.lineGap, 15054851, 0);
                     }

                     if(barWidth - leftWidth > 0) {
                        // When a left part exists, the right part starts 2 pixels under it, so the
                        // two rounded ends join without a gap.
                        int overlap = 0;
                        if(leftValue != 0) {
                           overlap = 2;
                        }

                        paintFrame(g, listX + (textW >> 1) - (barWidth >> 1) + leftWidth - overlap, y2 + barOff + 1, barWidth - leftWidth + overlap, self.lineGap, 16777215, 1);
                     }

                     if((rowOff = barOff + self.lineGap) > innerH) {
                        break;
                     }
                  }

                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }
               break;
            default:
               break;
            }

            if(h > maxH) {
               maxH = h;
            }

            colX += pos;
            if(pos != 0 && segments > 1) {
               // Spare width is spread between columns, but only after an element that took space
               // and only in rows with more than one 'c'. A 100-pixel row with two columns gets
               // (128 - 100) / 3 = 9 pixels after each element.
               colX += (128 - this.priceList[rowIdx]) / (segments + 1);
            }
         }

         rowY += maxH + this.rowGap;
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
   private static void paintFrame(Graphics graphics, int x, int y, int w, int h, int color, int inset) {
      Engine.setColor(graphics, color);
      graphics.fillRect(x + 1, y, w - 2, 1);
      graphics.fillRect(x + inset, y + 1, w - inset, h - 3 - 3);
      graphics.fillRect(x + 1, y + (h - 3) - 2, w - 2, 1);
      Engine.setColor(graphics, 0);
      if(inset == 0) {
         graphics.fillRect(x, y + (h - 3) - 2, 1, 1);
      }

      graphics.fillRect(x + w - 1, y + (h - 3) - 2, 1, 1);
      graphics.fillRect(x + 1, y + (h - 3) - 1, w - 2, 1);
   }
}
