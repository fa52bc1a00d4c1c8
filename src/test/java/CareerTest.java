/*
 * Drives the career mode of the running MIDlet with key presses and checks its state by reflection
 * on the career object held by the engine. Each test reaches the main menu and starts a demo
 * career, or a paid one in a save slot for the season-end tests. It then plays on with playUntil,
 * which waits on the game's own state values rather than on fixed frame counts. The league table
 * is read as a byte array of eight entries per row: club id, played, goals for, goals against and
 * points sit at offsets 0, 1, 5, 6 and 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The career jobs (new career, icon bar, continue, match day, table, season end, demo limit). */
public class CareerTest extends MidletTest {

	@Test
	public void startCareer() throws Exception {
		toMainMenu(false);
		choose(text(4));
		action(Canvas.FIRE);
		careerState(8);
		assertEquals("choose the club", 5, careerPage());
		// Backing out of the club page ends the demo career and shows state 30; key 5 then leads
		// back to the main menu.
		press(SOFT_RIGHT);
		waitUntil("back leaves the career", () -> career() == null);
		waitUntil("the demo's end page", () -> state() == 30);
		press(Canvas.KEY_NUM5);
		waitMenu("Engine.mainMenu");
		choose(text(4));
		action(Canvas.FIRE);
		careerState(8);
		// RIGHT and a held DOWN move off the first club, and the messages later have to name the
		// second club.
		action(Canvas.RIGHT);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		frames(6);
		assertEquals("name entry", 1, careerPage());
		// Eight pound presses empty the offered name, so FIRE must leave the name-entry page in
		// place.
		for (int i = 0; i < 8; ++i) {
			press(Canvas.KEY_POUND);
		}
		action(Canvas.FIRE);
		assertEquals("an empty name is not taken", 1, careerPage());
		// Multi-tap typing on keys 2, 6, 6, 0, 6, 6 gives the name asserted below.
		for (int k : new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM6,
				Canvas.KEY_NUM6 }) {
			press(k);
		}
		frames(20);
		action(Canvas.FIRE);
		frames(6);
		assertEquals("confirm", 3, careerPage());
		action(Canvas.FIRE);
		careerState(0);
		assertEquals("An N", career("playerName"));
		assertEquals(0, careerPage());
		String[] home = (String[]) career("centeredLines");
		assertEquals("18/8/2007", home[0]);
		assertEquals(text(284), home[1]);
		assertTrue(home[3].startsWith(text(285)));
		int[] ids = (int[]) career("messages");
		String[] labels = (String[]) career("messageArgs");
		// Message ids sit in the low 16 bits of each entry, hence the mask.
		assertEquals(185, ids[8] & 0xFFFF);
		assertEquals("An N", labels[9]);
		assertEquals(186, ids[12] & 0xFFFF);
		// After the start the unread mask has exactly its four lowest bits set.
		assertEquals(0xF, (int) (Integer) career("unreadMask"));
		assertEquals("the second club", ((String[][]) career("teamNames"))[0][1], labels[14]);
	}

	@Test
	public void iconBar() throws Exception {
		toMainMenu(false);
		newCareer();
		// The bar list is kept so identity checks can show that a submenu replaces it and that UP
		// brings it back.
		Object bar = career("activeList");
		// The bar has five main entries: LEFT from entry 0 wraps to 4, and two RIGHTs then reach 1
		// (4 to 0 to 1).
		action(Canvas.LEFT);
		assertEquals("left wraps", 4, career("mainIndex"));
		action(Canvas.RIGHT);
		action(Canvas.RIGHT);
		assertEquals(1, career("mainIndex"));
		frames(4);
		action(Canvas.FIRE);
		frames(4);
		assertNotEquals("a submenu opens", bar, career("activeList"));
		action(Canvas.RIGHT);
		assertEquals(1, career("subIndex"));
		frames(4);
		action(Canvas.UP);
		frames(4);
		assertEquals("up closes it", bar, career("activeList"));
		// Main entry 3 opens page 18 with a help banner; the star key turns it into a scrollable
		// help box.
		openPage(3, -1);
		assertEquals(18, careerPage());
		assertEquals("the help banner", 291, career("helpTextId"));
		assertTrue((Short) career("bannerProgress") > 0);
		press(Canvas.KEY_STAR);
		assertTrue("the help box", (Boolean) career("helpActive"));
		assertEquals(text(56), career("popupTitle"));
		action(Canvas.DOWN);
		assertEquals("it scrolls", 1, career("firstLine"));
		// The first back press only closes the help box; the second leaves the page for the home
		// bar.
		press(SOFT_RIGHT);
		assertFalse("back closes it", (Boolean) career("helpActive"));
		assertEquals(18, careerPage());
		press(SOFT_RIGHT);
		careerState(0);
		assertEquals(0, careerPage());
	}

	@Test
	public void proceed() throws Exception {
		toMainMenu(false);
		newCareer();
		// Budget and weekly wages are read before continuing so that the two paid weeks can be
		// checked exactly.
		int money = (Integer) career("budget");
		int wages = wages();
		action(Canvas.FIRE);
		careerState(0);
		assertEquals("two weeks on, the first match day", 14, career("careerDay"));
		assertEquals("1/9/2007", ((String[]) career("centeredLines"))[0]);
		assertEquals("wages paid twice", money - 2 * wages, career("budget"));
		assertEquals("September's wages so far", wages, (int) (Short) career("monthlyWages"));
		assertEquals("the window has closed", 0, (int) (Byte) career("countdown"));
		int[] ids = (int[]) career("messages");
		assertEquals("its message arrived", 190, ids[16] & 0xFFFF);
		// The loop below reads this same array after FIRE, so the test relies on the table being
		// updated in place.
		byte[] table = (byte[]) career("leagueTable");
		assertEquals("nobody has played yet", 0, table[1] + table[9]);
		action(Canvas.FIRE);
		careerState(11);
		assertEquals("the own match is due", 10, careerPage());
		// The played counts of all 20 rows must add up to 18, meaning nine matches between the
		// other clubs are decided while the own club's match waits.
		int played = 0;
		for (int row = 0; row < 20; ++row) {
			played += table[row * 8 + 1];
		}
		assertEquals("the other clubs' matches decided", 18, played);
	}

	@Test
	public void matchDay() throws Exception {
		toMainMenu(false);
		newCareer();
		playUntil(() -> (Integer) career("careerState") == 11);
		// The league position before the match sets the gate money checked at the end.
		int money = (Integer) career("budget"), day = (Integer) career("careerDay"), before = (Byte) career("leaguePosition");
		int fixture = (Short) career("nextFixture");
		short[] fixtures = (short[]) career("fixtures");
		// Each fixture takes four shorts, with the home club at offset 2 and the away club at
		// offset 3.
		int home = fixtures[fixture * 4 + 2], away = fixtures[fixture * 4 + 3];
		int own = (Integer) career("activeTeam");
		String[] names = ((String[][]) career("teamNames"))[0];
		assertEquals("the pre-match page", Arrays.asList(names[home], " - ", names[away]),
				Arrays.asList((String[]) career("centeredLines")));
		// When the own club plays at home the opponent's lineup is the away one, otherwise the
		// home one.
		Object[] lineup = (Object[]) career(home == own ? "awayLineup" : "homeLineup");
		barPage(1);
		assertEquals("the opponent's squad", 8, careerPage());
		assertEquals(get(lineup[0], "name"), ((String[][]) career("listRows"))[0][0]);
		press(SOFT_RIGHT);
		careerState(11);
		barPage(0);
		assertEquals(10, careerPage());
		action(Canvas.FIRE);
		careerState(12);
		int h = (Integer) career("lastHomeGoals"), a = (Integer) career("lastAwayGoals");
		assertEquals("the result", h + " - " + a, ((String[]) career("centeredLines"))[1]);
		barPage(0);
		assertEquals("the events", 12, careerPage());
		// Each event string starting with GS counts as one goal, and the count must equal the
		// score.
		int goals = 0;
		for (String[] row : (String[][]) career("listRows")) {
			for (String e : row) {
				goals += e.startsWith("GS") ? 1 : 0;
			}
		}
		assertEquals(h + a, goals);
		press(SOFT_RIGHT);
		careerState(12);
		barPage(1);
		assertEquals("the statistics", 13, careerPage());
		int[] stats = (int[]) career("captionValues");
		// Shots must be at least shots on target for each side. On target must exceed three per
		// goal less three, so two goals need at least four. The two possession values must add up
		// to 100.
		assertTrue("shots, on target (3 a goal, give or take 2), possession", stats[0] >= stats[2] && stats[2] > 3 * h - 3
				&& stats[1] >= stats[3] && stats[3] > 3 * a - 3 && stats[12] + stats[13] == 100);
		press(SOFT_RIGHT);
		careerState(12);
		// Entry 3 of the post-match bar continues to the home bar.
		while ((Integer) career("subIndex") != 3) {
			action(Canvas.LEFT);
		}
		frames(4);
		action(Canvas.FIRE);
		careerState(0);
		assertEquals(0, careerPage());
		byte[] table = (byte[]) career("leagueTable");
		int row = (Byte) career("leaguePosition");
		assertEquals(own, table[row * 8]);
		int mine = home == own ? h : a, theirs = home == own ? a : h;
		assertEquals("played, goals for and against", Arrays.asList(1, mine, theirs),
				Arrays.asList((int) table[row * 8 + 1], (int) table[row * 8 + 5], (int) table[row * 8 + 6]));
		assertEquals("points", mine > theirs ? 3 : mine == theirs ? 1 : 0, table[row * 8 + 7]);
		assertTrue("position on the home page", ((String[]) career("centeredLines"))[3].startsWith(text(285) + (row + 1)));
		// Gate money is earned only at home and shrinks by 6 in every step of four positions.
		// Position 0 gives 64*1200>>6 = 1200; position 5 gives (64-6)*1200>>6 = 1087.
		int gate = home == own ? (64 - before / 4 * 6) * 1200 >> 6 : 0;
		// Wages are paid once for each week boundary crossed, counted as the change in
		// careerDay/7.
		int weeks = (Integer) career("careerDay") / 7 - day / 7;
		assertEquals("gate money and wages", money + gate - weeks * wages(), career("budget"));
	}

	@Test
	public void leagueTable() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(3, -1);
		String[][] rows = (String[][]) career("listRows");
		assertEquals(20, rows.length);
		// Before any match the first row shows position 1, the club at table offset 0, and zeros
		// padded to two characters.
		assertEquals(Arrays.asList(" ", " ", "P", "W", "D", "L", "F", "A", "Pts"), Arrays.asList((String[]) career("curHeaders")));
		assertEquals(Arrays.asList("1", ((String[][]) career("teamNames"))[0][((byte[]) career("leagueTable"))[0]], " 0", " 0", " 0", " 0", " 0", " 0", " 0"),
				Arrays.asList(rows[0]));
		press(SOFT_RIGHT);
		careerState(0);
		// Plays until the home bar is shown with loading finished and lastFixture at 9 or more;
		// the loop below then expects every club to have played exactly once.
		playUntil(() -> (Integer) career("careerState") == 0 && !(Boolean) get("EconomyScreen.loading")
				&& (Short) career("lastFixture") >= 9);
		openPage(3, -1);
		rows = (String[][]) career("listRows");
		// 99 lies above any points total, so the first row passes the sort check.
		int points = 99;
		for (int i = 0; i < 20; ++i) {
			assertEquals(Arrays.deepToString(rows), " 1", rows[i][2]);
			int w = Integer.parseInt(rows[i][3].trim()), d = Integer.parseInt(rows[i][4].trim());
			assertEquals(1, w + d + Integer.parseInt(rows[i][5].trim()));
			int pts = Integer.parseInt(rows[i][8].trim());
			assertEquals(3 * w + d, pts);
			assertTrue("sorted by points", pts <= points);
			points = pts;
		}
	}

	@Test
	public void seasonEnd() throws Exception {
		fullCareer();
		short[] fixtures = (short[]) career("fixtures");
		playUntil(() -> careerPage() == 9);
		// The season ends on page 9 after the last fixture, whose index is the fixture count less
		// one.
		assertEquals("the last fixture (page " + careerPage() + ")", fixtures.length / 4 - 1, (int) (Short) career("lastFixture"));
		int pos = (Byte) career("leaguePosition");
		// The verdict text id depends on the final place: first, second to sixteenth, or lower.
		// Only the last ends the career and returns to the main menu.
		int verdict = pos == 0 ? 314 : pos < 16 ? 312 : 315;
		assertTrue("the board's verdict", text(verdict).startsWith(((String[]) career("listLines"))[0]));
		action(Canvas.FIRE);
		if (verdict == 315) {
			waitMenu("Engine.mainMenu");
			assertNull(career());
			return;
		}
		careerState(0);
		assertEquals("the next season", 1, (int) (Byte) career("season"));
		assertFalse("a new fixture list", Arrays.equals(fixtures, (short[]) career("fixtures")));
		byte[] table = (byte[]) career("leagueTable");
		// The new season's table starts with zero played and zero points in its first row.
		assertEquals(0, table[1] + table[7]);
	}

	@Test
	public void tenthSeasonEndsTheCareer() throws Exception {
		fullCareer();
		set(career(), "season", (byte) 9);
		playUntil(() -> careerPage() == 9);
		assertTrue("the board's verdict", text(316).startsWith(((String[]) career("listLines"))[0]));
		action(Canvas.FIRE);
		waitMenu("Engine.mainMenu");
		assertNull("the career has ended", career());
	}

	/** Starts the full edition (the store stand-in set to paid) and a new career in slot 1. */
	private void fullCareer() throws Exception {
		toPaidMainMenu(false);
		choose(text(4));
		choose(text(11));
		action(Canvas.FIRE);
		careerState(8);
		// Confirms the club page, the name-entry page with the offered name and the confirmation
		// page in turn.
		for (int page : new int[] { 5, 1, 3 }) {
			waitUntil("page " + page, () -> careerPage() == page);
			frames(4);
			action(Canvas.FIRE);
		}
		careerState(0);
	}

	@Test
	public void demoLimit() throws Exception {
		toMainMenu(false);
		newCareer();
		// Plays on to the pre-match bar after three own matches; FIRE on its first entry is then
		// refused with the demo's end page.
		playUntil(() -> (Integer) career("careerState") == 11 && played() == 3);
		barPage(0);
		action(Canvas.FIRE);
		waitUntil("the demo's end page", () -> state() == 30);
		assertNull("the career has ended", career());
		press(Canvas.KEY_NUM5);
		waitMenu("Engine.mainMenu");
		// A second career stops at its first match, so the limit outlives the career object.
		newCareer();
		playUntil(() -> (Integer) career("careerState") == 11);
		barPage(0);
		action(Canvas.FIRE);
		waitUntil("a new career does not lift the limit", () -> state() == 30);
	}

	/** Matches the own club has played. */
	private int played() throws Exception {
		byte[] table = (byte[]) career("leagueTable");
		// Offset 1 of the own club's row, found through leaguePosition, holds its played count.
		return table[(Byte) career("leaguePosition") * 8 + 1];
	}

	/** The weekly wages of the squad. */
	private int wages() throws Exception {
		int wages = 0;
		for (short w : (short[]) career("wages")) {
			// Negative wage entries add nothing to the total.
			wages += Math.max(w, 0);
		}
		return wages;
	}
}
