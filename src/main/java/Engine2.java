import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Engine's helpers: fonts and text, colours, bars, transitions, resources, fixed-point maths and
 * the demo edition.
 */
public class Engine2 {

	/* fonts: 0 small, 1 small bold, 2 medium bold, all light; 3 small and dark (MIDP system fonts) */

	private static Font[] fonts;
	public static int[] fontHeights;
	private static final int[] TEXT_COLOURS = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x202020 };

	/* bars */

	public static int barWidth;
	private static int barHeight;

	/* transitions */

	private static final int TRANSITION_STEPS = 4;
	private static int transitionStep;
	private static boolean covering;
	/** The cover of a transition is (still) over the screen. */
	public static boolean overlayActive;

	/* demo edition */

	/** Own matches a demo may play in one run of the MIDlet. */
	private static final int DEMO_MATCHES = 3;
	private static int demoMatches;
	private static Menu buyMenu;

	public static void initDisplay() {
		fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
		fontHeights = new int[fonts.length];
		for (int i = 0; i < fonts.length; ++i) {
			fontHeights[i] = fonts[i].getHeight();
		}
	}

	/** Nothing to load before the wheel: images and texts are loaded where they are used. */
	public static void initResources() {
	}

	/** Nothing to prepare: the UI uses system fonts and the images Engine loads. */
	public static void prepareUi() {
	}

	/** One UI strip serves every device. */
	public static int resolveImage(int id) {
		return id;
	}

	/**
	 * The bytes of resource "/<name>", or null if there is none.
	 */
	public static byte[] loadResource(String name) {
		InputStream in = Engine.class.getResourceAsStream("/" + name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** The bytes of resource "/<id>.bin", or null if there is none. */
	public static byte[] loadBytes(int id) {
		return loadResource(id + ".bin");
	}

	/** Resource "/<id>.bin" as a stream, or null if there is none. */
	public static InputStream openStream(int id) {
		return Engine.class.getResourceAsStream("/" + id + ".bin");
	}

	/** System fonts need no loading. */
	public static void loadFont(int font) {
	}

	/**
	 * Draws s in font, in the font's own colour. The anchor is read bit by bit, so a horizontal centre bit centres
	 * on x whatever else is set (e.g. 5).
	 */
	public static void drawText(int font, Graphics g, String s, int x, int y, int anchor) {
		Font f = fonts[font];
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= f.stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= f.stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= f.getBaselinePosition();
		}
		g.setFont(f);
		g.setColor(TEXT_COLOURS[font]);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int textWidth(int font, String s) {
		return fonts[font].stringWidth(s);
	}

	/** Width of c in font 0. */
	public static int charWidth(char c) {
		return fonts[0].charWidth(c);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	/** Sets the size drawBar uses. */
	public static void setBarSize(int w, int h) {
		barWidth = w;
		barHeight = h;
	}

	/** A dark rounded bar of the size last set, top left at x, y. */
	public static void drawBar(Graphics g, int x, int y) {
		g.setColor(0x1F3F4F);
		g.fillRoundRect(x, y, barWidth, barHeight, 5, 5);
	}

	/** 26.6 fixed point: (a * b) >> 6. */
	public static int fixedMul(int a, int b) {
		return (a * b) >> 6;
	}

	/** 26.6 fixed point: (a << 6) / b. */
	public static int fixedDiv(int a, int b) {
		return (a << 6) / b;
	}

	/** Cosine of deg degrees, 26.6 fixed point (64 = 1). */
	public static int cos(int deg) {
		return (int) (Math.cos(Math.toRadians(deg)) * 64);
	}

	/** Sine of deg degrees, 26.6 fixed point (64 = 1). */
	public static int sin(int deg) {
		return (int) (Math.sin(Math.toRadians(deg)) * 64);
	}

	/**
	 * Starts a short cover (cover true) or uncover of the screen by two black bands closing on or
	 * opening from the middle. Every kind is drawn the same way.
	 */
	public static void startTransition(int kind, boolean cover) {
		covering = cover;
		transitionStep = 0;
		overlayActive = true;
	}

	/**
	 * Called once a frame: advances the transition, true once it has ended.
	 */
	public static boolean transitionDone() {
		if (transitionStep < TRANSITION_STEPS) {
			++transitionStep;
			return false;
		}
		overlayActive = covering;
		return true;
	}

	public static void paintOverlay(Graphics g) {
		int step = covering ? transitionStep : TRANSITION_STEPS - transitionStep;
		int h = 149 * step / TRANSITION_STEPS;
		g.setColor(0);
		g.fillRect(0, 0, 240, h);
		g.fillRect(0, 298 - h, 240, h);
	}

	/** The full game has not been bought: the store says so. */
	public static boolean isDemo() {
		return !Store.isPaid();
	}

	/**
	 * 0: the main-menu label to buy the full game; 1: the buy menu it opens.
	 */
	public static Object getDemoItem(int index) {
		return index == 0 ? (Object) Engine.texts[401] : buyMenu;
	}

	/**
	 * Select on the buy menu: asks the store to sell the full game and shows its answer.
	 */
	public static void onDemoSelect() {
		Store.purchase();
		Engine.instance.setMenu(Engine.createMenu(Engine.texts[401], Engine.texts[isDemo() ? 403 : 404],
				Engine.mainMenu, Engine.mainMenu));
	}

	/**
	 * 1: a language is loaded, so the buy menu is built in it. 3 or 4: a demo career was quit: the
	 * demo's end page is shown (state 30).
	 */
	public static void setMode(int mode) {
		if (mode == 1) {
			buyMenu = Engine.createMenu(Engine.texts[401], Engine.texts[402], null, null);
			buyMenu.actionable = true;
		} else {
			Engine.state = 30;
		}
	}

	/** The demo's end page: a key returns to the main menu. */
	public static void updateGame() {
		if (Engine.keysPressed != 0) {
			Engine.clearKeys();
			Engine.instance.onMenuCommand(3, 6, -1);
		}
	}

	public static void paintGame(Graphics g) {
		Engine.fillScreen(g, 0x3F6F7F);
		drawText(2, g, Engine.texts[405], 120, 40, Graphics.HCENTER | Graphics.TOP);
		String[] lines = Engine.wrapText(Engine.texts[406], 200, 0);
		for (int i = 0; i < lines.length; ++i) {
			drawText(0, g, lines[i], 120, 80 + i * (fontHeights[0] + 2), Graphics.HCENTER | Graphics.TOP);
		}
		if ((Engine.ticks & 4) != 0) {
			drawText(2, g, Engine.texts[39], 120, 298 - (fontHeights[2] << 1), Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** A demo career runs under the demo's allowance of own matches. */
	public static boolean hasSession() {
		return isDemo();
	}

	/**
	 * Called right before each own match of a demo career: counts it, true once the allowance of
	 * DEMO_MATCHES is used up.
	 */
	public static boolean sessionExpired() {
		if (demoMatches >= DEMO_MATCHES) {
			return true;
		}
		++demoMatches;
		return false;
	}

	/**
	 * A new demo career starts. The allowance counts for the whole run of the MIDlet, so this
	 * leaves it as it is.
	 */
	public static void endSession() {
	}
}
