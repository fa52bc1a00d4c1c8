import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The career's squad, tactics, roles, renaming, transfer, inbox, finance and profile pages,
 * each driven through the icon bar of a demo career as a player does.
 */
public class CareerPagesTest extends MidletTest {

	@Test
	public void squadShowsMarksAndSwapsPlayers() throws Exception {
		toMainMenu(false);
		newCareer();
		// Bookings and suspensions come from matches; here two players get them directly.
		int[] flags = (int[]) career("cardFlags");
		flags[0] = 1 << 10;
		flags[2] = 4 << 12;
		openPage(2, 0);
		Object[] cards = (Object[]) career("ownSquad");
		String[][] rows = rows();
		assertEquals((int) num("squadSize"), rows.length);
		assertEquals(get(cards[3], "name"), rows[3][0]);
		assertEquals("%" + text(133), rows[3][1]);
		assertEquals("" + call(cards[3], ".getRating"), rows[3][2]);
		assertEquals("#S", rows[0][3]);
		assertEquals("#Y", rows[2][3]);
		assertEquals(" ", rows[1][3]);

		Object first = cards[0], second = cards[1];
		short[] wages = (short[]) career("wages");
		short wage0 = wages[0], wage1 = wages[1];
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(second, cards[0]);
		assertEquals(first, cards[1]);
		assertEquals((byte) 1, get(first, "slot"));
		assertEquals(wage0, wages[1]);
		assertEquals(wage1, wages[0]);
		assertEquals(1 << 10, flags[1]);
		assertEquals(0, flags[0]);
		assertEquals("#S", rows()[1][3]);
		assertEquals(get(first, "name"), rows()[1][0]);
	}

