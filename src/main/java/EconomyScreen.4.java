import java.util.Calendar;
import java.util.Date;

public final class EconomyScreen {
   private Engine game;
   public byte state = 1;
   private byte pendingState = -1;
   public int scrollOffset;
   private int mode;
   private int cursorX;
   private int cursorY;
   private int cursorIndex;
   public short currentMatch;
   private boolean busy;
   private int homeGoals;
   private int awayGoals;
   public byte[] saveData;
   private MenuEntry[] candidates;
   private char inputChar;
   public byte[] options;
   private byte syncCount;
   private Sprite[] iconSprites;
   private Sprite[] badgeSprites;
   private Sprite cursorSprite;
   private Sprite arrowSprite;
   private int margin;
   private int lineHeight;
   private int screenWidth;
   private int scrollPos = 0;
   private int scrollTarget = 0;
   private int tickCount = 0;
   private int frameCount = 0;
   private int[] activeList = null;
   private int[] matchList = null;
   private String[][] teamNames = null;
   private static int[][] leagueTeams = null;
   private MenuEntry[] squad;
   public short[] playerWages;
   private byte squadSize;
   public String managerName;
   private int leagueIndex;
   public int teamId;
   public short season;
   public short teamRating;
   public int currentRound;
   private int textX;
   private Calendar calendar;
   public short expenses;
   public int budget;
   private int leagueOffset;
   public int settingsBits;
   // five ints per offer; index 1 is the player type, 2 the wage, 4 the cost
   public int[] offers = new int[50];
   private byte transfersLeft;
   public short[] playerStatus;
   public byte signingCounts;
   private short[][] teamRatings;
   public short[] fixtures;
   private static int[] COLUMN_WIDTHS = {120, 53, 120, 80, 64, 80, 120, 53, 120, 106, 120, 106, 120, 120, 120,
         106, 120, 44, 120, 80, 120, 80, 120, 32, 120, 128, 120, 96};
   private int screen;
   private int pickerContext;
   private int confirmType;
   private String[] leagueNames;
   private int candidateIndex;
   private int transferKey;
   private int topLine;
   private int selection;
   private int leagueSelection;
   private int scrollValue;
   private int scrollTail;
   private int scrollRange;
   private int lineCount;
   private int scrollGoal;
   private byte teamCursor;
   private short homeTeamId;
   private String homeName;
   private MenuEntry[] homeLineup;
   private short awayTeamId;
   private String awayName;
   private MenuEntry[] awayLineup;
   private String[][] matchEvents;
   private int[] matchStats;
   private int suspendedCount;
   private int[] pickerValues;
   private int pickerIndex;
   private int visibleLines;
   private int swapIndex;
   private String[][] listRows = null;
   private byte[] messageMarks = null;
   private int popupAnchor;
   private String enteredText;
   private byte entryResult;
   public static boolean layoutDirty;
   private int popupChoice;
   private boolean popupOpen;
   public int unreadMessages;
   // four ints per message: kind and code, -, payload, fee
   public int[] messages;
   private int messageIndex;
   private byte savedState;
   public int[] playerFlags;
   private int panelWidth;
   private String helpText;
   private String[] wrappedLines;

