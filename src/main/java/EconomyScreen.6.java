import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public final class EconomyScreen {

    private Engine game;

    private byte state = -1;
    private int cursor;
    private short currentDay;
    public short bonus;
    private boolean dirty;
    public byte[] data;
    private MenuEntry[] cells;
    private char separator;
    private byte bitIndex;
    private Sprite[] bodySprites;
    private int frameCount = 0;

    private String[][] descriptions = null;
    private static int[][] indexTable = null;
    private int teamIndex;
    public byte difficulty;
    public int baseLine;
    private int startDay;
    private Calendar calendar;
    public Hashtable itemTable = new Hashtable();
    private byte countdown;
    public byte alertLevel;
    private short[][] skillLevels;
    private byte facing;
    private int maxItems = 7;
    public short[] equipSlots;
    private byte level;

    // Builds the weekend fixture list (4 shorts per match) and returns the resulting start time.
    private long generateSchedule() {
        if ((this.bitIndex) == 0) {
            data = new byte[this.descriptions[this.teamIndex].length << 3];
            for (int i = 0; i < this.descriptions[this.teamIndex].length; i++) {
                data[i << 3] = (byte) this.skillLevels[this.teamIndex][i];
            }

            this.skillLevels = null;
        } else {
            for (int i = 0; i < data.length; i++) {
                if (i % 8 != 0) {
                    data[i] = 0;
                }
            }

        }

        EconomyScreen screen = this;
        Calendar day;
        day = Calendar.getInstance();
        day.set(Calendar.YEAR, 2008 + screen.bitIndex);
        day.set(Calendar.MONTH, Calendar.FEBRUARY + 3);
        day.set(Calendar.DATE, 1);
        // Lands on the Wednesday between the 19th and 25th of May. For example, if May 1 is a
        // Sunday (1), DATE becomes 25, and 25 - 1 = 24 days later is a Wednesday.
        day.set(Calendar.DATE, Calendar.WEDNESDAY - day.get(Calendar.DAY_OF_WEEK) + 22);
        int teamCount = screen.descriptions[screen.teamIndex].length;
        int remaining;
        // Double round robin: (2n - 2) match days of n / 2 matches. For 20 teams that is 38 * 10 =
        // 380 matches.
        int slot = remaining = ((teamCount << 1) - 2) * (teamCount >> 1);
        byte[] played = new byte[teamCount];
        screen.equipSlots = new short[slot << 2];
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
            for (candidate = (byte) Engine.random(teamCount); (usedBits & 1 << candidate) == (1 << candidate);
                    candidate = (byte) Engine.random(teamCount)) {
            }

            order[pick] = candidate;
            usedBits ^= 1 << candidate;
        }

        // walk backwards day by day, filling match slots from the end
        while (slot > 0) {
            if (dayIndex % 10 == 0) {
                flushPending();
            }

            switch (day.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                case Calendar.SATURDAY:
                    // Only the weekday equal to maxItems gets matches. 7 is Saturday, so Sunday
                    // falls through without effect.
                    if ((screen.maxItems == day.get(Calendar.DAY_OF_WEEK))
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

                        for (int p = from; p < to; p++) {
                            byte elem;
                            byte oppIdx;
                            if (swap != 0) {
                                elem = order[(p << 1)];
                                oppIdx = order[(p << 1) + 1];
                            } else {
                                elem = order[(p << 1) + 1];
                                oppIdx = order[(p << 1)];
                            }

                            // Even words record home opponents, odd words away opponents.
                            pairings[(elem << 1)] ^= 1 << oppIdx;
                            pairings[(oppIdx << 1) + 1] ^= 1 << elem;
                            played[elem]++;
                            played[oppIdx]++;
                            int index = slot--;
                            int first = indexTable[screen.teamIndex][(elem << 2)];
                            int color = indexTable[screen.teamIndex][(oppIdx << 2)];
                            screen.equipSlots[(index << 2)] = 1;
                            screen.equipSlots[(index << 2) + 1] = (short) dayIndex;
                            screen.equipSlots[(index << 2) + 2] = (short) first;
                            screen.equipSlots[(index << 2) + 3] = (short) color;
                            if (--remaining < 1) {
                                break;
                            }
                        }

                        int oddCount = 1;
                        if (teamCount < 16) {
                            if (phase == 0) {
                                phase++;
                            } else if (phase == 1) {
                                // Phase 1 leaves the circle unrotated so that phase 2 plays the
                                // rest of the same round.
                                oddCount = 0;
                                phase++;
                            } else if (phase == 2) {
                                phase = 0;
                            }
                        }

                        // rotate every entry but the first one place around the pairing circle
                        if (oddCount != 0) {
                            byte[] rot = order;
                            int jstep1 = 2;
                            int i = 1;
                            byte elem = rot[1];
                            // Steps up the odd positions, then back down the even ones, until
                            // position 2 is reached. Each moved entry takes the next position on
                            // that path.
                            while (i != 2) {
                                byte pickedValue = rot[i + jstep1];
                                rot[i + jstep1] = elem;
                                elem = pickedValue;
                                i += jstep1;
                                if (i == rot.length - 1) {
                                    jstep1 = -1;
                                } else if (i == rot.length - 2) {
                                    jstep1 = -2;
                                }
                            }

                            rot[1] = elem;
                            // Alternates which side of each pair is listed first, round by round.
                            swap = swap == 0 ? 1 : 0;
                        }
                    }
                    break;
                default:
                    break;
            }

            // A fixed 24 hours is subtracted, so the calendar moves one day back.
            day.setTime(new Date(day.getTime().getTime() - 86400000L));
            dayIndex++;
        }

        // Moves a further 13 days back. This is the date that is returned.
        day.setTime(new Date((long) day.getTime().getTime() - 1123200000L));

        for (int n = 0; n < (screen.equipSlots).length >> 2; n++) {
            // Turns the backward day count into days after the returned time. A match walked at
            // step d lies (dayIndex - 1 - d) days after the final walked day, which is 14 days
            // after the returned time.
            screen.equipSlots[(n << 2) + 1] = (short) (dayIndex - 1 - screen.equipSlots[(n << 2) + 1] + 14);
        }

        long time = day.getTime().getTime();
        if ((this.bitIndex) == 0) {
            calendar.setTime(new Date(time));
        } else {
            // Whole days between the new start and the stored calendar are added to baseLine, and
            // startDay takes the sum.
            this.startDay = this.baseLine += (time - (calendar.getTime().getTime())) / 86400000L;
        }

        EconomyScreen self = this;
        this.difficulty = (byte) 2;
        self.addEntry(0, 188, 0, -1, -1, (String[]) null);
        this.level = (byte) 0;
        this.currentDay = -1;
        this.bonus = -1;
        this.countdown = (byte) 14;
        addEntry(0, 189, this.baseLine, -1, -1, (String[]) null);
        this.alertLevel = (byte) 0;
        return time;
    }

    /**
     * Each set flag adds 10 when the condition holds and subtracts 10 when it does not.
     */
    private int computeScore() {
        if ((this.bitIndex) == 9) {
            return -99;
        }

        int score = 0;
        score += this.level == 0 ? 2 : 0;
        if ((this.difficulty & 4) == 4) {
            score += this.level <= this.descriptions[this.teamIndex].length >> 1 ? 10 : -10;
        }

        if ((this.difficulty & 2) == 2) {
            score += this.level < this.descriptions[this.teamIndex].length - (this.facing & 15) - 1 ? 10
                    : -10;
        }

        return score;
    }

    // Applies the values stored under "<id>S" (-6 means unset) and "<id>F" to the entry.
    private void loadEntry(MenuEntry entry) {
        if ((this.itemTable).containsKey("" + (entry.ids)[0] + "S")) {
            byte[] stored = (byte[]) this.itemTable.get("" + (entry.ids)[0] + "S");

            for (int k = 0; k < stored.length; k++) {
                if (stored[k] != -6) {
                    switch (k) {
                    case 0:
                        entry.status = stored[0];
                        break;
                    case 2:
                        entry.role = stored[2];
                        break;
                    case 10:
                        entry.number = (short) stored[10];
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

        if ((this.itemTable).containsKey("" + (entry.ids)[0] + "F")) {
            entry.name = (String) this.itemTable.get("" + (entry.ids)[0] + "F");
        }
    }

    // Sets a value on the entry and records it in the table when the entry has an id.
    private void storeEntry(MenuEntry entry, int key, byte value, String text) {
        byte[] stored = null;
        if (((entry.ids)[0]) > -1 && key < 100) {
            if ((this.itemTable).containsKey("" + (entry.ids)[0] + "S")) {
                stored = (byte[]) this.itemTable.get("" + (entry.ids)[0] + "S");
            } else {
                stored = new byte[12];

                for (int k = 0; k < stored.length; k++) {
                    stored[k] = -6;
                }
            }
        }

        switch (key) {
        case 0:
            entry.status = value;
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
            entry.role = value;
            if (((entry.ids)[0]) > -1) {
                stored[2] = value;
            }
            break;
        case 10:
            entry.number = (short) value;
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
                this.itemTable.put("" + (entry.ids)[0] + "F", text);
            }
        }

        if (((entry.ids)[0]) > -1 && key < 100) {
            this.itemTable.put("" + (entry.ids)[0] + "S", stored);
        }
    }

    private static int toIndex(MenuEntry entry) {
        return entry.getRating() < 40 ? 2 : entry.getRating() - 40;
    }
}
