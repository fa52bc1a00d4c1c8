import java.util.Calendar;
import java.util.Date;

public final class EconomyScreen {
    private Engine engine;
    public byte screenMode = 1;
    private byte pendingState = -1;
    public int subState;
    private short lastFixture;
    public short fixtureIndex;
    private boolean stopAdvancing;
    private int lastHomeGoals;
    private int lastAwayGoals;
    public byte[] leagueTable;
    private int cursor;
    private byte leagueId;
    private int panelY = 88;
    private Sprite mainSprite;
    private Sprite[] iconSprites;
    private Sprite cursorSprite;
    private Sprite frameSprite;
    private int screenStep = 0;
    private int screenTimer = 0;
    private int[] currentOptions = null;
    private int[] matchOptions = null;
    private int[][] optionTable = null;
    private String[][] teamNames = null;
    private static int[][] teamData = null;
    private MenuEntry[] squad;
    public String clubName;
    private int ownLeague;
    public int ownTeam;
    public short titlesWon;
    public short ownRating;
    public int day;
    private int dayOffset;
    private Calendar calendar;
    public short monthlyIncome;
    public short monthlyWages;
    public short monthlyTransfers;
    public int money;
    public int ownTactic;
    private byte transferDays;
    private short[][] teamRatings;
    public short[] fixtures;
    private boolean busy = false;
    private short homeKey;
    private short matchHomeGoals;
    private String homeName;
    private int homeTactic;
    private MenuEntry[] homeLineup;
    private short awayKey;
    private short matchAwayGoals;
    private String awayName;
    private int awayTactic;
    private MenuEntry[] awayLineup;
    public static boolean matchPending;
    public int eventFlags;
    public int[] events;
    private byte ownPosition;
    public short monthlyGate;