   /** Handles the input of the current screen. */
   private void updateScreen() {
      switch (screen) {
      case 1:
         updateTextEntry();
         // An entryResult of 0 accepts the entered text and -1 cancels it.
         if (entryResult == 0) {
            managerName = enteredText;
            showScreen(3);
            return;
         }
         if (entryResult == -1) {
            cancelNameEntry();
            return;
         }
         return;
      case 3:
         handleMenuInput(1);
         if (Engine.keyPressed(80)) {
            // Any open session is ended before a new game starts.
            if (Engine.hasSession()) {
               Engine.endSession();
            }
            startGame();
            return;
         }
         if (Engine.keyPressed(128)) {
            enterManagerMenu();
            return;
         }
         return;
      case 4:
         handleMenuInput(1);
         // These confirmation types do nothing on select. Any other type returns to screen 0 and
         // restores the saved state.
         if (Engine.keyPressed(80) && confirmType != 15 && confirmType != 11 && confirmType != 13
               && confirmType != 14 && confirmType != 16 && confirmType != 19 && confirmType != 18
               && confirmType != 1 && confirmType != 0) {
            if (confirmType == 12) {
               layoutDirty = true;
               Engine.clearKeys();
               // Only the low four bits are incremented and the high four bits are kept. The high
               // nibble is what the bid check below reads.
               signingCounts = (byte) (signingCounts & 0xf0 | (signingCounts & 0xf) + 1);
               // For this confirmation the message payload is an offer index into offers, which
               // holds five ints per offer.
               int offer = messages[(messageIndex << 2) + 2];
               int type = offers[offer * 5 + 1];
               int cost = offers[offer * 5 + 4];
               int wage = offers[offer * 5 + 2];
               short ratingBefore = squadRating(squad, squadSize);
               MenuEntry[] created = createPlayers(-1, -1, -1, -1, -1, -1, type, false);
               setPlayerField(created[0], 0, (byte) teamId, null);
               // The post-increment gives the new player the old squadSize as its position, then
               // grows the squad.
               setPlayerField(created[0], 2, squadSize++, null);
               squad[created[0].slot] = created[0];
               playerWages[created[0].slot] = (short) wage;
               budget -= cost;
               expenses += cost;
               // The team rating moves by five times the change in squad rating caused by the
               // signing.
               teamRating += (squadRating(squad, squadSize) - ratingBefore) * 5;
               removeOffer(offer);
               showScreen(16);
               resetLayout();
               return;
            }
            if (confirmType == 8) {
               // The payload of a bid message packs three fields: bits 0 to 2 are the league, bits
               // 3 to 9 the team, and bits 10 and up the squad slot. For example, 5218 gives slot
               // 5, team 12 and league 2.
               int bidderTeam = messages[(messageIndex << 2) + 2] >> 3 & 0x7f;
               int bidderLeague = messages[(messageIndex << 2) + 2] & 7;
               MenuEntry player = squad[messages[(messageIndex << 2) + 2] >> 10];
               setPlayerState(player, 2);
               // The loan lasts two rounds, or fewer when transfersLeft is below 2.
               int until = currentRound + 2;
               if (transfersLeft < 2) {
                  until = currentRound + transfersLeft;
               }
               int bidderRating = teamRatings[bidderLeague][bidderTeam] + Engine.randomOffset(150);
               // A bid is accepted only while the high nibble of signingCounts is below 2 and the
               // own rating lies between 400 below and 800 above the randomised bidder rating.
               // Otherwise the player goes to team -1.
               if (signingCounts >> 4 < 2 && teamRatings[leagueIndex][teamId] > bidderRating - 400
                     && teamRatings[leagueIndex][teamId] < bidderRating + 800) {
                  transferPlayer(player, bidderTeam, until, messages[(messageIndex << 2) + 3]);
               } else {
                  transferPlayer(player, -1, until, messages[(messageIndex << 2) + 3]);
               }
               showScreen(16);
               return;
            }
            showScreen(0);
            scrollOffset = 0;
            state = savedState;
            return;
         }
         // The back key maps confirmation types to screens. Type 15 ignores it.
         if (confirmType != 15 && Engine.keyPressed(128)) {
            if (confirmType != 0 && confirmType != 18 && confirmType != 19 && confirmType != 7) {
               if (confirmType != 8 && confirmType != 13 && confirmType != 14 && confirmType != 12) {
                  if (confirmType == 1) {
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
         handleMenuInput(0);
         if (Engine.keyPressed(80)) {
            leagueIndex = leagueSelection;
            loadLeague();
            // This adds the team counts of all earlier leagues onto whatever leagueOffset already
            // holds.
            for (int i = 0; i < leagueIndex; i++) {
               leagueOffset += teamNames[i].length;
            }
            // leagueTeams holds four ints per team, and the first of them is the team id.
            teamId = leagueTeams[leagueIndex][selection << 2];
            teamRating = teamRatings[leagueIndex][selection];
            enterManagerMenu();
         } else if (Engine.keyPressed(128)) {
            game.showMessage(3, 33, -1);
         }
         if (leagueNames != null) {
            int previous = leagueSelection;
            if (Engine.keyPressed(8)) {
               // Left and right keys wrap around in both directions.
               leagueSelection = (leagueSelection + 1) % leagueNames.length;
            } else if (Engine.keyPressed(4)) {
               leagueSelection--;
               if (leagueSelection < 0) {
                  leagueSelection = leagueNames.length - 1;
               }
            }
            if (previous != leagueSelection) {
               setupList(0, leagueNames, null, null, teamNames[leagueSelection], 100, screenWidth / 5 << 2,
                     leagueSelection, 0);
               return;
            }
         }
         return;
      case 7:
         updateTicker();
         handleMenuInput(0);
         if (Engine.keyPressed(80)) {
            if (squadSize < squad.length) {
               boolean offered = false;
               for (int i = 0; i < offers.length / 5; i++) {
                  if (offers[i * 5 + 1] == candidates[candidateIndex].attributes[0]) {
                     offered = true;
                     break;
                  }
               }
               // The checks run in a fixed order: no transfers left gives confirm 19 before the
               // offer check, then a type that is not yet offered opens the picker, and an
               // existing offer gives confirm 18.
               if (transfersLeft <= 0) {
                  confirmType = 19;
                  showScreen(4);
                  return;
               }
               if (!offered) {
                  showScreen(14);
                  return;
               }
               confirmType = 18;
               showScreen(4);
               return;
            }
            // With a full squad the state is parked in savedState. The confirm screen restores it
            // when this is accepted.
            confirmType = 7;
            savedState = state;
            state = 1;
            showScreen(4);
            return;
         }
         if (Engine.keyPressed(128)) {
            if (pickerContext == 0) {
               showScreen(25);
               return;
            }
            if (pickerContext == 1) {
               state = savedState;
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
         handleMenuInput(1);
         if (Engine.keyPressed(80)) {
            int status = readStatus();
            // Only status 10 or 12 continues. Any other status shows message 33.
            if (status != 12 && status != 10) {
               game.showMessage(3, 33, -1);
               return;
            }
            syncCount++;
            calendar.setTime(new Date(readTimestamp()));
            showScreen(0);
            scrollOffset = 0;
            return;
         }
         if (Engine.keyPressed(128)) {
            return;
         }
         return;
      case 10:
         updateTicker();
         scrollText();
         if (Engine.keyPressed(80)) {
            // An expired session blocks playing the match.
            if (Engine.hasSession() && Engine.sessionExpired()) {
               game.showMessage(3, 33, -1);
               return;
            }
            prepareMatch(currentMatch);
            int home = homeGoals;
            int away = awayGoals;
            // suspensions count down by one match
            for (int i = 0; i < squadSize; i++) {
               int suspension;
               if ((suspension = playerFlags[squad[i].slot] >> 10 & 3) > 0) {
                  playerFlags[squad[i].slot] &= ~0xc00;
                  suspension--;
                  playerFlags[squad[i].slot] |= suspension << 10;
                  if (suspension == 0) {
                     suspendedCount--;
                  }
               }
            }
            int[] stats = new int[14];
            // Each side gets at least 3, or three per goal, plus a random offset. stats[0] and
            // stats[1] are never below these values.
            stats[2] = Math.max(3, home * 3) + Engine.randomOffset(3);
            stats[3] = Math.max(3, away * 3) + Engine.randomOffset(3);
            stats[0] = stats[2] + Engine.random(6);
            stats[1] = stats[3] + Engine.random(6);
            // Bookings are only generated when at least 16 players remain after the suspended
            // count plus one. Otherwise stats 8 to 11 stay 0.
            if (squadSize - (suspendedCount + 1) >= 16) {
               stats[8] = Engine.random(2) + (Engine.random(100) > 75 ? Engine.random(2) : 0);
               stats[9] = Engine.random(2) + (Engine.random(100) > 75 ? Engine.random(2) : 0);
               stats[10] = Engine.random(100) < 2 ? Engine.random(3) : 0;
               stats[11] = Engine.random(100) < 2 ? Engine.random(3) : 0;
            }
            stats[6] = stats[8] + stats[10] + 7 + Engine.random(7);
            stats[7] = stats[9] + stats[11] + 7 + Engine.random(7);
            // stats[12] and stats[13] always sum to 100. Each goal of margin moves the split by 4,
            // so a 2–0 result adds 8 to the base of 40.
            stats[12] = 40 + Engine.random(10) + (home - away << 2);
            stats[13] = 100 - stats[12];
            stats[4] = Engine.random(10);
            stats[5] = Engine.random(10);
            // fixtures holds four shorts per match: index 2 is the home team and index 3 the away
            // team.
            short homeTeam = fixtures[(currentMatch << 2) + 2];
            short awayTeam = fixtures[(currentMatch << 2) + 3];
            homeName = teamName(homeTeam);
            awayName = teamName(awayTeam);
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
               String[][] events = {{" "}, {" "}};
            } else {
               // The minutes count down from near 90 by random steps of up to 90 / eventCount.
               // Slots are filled from the last index back, so lower indices hold earlier minutes.
               int minute = 90 - Engine.random(90 / eventCount);
               String[][] events = new String[2][eventCount];
               int[] used = new int[2];
               for (int n = eventCount - 1; n >= 0; n--) {
                  int side = Engine.random(2);
                  int kind;
                  // Side and kind are redrawn until a bucket with events left is found. This
                  // always ends, because the loop runs exactly as many times as the three buckets
                  // hold in total.
                  for (kind = Engine.random(3); remaining[side][kind] == 0; kind = Engine.random(3),
                        side = Engine.random(2)) {}
                  remaining[side][kind]--;
                  MenuEntry[] lineup = side == 0 ? homeLineup : awayLineup;
                  String code = null;
                  // The draw covers indices 1 to 10, so lineup slot 0 never gets an event.
                  int player = 1 + Engine.random(10);
                  if (kind == 0) {
                     code = "GS";
                     int roll = Engine.random(10);
                     // This redraws the scorer by role, taken from the high nibble of roles[0].
                     // Role 3 is kept only on a roll below 7, role 2 below 5 and role 1 below 3,
                     // so those roles score less often. Any other role is always kept.
                     for (; roll >= 7 && lineup[player].roles[0] >> 4 == 3 || roll >= 5 && lineup[player].roles[0] >> 4 == 2
                           || roll >= 3 && lineup[player].roles[0] >> 4 == 1; player = 1 + Engine.random(10),
                           roll = Engine.random(10)) {}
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
                     for (; (used[side] & 1 << player) != 0; player = 1 + Engine.random(10)) {}
                     code = "RC";
                     addBooking(lineup[player], 8);
                  }
                  used[side] |= 1 << player;
                  events[side][n] = new StringBuffer().append(code).append(" ").append(lineup[player].name).append(" ")
                        .append(minute).append("'").toString();
                  // The other column gets a blank at the same index so both sides stay aligned row
                  // by row.
                  events[(side + 1) % 2][n] = " ";
                  minute -= Engine.random(90 / eventCount);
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
            scrollOffset = 12;
            activeList = matchList;
            state = 6;
            scrollPos = 0;
            scrollTarget = 0;
            Engine.resetKeys();
            resetLayout();
            return;
         }
         return;
      case 11:
         updateTicker();
         return;
      case 13:
         {
            int previous = topLine;
            if (helpText != null) {
               wrapHelpText(panelWidth - 2 - (margin << 1));
            }
            if (Engine.keyPressed(1)) {
               if (topLine > 0) {
                  topLine--;
               }
            } else if (Engine.keyPressed(2) && topLine < wrappedLines.length - visibleLines) {
               topLine++;
            }
            if (previous != topLine) {
               if (topLine == lineCount - 1) {
                  // On the last line the goal is pinned to the full range minus the tail, instead
                  // of the proportional position.
                  scrollGoal = (scrollRange << 6) - scrollTail;
               } else {
                  scrollGoal = Engine.fixedMul(Engine.fixedDiv(topLine << 6, lineCount << 6), scrollRange << 6);
               }
            }
            if (scrollValue != scrollGoal) {
               int step;
               // Positions are fixed point with 6 fraction bits. Each tick covers half the
               // distance and snaps once a step falls below 64: a distance of 300 moves by 150,
               // then 75, then the last 75.
               if (Math.abs(step = scrollGoal - scrollValue >> 1) < 64) {
                  step = scrollGoal - scrollValue;
               }
               scrollValue += step;
            }
            return;
         }
      case 14:
         handlePicker();
         if (Engine.keyPressed(80)) {
            int type = candidates[candidateIndex].attributes[0];
            MenuEntry candidate = candidates[candidateIndex];
            addTransaction(type, candidate.value & 0xffff, 0, pickerValues[1], candidates[candidateIndex].salary,
                  candidates[candidateIndex].name);
            confirmType = 0;
            savedState = state;
            state = 2;
            showScreen(4);
            return;
         }
         if (Engine.keyPressed(128)) {
            showScreen(7);
            return;
         }
         return;
      case 15:
         handlePicker();
         if (Engine.keyPressed(80)) {
            savedState = state;
            state = 2;
            if (pickerContext == 1) {
               addTransaction(candidates[0].attributes[0], marketValue(candidates[0]), 1, pickerValues[1],
                     offers[messages[(messageIndex << 2) + 2] * 5 + 2], candidates[0].name);
               removeOffer(messages[(messageIndex << 2) + 2]);
               // Clearing the payload makes a later open of this kind 4 message go to confirmation
               // 13 instead of the picker.
               messages[(messageIndex << 2) + 2] = -1;
               confirmType = 1;
               showScreen(4);
               return;
            }
            if (pickerContext == 10) {
               // Own players are passed as a negative type, -(slot + 1), so slot 0 becomes -1 and
               // never collides with a non-negative player type.
               addTransaction(-(candidates[0].slot + 1), playerWages[candidates[0].slot], 1, pickerValues[1], 0,
                     candidates[0].name);
               confirmType = 3;
               showScreen(4);
               return;
            }
            return;
         }
         if (Engine.keyPressed(128)) {
            if (pickerContext == 1) {
               showScreen(16);
            }
            candidates = null;
            return;
         }
         return;
      case 16:
         handleMenuInput(2);
         if (Engine.keyPressed(80)) {
            layoutDirty = true;
            Engine.clearKeys();
            // The list shows messages newest first. With 5 rows, selection 0 opens message 4.
            messageIndex = listRows.length - 1 - selection;
            unreadMessages &= ~(1 << messageIndex);
            messageMarks[messageIndex] = -1;
            showScreen(17);
            resetLayout();
            return;
         }
         return;
      case 17:
         handleMenuInput(1);
         if (Engine.keyPressed(128)) {
            layoutDirty = true;
            Engine.clearKeys();
            showScreen(16);
            resetLayout();
            pendingState = -1;
            return;
         }
         if (Engine.keyPressed(80)) {
            pendingState = -1;
            // A message header keeps the kind in the high 16 bits and the code in the low 16 bits.
            int kind = messages[messageIndex << 2] >> 16;
            int code = messages[messageIndex << 2] & 0xffff;
            if (kind == 4) {
               if (messages[(messageIndex << 2) + 2] > -1) {
                  pickerContext = 1;
                  showScreen(15);
                  return;
               }
               confirmType = 13;
               showScreen(4);
               return;
            }
            if (kind == 1) {
               int slot = messages[(messageIndex << 2) + 2] >> 10;
               // The first of the four shorts per slot in playerStatus is the player state. State
               // 1 asks for confirm 8, state 2 for confirm 14 and state 0 for confirm 13.
               if (playerStatus[slot << 2] == 1) {
                  confirmType = 8;
               } else if (playerStatus[slot << 2] == 2) {
                  confirmType = 14;
               } else if (playerStatus[slot << 2] == 0) {
                  confirmType = 13;
               }
               showScreen(4);
               return;
            }
            if (code == 210) {
               int offer = messages[(messageIndex << 2) + 2];
               // An offer whose first int is -1 has been removed.
               if (offers[offer * 5] != -1) {
                  confirmType = 12;
                  showScreen(4);
                  return;
               }
               confirmType = 13;
               showScreen(4);
            }
            return;
         }
         return;
      case 20:
         handleMenuInput(1);
         return;
      case 21:
         if (!popupOpen) {
            handleMenuInput(2);
         } else {
            scrollText();
            if (Engine.keyPressed(128)) {
               closePopup();
            }
         }
         if (Engine.keyPressed(80)) {
            if (!popupOpen) {
               // A swapIndex of -1 means no swap is pending. Picking the same row again cancels
               // the swap.
               if (swapIndex == -1) {
                  openPopup(new String[]{Engine.texts[268], Engine.texts[269]}, 1000, 1000, popupAnchor, -1);
                  return;
               }
               if (swapIndex == selection) {
                  swapIndex = -1;
                  return;
               }
               byte slot = squad[selection].slot;
               // Each player takes the other's position value, so field 2 keeps matching the array
               // index after the swap. Wages and flags move with them.
               setPlayerField(squad[selection], 2, squad[swapIndex].slot, null);
               setPlayerField(squad[swapIndex], 2, slot, null);
               short wage = playerWages[selection];
               playerWages[selection] = playerWages[swapIndex];
               playerWages[swapIndex] = wage;
               int flags = playerFlags[selection];
               playerFlags[selection] = playerFlags[swapIndex];
               playerFlags[swapIndex] = flags;
               MenuEntry player = squad[selection];
               squad[selection] = squad[swapIndex];
               squad[swapIndex] = player;
               // If a prepared lineup is the own team's, it is refreshed so it points at the
               // swapped entries.
               if (homeTeamId == teamId && homeLineup != null || awayTeamId == teamId && awayLineup != null) {
                  MenuEntry[] lineup = homeTeamId == teamId ? homeLineup : awayLineup;
                  if (selection < lineup.length) {
                     lineup[selection] = squad[selection];
                  }
                  if (swapIndex < lineup.length) {
                     lineup[swapIndex] = squad[swapIndex];
                  }
               }
               String[] row = listRows[selection];
               listRows[selection] = listRows[swapIndex];
               listRows[swapIndex] = row;
               swapIndex = -1;
               return;
            }
            if (popupChoice == 1) {
               candidateIndex = selection;
               pickerContext = 1;
               showScreen(7);
            } else {
               swapIndex = selection;
            }
            closePopup();
            return;
         }
         return;
      case 22:
         {
            int previous = pickerValues[pickerIndex];
            handlePicker();
            // Index 0 is written only when its value changed in this call.
            if (pickerIndex == 0 && pickerValues[pickerIndex] != previous) {
               settingsBits &= ~0xf;
               settingsBits |= pickerValues[pickerIndex] & 0xf;
               return;
            }
            // settingsBits holds four bits per picker index. For example, index 2 with value 5
            // clears bits 8 to 11 and sets 0x500.
            settingsBits &= ~(15 << (pickerIndex << 2));
            settingsBits |= pickerValues[pickerIndex] << (pickerIndex << 2);
            return;
         }
      case 23:
         handlePicker();
         for (int i = 0; i < options.length; i++) {
            options[i] = (byte) pickerValues[i];
         }
         return;
      case 24:
         if (entryResult == 0) {
            handleMenuInput(2);
            if (Engine.keyPressed(80)) {
               startTextEntry(squad[selection].name, Engine.texts[251]);
               return;
            }
            return;
         }
         updateTextEntry();
         if (entryResult == 0) {
            setPlayerField(squad[selection], 102, (byte) -1, enteredText);
            listRows[selection][0] = squad[selection].name;
            finishRename();
            state = 3;
            return;
         }
         if (entryResult == -1) {
            finishRename();
            state = 3;
            return;
         }
         return;
      case 25:
         handleMenuInput(2);
         if (Engine.keyPressed(80)) {
            candidateIndex = selection;
            pickerContext = 0;
            showScreen(7);
            return;
         }
         if (Engine.keyPressed(128)) {
            showScreen(26);
            candidates = null;
            return;
         }
         return;
      case 26:
         {
            int previous = leagueSelection;
            if (Engine.keyPressed(8)) {
               leagueSelection = (leagueSelection + 1) % leagueNames.length;
            } else if (Engine.keyPressed(4)) {
               leagueSelection--;
               if (leagueSelection < 0) {
                  leagueSelection = leagueNames.length - 1;
               }
            }
            if (previous != leagueSelection) {
               // leagueSelection is saved and restored around setupList, so the chosen league
               // stands whatever the call leaves in the field.
               int chosen = leagueSelection;
               setupList(0, leagueNames, null, null, teamNames[leagueSelection], COLUMN_WIDTHS[2], COLUMN_WIDTHS[3],
                     leagueSelection, 0);
               leagueSelection = chosen;
               if (leagueSelection == leagueIndex) {
                  // When the own league is shown, teamCursor is set to the row of the own team.
                  for (int i = 0; i < leagueTeams[leagueSelection].length; i++) {
                     if (teamId == leagueTeams[leagueSelection][i << 2]) {
                        teamCursor = (byte) i;
                        break;
                     }
                  }
               }
            }
            handleMenuInput(0);
            // Selecting the own team does nothing.
            if (Engine.keyPressed(80) && leagueTeams[leagueSelection][selection << 2] != teamId) {
               layoutDirty = true;
               Engine.clearKeys();
               candidates = createPlayers(leagueSelection, leagueTeams[leagueSelection][selection << 2], teamId, -1,
                     -1, -1, -1, false);
               // League in the high 16 bits, team row in the low 16 bits.
               transferKey = leagueSelection << 16 | selection;
               candidateIndex = 0;
               showScreen(25);
               resetLayout();
               return;
            }
            return;
         }
      case 27:
         if (Engine.keyPressed(80)) {
            // This toggles state 1 and 0. Players in state 2 are left unchanged.
            if (playerStatus[squad[selection].slot << 2] == 1) {
               setPlayerState(squad[selection], 0);
               listRows[selection][1] = " ";
               break;
            }
            if (playerStatus[squad[selection].slot << 2] != 2) {
               setPlayerState(squad[selection], 1);
               listRows[selection][1] = Engine.texts[125];
            }
         }
         break;
      default:
         return;
      }
      // Cases 8, 12, 18, 19 and 27 all end with the shared list input.
      handleMenuInput(2);
   }
}