	@Test
	public void playerDetailsShowClubLeaguePositionsAgeAndSkills() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(2, 0);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(7, careerPage());
		Object player = ((Object[]) career("ownSquad"))[1];
		byte[] stats = (byte[]) get(player, "stats");
		String[] lines = (String[]) career("listLines");
		assertEquals(text(116) + ": " + call(career(), ".labelAt", num("activeTeam")), lines[0]);
		assertEquals(text(115) + ": " + text(108), lines[1]);
		assertEquals(text(319) + ": " + text(132 + (stats[0] >> 4)), lines[2]);
		assertEquals(text(320) + ": " + (stats[1] == -1 ? text(331) : text(132 + (stats[1] >> 4))), lines[3]);
		assertEquals(text(317) + ": " + stats[11], lines[4]);
		int[] bars = { 3, 4, 7, 8, 6, 5 };
		for (int i = 0; i < bars.length; ++i) {
			assertEquals("#" + stats[bars[i]], lines[6 + 2 * i]);
		}
		assertEquals(get(player, "name"), ((String[]) career("centeredLines"))[0]);
		press(SOFT_RIGHT);
		assertEquals(21, careerPage());
	}

	@Test
	public void tacticsAreKeptAndUsedByTheNextMatch() throws Exception {
		toMainMenu(false);
		newCareer();
		int tactic = num("ownTactic");
		openPage(2, 1);
		hold(Canvas.RIGHT);
		action(Canvas.DOWN);
		hold(Canvas.LEFT);
		int changed = num("ownTactic");
		assertEquals((tactic & 15) + 1, changed & 15);
		assertEquals((tactic >> 4 & 15) - 1, changed >> 4 & 15);
		assertEquals(tactic & ~0xff, changed & ~0xff);
		back();
		for (int day = 0; day < 20 && num("careerState") != 11; ++day) {
			continueDay();
		}
		boolean home = num("homeKey") == num("activeTeam");
		assertEquals(changed, num(home ? "homeTactic" : "awayTactic"));
	}

	@Test
	public void setPieceRolesTakeASquadMemberOrNone() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(2, 2);
		byte[] roles = (byte[]) career("designatedPlayers");
		assertEquals(-1, roles[5]);
		for (int i = 0; i < 5; ++i) {
			action(Canvas.DOWN);
		}
		hold(Canvas.RIGHT);
		hold(Canvas.RIGHT);
		assertEquals(1, roles[5]);
		hold(Canvas.LEFT);
		hold(Canvas.LEFT);
		assertEquals(-1, roles[5]);
		hold(Canvas.RIGHT);
		assertEquals(0, roles[5]);
		assertEquals(-1, roles[0]);
	}

	@Test
	public void renamedPlayerShowsEverywhereAndIsKept() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(2, 3);
		Object player = ((Object[]) career("ownSquad"))[0];
		action(Canvas.FIRE);
		for (int i = 0; i < 16; ++i) {
			press(Canvas.KEY_POUND);
		}
		for (int k : new int[] { Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6 }) {
			press(k);
		}
		frames(20);
		press(Canvas.KEY_NUM6);
		frames(20);
		action(Canvas.FIRE);
		assertEquals("Tom", get(player, "name"));
		assertEquals("Tom", rows()[0][0]);
		assertEquals("Tom", ((java.util.Hashtable<?, ?>) career("playerOverrides")).get(((int[]) get(player, "ids"))[0] + "F"));
		back();
		openPage(2, 0);
		assertEquals("Tom", rows()[0][0]);
		back();
		openPage(4, 1);
		assertEquals("Tom", rows()[0][0]);
	}

	@Test
	public void transferListMarksAndUnmarksPlayers() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(4, 1);
		hold(Canvas.DOWN);
		short[] status = (short[]) career("transferStates");
		action(Canvas.FIRE);
		assertEquals(1, status[4]);
		assertEquals(text(125), rows()[1][1]);
		action(Canvas.FIRE);
		assertEquals(0, status[4]);
		assertEquals(" ", rows()[1][1]);
	}

	@Test
	public void marketBrowsesClubsAndTakesBidsOnlyInTheWindow() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(4, 0);
		assertEquals(text(108), ((String[]) career("headers"))[0]);
		assertEquals(call(career(), ".labelAt", 1), ((String[]) career("listLines"))[1]);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		assertEquals(25, careerPage());
		Object[] players = (Object[]) career("candidates");
		assertEquals(18, players.length);
		assertEquals(get(players[0], "name"), rows()[0][0]);
		assertEquals("" + call(players[0], ".getRating"), rows()[0][2]);
		action(Canvas.FIRE);
		assertEquals(7, careerPage());
		assertEquals(text(116) + ": " + call(career(), ".labelAt", 1), ((String[]) career("listLines"))[0]);
		action(Canvas.FIRE);
		assertEquals(14, careerPage());
		int price = ((Short) get(players[0], "price")) & 0xffff;
		assertEquals(price, ((int[]) career("pickerValues"))[1]);
		action(Canvas.DOWN);
		hold(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertEquals(4, careerPage());
		assertEquals(text(342), page(career()));
		int[] deals = (int[]) career("eventData");
		assertEquals(((int[]) get(players[0], "ids"))[0], deals[1]);
		assertEquals(price + 1, deals[2]);

		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		back();
		for (int day = 0; day < 20 && num("countdown") > 0; ++day) {
			nextDay();
		}
		openPage(4, 0);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals(4, careerPage());
		assertEquals(text(352), page(career()));
	}

	@Test
	public void inboxListsNewestFirstAndMarksOpenedRead() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(1, 1);
		int[] ids = (int[]) career("messages");
		String[][] rows = rows();
		assertEquals(4, rows.length);
		assertEquals(0xf, num("unreadMask"));
		for (int row = 0; row < 4; ++row) {
			assertEquals("@", rows[row][0]);
			assertEquals(call(career(), ".labelForKey", ids[(3 - row) << 2] & 0xffff), rows[row][1]);
		}
		assertEquals(186, ids[3 << 2] & 0xffff);
		action(Canvas.FIRE);
		assertEquals(17, careerPage());
		String body = page(career());
		assertTrue(body, body.contains(call(career(), ".labelAt", num("activeTeam")) + ""));
		assertTrue(body, body.contains((String) career("playerName")));
		assertEquals(0x7, num("unreadMask"));
		press(SOFT_RIGHT);
		assertEquals(16, careerPage());
		assertEquals(" ", rows()[0][0]);
		assertEquals("@", rows()[1][0]);
	}

	@Test
	public void signingAPlayerFillsTheSquadAndTakesTheFee() throws Exception {
		toMainMenu(false);
		newCareer(2); // a club of 22 players
		openPage(4, 0);
		for (int i = 0; i < 4; ++i) {
			hold(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		Object[] players = (Object[]) career("candidates");
		int pick = 0;
		for (int i = 0; i < players.length; ++i) {
			// A player rated 40 asks a wage of 0, which the contract offer cannot take (see report).
			if ((Integer) call(players[i], ".getRating") > 40 && price(players[i]) < price(players[pick])) {
				pick = i;
			}
		}
		for (int i = 0; i < pick; ++i) {
			hold(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		action(Canvas.DOWN);
		// A bid of twice the price always passes the club's dice (chance = bid * 100 / price of 200).
		raise(2 * price(players[pick]));
		int fee = ((int[]) career("pickerValues"))[1];
		action(Canvas.FIRE);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		back();
		openMessage(214);
		action(Canvas.FIRE);
		assertEquals(15, careerPage());
		action(Canvas.DOWN);
		raise(2 * ((int[]) career("pickerValues"))[1]);
		int wage = ((int[]) career("pickerValues"))[1];
		action(Canvas.FIRE);
		assertEquals(4, careerPage());
		press(SOFT_RIGHT);
		back();
		int money = num("budget");
		openMessage(210);
		action(Canvas.FIRE);
		assertEquals(4, careerPage());
		action(Canvas.FIRE);
		assertEquals(16, careerPage());
		assertEquals(23, num("squadSize"));
		Object signed = ((Object[]) career("ownSquad"))[22];
		assertEquals(get(players[pick], "name"), get(signed, "name"));
		assertEquals(num("activeTeam"), ((Number) get(signed, "team")).intValue());
		assertEquals(wage, ((short[]) career("wages"))[22]);
		assertEquals(money - fee, num("budget"));
		assertEquals(fee, num("monthlyTransfers"));

		back();
		openPage(4, 0);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals(text(345), page(career()));
	}

	@Test
	public void acceptingABidSellsTheListedPlayer() throws Exception {
		// The full edition: the bids and sales can take more own matches than a demo allows.
		toPaidMainMenu(false);
		choose(text(4));
		choose(text(11));
		startCareer(0);
		openPage(4, 1);
		hold(Canvas.DOWN);
		action(Canvas.FIRE);
		back();
		Object player = ((Object[]) career("ownSquad"))[1];
		short[] status = (short[]) career("transferStates");
		int money = 0, fee = 0, buyer = -2, weekly = 0, gates = 0;
		// Bids come from random clubs while the transfer window is open, and a sale goes through
		// only to a club of similar strength: otherwise it falls through and the player is listed
		// again for the next bid.
		for (int tries = 0; tries < 5 && num("squadSize") == 20; ++tries) {
			for (int day = 0; day < 14 && unread(215) < 0 && num("countdown") > 0; ++day) {
				nextDay();
			}
			if (unread(215) < 0) {
				break;
			}
			openMessage(215);
			int payload = ((int[]) career("messages"))[(num("openMessage") << 2) + 2];
			fee = ((int[]) career("messages"))[(num("openMessage") << 2) + 3];
			assertEquals(1, payload >> 10);
			action(Canvas.FIRE);
			assertEquals(text(346).replace('\n', ' '), page(career()));
			action(Canvas.FIRE);
			assertEquals(2, status[4]);
			buyer = status[5];
			back();
			openPage(4, 1);
			hold(Canvas.DOWN);
			action(Canvas.FIRE);
			assertEquals(2, status[4]);
			assertEquals(text(125), rows()[1][1]);
			back();
			money = num("budget");
			weekly = 0;
			gates = 0;
			for (short w : (short[]) career("wages")) {
				weekly += Math.max(0, w);
			}
			for (int day = 0; day < 20 && status[4] == 2; ++day) {
				gates += nextDay();
			}
		}
		assertNotEquals("a bid came", -2, buyer);
		if (buyer == -1) {
			assertEquals("every bid fell through, and the player is listed again", 1, status[4]);
			assertTrue(unread(216) >= 0);
			assertEquals(20, num("squadSize"));
			return;
		}
		assertEquals(19, num("squadSize"));
		Object[] cards = (Object[]) career("ownSquad");
		assertNotEquals(player, cards[1]);
		assertEquals("the next player moves up", (byte) 1, get(cards[1], "slot"));
		assertNull("the last place is left empty", cards[19]);
		assertEquals(0, status[19 << 2]);
		assertEquals((short) buyer, get(player, "team"));
		assertTrue(unread(198) >= 0);
		// Home matches while the sale is due earn gate money besides the fee.
		int gained = num("budget") - money - gates;
		assertTrue(gained + " of " + fee, gained <= fee && gained >= fee - 2 * weekly);
	}

	@Test
	public void financesShowBalanceGateWagesAndTransfers() throws Exception {
		toMainMenu(false);
		newCareer();
		int money = num("budget");
		continueDay();
		assertEquals(14, num("careerDay"));
		// Wages are paid on days 7 and 14; the month turns on day 14, the first match day.
		int wages = num("monthlyWages");
		assertTrue(wages > 0);
		assertEquals(money - 2 * wages, num("budget"));
		openPage(1, 2);
		String[][] rows = rows();
		assertEquals(text(239), rows[0][0]);
		assertEquals(money(money - 2 * wages), rows[0][1]);
		assertEquals(text(331), rows[1][1]);
		assertEquals(money(wages), rows[2][1]);
		assertEquals(money(num("monthlyTransferIncome")), rows[3][1]);
		assertEquals(money(num("monthlyTransfers")), rows[4][1]);
		assertEquals("millions keep three digits of thousands", "\u00a31.050M", money(1050));
	}

	@Test
	public void profileShowsManagerClubAndHonours() throws Exception {
		toMainMenu(false);
		newCareer();
		openPage(1, 3);
		String[] lines = (String[]) career("listLines");
		assertEquals(career("playerName"), lines[0]);
		assertEquals(text(246), lines[1]);
		assertEquals(call(career(), ".labelAt", num("activeTeam")), lines[2]);
		assertEquals(text(378), lines[3]);
		assertEquals(call(null, "Engine.formatText", 379, new String[] { text(338) }) + ": 0", lines[4]);
	}

	private int num(String field) throws Exception {
		return ((Number) career(field)).intValue();
	}

	private String[][] rows() throws Exception {
		return (String[][]) career("listRows");
	}

	/** The text lines of the page shown, joined by spaces. */
	private String page(Object career) throws Exception {
		StringBuffer b = new StringBuffer();
		for (String s : (String[]) get(career, "listLines")) {
			b.append(b.length() > 0 ? " " : "").append(s);
		}
		return b.toString();
	}

	private String money(int value) throws Exception {
		return (String) call(career(), ".formatMoney", value, 1000);
	}

	private static int price(Object player) throws Exception {
		return ((Short) get(player, "price")) & 0xffff;
	}

	/** Raises the selected picker row to at least value. */
	private void raise(int value) throws Exception {
		for (int i = 0; i < 200 && ((int[]) career("pickerValues"))[num("pickerIndex")] < value; ++i) {
			hold(Canvas.RIGHT);
		}
	}

	/** Back from a page to the home bar, and up out of its submenu. */
	private void back() throws Exception {
		press(SOFT_RIGHT);
		careerState(0);
		action(Canvas.UP);
		frames(8);
	}

	/** A demo career with the club in row row of the club list. */
	private void newCareer(int row) throws Exception {
		choose(text(4));
		startCareer(row);
	}

	/** On the demo page or the slot list: a new career with the club in row row of the club list. */
	private void startCareer(int row) throws Exception {
		action(Canvas.FIRE);
		careerState(8);
		for (int i = 0; i < row; ++i) {
			hold(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		frames(6);
		press(Canvas.KEY_NUM2);
		frames(20);
		action(Canvas.FIRE);
		frames(6);
		action(Canvas.FIRE);
		careerState(0);
	}

	/**
	 * Continue on the home bar: the next day, or up to the next own match or message. A message that
	 * stops the days on the eve of a match day leaves the next Continue to find that day's match only.
	 */
	private void continueDay() throws Exception {
		while (num("mainIndex") != 0) {
			barAction(Canvas.LEFT);
		}
		int day = num("careerDay"), fixture = num("nextFixture");
		barAction(Canvas.FIRE);
		waitUntil("next day", () -> num("careerDay") != day || num("careerState") != 0 || num("nextFixture") != fixture);
		frames(6);
	}

	/** Continue, playing the match if one is due; returns the gate money the match earned. */
	private int nextDay() throws Exception {
		continueDay();
		return playMatch();
	}

	/**
	 * On the pre-match bar: plays the match and continues from the post-match bar. Returns the gate
	 * money of a home match, read before that Continue, which may start a new month's totals.
	 */
	private int playMatch() throws Exception {
		int gate = 0;
		if (num("careerState") == 11) {
			int before = num("monthlyGate");
			playUntil(() -> num("careerState") == 12);
			gate = num("monthlyGate") - before;
			playUntil(() -> num("careerState") == 0);
		}
		return gate;
	}

	/** The inbox slot of an unread message with this code, or -1. */
	private int unread(int code) throws Exception {
		int[] ids = (int[]) career("messages");
		int mask = num("unreadMask");
		for (int slot = 0; slot < 20; ++slot) {
			if ((mask & 1 << slot) != 0 && (ids[slot << 2] & 0xffff) == code) {
				return slot;
			}
		}
		return -1;
	}

	/** Continues day by day until a message with this code arrives, then opens it. */
	private void openMessage(int code) throws Exception {
		for (int day = 0; day < 14 && unread(code) < 0; ++day) {
			nextDay();
		}
		int slot = unread(code);
		assertTrue("message " + code, slot >= 0);
		openPage(1, 1);
		for (int row = rows().length - 1 - slot; row > 0; --row) {
			hold(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		assertEquals(17, careerPage());
	}
}
