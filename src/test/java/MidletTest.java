import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet in MicroEmulator headless (large 240x320 device, memory record store) with
 * JAD properties of the test's choice, and drives it through Engine.instance. Each start loads the
 * game's classes afresh in the emulator's MIDlet class loader, as a phone does, so the test reaches
 * them by reflection: get("Engine.state"), call("Engine2.isDemo").
 */
public abstract class MidletTest {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int MENU = 10, TITLE = 2, BRAND = 5, ERROR = 4;
	private RecordStoreManager rms;
	private ClassLoader game;

	/** Starts the MIDlet with the given JAD properties (name, value pairs) and a new record store. */
	protected void start(String... props) throws Exception {
		stop();
		rms = null;
		launch(props);
	}

	/** Ends the MIDlet and starts it again with the same record store. */
	protected void restart(String... props) throws Exception {
		stop();
		launch(props);
	}

	private void launch(String[] props) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Test\nMIDlet-Vendor: Test\nMIDlet-Version: 9.8.7\nMIDlet-1: Test,,Main\n");
		for (int i = 0; i < props.length; i += 2) {
			w.write(props[i] + ": " + props[i + 1] + "\n");
		}
		w.close();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emulator = (Common) f.get(new Headless());
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--device",
				"org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "Main", "--propertiesjad",
				jad.getPath()));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
				true, false), J2SEDevice.class);
		if (rms != null) {
			emulator.setRecordStoreManager(rms);
		}
		rms = emulator.getRecordStoreManager();
		emulator.initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitUntil("engine running", () -> get("Engine.instance") != null && (Boolean) get("Engine.running"));
	}

	/** Ends the MIDlet as its Exit does, and waits until it has told the emulator. */
	@After
	public void stop() throws Exception {
		if (game != null) {
			Object midlet = get("Engine.midlet");
			field(game.loadClass("Engine"), "running").setBoolean(null, false);
			waitUntil("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
			Thread.sleep(100);
		}
		game = null;
	}

	/** Static field "Class.field" of the running game. */
	protected Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		return field(game.loadClass(name.substring(0, dot)), name.substring(dot + 1)).get(null);
	}

	/** Sets a field of a game object. */
	protected static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	/** Field of a game object. */
	protected static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (;; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Calls static "Class.method" (target null) or target's method, with int/String/Object args. */
	protected Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target != null ? target.getClass() : game.loadClass(name.substring(0, name.indexOf('.')));
		String m = name.substring(name.indexOf('.') + 1);
		for (; c != null; c = c.getSuperclass()) {
			for (Method x : c.getDeclaredMethods()) {
				if (x.getName().equals(m) && x.getParameterTypes().length == args.length) {
					x.setAccessible(true);
					return x.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected int state() throws Exception {
		return (Integer) get("Engine.state");
	}

	protected int ticks() throws Exception {
		return (Integer) get("Engine.ticks");
	}

	protected String text(int i) throws Exception {
		return ((String[]) get("Engine.texts"))[i];
	}

	protected Object menu() throws Exception {
		return get("Engine.menu");
	}

	protected String[] items() throws Exception {
		return (String[]) get(menu(), "items");
	}

	/** Text of the selected item of the menu shown. */
	protected String selected() throws Exception {
		return items()[(Integer) get(menu(), "selection")];
	}

	/** The lines of the page shown, joined by spaces. */
	protected String page() throws Exception {
		StringBuffer b = new StringBuffer();
		for (String s : items()) {
			b.append(s).append(' ');
		}
		return b.toString();
	}

	protected String keyName(int code) throws Exception {
		return (String) call(get("Engine.instance"), ".getKeyName", code);
	}

	/** Presses and releases a key, then lets a few frames pass. */
	protected void press(int code) throws Exception {
		Object engine = get("Engine.instance");
		call(engine, ".keyPressed", code);
		call(engine, ".keyReleased", code);
		frames(3);
	}

	/** Presses the key of a game action (Canvas.UP, DOWN, FIRE, ...). */
	protected void action(int gameAction) throws Exception {
		press((Integer) call(get("Engine.instance"), ".getKeyCode", gameAction));
	}

	protected void frames(int n) throws Exception {
		int end = ticks() + n;
		waitUntil(n + " frames", () -> ticks() >= end || !(Boolean) get("Engine.running"));
	}

	protected void waitUntil(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.ok()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the menu in static field name ("Engine.mainMenu") is shown, transitions done. */
	protected void waitMenu(String name) throws Exception {
		waitUntil(name, () -> state() == MENU && menu() == get(name));
		frames(12);
	}

	/** Starts without a language menu, answers the sound question and reaches the main menu. */
	protected void toMainMenu(boolean sound, String... props) throws Exception {
		start(props);
		answerSound(sound);
	}

	/**
	 * Starts (or restarts, keeping the record store) the full edition: on the language menu the
	 * store stand-in is set to paid, then a language is picked, which builds the menus. Reaches the
	 * main menu.
	 */
	protected void toPaidMainMenu(boolean restart) throws Exception {
		if (restart) {
			restart("ms-multiLang", "1");
		} else {
			start("ms-multiLang", "1");
		}
		waitUntil("language menu", () -> state() == MENU && menu() != null);
		frames(3);
		setPaid(true);
		action(Canvas.FIRE);
		answerSound(false);
	}

	/** Answers the sound question, then passes the brand image and the title to the main menu. */
	private void answerSound(boolean sound) throws Exception {
		waitUntil("sound question", () -> get("Engine.texts") != null && state() == MENU
				&& get(menu(), "title") == text(24));
		frames(3);
		if (sound) {
			action(Canvas.UP);
		}
		action(Canvas.FIRE);
		waitUntil("title", () -> state() == TITLE);
		frames(8);
		press(Canvas.KEY_NUM5);
		waitMenu("Engine.mainMenu");
	}

	/** Selects the item with this text (the same String object) in the menu shown. */
	protected void choose(String item) throws Exception {
		for (int i = 0; i < 10 && selected() != item; ++i) {
			action(Canvas.DOWN);
		}
		action(Canvas.FIRE);
		frames(12);
	}

	/** The career object (Engine's match), or null. */
	protected Object career() throws Exception {
		return get(get("Engine.instance"), "match");
	}

	/** A field of the career object. */
	protected Object career(String field) throws Exception {
		return get(career(), field);
	}

	/** Waits for the career's top-level state (0 home bar, 8 a page, 11 pre-match, 12 post-match). */
	protected void careerState(int s) throws Exception {
		waitUntil("career state " + s, () -> career() != null && (Integer) career("careerState") == s);
		frames(4);
	}

	/**
	 * From the main menu, starts a demo career with the first club, the offered manager name with
	 * a few letters typed after it, and waits for the home page.
	 */
	protected void newCareer() throws Exception {
		choose(text(4));
		action(Canvas.FIRE);
		careerState(8);
		action(Canvas.FIRE);
		frames(6);
		for (int k : new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6 }) {
			press(k);
		}
		frames(20);
		action(Canvas.FIRE);
		frames(6);
		action(Canvas.FIRE);
		careerState(0);
	}

	/** On the icon bar, selects main entry main (and its submenu entry sub, if sub >= 0). */
	protected void openPage(int main, int sub) throws Exception {
		barAction(-1);
		for (int i = 0; (Integer) career("mainIndex") != main; ++i) {
			assertTrue("main bar entry " + main, i < 10);
			barAction(Canvas.RIGHT);
		}
		barAction(Canvas.FIRE);
		if (sub >= 0) {
			for (int i = 0; (Integer) career("subIndex") != sub; ++i) {
				assertTrue("submenu entry " + sub, i < 10);
				barAction(Canvas.RIGHT);
			}
			barAction(Canvas.FIRE);
		}
		careerState(8);
	}

	/** Waits until the icon bar has stopped sliding, then presses the key of a game action (if not -1). */
	protected void barAction(int gameAction) throws Exception {
		waitUntil("bar at rest", () -> (Integer) career("slideDirection") == 0 && (Integer) career("offsetX") == 0);
		if (gameAction != -1) {
			action(gameAction);
		}
	}

	/** The page (sub-screen) the career shows. */
	protected int careerPage() throws Exception {
		return (Integer) career("currentScreen");
	}

	/** Holds the key of a game action for a frame, as lists that scroll on held keys need. */
	protected void hold(int gameAction) throws Exception {
		Object engine = get("Engine.instance");
		int code = (Integer) call(engine, ".getKeyCode", gameAction);
		call(engine, ".keyPressed", code);
		frames(1);
		call(engine, ".keyReleased", code);
		frames(3);
	}

	/** On the pre-match or post-match bar, opens the page of entry i. */
	protected void barPage(int i) throws Exception {
		for (int n = 0; n < 5 && (Integer) career("subIndex") != i; ++n) {
			action(Canvas.RIGHT);
		}
		frames(4);
		action(Canvas.FIRE);
		careerState(8);
	}

	/**
	 * Plays on from the home bar as a player would (continue, play the match, continue after it)
	 * until done holds; it waits on the game's state rather than on fixed frame counts.
	 */
	protected void playUntil(Check done) throws Exception {
		while (!done.ok()) {
			int s = (Integer) career("careerState");
			if (s == 0 && (Integer) career("mainIndex") != 0) {
				step(Canvas.LEFT);
				continue;
			}
			if (s == 12) {
				step(Canvas.LEFT);
			}
			if (s == 11 && (Integer) career("subIndex") != 0) {
				step(Canvas.LEFT);
				continue;
			}
			waitUntil("the bar stands still", () -> (Integer) career("offsetX") == 0 && (Integer) career("slideDirection") == 0);
			if (s == 8 && careerPage() == 4 && (Integer) career("pendingMessage") == 15) {
				benchSuspended();
				continue;
			}
			if (s == 8 && careerPage() != 10) {
				return;
			}
			step(Canvas.FIRE);
		}
	}

	/**
	 * The match is refused while a suspended player is among the first 16: back to the pre-match
	 * bar, and on the squad page each of them swaps places with a fit reserve.
	 */
	protected void benchSuspended() throws Exception {
		press(SOFT_RIGHT);
		careerState(11);
		barPage(2);
		int[] flags = (int[]) career("cardFlags");
		int count = (Byte) career("squadSize"), reserve = 16;
		for (int i = 0; i < 16; ++i) {
			if ((flags[i] >> 10 & 3) != 0) {
				while (reserve < count && (flags[reserve] >> 10 & 3) != 0) {
					++reserve;
				}
				cursorTo(i);
				action(Canvas.FIRE);
				action(Canvas.FIRE);
				cursorTo(reserve);
				action(Canvas.FIRE);
				flags = (int[]) career("cardFlags");
			}
		}
		press(SOFT_RIGHT);
		careerState(11);
	}

	/** Moves the cursor of the list shown to row i. */
	protected void cursorTo(int i) throws Exception {
		while ((Integer) career("cursorIndex") != i) {
			hold((Integer) career("cursorIndex") < i ? Canvas.DOWN : Canvas.UP);
		}
	}

	/** Presses the key of a game action and waits until the game has handled it. */
	protected void step(int gameAction) throws Exception {
		Object engine = get("Engine.instance");
		int code = (Integer) call(engine, ".getKeyCode", gameAction);
		call(engine, ".keyPressed", code);
		call(engine, ".keyReleased", code);
		waitUntil("the key taken", () -> (Integer) get("Engine.keysPressed") == 0);
		int t = ticks() + 1;
		waitUntil("a frame", () -> ticks() > t);
	}
	/** Sets the store stand-in's answer; only tests may do this. */
	protected void setPaid(boolean paid) throws Exception {
		field(game.loadClass("Store"), "paid").setBoolean(null, paid);
	}

	interface Check {
		boolean ok() throws Exception;
	}
}
