import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas under Engine: key masks, music, platform requests, pause and resume, and
 * text entry with the phone keys.
 */
public class BaseCanvas extends Canvas {

	/** System fonts need no loading, so Engine2.loadFont is not called. */
	public static boolean fontsEnabled = false;

	private static Player player;
	/** The track playing now, -1 when silent. */
	static int playing = -1;

	/** Letters of the digit keys 0 to 9 for text entry; 0 gives a space. */
	private static final String[] KEY_CHARS = { " 0", ".'1", "abc2", "def3", "ghi4", "jkl5", "mno6",
			"pqrs7", "tuv8", "wxyz9" };

	/**
	 * The text being entered. Unused places hold spaces; the character still being chosen with
	 * repeated presses stands at inputLength.
	 */
	public static char[] inputChars = new char[13];
	/** Count of finished characters in inputChars. */
	public static int inputLength;
	private static int pendingKey = -1;
	private static int pendingIndex;
	private static int pendingTick;

	public BaseCanvas() {
		setFullScreenMode(true);
	}

	/** Draws nothing on top of Engine's frame. */
	protected void paint(Graphics g) {
	}

	/**
	 * Game actions up 1, down 2, left 4, right 8, fire 16; soft keys -6 64 and -7 128; '*' 4096.
	 * Digits and '#' give 256, a mask no command uses: "press a key" screens see them, and text
	 * entry reads them through Engine.keyHit.
	 */
	public int keyToMask(int keyCode) {
		if (keyCode == -6) {
			return 64;
		}
		if (keyCode == -7) {
			return 128;
		}
		if (keyCode == KEY_STAR) {
			return 4096;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND) {
			return 256;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}

	/**
	 * 1 stops the music and 6 frees its player; 0 (start) needs nothing. 2 asks whether sound is
	 * still pending, which it never is here: it answers 1.
	 */
	public static int soundControl(int op) {
		if ((op == 1 || op == 6) && player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
		if (op == 1) {
			playing = -1;
		}
		return 1;
	}

	/**
	 * Plays music track id (kind 3) in a loop if sound is on, from "/music<id>.mid". The track is
	 * recorded in Engine.musicTrack so that it can be resumed. A missing file plays nothing.
	 */
	public static void playSound(int kind, int id) {
		Engine.musicTrack = id;
		soundControl(1);
		if (!Engine.soundOn) {
			return;
		}
		playing = id;
		InputStream in = Engine.class.getResourceAsStream("/music" + id + ".mid");
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * 0 asks the phone to open url (e.g. a web page). 1 gets the language's first text, which the
	 * host needs for nothing.
	 */
	public static void platformCommand(int op, String arg) throws Exception {
		if (op == 0) {
			Engine.midlet.platformRequest(arg);
		}
	}

	/**
	 * The keys of this device for the Help page.
	 */
	public static String getControlsText() {
		Engine c = Engine.instance;
		return Engine.formatText(407, new String[] { c.getKeyName(c.getKeyCode(UP)),
				c.getKeyName(c.getKeyCode(DOWN)), c.getKeyName(c.getKeyCode(FIRE)), c.getKeyName(-6),
				c.getKeyName(-7), c.getKeyName(KEY_STAR) });
	}

	/**
	 * Stops and frees the music when the MIDlet is destroyed.
	 */
	public static void shutdown(int reason, Object arg) {
		soundControl(1);
		soundControl(6);
	}

	/**
	 * The phone hides the game (a call, a pause): the game loop stops the music and brings up the
	 * "press a key" screen at once, even while paused.
	 */
	protected void hideNotify() {
		Engine.interruptRequested = true;
	}

	/**
	 * The game is shown again: it runs on, on the "press a key" screen that hiding brought up; a
	 * key returns to where it was, with its music.
	 */
	protected void showNotify() {
		Engine.paused = false;
	}

	/**
	 * Opens text entry holding text.
	 */
	public static void beginTextInput(String text) {
		endTextInput();
		inputLength = Math.min(text.length(), inputChars.length - 1);
		text.getChars(0, inputLength, inputChars, 0);
	}

	/**
	 * Closes text entry and empties the buffer.
	 */
	public static void endTextInput() {
		for (int i = 0; i < inputChars.length; ++i) {
			inputChars[i] = ' ';
		}
		inputLength = 0;
		pendingKey = -1;
	}

	/**
	 * Handles this frame's key. Digits 2-9 type letters by repeated presses (capitals at the start
	 * of a word), 1 punctuation, 0 a space; a pause of about a second or another key fixes the
	 * letter. '#' or the right soft key deletes a character. Fire or the left soft key accepts a
	 * text that is not empty: then it is returned, otherwise null.
	 */
	public static String pollTextInput() {
		if (pendingKey != -1 && Engine.ticks - pendingTick > 15) {
			commitChar();
		}

		int code = Engine.keyHit;
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			Engine.keyHit = 0;
			int key = code - KEY_NUM0;
			if (key == pendingKey) {
				pendingIndex = (pendingIndex + 1) % KEY_CHARS[key].length();
			} else {
				commitChar();
				if (inputLength >= inputChars.length - 1) {
					return null;
				}
				pendingKey = key;
				pendingIndex = 0;
			}
			char c = KEY_CHARS[key].charAt(pendingIndex);
			if (inputLength == 0 || inputChars[inputLength - 1] == ' ') {
				c = Character.toUpperCase(c);
			}
			inputChars[inputLength] = c;
			pendingTick = Engine.ticks;
		} else if (code == KEY_POUND || Engine.wasKeyPressed(128)) {
			Engine.keyHit = 0;
			if (pendingKey != -1) {
				pendingKey = -1;
			} else if (inputLength > 0) {
				--inputLength;
			}
			inputChars[inputLength] = ' ';
		} else if (Engine.wasKeyPressed(16 | 64)) {
			commitChar();
			if (inputLength > 0) {
				return new String(inputChars, 0, inputLength);
			}
		}
		return null;
	}

	private static void commitChar() {
		if (pendingKey != -1) {
			++inputLength;
			pendingKey = -1;
		}
	}

	/**
	 * Draws the text in font 0 with its top left at x, y, and a blinking cursor after it.
	 */
	public static void drawInputText(Graphics g, int x, int y) {
		String s = new String(inputChars, 0, inputLength + (pendingKey != -1 ? 1 : 0));
		Engine2.drawText(0, g, s, x, y, Graphics.TOP | Graphics.LEFT);
		if ((Engine.ticks & 4) != 0) {
			g.fillRect(x + Engine2.textWidth(0, s), y, 1, Engine2.fontHeights[0]);
		}
	}
}