    private void advanceToNextEvent() {
        busy = true;
        boolean seasonOver = false;
        if (this.fixtureIndex != -1) {
            int lastRelevant = -1;
            // Resolves every due fixture that leaves out the player's team and remembers the last
            // due one that includes it.
            for (int i = this.fixtureIndex; i < fixtures.length >> 2 && dayOffset + fixtures[(i << 2) + 1] <= day; i++) {
                lastFixture = (short) i;
                if (fixtures[(i << 2) + 2] != ownTeam && fixtures[(i << 2) + 3] != ownTeam) {
                    resolveFixture(i);
                } else {
                    lastRelevant = i;
                }
            }

            // the player's own match is due: prepare both lineups and open the match screen
            if (fixtures[(lastRelevant << 2) + 2] == ownTeam || fixtures[(lastRelevant << 2) + 3] == ownTeam) {
                this.fixtureIndex = (short) lastRelevant;
                short homeTeam = fixtures[(this.fixtureIndex << 2) + 2];
                short awayTeam = fixtures[(this.fixtureIndex << 2) + 3];
                matchPending = true;
                Engine.onMatchPending();

                int homeLeague;
                MenuEntry[] homePlayers;
                if (homeTeam != ownTeam) {
                    byte[] posIndicies = locateIndex(homeTeam);
                    homeLeague = posIndicies[0];
                    homeTactic = teamData[homeLeague][(posIndicies[1] << 2) + 1];
                    homePlayers = arrangeSlots(readCardList(homeLeague, homeTeam, -1, -1, -1, -1, -1, true), homeTactic & 0xf);
                } else {
                    homeLeague = ownLeague;
                    homePlayers = squad;
                    homeTactic = ownTactic;
                }

                int awayLeague;
                MenuEntry[] awayPlayers;
                if (awayTeam != ownTeam) {
                    byte[] posIndicies = locateIndex(awayTeam);
                    awayLeague = posIndicies[0];
                    awayTactic = teamData[awayLeague][(posIndicies[1] << 2) + 1];
                    awayPlayers = arrangeSlots(readCardList(awayLeague, awayTeam, -1, -1, -1, -1, -1, true), awayTactic & 0xf);
                } else {
                    awayLeague = ownLeague;
                    awayPlayers = squad;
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
                matchHomeGoals = 0;
                matchAwayGoals = 0;

                resetState();
                showScreen(10);
                subState = 11;
                currentOptions = matchOptions;
                screenMode = 6;
                screenStep = 0;
                screenTimer = 0;
                busy = false;
                resetState();
                return;
            }
        }

        stopAdvancing = false;

        advance:
        while (!stopAdvancing) {
            fixtureIndex = -1;
            for (int i = lastFixture + 1; i < fixtures.length >> 2; ++i) {
                if (i % 10 == 0) {
                    flushPending();
                }
                // The early break relies on fixtures being in day order. Each fixture is four
                // shorts: flags, day relative to dayOffset, home team, away team.
                if (dayOffset + fixtures[(i << 2) + 1] == day) {
                    fixtureIndex = (short) i;
                    break;
                }
                else if (dayOffset + fixtures[(i << 2) + 1] > day)
                    break;
            }

            if (fixtureIndex != -1) {
                for (int i = fixtureIndex; i < fixtures.length >> 2; ++i) {
                    if (dayOffset + fixtures[(i << 2) + 1] > day) break;
                    else if (fixtures[(i << 2) + 2] == ownTeam || fixtures[(i << 2) + 3] == ownTeam) {
                        // Leaving before the day is advanced keeps today's fixtures unresolved
                        // with fixtureIndex pointing at them, so the next call resolves the others
                        // and opens the player's match.
                        stopAdvancing = true;
                        break advance;
                    }
                }

                if (!stopAdvancing) {
                    for (int i = fixtureIndex; i < fixtures.length >> 2; ++i) {
                        if (dayOffset + fixtures[(i << 2) + 1] > day) break;
                        else {
                            resolveFixture(i);
                            lastFixture = (short) i;
                        }
                    }
                }
            }

            if (lastFixture == (fixtures.length >> 2) - 1) {
                seasonOver = true;
                stopAdvancing = true;
            } else {
                int month = calendar.get(2);
                ++day;
                // The month is read before the one-day step, so the monthly totals reset on the
                // first day of a new month.
                calendar.setTime(new Date(calendar.getTime().getTime() + 86400000));
                if (month != calendar.get(2)) {
                    monthlyGate = monthlyIncome = monthlyWages = monthlyTransfers = 0;
                }
            }

            int previousFlags = eventFlags;
            if (day % 7 == 0)
                computeFreeWidth();

            // transfer window: fourteen days starting on the first of January
            if (transferDays > 0) {
                resolveEvents();
                updateCardStates();
                // The countdown runs on the fourteen days after the opening day, and entry 190 is
                // added on the day it reaches zero.
                if (--transferDays == 0) {
                    addEntry(0, 190, day, -1, -1,
                            new String[]{"1 " + Engine.texts[96]});
                }
            }
            else if (calendar.get(2) == 0
                    && calendar.get(5) == 1) {
                transferDays = (byte) 14;
                addEntry(0, 189, day, -1, -1, null);
            }

            // Flags are rescanned only when they changed. Any set slot coded 210 to 216 or 218 to
            // 220 halts advancing, and 217 does not. events holds four ints per slot, with the
            // code in the low 16 bits of the first.
            if (!stopAdvancing && eventFlags != 0 && eventFlags != previousFlags) {
                for (byte b = 0; b < 20; ++b) {
                    if ((eventFlags & (1 << b)) != 0) {
                        int val = (events[b << 2] & 0xFFFF);
                        switch (val) {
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
            int prize = 5000 - (ownPosition / 4) * 1000;
            money += prize;
            if (ownPosition == 0) {
                // titlesWon holds one bit per leagueId, so leagueId must stay below 16 to fit the
                // short.
                titlesWon = (short) (titlesWon | (1 << leagueId));
            }
            showScreen(9);
            subState = 8;
            busy = false;
        }
    }

    // returns {league, position within league} for a global team index
    private byte[] locateIndex(int i) {
        // Teams are numbered consecutively across leagues in teamNames order. With leagues of 20
        // and 18 teams, index 23 gives {1, 3}. Returns null beyond the last league.
        int index = 0;

        for (byte entryIndex = 0; entryIndex < teamNames.length; ++entryIndex) {
            if (i < index + teamNames[entryIndex].length) {
                return new byte[] {entryIndex, (byte) (i - index)};
            }
            else {
                index += teamNames[entryIndex].length;
            }
        }

        return null;
    }

    private String labelAt(int index) {

        // -1 stands for no team and gets the fixed text.
        if (index == -1) {
            return Engine.texts[331];
        }

        int i = 0;
        for (int entry = 0; entry < teamNames.length; ++entry) {
            i += teamNames[entry].length;
            if (index < i) {
                return teamNames[entry][index - (i - teamNames[entry].length)];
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

        if (homeTeam != ownTeam && awayTeam != ownTeam) {
            // quick result from the teams' overall ratings
            short homeRating = 0;
            short awayRating = 0;
            int[] result = {0, 0};
            if (homeTeam == ownTeam) {
                homeRating = ownRating;
            } else if (awayTeam == ownTeam) {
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
            int total = homeRating + awayRating + Engine.randomOffset(500);
            int roll = Engine.random(total);
            if (homeRating > awayRating) {
                if (roll < homeRating) {
                    // (1 + random(99)) / 90 adds a goal only when the draw reaches 89. Math.max
                    // keeps the winning margin at one goal or more.
                    result[1] = Engine.random(2) + (1 + Engine.random(99)) / 90;
                    result[0] = result[1] + Math.max(1, Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 90);
                } else if (roll - homeRating < total - homeRating >> 1) {
                    result[0] = Engine.random(2) + (1 + Engine.random(99)) / 90;
                    result[1] = result[0] + Math.max(1, Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 90);
                } else {
                    result[0] = result[1] = Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 95;
                }
            } else if (roll < awayRating) {
                result[0] = Engine.random(2) + (1 + Engine.random(99)) / 90;
                result[1] = result[0] + Math.max(1, Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 90);
            } else if (roll - awayRating < total - awayRating >> 1) {
                result[1] = Engine.random(2) + (1 + Engine.random(99)) / 90;
                result[0] = result[1] + Math.max(1, Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 90);
            } else {
                result[0] = result[1] = Engine.random(2) + (1 + Engine.random(99)) / 90 + (1 + Engine.random(99)) / 95;
            }
            score = result;
        }
        else {
            // the player's team takes part: compare the prepared lineups
            score = new int[] {-1, -1};

            MenuEntry[] menuEntries1 = homeLineup;
            MenuEntry[] menuEntries2 = awayLineup;

            int[] n2s = lineupStrength(menuEntries1, homeTactic & 0xf);
            int[] m2s = lineupStrength(menuEntries2, awayTactic & 0xf);

            for (int m1 = 0; m1 < 2; ++m1) {
                int[] teamList = (m1 == 0) ? n2s : m2s;
                int tactic = (m1 == 0) ? homeTactic : awayTactic;

                // The low nibble of the tactic selects the formation, which shifts points between
                // defence (index 0) and attack (index 1).
                switch (tactic & 0xF) {
                    case 1:
                        teamList[0] -= 10;
                        teamList[1] += 10;
                        break;
                    case 2:
                        teamList[0] -= 25;
                        teamList[1] += 25;
                        break;
                    case 3:
                        teamList[0] += 10;
                        teamList[1] -= 10;
                        break;
                    case 4:
                        teamList[0] += 15;
                        teamList[1] -= 15;
                        break;
                    case 5:
                        teamList[0] -= 5;
                        teamList[1] += 5;
                        break;
                    case 6:
                        teamList[0] += 5;
                        teamList[1] -= 5;
                        break;
                    case 7:
                        teamList[0] -= 15;
                        teamList[1] += 15;
                        break;
                    case 8:
                        teamList[0] -= 20;
                        teamList[1] += 20;
                        break;
                    default:
                        break;
                }

                for (int m3 = 1; m3 < 7; ++m3) {
                    // Nibbles 1 to 6 of the tactic are strategy levels. Each level above 5 moves 2
                    // points from defence to attack, so level 7 gives defence -4 and attack +4.
                    int strategyLevel = tactic >> (m3 << 2) & 0xf;
                    teamList[0] += -(strategyLevel - 5) << 1;
                    teamList[1] += (strategyLevel - 5) << 1;
                }
            }

            // Only the home side gets this random bonus.
            n2s[0] += Engine.random(20);
            n2s[1] += Engine.random(20);

            // The player's side loses 4% of both values, home or away: (250 << 2) / 100 = 10.
            if (ownTeam == homeTeam) {
                n2s[0] -= (n2s[0] << 2) / 100;
                n2s[1] -= (n2s[1] << 2) / 100;
            }
            else {
                m2s[0] -= (m2s[0] << 2) / 100;
                m2s[1] -= (m2s[1] << 2) / 100;
            }

            int nrndm = Engine.randomOffset(30);
            // nr is away defence minus home attack, and mr is the reverse. The lower value wins,
            // and the random term moves the two in opposite directions.
            int nr = m2s[0] - n2s[1] + nrndm;
            int mr = n2s[0] - m2s[1] - nrndm;

            int winner = -1;

            int tw = 0;
            int ownTacticValue = (ownTeam == homeTeam) ? homeTactic : awayTactic;
            for (int m3 = 1; m3 < 7; ++m3) {
                tw += ownTacticValue >> (m3 << 2) & 0xF;
            }

            // margin within which the match ends in a draw
            int rn = (60 - tw) * 100 / 60 * 40 / 100;
            if (rn < 5) rn = 5;

            if (Math.abs(nr - mr) < rn) {
                score[1] = score[0] = Engine.random(1) + (Engine.random(4) / 3) + (Engine.random(4) / 3);
            }
            else {
                int winnerRating = -1;
                int award = -1;

                if (nr < mr) {
                    winner = 0;
                    winnerRating = nr;
                    award = homeTactic;
                }
                else if (nr > mr) {
                    winner = 1;
                    winnerRating = mr;
                    award = awayTactic;
                }

                int j = Engine.random(2);

                // Nibble 3 of the winner's tactic above 6, and again above 8, gives an extra
                // chance of one more goal.
                int wt = (award >> 12) & 0xF;
                if (wt > 6) {
                    if (Engine.random(2) == 0) ++j;
                }
                if (wt > 8) {
                    if (Engine.random(2) == 0) ++j;
                }

                // A smaller winning value adds more goals: up to 100 adds 3, below 400 adds 2,
                // otherwise 1. The winner therefore scores at least 1, so random(j) below is
                // always called with 1 or more.
                if (winnerRating <= 100) {
                    j += 3;
                }
                else if (winnerRating < 400) {
                    j += 2;
                }
                else {
                    ++j;
                }

                score[winner] = j;
                score[(winner + 1) % 2] = j - (Engine.random(j) + 1);
                if (score[(winner + 1) % 2] < 0) {
                    score[(winner + 1) % 2] = 0;
                }
                else if (score[winner] > 3 && score[(winner + 1) % 2] > 0) {
                    score[(winner + 1) % 2] -= Engine.random(score[(winner + 1) % 2]);
                    if (score[(winner + 1) % 2] > 3) {
                        score[(winner + 1) % 2] = 3;
                    }
                }
            }
        }

        int homeGoals = score[0];
        int awayGoals = score[1];
        if (homeTeam == ownTeam) {
            // gate income for a home match
            int gate = (64 - ownPosition / 4 * 6) * 40 * 30 >> 6;
            money += gate;
            monthlyGate += gate;
        }

        lastHomeGoals = homeGoals;
        lastAwayGoals = awayGoals;
        // league fixtures update the table
        if ((fixtures[fixtureIdx << 2] & 1) == 1) {
            // Each table row is eight bytes: team, played, won, drawn, lost, goals for, goals
            // against, points. A win is worth 3 points and a draw 1.
            byte[] data = leagueTable;
            byte b = 0;
            while (b < (data.length >> 3)) {
                if (data[b << 3] != homeTeam) {
                    b++;
                    continue;
                }
                data[(b << 3) + 1]++;

                if (homeGoals > awayGoals) {
                    data[(b << 3) + 2]++;
                    data[(b << 3) + 7] += 3;
                }
                else if (homeGoals < awayGoals) {
                    data[(b << 3) + 4]++;
                }
                else {
                    data[(b << 3) + 3]++;
                    data[(b << 3) + 7]++;
                }
                data[(b << 3) + 5] += homeGoals;
                data[(b << 3) + 6] += awayGoals;

                resortTable(b, data);
                break;
            }

            // The away row is searched from the top again because resortTable may already have
            // moved rows for the home team.
            for (byte b2 = 0; b2 < (data.length >> 3); ++b2) {
                if (data[b2 << 3] == awayTeam) {
                    data[(b2 << 3) + 1]++;

                    if (homeGoals < awayGoals) {
                        data[(b2 << 3) + 2]++;
                        data[(b2 << 3) + 7] += 3;
                    }
                    else if (homeGoals > awayGoals) {
                        data[(b2 << 3) + 4]++;
                    }
                    else {
                        data[(b2 << 3) + 3]++;
                        data[(b2 << 3) + 7]++;
                    }
                    data[(b2 << 3) + 5] += awayGoals;
                    data[(b2 << 3) + 6] += homeGoals;
                    resortTable(b2, data);
                    return;
                }
            }
        }
    }

    // {defence, attack} of a lineup, weakened for players out of their position
    private static int[] lineupStrength(MenuEntry[] menuEntries, int tactic) {
        // Slot i of the formation record is matched to lineup entry i, with the position category
        // in the high nibble.
        byte[] playerNumbers = readRecord(tactic);
        int[] rnList = new int[] {0, 0};

        for (int i = 0; i < playerNumbers.length; ++i) {
            int categories = playerNumbers[i] >> 4;
            int natural = menuEntries[i].data[0] >> 4;
            // Outside their natural position (data[0]) players count 85% in their second one
            // (data[1]) and 75% elsewhere, so 80 at 85% gives 68.
            int bias = 100;
            if (categories != natural) {
                if (categories == menuEntries[i].data[1] >> 4) {
                    bias = 85;
                } else {
                    bias = 75;
                }
            }

            // Categories 0 and 1 add data[4] to defence, category 3 adds data[3] to attack, and
            // category 2 adds half of each.
            switch (categories) {
                case 0:
                case 1:
                    rnList[0] += menuEntries[i].data[4] * bias / 100;
                    break;
                case 2:
                    rnList[0] += menuEntries[i].data[4] * bias / 100 / 2;
                    rnList[1] += menuEntries[i].data[3] * bias / 100 / 2;
                    break;
                case 3:
                    rnList[1] += menuEntries[i].data[3] * bias / 100;
                    break;
                default:
                    break;
            }
        }

        return rnList;
    }

    // moves a table row up or down by points, goal difference and goals scored
    private void resortTable(byte row, byte[] data) {
        int l = 0;
        byte b = data[(row << 3) + 7];
        if (row > 0) {
            byte above = (byte) (row - 1);
            byte abovePoints = data[(above << 3) + 7];
            if (b > abovePoints) {
                l = 1;
            }
            else if (b == abovePoints) {
                int k1 = data[(row << 3) + 5] - data[(row << 3) + 6];
                int k2 = data[(above << 3) + 5] - data[(above << 3) + 6];
                if (k1 > k2) {
                    l = 1;
                }
                else if (k1 == k2) {
                    if (data[(row << 3) + 5] > data[(above << 3) + 5]) {
                        l = 1;
                    }
                }
            }

            if (l != 0) {
                for (int j = 0; j < 8; ++j) {
                    byte b1 = data[(row << 3) + j];
                    data[(row << 3) + j] = data[(above << 3) + j];
                    data[(above << 3) + j] = b1;
                }

                // After a swap this row holds the displaced neighbour, and the check at the end of
                // this call records it. So ownPosition follows the player's team even when another
                // team pushes it down a place.
                resortTable(above, data);
            }
        }

        // A row moves one place per call and recurses from its new row until neither neighbour
        // outranks it. It only tries moving down when it did not move up.
        if (l == 0 && row < (data.length >> 3) - 1) {
            boolean flag = false;
            byte below = (byte) (row + 1);
            byte val = data[(below << 3) + 7];
            if (b < val) {
                flag = true;
            }
            else if (b == val) {
                int k1 = data[(row << 3) + 5] - data[(row << 3) + 6];
                int k2 = data[(below << 3) + 5] - data[(below << 3) + 6];
                if (k1 < k2) {
                    flag = true;
                }
                else if (k1 == k2) {
                    if (data[(row << 3) + 5] < data[(below << 3) + 5]) {
                        flag = true;
                    }
                }
            }

            if (flag) {
                for (int j = 0; j < 8; ++j) {
                    byte b1 = data[(row << 3) + j];
                    data[(row << 3) + j] = data[(below << 3) + j];
                    data[(below << 3) + j] = b1;
                }

                resortTable(below, data);
            }
        }

        if (data == leagueTable && data[row << 3] == ownTeam) {
            ownPosition = row;
        }
    }
}
