/*
 * Runs the real MIDlet through start-up and the main menu: the sound question, brand image, title,
 * language choice, options, exit question, upsell item, demo item and resuming after a pause. Each
 * test starts the MIDlet with chosen JAD properties and presses keys. It then reads engine fields
 * and menu items by reflection and compares them with entries of Engine.texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start-up and main-menu jobs, through the real MIDlet. */
public class EngineTest extends MidletTest {

	@Test
	public void startUp() throws Exception {
		start();
		waitUntil("sound question", () -> state() == MENU && menu() != null);
		assertEquals(text(24), get(menu(), "title"));
		assertEquals("No preselected", text(27), selected());
		frames(3);
		// UP moves off the preselected answer, so FIRE turns sound on.
		action(Canvas.UP);
		action(Canvas.FIRE);
		waitUntil("brand image", () -> state() == BRAND);
		assertTrue((Boolean) get("Engine.soundOn"));
		long shown = System.currentTimeMillis();
		press(SOFT_LEFT);
		waitUntil("title", () -> state() == TITLE);
		// The left soft key must leave the brand image within 1.5 seconds.
		assertTrue("left soft key skips the brand image", System.currentTimeMillis() - shown < 1500);
		frames(8);
		press(Canvas.KEY_NUM7);
		waitMenu("Engine.mainMenu");
		choose(text(6));
		assertEquals("Options shows the sound", text(17), items()[0]);
	}

	@Test
	public void language() throws Exception {
		// The multi-language property shows a language menu with no title first; its second item
		// is checked by name.
		start("ms-multiLang", "1");
		waitUntil("language menu", () -> state() == MENU && menu() != null);
		frames(3);
		assertNull(get(menu(), "title"));
		assertEquals("Deutsch", items()[1]);
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		waitUntil("sound question", () -> get("Engine.texts") != null && get(menu(), "title") == text(24));
		assertEquals("Ton einschalten?", text(24));
		// A restart with the property set to this file name must show the main menu title in
		// German.
		toMainMenu(false, "ms-multiLang", "de.dat");
		assertEquals("Hauptmenü", get(menu(), "title"));
	}

	@Test
	public void mainMenu() throws Exception {
		toMainMenu(false);
		// From the first item UP wraps to the last, and DOWN wraps back to selection 0.
		action(Canvas.UP);
		assertEquals("up wraps to the last item", text(8), selected());
		action(Canvas.DOWN);
		assertEquals("down wraps to the first item", 0, get(menu(), "selection"));
		choose(text(5));
		// This page must name the keys for UP and for the right soft key as the engine reports
		// them.
		assertTrue(page().contains(keyName((Integer) call(get("Engine.instance"), ".getKeyCode", Canvas.UP))));
		assertTrue(page().contains(keyName(SOFT_RIGHT)));
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		choose(text(7));
		assertTrue(page().contains(text(2)));
		// The version written into the test JAD shows on this page.
		assertTrue(page().contains("9.8.7"));
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		choose(text(6));
		assertEquals(text(18), items()[0]);
		// Each FIRE on the first options item toggles sound and swaps the item's label.
		action(Canvas.FIRE);
		assertTrue((Boolean) get("Engine.soundOn"));
		assertEquals(text(17), items()[0]);
		action(Canvas.FIRE);
		assertFalse((Boolean) get("Engine.soundOn"));
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		choose(text(8));
		// The exit question preselects the answer checked here, so FIRE returns to the main menu;
		// UP then FIRE ends the MIDlet.
		assertEquals("No preselected", text(27), selected());
		action(Canvas.FIRE);
		waitMenu("Engine.mainMenu");
		choose(text(8));
		action(Canvas.UP);
		action(Canvas.FIRE);
		waitUntil("Yes ends the MIDlet", () -> !(Boolean) get("Engine.running"));
	}

	@Test
	public void upsell() throws Exception {
		toMainMenu(false, "ms-upSell", "1", "ms-upSellUrl", "http://games.test/more");
		// With the upsell property the very same text entry is the second menu item, and its page
		// shows the URL.
		assertSame(text(43), items()[1]);
		choose(text(43));
		assertTrue(page().contains("http://games.test/more"));
		// Without a URL the page shows the text with line breaks turned into spaces; with value 2
		// the MIDlet closes instead.
		toMainMenu(false, "ms-upSell", "1");
		choose(text(43));
		assertEquals(text(45).replace('\n', ' ').trim(), page().trim());
		toMainMenu(false, "ms-upSell", "2", "ms-upSellUrl", "http://games.test/more");
		choose(text(43));
		waitUntil("the MIDlet closes after handing over the URL", () -> !(Boolean) get("Engine.running"));
	}

	@Test
	public void demoItems() throws Exception {
		toMainMenu(false);
		choose(text(4));
		assertTrue("demo page", page().startsWith(text(400).substring(0, 10)));
		action(Canvas.DOWN);
		// A page shorter than the screen keeps selection 0 on DOWN.
		assertEquals("a short page does not scroll", 0, get(menu(), "selection"));
		press(SOFT_RIGHT);
		waitMenu("Engine.mainMenu");
		// getDemoItem(0) gives the item text and getDemoItem(1) the menu it opens. While the store
		// answers unpaid, FIRE there leads to a page and the game stays a demo.
		choose((String) call(null, "Engine2.getDemoItem", 0));
		assertSame(call(null, "Engine2.getDemoItem", 1), menu());
		action(Canvas.FIRE);
		frames(5);
		assertTrue("not paid", page().startsWith(text(403).substring(0, 10)));
		assertTrue("still the demo", (Boolean) call(null, "Engine2.isDemo"));
	}

	@Test
	public void interruption() throws Exception {
		toMainMenu(true);
		assertEquals("title music", 0, get("BaseCanvas.playing"));
		// Pausing and resuming shows the press-a-key state with music stopped. It stays there
		// until a key is pressed, then the main menu returns with music at 0 again.
		call(get("Engine.midlet"), ".pauseApp");
		call(get("Engine.midlet"), ".startApp");
		waitUntil("press-a-key screen", () -> state() == ERROR);
		assertEquals("sound stopped", -1, get("BaseCanvas.playing"));
		frames(5);
		assertEquals(ERROR, state());
		press(Canvas.KEY_NUM1);
		assertEquals(MENU, state());
		assertSame(get("Engine.mainMenu"), menu());
		assertEquals("music again", 0, get("BaseCanvas.playing"));
	}
}
