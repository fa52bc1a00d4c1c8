/*
 * Drives the MIDlet with key presses and frame steps to check the demo's pause menu and the full
 * edition's save slots, reading engine and career fields by reflection through helpers inherited
 * from MidletTest. The helpers newCareerIn, pause and slots each start and end at a known screen,
 * so tests can chain them. saveAndLoad changes a career, saves it, returns to the main menu, loads
 * slot 0 and compares a snapshot taken before saving with one taken after loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause menu and the save slots, through the real MIDlet. */
public class SaveLoadTest extends MidletTest {

	/** From the main menu of the full edition: Play, New game, slot, then the new career. */
	private void newCareerIn(int slot) throws Exception {
		choose(text(4));
		choose(text(11));
		// Steps down one row per press until the menu's selection field equals slot, so slot is a
		// zero-based row of the slot list.
		while ((Integer) get(menu(), "selection") != slot) {
			action(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		// When the slot already holds a career, FIRE opens a confirmation menu first; its first
		// item is checked by its first eight characters and then confirmed.
		if (state() == MENU) {
			assertEquals("a used slot asks first", text(16).substring(0, 8), items()[0].substring(0, 8));
			action(Canvas.FIRE);
		}
		// The new career passes through state 8 and two further FIRE presses, each given six
		// frames, before it settles in state 0.
		careerState(8);
		action(Canvas.FIRE);
		frames(6);
		action(Canvas.FIRE);
		frames(6);
		action(Canvas.FIRE);
		careerState(0);
	}

	/** Pause menu, then an item of it. */
	private void pause(int item) throws Exception {
		press(SOFT_RIGHT);
		waitUntil("pause menu", () -> state() == MENU);
		frames(10);
		choose(text(item));
	}

	/** The slot labels of a slot list: Play, then New game (11) or Load game (12). */
	private String[] slots(int list) throws Exception {
		choose(text(4));
		choose(text(list));
		// Copied so the returned labels stay as read here while the test backs out twice to the
		// main menu.
		String[] labels = items().clone();
		press(SOFT_RIGHT);
		frames(10);
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		return labels;
	}

	@Test
	public void pauseMenuInTheDemo() throws Exception {
		toMainMenu(false);
		newCareer();
		press(SOFT_RIGHT);
		waitUntil("pause menu", () -> state() == MENU);
		// The demo's pause menu lists only items 10, 6 and 3, in that order; item 13, used by the
		// full edition, is absent.
		assertEquals("no saving in the demo", Arrays.asList(text(10), text(6), text(3)), Arrays.asList(items()));
		choose(text(10));
		assertEquals(100, state());
		pause(6);
		action(Canvas.FIRE);
		assertTrue("Options turns the sound on", (Boolean) get("Engine.soundOn"));
		press(SOFT_RIGHT);
		frames(10);
		choose(text(3));
		assertEquals("asks first", text(383).substring(0, 8), items()[0].substring(0, 8));
		action(Canvas.FIRE);
		waitUntil("the demo's end screen", () -> state() == 30);
		// Leaving the demo career clears it, so career() returns null.
		assertEquals(null, career());
		press(Canvas.KEY_NUM5);
		waitMenu("Engine.mainMenu");
	}

	@Test
	public void slotsOfTheFullEdition() throws Exception {
		toPaidMainMenu(false);
		choose(text(4));
		assertEquals(Arrays.asList(text(11), text(12)), Arrays.asList(items()));
		choose(text(12));
		// A fresh start shows three slots, each with label 14, and loading one of them puts that
		// label in the title.
		assertEquals(Arrays.asList(text(14), text(14), text(14)), Arrays.asList(items()));
		action(Canvas.FIRE);
		assertEquals("loading an empty slot says so", text(14), get(menu(), "title"));
		press(SOFT_RIGHT);
		frames(10);
		press(SOFT_RIGHT);
		frames(10);
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		newCareerIn(1);
		// Saves into slot 1, then quits and confirms, so the second newCareerIn(1) must pass the
		// overwrite prompt.
		pause(13);
		choose(text(3));
		action(Canvas.FIRE);
		newCareerIn(1);
		assertEquals("the new career goes into the slot that was confirmed", (byte) 1, career("slot"));
	}

	@Test
	public void saveAndLoad() throws Exception {
		toPaidMainMenu(false);
		newCareerIn(0);
		String[] names = squadNames();
		openPage(2, 1);
		action(Canvas.RIGHT);
		int tactic = (Integer) career("ownTactic");
		press(SOFT_RIGHT);
		careerState(0);
		action(Canvas.UP);
		openPage(2, 3);
		action(Canvas.FIRE);
		press(Canvas.KEY_NUM2);
		frames(20);
		action(Canvas.FIRE);
		frames(6);
		press(SOFT_RIGHT);
		careerState(0);
		action(Canvas.UP);
		assertNotEquals("renamed", names[0], squadNames()[0]);
		openPage(4, 1);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		press(SOFT_RIGHT);
		careerState(0);
		action(Canvas.UP);
		// Walks the bar left to index 0, then presses FIRE until careerState reaches 11, failing
		// after 20 tries.
		while ((Integer) career("mainIndex") != 0) {
			barAction(Canvas.LEFT);
		}
		for (int i = 0; (Integer) career("careerState") != 11; ++i) {
			assertTrue("match day", i < 20);
			barAction(Canvas.FIRE);
			frames(10);
		}
		action(Canvas.FIRE);
		careerState(8);
		action(Canvas.FIRE);
		careerState(12);
		for (int i = 0; (Integer) career("subIndex") != 3; ++i) {
			assertTrue("continue after the match", i < 10);
			barAction(Canvas.RIGHT);
		}
		barAction(Canvas.FIRE);
		careerState(0);
		assertEquals("tactic kept", tactic, career("ownTactic"));
		// Taken before saving; the loaded career must match it field by field.
		Object[] before = snapshot();
		pause(13);
		String label = text(14);
		// Slot 0's label after saving is the abbreviated player name, a dash and the active team's
		// short label.
		assertEquals("name - club", call(null, "EconomyScreen.abbreviate", career("playerName")) + " - "
				+ call(career(), ".getShortLabel", career("activeTeam")), ((String[]) get("Engine.slotLabels"))[0]);
		choose(text(3));
		action(Canvas.FIRE);
		toPaidMainMenu(true);
		String[] saved = slots(11);
		// Both slot lists show the same label for slot 0, no longer the empty label, while slot 1
		// stays empty.
		assertEquals(saved[0], slots(12)[0]);
		assertNotEquals(label, saved[0]);
		assertEquals(text(14), saved[1]);
		choose(text(4));
		choose(text(12));
		action(Canvas.FIRE);
		careerState(0);
		Object[] after = snapshot();
		for (int i = 0; i < before.length; ++i) {
			// Wrapping each value in a one-element array lets deepEquals compare nested arrays,
			// primitive arrays and plain values alike; indices past FIELDS are the squad names and
			// then the override entries.
			assertTrue((i < FIELDS.length ? FIELDS[i] : "squad and overrides") + " restored",
					Arrays.deepEquals(new Object[] { before[i] }, new Object[] { after[i] }));
		}
	}

	/**
	 * Career fields read by snapshot, in order, so FIELDS[i] names the value at snapshot()[i].
	 */
	private static final String[] FIELDS = { "playerName", "activeTeam", "careerDay", "startDay", "budget", "season",
			"nextFixture", "lastFixture", "leaguePosition", "countdown", "leagueTable", "fixtures", "messages", "messageArgs", "unreadMask",
			"eventData", "eventTexts", "wages", "cardFlags", "transferStates", "ownTactic", "designatedPlayers", "monthlyWages",
			"monthlyTransferIncome", "monthlyTransfers", "monthlyGate", "ownRating", "squadSize" };

	/** The career's fields that must survive a save, the squad's names and the overrides. */
	private Object[] snapshot() throws Exception {
		List<Object> s = new ArrayList<Object>();
		for (String f : FIELDS) {
			Object v = career(f);
			// Top-level arrays are copied so later play cannot change the snapshot; the copy is
			// shallow, so arrays nested inside are shared.
			s.add(v != null && v.getClass().isArray() ? copy(v) : v);
		}
		s.add(squadNames());
		// Overrides become sorted key=value strings, with byte arrays spelled out, so the
		// comparison ignores Hashtable order and array identity.
		Hashtable<?, ?> t = (Hashtable<?, ?>) career("playerOverrides");
		List<String> entries = new ArrayList<String>();
		for (Enumeration<?> e = t.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			Object v = t.get(k);
			entries.add(k + "=" + (v instanceof byte[] ? Arrays.toString((byte[]) v) : v));
		}
		java.util.Collections.sort(entries);
		s.add(entries.toArray());
		return s.toArray();
	}

	private static Object copy(Object array) {
		// Same component type and length as the source: an int[5] gives a new int[5] holding the
		// same five values.
		Object c = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
		System.arraycopy(array, 0, c, 0, Array.getLength(array));
		return c;
	}

	private String[] squadNames() throws Exception {
		Object[] cards = (Object[]) career("ownSquad");
		List<String> names = new ArrayList<String>();
		// Empty squad places are null and skipped, so only filled places give names, in squad
		// order.
		for (Object c : cards) {
			if (c != null) {
				names.add((String) get(c, "name"));
			}
		}
		return names.toArray(new String[0]);
	}
}
