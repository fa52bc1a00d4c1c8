/*
 * Runs a MIDP game on one canvas: the constructor starts a thread whose loop updates and repaints
 * about every 60 ms, and the integer state selects what update and paint do (start-up, brand
 * pages, logo, interrupted, menu 10, Engine2's game 30, match 100). Screen changes go through
 * onMenuCommand, which starts an Engine2 transition and stores the follow-up in pendingCommand and
 * pendingParam; update runs that command once the transition reports done. Menus are linked
 * through back and next, and handleInput matches the chosen item against the texts table by
 * reference. Key events fill bitmasks that the frame then reads, and one record store holds the
 * settings record and one career record per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are static and are reached through the single instance that the constructor stores,
 * so update, paint and the loading helpers share them directly.
 */
public final class Engine extends BaseCanvas implements Runnable, CommandListener {

	private boolean waitingForSound;
	/**
	 * Checked and cleared at the top of each pass of run, so an interrupt is handled between
	 * frames and never in the middle of update.
	 */
	public static boolean interruptRequested;
	public static boolean running;
	public static boolean paused;
	/**
	 * -1 means there is no track to restart when the interrupted screen is left.
	 */
	public static int musicTrack = -1;

	/* options */

	private static boolean optionOn = false;
	/**
	 * Toggled by the options and sound-prompt menus, and read by buildOptionsMenu to choose the
	 * option label.
	 */
	public static boolean soundOn = true;

	/* rendering */

	public EconomyScreen match;
	private static Display display;
	public static Main midlet;
	public static Engine instance;
	private static Random random = new Random();
	/**
	 * Frame counter, increased only by frames that are not waiting on a transition; paint blinks
	 * text from its low bits.
	 */
	public static int ticks;
	/**
	 * Millisecond time cut to int. Entering STATE_BRAND sets it to now, so the first page lasts
	 * 2000 ms. After each advance it is set to now + 960, so later pages wait until now exceeds
	 * the old time by more than 2960 ms, unless key bit 64 arrives first.
	 */
	private int brandTimer;

	/* resources */

	public static SpriteImage[] uiIcons;

	/* game state */

	public static int state = -1;

	/**
	 * Besides these named states, update and paint also use 10 for the menu screen and 30 for the
	 * game that Engine2 draws.
	 */
	public static final int STATE_INIT = 0;
	private static final int STATE_INTERRUPTED = 4;
	private static final int STATE_LOGO = 2;
	private static final int STATE_BRAND = 5;
	public static final int STATE_MATCH = 100;

	/**
	 * Holds the state that was active when an interrupt arrived, and is restored on the next key
	 * press.
	 */
	private static int lastState;

	/* menu */

	public static boolean forceRepaint;
	/**
	 * While true, update only waits for Engine2.transitionDone, and paint draws Engine2's overlay
	 * on top of the screen.
	 */
	private boolean transitionActive;
	/**
	 * The onMenuCommand code to run when the transition ends, with pendingParam as its param; -1
	 * means nothing is queued.
	 */
	private int pendingCommand;
	private int pendingParam;

	/**
	 * Number of the next brandN.png page to load; it is reset to 0 each time STATE_BRAND is
	 * entered.
	 */
	private static int brandSequence;
	private static SpriteImage brandImage;

	private static int cooldown;
	private SpriteImage logoBackground;
	/**
	 * The first two characters of the chosen language file name, or null for lang.dat; loadLogo
	 * uses it to choose l_<locale>.png.
	 */
	private String resLocale;

	private SpriteImage logo;
	private SpriteImage[] menuFrame;
	private SpriteImage backdrop;
	private Menu languageMenu;
	/**
	 * Holds entries in the same order as the languageMenu items; both are dropped once a language
	 * is chosen.
	 */
	private String[] languageFiles;

	/* layout */

	public static boolean softKeysSwapped;

	/**
	 * Resource ids passed to SpriteImage; IMG_UI is passed through Engine2.resolveImage first.
	 */
	public static final int SPRITE_BG = 65536;
	public static final int SPRITE_WHEEL_CENTRE = 65537;
	public static final int SPRITE_PARTICLES = 65538;
	public static final int SPRITE_FRAME = 65539;
	public static final int SPRITE_BACKDROP = 65540;
	public static final int IMG_UI = 65542;

	private static SpriteImage wheelCentre;

	/**
	 * Three frames cut from one image. particleOffsets holds an x,y pair for each frame, so it has
	 * six values.
	 */
	private static SpriteImage[] wheelParticles;
	private static int[] particleOffsets;
	/**
	 * Fixed point with SPRITE_PARTICLE_SHIFT fraction bits: half the centre sprite width plus 5
	 * pixels. A 40 px centre gives (20 + 5) << 6 = 1600.
	 */
	private static int wheelRadius;
	/**
	 * Degrees, kept within 0..350 by steps of 10 modulo 360.
	 */
	private static short wheelAngle;

	private static int SPRITE_PARTICLE_SHIFT = 6;

	/**
	 * Row height from font 0 for text pages and from font 2 for other menus, chosen in setMenu.
	 */
	private static int menuItemHeight;
	/**
	 * The menu being shown. setMenu assigns it, and drawMenu and handleInput work on it.
	 */
	public static Menu menu;
	public static Menu mainMenu;
	private static Menu optionsMenu;
	private static Menu exitMenu;
	private static Menu quitConfirmMenu;
	private static Menu soundPromptMenu;
	private static Menu demoMenu;
	private static Menu pauseMenu;
	private static Menu upsellMenu;
	private static Menu playMenu;
	private static Menu newGameMenu;
	private static Menu loadGameMenu;
	private static Menu confirmNewMenu;
	/**
	 * The number of rows shown at once: up to 7 lines on text pages and up to 3 items on other
	 * menus.
	 */
	private static int menuItemCount;
	private static int menuHeight;
	/**
	 * Set to 3 on each move and lowered once per handleInput frame; while it is positive, the
	 * highlighted arrow icon is drawn.
	 */
	private static int upArrowTimer;
	private static int downArrowTimer;
	/**
	 * menuStartIndex and menuEndIndex bound the half-open range of items that drawMenu paints.
	 */
	private static int menuStartIndex;
	private static int menuEndIndex;
	/**
	 * Stored in the settings record and increased once at each start-up, after that record is
	 * read.
	 */
	private static int playCount;
	/**
	 * One label per save slot; "-" marks an empty slot. A saved label contains " - ", and the slot
	 * menus test for that '-' to tell used slots from empty ones.
	 */
	private static String[] slotLabels;
	public static String[] texts;

	/**
	 * Bitmask from keyToMask: a bit is set on press and cleared on release, so it shows which keys
	 * are down now.
	 */
	private static int keysHeld;
	/**
	 * Collects presses until one is consumed. A successful wasKeyPressed clears every bit.
	 */
	public static int keysPressed;
	public static int keyHit;

	/**
	 * instance is set before the thread starts because run, repaintNow and loadTexts all go
	 * through it.
	 */
	public Engine(Main midlet) {
		Engine.midlet = midlet;
		instance = this;

		display = Display.getDisplay(midlet);
		display.setCurrent(instance);

		Thread t = new Thread(instance);
		t.start();
	}

	/**
	 * Each pass handles a pending interrupt, then runs update and paint unless paused, then sleeps
	 * so that a pass takes at least 60 ms. An exception in update is dropped so that the loop goes
	 * on. When running turns false, the loop ends with soundControl(1) and the midlet is
	 * destroyed.
	 */
	public final void run() {
		running = true;
		state = STATE_INIT;
		long time;
		while (running) {
			time = System.currentTimeMillis();
			try {
				if (interruptRequested) {
					interruptRequested = false;
					clearKeys();

					// A second interrupt while the interrupted screen is already up does not
					// replace lastState with STATE_INTERRUPTED.
					if (state != STATE_INTERRUPTED) {
						BaseCanvas.soundControl(1);

						// only once the texts are loaded, as the screen shows one of them
						if (texts != null) {
							// Remembered so the interrupted screen can return here on the next key
							// press.
							lastState = state;
							state = STATE_INTERRUPTED;
						}
					}
				}

				if (!paused) {
					try {
						update();
					} catch (Exception e) {
					}

					repaintNow();
				}

				// For example, a 25 ms frame is followed by a 35 ms sleep; a frame of 60 ms or
				// more does not sleep.
				time = System.currentTimeMillis() - time;
				if (time < 60) {
					Thread.sleep(60 - time);
				}
			} catch (Exception e) {
			}
		}

		BaseCanvas.soundControl(1);

		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * Advances one frame. While a transition runs nothing else updates; when it ends,
	 * pendingCommand runs with pendingParam as its param.
	 */
	private void update() {
		if (transitionActive) {
			if (Engine2.transitionDone()) {
				repaintNow();
				// the command may have cleared the transition already
				if (transitionActive) {
					onMenuCommand(pendingCommand, pendingParam, -1);
				}
			}
			return;
		}

		// Polled once per frame until soundControl(2) returns a value other than 0.
		if (waitingForSound) {
			waitingForSound = BaseCanvas.soundControl(2) == 0;
		}

		switch (state) {
		// Runs once at start-up. The wheel sprites come first because forceRepaint makes paint
		// draw only the wheel while loading goes on. loadGame(0) must run before loadLanguage,
		// because buildMenus reads slotLabels. setMenu, reached from loadLanguage, sets state to
		// 10, and that moves the engine out of this case.
		case STATE_INIT:
			Engine2.initDisplay();
			Engine2.initResources();

			wheelCentre = new SpriteImage(SPRITE_WHEEL_CENTRE);

			wheelRadius = ((wheelCentre.width >> 1) + 5)
					<< SPRITE_PARTICLE_SHIFT;

			wheelParticles = new SpriteImage(SPRITE_PARTICLES).split(3);

			particleOffsets = new int[6];
			wheelAngle = 0;

			forceRepaint = true;
			repaintNow();

			Engine2.prepareUi();

			uiIcons = new SpriteImage(Engine2.resolveImage(IMG_UI)).split(9);

			BaseCanvas.soundControl(0);

			// The value "1" makes drawSoftKeys swap the sides of the two soft-key icons.
			String pref = getTrimmedAppProperty("ms-skPos");
			if (pref != null) {
				softKeysSwapped = pref.equals("1");
			}

			int slots = 3;

			slotLabels = new String[slots];
			for (int i = 0; i < slotLabels.length; ++i) {
				slotLabels[i] = "-";
			}

			// Fills playCount, optionOn and slotLabels from record 1 if it exists; if not, the "-"
			// defaults stay.
			loadGame(0, null);
			playCount++;

			loadLanguage();

			clearRepaint();

			break;

		case STATE_LOGO:
			// Any key queues command 4, which drops the logo background and shows the main menu
			// once the transition ends.
			if (consumeAnyKey()) {
				onMenuCommand(3, 4, -1);
			}
			break;

		case STATE_INTERRUPTED:
			// Any key returns to the saved state and restarts the music track that was playing, if
			// there was one.
			if (consumeAnyKey()) {
				state = lastState;

				if (musicTrack != -1) {
					BaseCanvas.playSound(3, musicTrack);
				}
			}
			break;

		case STATE_BRAND:
			// Key bit 64 or the timer queues command 9, which loads the next brand page behind a
			// transition.
			if (wasKeyPressed(64) || (int) System.currentTimeMillis() - brandTimer > 2000) {
				onMenuCommand(3, 9, -1);
				brandTimer = (int) System.currentTimeMillis() + 960;
			}
			break;

		case 10:
			handleInput();
			break;

		case 30:
			Engine2.updateGame();
			break;

		// Key bit 128 opens the pause menu only when no help is showing and careerState is 0, 11
		// or 12. Because the key test comes last, the key is not consumed in the other cases, and
		// the match gets the frame.
		case STATE_MATCH:
			if (!match.helpActive
					&& (match.careerState == 0 || match.careerState == 11 || match.careerState == 12)
					&& wasKeyPressed(128)) {
				onMenuCommand(3, 7, -1);
				break;
			}
			match.update();
			break;

		default:
			break;
		}

		// Frames spent waiting on a transition return early, so they do not count here.
		++ticks;
	}

	/**
	 * Loads what the new state needs and assigns state last. LOGO drops any brand image, loads the
	 * background and logo, and starts sound 0. BRAND loads its first page at once.
	 */
	private void changeState(int newState) {
		switch (newState) {
		case STATE_LOGO:
			brandImage = null;

			logoBackground = new SpriteImage(SPRITE_BG);
			loadLogo();

			BaseCanvas.playSound(3, 0);
			clearKeys();
			break;

		case STATE_BRAND:
			brandSequence = 0;

			clearKeys();
			onMenuCommand(9, -1, -1);
			brandTimer = (int) System.currentTimeMillis();
			break;

		default:
			break;
		}

		state = newState;
	}

	/**
	 * With resLocale "fr", for example, l_fr.png is tried first; l.png is used when there is no
	 * locale or that file cannot be read.
	 */
	private void loadLogo() {
		// load localised logo, if available
		byte[] data = null;
		if (resLocale != null) {
			try {
				data = Engine2.loadResource("l_" + resLocale + ".png");
			} catch (Exception e) {

			}
		}

		if (data == null) {
			// no locale or locale logo not found, use default
			data = Engine2.loadResource("l.png");
		}

		logo = new SpriteImage(data);
	}

	/**
	 * Commands 0 and 3 start a transition and queue a command, 1 and 2 finish one, and the others
	 * act at once. Commands 4 and 6 fall through to the tail, which shows the main menu. For
	 * example, onMenuCommand(3, 7, -1) stores pendingCommand 7 and pendingParam -1; when the
	 * transition ends, update calls onMenuCommand(7, -1, -1).
	 */
	public final void onMenuCommand(int menuCmd, int param, int arg0) {
		switch (menuCmd) {
		// Queues command 1, so that changeState(param) runs when the transition ends.
		case 0:
			transitionActive = true;
			Engine2.startTransition(8, arg0 != 1);
			pendingCommand = 1;
			this.pendingParam = param;
			return;

		case 1:
			// After the state change, a transition with the overlay still up is closed by a second
			// transition that queues command 2; otherwise command 2 runs now.
			changeState(this.pendingParam);

			if (transitionActive && Engine2.overlayActive) {
				onMenuCommand(3, 2, 1);
				return;
			}
			onMenuCommand(2, -1, -1);
			return;

		// Ends the transition cycle and empties the queue.
		case 2:
			transitionActive = false;
			pendingCommand = -1;
			this.pendingParam = -1;
			return;

		case 3:
			// queue "param" to run with "arg0" once the transition is done
			transitionActive = true;
			// A queued match start (param 5) always passes true here; other commands pass true
			// unless arg0 is 1.
			Engine2.startTransition(8, param == 5 ? true : arg0 != 1);
			pendingCommand = param;
			this.pendingParam = arg0;
			return;

		case 4:
			logoBackground = null;
			break;

		case 5: {
			// The slot is the one chosen in the slot list, also when its confirmation page is shown.
			int slotIndex = (menu == confirmNewMenu ? menu.back : menu).selection;
			confirmNewMenu = null;
			onMenuCommand(2, -1, -1);
			boolean loadSavedGame = param == 1;

			forceRedraw();
			BaseCanvas.soundControl(1);
			// This moves the wheel only because forceRedraw has just set forceRepaint.
			updateWheel(false);

			match = new EconomyScreen(this);
			match.slot = (byte) slotIndex;

			// param 1 comes from the load-game menu and reads slot 1 + match.slot into the new
			// match. param 0 starts from the fresh EconomyScreen.
			if (loadSavedGame) {
				match.loadedGame = true;

				System.out.println("load it");

				// loadGame reads record slot + 1, so save slot 0 is loaded from record 2.
				loadGame(1 + match.slot, match);

				System.out.println("loaded");
			}

			state = STATE_MATCH;
			mainMenu.selection = 0;

			// The menu images are dropped while the match runs; setMenu loads them again on the
			// next menu entry.
			clearCache();
			return;
		}

		case 6:
			break;

		// Builds the pause menu anew each time: resume (texts[10]), options if present, save only
		// when careerState is 0 and this is not a demo, and quit (texts[3]). handleInput matches
		// these same String objects.
		case 7: {
			// With back cleared, setMenu sets it to the pause menu when options is opened from
			// there.
			optionsMenu.back = null;

			Vector pauseItems = new Vector();
			pauseItems.addElement(texts[10]);
			if (optionsMenu != null) {
				pauseItems.addElement(texts[6]);
			}
			if (match.careerState == 0 && !Engine2.isDemo()) {
				pauseItems.addElement(texts[13]);
			}
			pauseItems.addElement(texts[3]);

			pauseItems.trimToSize();
			String[] items = new String[pauseItems.size()];
			pauseItems.copyInto(items);

			pauseMenu = new Menu(texts[9], items, 0);
			// Back from the quit confirmation then returns to this new pause menu.
			quitConfirmMenu.back = pauseMenu;

			setMenu(pauseMenu);

			// When this runs as a queued command, a closing transition is started with command 2
			// queued.
			if (transitionActive) {
				Engine2.startTransition(8, false);
				pendingCommand = 2;
			}
			return;
		}

		case 8:
			// Returns from the pause menu to the match and frees the menu images again.
			state = STATE_MATCH;
			clearCache();

			if (transitionActive) {
				Engine2.startTransition(8, false);
				pendingCommand = 2;
				return;
			}
			return;

		// Loads brand<N>.png and advances N only on success; a missing or unreadable page moves on
		// to the logo state. The first page comes straight from changeState, with no transition
		// running. Later pages arrive through a queued transition, so a closing transition with
		// command 2 follows them.
		case 9: {
			// load brand logo
			boolean fault = false;
			try {
				byte[] data = Engine2.loadResource("brand" + brandSequence + ".png");

				if (data != null) {
					brandImage = new SpriteImage(data);
				} else {
					fault = true;
				}

				++brandSequence;
			} catch (Exception ex) {
				fault = true;
			}

			if (fault) {
				changeState(STATE_LOGO);
			}

			if (brandSequence != 1) {
				onMenuCommand(3, 2, 1);
				return;
			}
			return;
		}

		// Commands 10 and 12 start a transition but leave the queued command as it is.
		case 10:
			transitionActive = true;
			Engine2.startTransition(8, true);
			return;

		case 12:
			transitionActive = true;
			Engine2.startTransition(8, false);
			return;

		// Frees the match. A demo build passes 4 (when quitting from the pause menu) or 3 to
		// Engine2.setMode and closes the transition. Otherwise the main menu is set and command 6
		// is queued; that command falls through to the main-menu tail.
		case 33: {
			forceRedraw();

			match.releaseWidgets();
			match.releaseText();

			match = null;

			int menuState = menu == pauseMenu ? 4 : 3;

			if (Engine2.isDemo()) {
				Engine2.setMode(menuState);
				onMenuCommand(3, 2, 1);
			} else {
				setMenu(mainMenu);
				onMenuCommand(3, 6, 1);
			}

			clearRepaint();
			return;
		}

		default:
			return;
		}

		// The shared tail for commands 4 and 6: show the main menu, then close the overlay through
		// a transition or clear the queue at once.
		setMenu(mainMenu);
		if (transitionActive && Engine2.overlayActive) {
			Engine2.startTransition(8, false);
			pendingCommand = 2;
			return;
		}
		onMenuCommand(2, -1, -1);
	}

	public final void paint(Graphics g) {

		/** used for transition animations **/
		if (forceRepaint && Engine.state != STATE_INTERRUPTED) {
			// Forced repaints show only the loading wheel, except on the interrupted screen.
			drawWheel(g, true);
			super.paint(g);
			return;
		}

		try {

			switch (Engine.state) {

			case STATE_LOGO: {
				// (120, 149) is the centre of the fixed 240 by 298 screen used for all drawing
				// here.
				logoBackground.draw(g, 120 - (logoBackground.width >> 1), 149 - (logoBackground.height >> 1));
				logo.draw(g, 5, 5);

				int itemHeight = Engine2.fontHeights[1];
				if (Engine2.isDemo()) {
					// The demo text sits four font lines above the bottom; with a 16 px font that
					// is y = 298 - 64 = 234.
					Engine2.drawText(2, g, texts[42], 120, 298 - (itemHeight << 2), Graphics.HCENTER | Graphics.TOP);
				}

				// The prompt shows for 4 frames out of every 8.
				if ((Engine.ticks & 4) != 0) {
					Engine2.drawText(2, g, texts[39], 120, 298 - (itemHeight << 1), Graphics.HCENTER | Graphics.TOP);
				}
				break;
			}

			case STATE_INTERRUPTED:
				fillScreen(g, 0);
				// Minus binds tighter than shift, so this is (298 - height) >> 1; a 20 px font
				// gives y = 139. The same reading applies to the brand image and the menu top.
				Engine2.drawText(2, g, texts[39], 120, 298 - Engine2.fontHeights[2] >> 1, Graphics.HCENTER | Graphics.TOP);
				break;

			case STATE_BRAND:
				fillScreen(g, 0xFFFFFF);
				if (brandImage != null) {
					brandImage.draw(g, 240 - brandImage.width >> 1, 298 - brandImage.height >> 1);
				}

				drawSoftKeys(g, 8);
				break;

			case 10:
				drawMenu(g);
				break;

			case 30:
				Engine2.paintGame(g);
				break;

			case Engine.STATE_MATCH:
				match.paint(g);

				// The soft keys are left out while the match reports it is loading.
				if (!EconomyScreen.loading) {
					drawSoftKeys(g, match.softKeyMask);
				}

				break;

			default:
				break;
			}
		} catch (Exception e) {
		}

		// The overlay is drawn after the state's content so that it covers it.
		if (transitionActive) {
			Engine2.paintOverlay(g);
		}

		super.paint(g);
	}

	public static void fillScreen(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, 240, 298);
	}

	public static void setCooldown(int chunk) {
		// After this, cooldownExpired returns false on the next five calls and true on the sixth,
		// as the counter goes 5, 4, 3, 2, 1, 0.
		cooldown = 6;
	}

	/**
	 * The counter only goes down through calls here, so the delay is counted in calls and not in
	 * time.
	 */
	public static boolean cooldownExpired() {
		if (cooldown > 0) {
			if (--cooldown < 0) {
				cooldown = 0;
			}
		}

		return cooldown == 0;
	}

	/**
	 * Three paths. An ms-multiLang value of "1" reads multi.dat (a count, then the display names,
	 * then the file names) into a language menu. Any other value is taken as a language file name.
	 * With no value, lang.dat is used. The last two paths go on to the sound prompt.
	 */
	private void loadLanguage() {
		/* load language according to app prop */
		String prop = getTrimmedAppProperty("ms-multiLang");

		if (prop != null) {
			if (prop.equals("1")) {
				try {
					byte[] data = Engine2.loadResource("multi.dat");
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

					int languages = in.readInt();
					String[] localiseItems = new String[languages];
					// menu texts first, then language files
					languageFiles = new String[languages];

					for (int i = 0; i < languageFiles.length; ++i) {
						localiseItems[i] = in.readUTF();
					}

					for (int i = 0; i < languageFiles.length; ++i) {
						languageFiles[i] = in.readUTF();
					}

					languageMenu = new Menu(null, localiseItems, 0);
					setMenu(languageMenu);

				} catch (Exception ignore) {
				}

				return;
			}
			selectLanguage(prop);
			setMenu(soundPromptMenu);
			return;
		}
		selectLanguage("lang.dat");
		setMenu(soundPromptMenu);
	}

	/**
	 * Order matters: the texts must be loaded before buildMenus, which reads them. The locale is
	 * then taken from the file name, so "fr.dat" would give "fr".
	 */
	private void selectLanguage(String languageFile) {
		forceRedraw();

		loadTexts("/" + languageFile);

		try {
			BaseCanvas.platformCommand(1, texts[0]);
		} catch (Exception ignore) {
		}

		if (BaseCanvas.fontsEnabled) {
			Engine2.loadFont(0);
			Engine2.loadFont(2);
		}

		Engine2.setMode(1);

		buildMenus();

		if (!languageFile.equals("lang.dat")) {
			// locale is taken from the first two letters of the file name
			resLocale = languageFile.substring(0, 2);
		} else {
			// no locale specified, just use default texts
			resLocale = null;
		}
	}

	/**
	 * Bits 1, 4 and 0x10 pick one icon for one side, and the first set bit wins; bits 2 and 8 pick
	 * the icon for the other side, where 2 wins. The first group goes at x and the second at 1,
	 * and softKeysSwapped reverses them. All positions are worked out from uiIcons[0]; with a 20
	 * px icon, x = 219.
	 */
	public static void drawSoftKeys(Graphics g, int masks) {
		int x = 240 - uiIcons[0].width - 1;
		int y = 298 - uiIcons[0].height - 1;

		if ((masks & 1) != 0) {
			uiIcons[1].draw(g, softKeysSwapped ? 1 : x, y);
		}
		else if ((masks & 4) != 0) {
			uiIcons[2].draw(g, softKeysSwapped ? 1 : x, y);
		}
		else if ((masks & 0x10) != 0) {
			uiIcons[7].draw(g, softKeysSwapped ? 1 : x, y);
		}

		if ((masks & 2) != 0) {
			uiIcons[0].draw(g, softKeysSwapped ? x : 1, y);
			return;
		}
		if ((masks & 8) != 0) {
			uiIcons[6].draw(g, softKeysSwapped ? x : 1, y);
		}
	}

	/**
	 * Does nothing unless a forced repaint is active or force is true. Loading loops call it every
	 * 10 items so that the wheel turns during long work. The three particles trail one another at
	 * 0, 25 and 50 degrees; fixedMul of the fixed-point radius is shifted right by 6 to give pixel
	 * offsets.
	 */
	public static void updateWheel(boolean force) {
		if (!forceRepaint && !force) {
			return;
		}

		wheelAngle += 10;
		wheelAngle %= 360;

		// position each of the balls
		particleOffsets[0] = Engine2.fixedMul(wheelRadius, Engine2.cos(wheelAngle)) >> SPRITE_PARTICLE_SHIFT;
		particleOffsets[1] = Engine2.fixedMul(wheelRadius, Engine2.sin(wheelAngle)) >> SPRITE_PARTICLE_SHIFT;

		particleOffsets[2] = Engine2.fixedMul(wheelRadius, Engine2.cos(wheelAngle + 25)) >> SPRITE_PARTICLE_SHIFT;
		particleOffsets[3] = Engine2.fixedMul(wheelRadius, Engine2.sin(wheelAngle + 25)) >> SPRITE_PARTICLE_SHIFT;

		particleOffsets[4] = Engine2.fixedMul(wheelRadius, Engine2.cos(wheelAngle + 50)) >> SPRITE_PARTICLE_SHIFT;
		particleOffsets[5] = Engine2.fixedMul(wheelRadius, Engine2.sin(wheelAngle + 50)) >> SPRITE_PARTICLE_SHIFT;

		repaintNow();
	}

	/**
	 * forceRedraw and clearRepaint are used in pairs around slow work. In between, paint shows
	 * only the wheel; clearRepaint also drops keys pressed during the load.
	 */
	public static void forceRedraw() {
		forceRepaint = true;
		repaintNow();
	}

	public static void clearRepaint() {
		forceRepaint = false;
		clearKeys();
		repaintNow();
	}

	public static void drawWheel(Graphics g, boolean fillBackground) {
		int colour = 0x3F6F7F;
		if (fillBackground) {
			fillScreen(g, colour);
		}

		// Each particle is centred using half the size of frame 0.
		int hOff = wheelParticles[0].width >> 1;
		int vOff = wheelParticles[0].height >> 1;

		for (int i = 0; i < wheelParticles.length; ++i) {
			wheelParticles[i].draw(g, 120 + particleOffsets[i << 1] - hOff, 149 + particleOffsets[(i << 1) + 1] - vOff);
		}

		wheelCentre.draw(g, 120 - (wheelCentre.width >> 1), 149 - (wheelCentre.height >> 1));
	}

	/**
	 * Builds the menus from texts and the ms-* app properties. upsellMenu is created before
	 * mainMenu and points at the old main menu, or at null on the first build, and is linked to
	 * the new one further down.
	 */
	private void buildMenus() {
		String[] yesno = new String[2];
		yesno[0] = texts[26];
		yesno[1] = texts[27];

		// An ms-upSell value of 1 adds a text page (texts[44] with the URL, or texts[45] when
		// there is none). A value of 2 needs ms-upSellUrl and leaves upsellMenu null, so choosing
		// the entry opens the URL directly.
		int upsellMode = 0;
		String upsell = getTrimmedAppProperty("ms-upSell");
		if (upsell != null) {
			upsellMode = Integer.valueOf(upsell).intValue();
		}

		if (upsellMode != 0) {
			upsell = getTrimmedAppProperty("ms-upSellUrl");
			if ((upsellMode == 2) && (upsell == null)) {
				upsellMode = 0;
			}
			else if (upsellMode == 1) {
				if (upsell != null) {
					upsell = formatText(44, new String[]{upsell});
				}
				else {
					upsell = texts[45];
				}

				upsellMenu = createMenu(texts[43], upsell, null, mainMenu);
			}
		}

		Vector mainItemList = new Vector();
		int upsellPosition = 0;

		if (Engine2.isDemo()) {
			// In demo builds the play entry shows texts[42]; handleInput still matches it, because
			// it compares against texts[4], which now refers to that same string.
			texts[4] = texts[42];

			demoMenu = createMenu(texts[42], texts[400], mainMenu, null);
		}

		buildOptionsMenu();
		// Main items come from texts[4] to texts[8], and texts[6] is skipped only when there is no
		// options menu.
		for (int i=4; i<=8; ++i) {
			if (optionsMenu == null && i == 6) {
				continue;
			}

			mainItemList.addElement(texts[i]);
		}

		// A demo entry at the top pushes the upsell entry to second place. Without a demo entry,
		// the upsell text is first, followed by texts[4] to texts[8].
		if (Engine2.isDemo()) {
			String s = (String) Engine2.getDemoItem(0);
			if (s != null) {
				mainItemList.insertElementAt(s, 0);
				++upsellPosition;
			}
		}

		if (upsellMode != 0) {
			mainItemList.insertElementAt(texts[43], upsellPosition);
		}

		String[] mainItems = new String[mainItemList.size()];
		for (int i=0; i<mainItems.length; ++i) {
			mainItems[i] = (String) mainItemList.elementAt(i);
		}

		mainMenu = new Menu(texts[3], mainItems, 0);

		// the upsell page returns to the menu just built
		if (upsellMenu != null) {
			upsellMenu.next = mainMenu;
		}

		playMenu = new Menu(texts[4], new String[]{texts[11],texts[12]}, 1);

		String[] SLOTs = new String[3];
		for (int i=0; i<SLOTs.length; ++i) {
			// Empty slots show texts[14]; saved slots show their stored label.
			if (slotLabels[i].equals("-")) {
				SLOTs[i] = texts[14];
			}
			else {
				SLOTs[i] = slotLabels[i];
			}
		}

		newGameMenu = new Menu(playMenu.items[0], SLOTs, 1);
		loadGameMenu = new Menu(playMenu.items[1], SLOTs, 1);

		// Both yes/no menus open with index 1 selected, because setMenu selects it for them.
		exitMenu = new Menu(texts[8], yesno, 1);
		quitConfirmMenu = createMenu(texts[25], texts[383], pauseMenu, null);
		soundPromptMenu = new Menu(texts[24], yesno, 0);
	}

	private static void buildOptionsMenu() {
		// The single item shows the current setting: texts[17] while sound is on and texts[18]
		// while it is off. Selecting it switches to the other.
		String[] items = new String[]{texts[soundOn ? 17 : 18]};

		optionsMenu = new Menu(texts[6], items, 1);
	}

	/**
	 * A null menu is ignored. For menus of a type other than 0, back is set to the menu being
	 * left, but only if back is still unset. Text pages (type 2) show up to 7 lines in font 0;
	 * other menus show up to 3 rows in font 2. With an 18 px font and 5 items, that is 3 rows and
	 * a menuHeight of 3 × 20 - 2 = 58.
	 */
	public final void setMenu(Menu newMenu) {
		if (newMenu == null) {
			return;
		}

		if (newMenu.type != 0) {
			if (newMenu.back == null) {
				newMenu.back = menu;
			}
		}

		menu = newMenu;

		if ((menu == exitMenu) || (menu == soundPromptMenu)) {
			/** assume yes==0 and no ==1 */
			menu.selection = 1;
		}

		if (newMenu.type == 2) {
			menuItemHeight = Engine2.fontHeights[0];
			menuItemCount = Math.min(menu.items.length, 7);
			menuHeight = menuItemCount * (Engine2.fontHeights[0]+2) - 2;

			Engine2.setBarSize(206, menuHeight+2);
		}
		else {
			menuItemHeight = Engine2.fontHeights[2];
			menuItemCount = Math.min(menu.items.length, 3);
			menuHeight = menuItemCount * (menuItemHeight+2) - 2;

			Engine2.setBarSize(192, menuItemHeight+1);
		}

		updateMenuWindow();

		// The first entry into the menu state loads the frame images, and the logo too except for
		// the sound and language menus.
		if (state != 10) {
			state = 10;

			if (menuFrame == null) {
				SpriteImage b = new SpriteImage(SPRITE_BACKDROP);

				backdrop = b;

				if (menu != soundPromptMenu && menu != languageMenu
						&& logo == null) {
					loadLogo();
				}

				menuFrame = new SpriteImage(SPRITE_FRAME).split(2);
			}
		}
	}

	private void clearCache() {
		backdrop = null;
		logo = null;
		menuFrame = null;
	}

	public final void drawMenu(Graphics g) {

		if (backdrop != null) {
			backdrop.draw(g, 120 - (backdrop.width >> 1), 149 - (backdrop.height >> 1));

			if (logo != null) {
				logo.draw(g, 240 - logo.width - 2, 2);
			}
		} else {
			fillScreen(g, 0x3F6F7F);
		}

		// Content is centred vertically: the title bar, the up arrow, the rows, then the down
		// arrow, each followed by a 2 px gap.
		int y = 298 - menuHeight >> 1;
		if (menu.type != 2 && menu.title != null) {
			int w = Engine2.barWidth;
			Engine2.drawBar(g, 120 - (w >> 1), y);
			Engine2.drawText(2, g, menu.title, 120, y, Graphics.HCENTER | Graphics.TOP);

			y += menuItemHeight + 2;
		}

		// draw up arrow
		if ((menu.selection > 0) || (menu.items.length > 1) && menu.type != 2) {
			uiIcons[upArrowTimer > 0 ? 5 : 3].draw(g, 240 - uiIcons[3].width >> 1, y);
		}

		y += uiIcons[3].height+2;

		/// draw menu

		if (menu.type == 2) {
			Engine2.drawBar(g, 120 - (Engine2.barWidth >> 1), y);
		}

		for (int menuIndex=menuStartIndex; menuIndex<menuEndIndex; ++menuIndex) {
			if (menu.type != 2) {
				boolean flash = true;
				// The upsell entry is hidden for 5 of every 10 frames. The language menu is
				// excluded because texts is not loaded yet when that menu is shown.
				if (menu != languageMenu && menu.items[menuIndex].equals(texts[43])) {
					if (ticks%10 < 5) {
						flash = false;
					}
				}

				if (menuIndex == menu.selection) {
					Engine2.setColor(g, 0x9DFF);

					g.fillRoundRect(120 - (Engine2.barWidth >> 1), y,
					192, menuItemHeight+1, 5, 5);
				}
				else {
					Engine2.drawBar(g, 120 - (Engine2.barWidth >> 1), y);
				}

				if (flash) {
					Engine2.drawText(2, g, menu.items[menuIndex], 120, y, Graphics.HCENTER | Graphics.TOP);
				}
			}

			else {

				Engine2.drawText(0, g, menu.items[menuIndex], 120, y, Graphics.HCENTER | Graphics.TOP);
			}

			y += menuItemHeight+2;
		}

		// draw down arrow
		int itemCount = menu.items.length;
		if (menu.type == 2) {
			itemCount -= 6;
		}

		if ((menu.selection < itemCount-1) || (menu.items.length > 1) && menu.type != 2) {
			uiIcons[downArrowTimer > 0 ? 4 : 2].draw(g, 240 - uiIcons[2].width >> 1, y);
		}

		// apply soft-keys

		int masks = 0;
		// Bit 1 marks a back action, set when back exists or on the pause menu. Bit 2 marks a
		// select action.
		if ((menu.back != null) ||
				(menu == pauseMenu)) {
			masks = 1;
		}

		if ((menu.next != null) || menu.type != 2 || menu == confirmNewMenu || menu == quitConfirmMenu || menu == demoMenu
				|| Engine2.isDemo() && menu == (Menu) Engine2.getDemoItem(1) && menu.actionable) {
			masks |= 2;
		}

		drawSoftKeys(g, masks);
	}

	/**
	 * Handles at most one key per frame, because wasKeyPressed clears every pending bit. Bit 1
	 * moves up, 2 moves down, 16 or 64 selects, and 128 goes back. The do-while(false) lets the
	 * upsell URL path leave early with break.
	 */
	public final void handleInput() {

		boolean selectionMoved = false;
		do {
			if (wasKeyPressed(1)) {
				--menu.selection;

				if (menu.selection < 0) {
					/** loop around for normal menus */
					if (menu.type == 2) {
						menu.selection = 0;
					}
					else {
						menu.selection = menu.items.length-1;
						selectionMoved = true;
					}
				}
				else {
					selectionMoved = true;
				}
				upArrowTimer = 3;
			}

			else if (wasKeyPressed(2)) {
				int itemCount = menu.items.length;
				// With 10 lines, the selection stops at 3; a page of 7 lines or fewer stays at 0.
				if (menu.type == 2) {
					itemCount -= 6;
					++menu.selection;

					if (menu.selection >= itemCount) {
						// A page of seven lines or fewer does not scroll.
						menu.selection = Math.max(0, itemCount-1);
					}
					else {
						selectionMoved = true;
					}
				}
				else {
					++menu.selection;
					if (menu.selection >= itemCount) {
						menu.selection = 0;
					}
					selectionMoved = true;
				}

				downArrowTimer = 3;
			}
			else if (wasKeyPressed(16) || wasKeyPressed(64)) {

				// A next link takes priority over any item-specific handling.
				if (menu.next != null) {
					menu.next.selection = 0;
					setMenu(menu.next);
				} else {
					Menu current = menu;
					String selection = current.items[current.selection];

					// The == comparisons only work because menu items are the same String objects
					// as the texts entries they came from.
					if (current == mainMenu) {

						if (selection == texts[4]) {
							if (Engine2.isDemo()) {
								setMenu(demoMenu);
							}
							else {
								setMenu(playMenu);
							}
						}
						else if (selection == texts[6]) {
							setMenu(optionsMenu);
						}
						else if (selection == texts[5]) {
							setMenu(createMenu(
									texts[5],
									formatText(22,
											new String[]{BaseCanvas.getControlsText()}),
											current, null));
						}
						else if (selection == texts[7]) {
							String ver = getTrimmedAppProperty("MIDlet-Version");
							if (ver == null) {
								ver = "?";
							}

							setMenu(createMenu(
									texts[19],
									formatText(20,
											new String[]{texts[2], ver,
												texts[21]}), current, null));
						}
						else if (selection == texts[8]) {
							setMenu(exitMenu);
						}

						// This is not part of the else-if chain, so it is checked after it. With
						// no upsell page, the URL is handed to platformCommand(0) and the loop is
						// ended.
						if (selection == texts[43]) {
							if (upsellMenu == null) {
								String url = getTrimmedAppProperty("ms-upSellUrl");
								if (url != null) {
									try {
										BaseCanvas.platformCommand(0, url);
									} catch (Exception ignore) {

									}
									running = false;
									break;
								}
							} else {
								setMenu(upsellMenu);
							}
						}

						if (Engine2.isDemo() && selection == (String) Engine2.getDemoItem(0)) {
							setMenu((Menu) Engine2.getDemoItem(1));
						}
					} else if (current == pauseMenu) {

						if (selection == texts[6]) {
							setMenu(optionsMenu);
						}
						else if (selection == texts[10]) {
							onMenuCommand(3, 8, -1);
						}

						else if (selection == texts[13]) {
							// The career is saved to record slot + 2 first. Only on success does
							// the slot get its " - " label, after which the settings record is
							// rewritten with the new labels.
							forceRedraw();
							// A failed save leaves the slot and its label as they were.
							if (saveGame(1+match.slot, match)) {
								slotLabels[match.slot] = EconomyScreen.abbreviate(match.playerName)+" - "+match.getShortLabel(match.activeTeam);
								loadGameMenu.items[match.slot] = slotLabels[match.slot];

								saveGame(0, match);
							}
							clearRepaint();
						}

						else if (selection == texts[3]) {
							setMenu(quitConfirmMenu);
						}
					} else if (current == quitConfirmMenu) {

						// Any select on the quit page plays sound 0 and queues command 33 to leave
						// the match.
						BaseCanvas.playSound(3, 0);

						onMenuCommand(3, 33, -1);
					} else if (current == playMenu) {

						if (selection == texts[11]) {
							setMenu(newGameMenu);
						}
						else if (selection == texts[12]) {
							setMenu(loadGameMenu);
						}
					} else if (current == confirmNewMenu) {
						// Overwriting is confirmed, so a fresh career starts in the slot that was
						// chosen in the new-game list.
						onMenuCommand(3, 5, 0);
						playMenu.selection = 0;
					}

					else if (current == newGameMenu) {
						// a used slot asks before it is overwritten
						if (current.items[current.selection].indexOf('-') != -1) {
							confirmNewMenu = createMenu(current.items[current.selection], texts[16], current, null);
							setMenu(confirmNewMenu);
						}

						else {
							onMenuCommand(3, 5, 0);
							playMenu.selection = 0;
						}
					} else if (current == newGameMenu || current == loadGameMenu) {
						// Choosing an empty slot in the load list shows a text page (texts[14] and
						// texts[15]) instead of loading.
						if (current.items[current.selection].indexOf('-') == -1) {
							setMenu(createMenu(texts[14], texts[15], current, null));
						} else {
							onMenuCommand(3, 5, 1);
							playMenu.selection = 0;
						}
					} else if (current == optionsMenu) {
						if (selection == texts[17]) {
							soundOn = false;
							current.setLabel(texts[18]);

							BaseCanvas.soundControl(1);
						} else if (selection == texts[18]) {
							soundOn = true;
							current.setLabel(texts[17]);
							// ensure music is restored
							if (match == null) {
								BaseCanvas.playSound(3, 0);
							} else {
								BaseCanvas.playSound(3, 1);
							}
						}
					} else if (current == exitMenu) {
						if (selection == texts[26]) {
							running = false;
						} else if (selection == texts[27]) {
							setMenu(mainMenu);
						}
					} else if (current == soundPromptMenu) {
						// Stores the answer, rebuilds the options label, writes the settings
						// record, then moves to STATE_BRAND behind a transition (command 0).
						if (selection == texts[26]) {
							soundOn = true;
						} else if (selection == texts[27]) {
							soundOn = false;
						}

						buildOptionsMenu();
						saveGame(0, null);

						onMenuCommand(0, STATE_BRAND, -1);
					}

					else if (current == languageMenu) {

						// The chosen index selects the file from the list read out of multi.dat.
						selectLanguage(languageFiles[languageMenu.selection]);

						languageFiles = null;
						languageMenu = null;

						setMenu(soundPromptMenu);
						clearRepaint();
					}
					if (Engine2.isDemo()) {
						if (current == demoMenu) {
							onMenuCommand(3, 5, 0);
						}
						else if (current == (Menu) Engine2.getDemoItem(1) &&
								menu.actionable) {
							Engine2.onDemoSelect();
						}

					}
				}
			}
			else if (wasKeyPressed(128)) {
				// Back resets the selection of the menu being left. On the pause menu, which has
				// no back, it resumes the match instead.
				if (menu.back != null) {
					menu.selection = 0;
					setMenu(menu.back);
				} else if (menu == pauseMenu) {
					onMenuCommand(3, 8, -1);
				}
			}
		} while(false);

		// The visible window only needs recomputing when the selection changed.
		if (selectionMoved) {
			updateMenuWindow();
		}

		if (upArrowTimer > 0) {
			--upArrowTimer;
		}

		if (downArrowTimer > 0) {
			--downArrowTimer;
		}
	}

	/**
	 * Text pages show up to 7 lines starting at the selection. Other menus centre the selection
	 * and clamp the window at both ends. With 5 items, 3 rows and selection 4: start = 3 and end =
	 * 6, which is clamped to 5, so start becomes 2 and items 2 to 4 are shown.
	 */
	private static void updateMenuWindow() {
		if (menu.type == 2) {

			menuStartIndex = menu.selection;
			menuEndIndex = Math.min(7+menuStartIndex, menu.items.length);
		}
		else {
			int sx = Math.max(0, menu.selection - (menuItemCount >> 1));

			menuStartIndex = sx;
			menuEndIndex = menuStartIndex+menuItemCount;

			if (menuEndIndex >= menu.items.length) {
				menuEndIndex = menu.items.length;
				menuStartIndex = Math.max(0, menuEndIndex - menuItemCount);
			}
		}

	}

	/**
	 * Builds a text page wrapped to 192 px. Back goes to parent, and select goes to nextMenu when it
	 * is set.
	 */
	public static Menu createMenu(String title, String body, Menu parent, Menu nextMenu) {
		String[] items = wrapText(body, 192, 0);

		Menu m = new Menu(title, items, 2);
		m.back = parent;
		m.next = nextMenu;

		return m;
	}

	public final void commandAction(Command cmd, Displayable displayable) {
	}

	/**
	 * Record slot + 1 holds the data: slot 0 is the settings record, and slots 1 and up are
	 * careers. Nothing is read unless the store has more than slot records. Fields must be read in
	 * exactly the order saveGame writes them. A failure part way through leaves the fields read so
	 * far in place and only closes the store.
	 */
	private static void loadGame(int slot, EconomyScreen p) {
		String dbName = "LMA2008";

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(dbName, true );

			if ( rs.getNumRecords() > slot ) {
				byte []data = rs.getRecord(slot+1);

				final ByteArrayInputStream bais = new ByteArrayInputStream(data);
				final DataInputStream in = new DataInputStream(bais);

				if (slot == 0) {
					playCount = in.readInt();
					optionOn = in.readBoolean();

					for (int i = 0; i < slotLabels.length; ++i) {
						slotLabels[i] = in.readUTF();
					}
				}
				else if (slot >= 1) {
					p.calendar = Calendar.getInstance();
					p.calendar.setTime(new Date(in.readLong()));
					p.playerName = in.readUTF();
					p.activeTeam = in.readInt();
					p.season = in.readByte();

					p.budget = in.readInt();
					p.careerDay = in.readInt();
					p.startDay = in.readInt();

					p.boardTargets = in.readByte();
					p.titlesWon = in.readShort();
					p.cupsWon = in.readShort();

					p.shieldsWon = in.readShort();
					p.ownRating = in.readShort();

					p.designatedPlayers = new byte[6];
					for (int i=0; i<p.designatedPlayers.length; ++i) {
						p.designatedPlayers[i] = in.readByte();
					}

					p.cardFlags = new int[23];
					for (int i=0; i<p.cardFlags.length; ++i) {
						p.cardFlags[i] = in.readInt();
					}

					p.ownTactic = in.readInt();

					p.messages = new int[20+60];
					for (int i=0; i<p.messages.length; ++i) {
						p.messages[i] = in.readInt();
					}

					p.messageArgs = new String[20+60];
					for (int i=0; i<p.messageArgs.length; ++i) {
						if (in.readBoolean()) {
							p.messageArgs[i] = in.readUTF();
						}
					}

					p.unreadMask = in.readInt();

					p.monthlyWages = in.readShort();
					p.monthlyTransferIncome = in.readShort();
					p.monthlyTransfers = in.readShort();
					p.monthlyGate = in.readShort();
					p.transferCounts = in.readByte();
					p.leaguePosition = in.readByte();

					// The table length is read as an unsigned byte, from 0 to 255.
					p.leagueTable = new byte[(in.readByte()&0xff)];
					for (int i=0; i<p.leagueTable.length; ++i) {
						p.leagueTable[i] = in.readByte();
					}

					p.lastFixture = in.readShort();
					p.nextFixture = in.readShort();
					p.fixtures = new short[in.readShort()];
					for (int i=0; i<p.fixtures.length; ++i) {
						if (i % 10 == 0) {
							Engine.updateWheel(false);
						}
						p.fixtures[i] = in.readShort();
					}

					// eventData is sized by EconomyScreen. Every fifth entry that is not -1 is
					// followed by a text, stored at index i / 5; for example, entry 10 fills
					// eventTexts[2].
					for (int i=0; i<p.eventData.length; ++i) {
						p.eventData[i] = in.readInt();
						if (i % 5 == 0 && p.eventData[i] != -1) {
							p.eventTexts[i/5] = in.readUTF();
						}
					}

					p.wages = new short[23];
					for (int i=0; i<p.wages.length; ++i) {
						p.wages[i] = in.readShort();
					}

					p.transferStates = new short[23*4];
					for (int i=0; i<p.transferStates.length; ++i) {
						p.transferStates[i] = in.readShort();
					}

					// The entry count is one byte.
					int vars = in.read();

					p.playerOverrides = new Hashtable(vars);

					for (int i=0; i<vars; ++i) {
						if (i % 10 == 0) {
							Engine.updateWheel(false);
						}

						// the last letter of the key gives the value type
						String key = in.readUTF();
						// Keys ending in F or L carry a string and keys ending in S carry 12
						// bytes; any other ending carries no value.
						switch (key.charAt(key.length()-1)) {

						case 'F':
						case 'L': {
							String value = in.readUTF();
							p.playerOverrides.put(key, value);
						}
						break;

						case 'S': {
							byte[] set = new byte[12];
							for (int j=0; j<set.length; ++j) {
								set[j] = in.readByte();
							}

							p.playerOverrides.put(key, set);
						}
						break;

						default:
							break;
						}
					}
				}

				in.close();
				bais.close();
			}

			rs.closeRecordStore();
		}
		catch (Exception ex) {
			// A failed read still closes the store.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the same layout that loadGame reads. Returns false on any failure, after trying to
	 * close the store.
	 */
	public static boolean saveGame(int slot, EconomyScreen p) {
		String dbName = "LMA2008";

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(dbName, true );

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			if (slot == 0) {
				out.writeInt(playCount);
				out.writeBoolean(optionOn);

				for (int i = 0; i < slotLabels.length; ++i) {
					out.writeUTF(slotLabels[i]);
				}
			}
			else if (slot >= 1) {
				out.writeLong(p.calendar.getTime().getTime());
				out.writeUTF(p.playerName);
				out.writeInt(p.activeTeam);
				out.writeByte(p.season);

				out.writeInt(p.budget);
				out.writeInt(p.careerDay);
				out.writeInt(p.startDay);

				out.writeByte(p.boardTargets);
				out.writeShort(p.titlesWon);
				out.writeShort(p.cupsWon);
				out.writeShort(p.shieldsWon);
				out.writeShort(p.ownRating);

				for (int i=0; i<p.designatedPlayers.length; ++i) {
					out.writeByte(p.designatedPlayers[i]);
				}

				for (int i=0; i<p.cardFlags.length; ++i) {
					out.writeInt(p.cardFlags[i]);
				}

				out.writeInt(p.ownTactic);

				for (int i=0; i<p.messages.length; ++i) {
					out.writeInt(p.messages[i]);
				}

				for (int i=0; i<p.messageArgs.length; ++i) {
					if (p.messageArgs[i] != null) {
						out.writeBoolean(true);
						out.writeUTF(p.messageArgs[i]);
					}
					else {
						out.writeBoolean(false);
					}
				}

				out.writeInt(p.unreadMask);

				out.writeShort(p.monthlyWages);
				out.writeShort(p.monthlyTransferIncome);
				out.writeShort(p.monthlyTransfers);
				out.writeShort(p.monthlyGate);
				out.writeByte(p.transferCounts);
				out.writeByte(p.leaguePosition);
				out.writeByte(p.leagueTable.length);
				for (int i=0; i<p.leagueTable.length; ++i) {
					out.writeByte(p.leagueTable[i]);
				}

				out.writeShort(p.lastFixture);
				out.writeShort(p.nextFixture);
				out.writeShort(p.fixtures.length);
				for (int i=0; i<p.fixtures.length; ++i) {
					out.writeShort(p.fixtures[i]);
				}
				for (int i=0; i<p.eventData.length; ++i) {
					out.writeInt(p.eventData[i]);
					if (i % 5 == 0 && p.eventData[i] != -1) {
						out.writeUTF(p.eventTexts[i/5]);
					}
				}

				for (int i=0; i<p.wages.length; ++i) {
					out.writeShort(p.wages[i]);
				}

				for (int i=0; i<p.transferStates.length; ++i) {
					out.writeShort(p.transferStates[i]);
				}

				// The count is written as one byte, so only up to 255 entries read back correctly.
				int vars = p.playerOverrides.size();
				out.write(vars);
				Enumeration keys = p.playerOverrides.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();

					out.writeUTF(key);

					switch (key.charAt(key.length()-1)) {

					case 'F':
					case 'L':
						out.writeUTF((String) p.playerOverrides.get(key));
						break;

					case 'S':
						// An S entry has to hold exactly 12 bytes to match the fixed-size read in
						// loadGame.
						byte[] set = (byte[]) p.playerOverrides.get(key);
						for (int j=0; j<set.length; ++j) {
							out.writeByte(set[j]);
						}
						break;

					default:
						break;
					}
				}
			}

			byte[] data = baos.toByteArray();

			out.close();
			baos.close();

			// A slot with no record is appended, after empty records for the slots before it, so that
			// its id is slot+1.
			while (rs.getNumRecords() < slot) {
				rs.addRecord(null, 0, 0);
			}
			if ( rs.getNumRecords() <= slot ) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(slot+1, data, 0, data.length);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			// A failed write still closes the store.
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
			}
			return false;
		}

		return true;
	}

	/**
	 * The file holds an int count followed by that many UTF strings. A read error leaves the
	 * strings read so far, with the rest null.
	 */
	private static void loadTexts(String filePath) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(instance.getClass().getResourceAsStream(filePath));

			texts = new String[in.readInt()];

			for (int i = 0; i < texts.length; ++i) {
				if (i % 10 == 0) {
					Engine.updateWheel(false);
				}

				texts[i] = in.readUTF();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public static String getText(int i) {
		// A negative index is not caught by this check.
		if (i < texts.length) {
			return texts[i];
		} else {
			return "No text: " + i;
		}
	}

	/**
	 * Each parameter replaces the next "%U" in turn, so "a %U b %U" with {x, y} gives "a x b y".
	 * Parameters with no placeholder left change nothing.
	 */
	public static String formatText(int textIndex, String[] params) {
		String p = new String(getText(textIndex));

		String placeholder = "%U";
		if (params.length == 1) {
			p = replacePlaceholder(p, placeholder, params[0]);
		} else {
			for (int i = 0; i < params.length; ++i) {
				p = replacePlaceholder(p, placeholder, params[i]);
			}
		}

		return p;
	}

	/**
	 * Only the first occurrence of the token is replaced.
	 */
	private static String replacePlaceholder(String original, String token,
			String replacement) {
		String result = null;

		int offset = 0;
		if ((offset = original.indexOf(token)) != -1) {
			String headStr = original.substring(0, offset);
			String tailStr = original.substring(offset + token.length());

			result = headStr + replacement + tailStr;
		} else {
			result = original;
		}

		return result;
	}

	/**
	 * Greedy wrapping measured with font 0. The line is extended one break at a time until it is
	 * too wide, then drops back to the previous break. A first word that is too wide on its own is
	 * cut at the longest prefix that fits. A newline always ends a line and is skipped. Each line
	 * is trimmed.
	 */
	public static String[] wrapText(String body, int width, int alignment) {
		Vector lines = new Vector();
		int lineStart = 0;

		int lineFeed = 0;
		String currentLine = null;

		int end;
		int length = body.length();

		do {
			int previousEnd = 0;
			String previousLine;

			end = lineStart;
			lineFeed = body.indexOf('\n', end);
			do {
				previousLine = currentLine;
				previousEnd = end;
				end = nextBreak(body, end);

				/* a line feed ends the line early */
				if (lineFeed > -1 && lineFeed < end) {
					end = lineFeed;
				}

				currentLine = body.substring(lineStart, end).trim();
				if (Engine2.textWidth(0, currentLine) > width) {
					// previousEnd equal to lineStart means the line so far holds only its first
					// word.
					if (previousEnd == lineStart) {
						/* a single word is too long, cut it where it fits */
						for (int c = currentLine.length() - 1; c > 0; --c) {
							String subLine = currentLine.substring(0, c);
							int lineWidth = Engine2.textWidth(0, subLine);
							if (lineWidth <= width) {
								end = previousEnd + c;
								currentLine = subLine;
								break;
							}
						}
					} else {
						end = previousEnd;
						currentLine = previousLine;
					}
				} else if (end == lineFeed) {
					/* skip the line feed itself */
					end += 1;
				} else if (end < length) {
					// The line still fits and there is text left, so the next word is tried.
					continue;
				}

				break;
			} while (true);

			lines.addElement(currentLine);
			lineStart = end;
		} while (lineStart < length);

		String[] itemArray = new String[lines.size()];
		lines.copyInto(itemArray);
		return itemArray;
	}

	/**
	 * Returns the index just past the next space, or the first CJK character after offset, because
	 * each CJK character is its own break point, or the end of the text. For "ab cd" from offset
	 * 0, the space at 2 gives 3.
	 */
	private static int nextBreak(final String text, int offset) {
		if (isCjkChar(text.charAt(offset))) {
			return offset + 1;
		}

		int end;

		// A space at index 0 is skipped so that the first break is not empty.
		for (; (end = text.indexOf(' ', offset)) == 0; ++offset)
			;

		if (end == -1) {
			end = text.length();
		} else {
			++end;
		}

		for (int i = offset + 1; i < end; ++i) {
			if (isCjkChar(text.charAt(i))) {
				return i;
			}
		}

		return end;
	}

	/**
	 * These ranges cover CJK radicals up to just before Hangul syllables, CJK compatibility
	 * ideographs, and the halfwidth and fullwidth forms.
	 */
	private static boolean isCjkChar(int c) {
		if ((c >= 0x2E80) && c < 0xac00) {
			return true;
		} else if ((c >= 0xf900) && (c < 0xfb00)) {
			return true;
		} else if ((c >= 0xff00) && (c < 0xffe0)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns null when the property is not set, and otherwise the value without surrounding
	 * whitespace.
	 */
	public static String getTrimmedAppProperty(String key) {
		String value = midlet.getAppProperty(key);

		if (value != null) {
			value = value.trim();
		}

		return value;
	}

	/**
	 * The result lies in -(bound-1) to bound-1; bound must not be 0.
	 */
	public static int randomInt(int bound) {
		return random.nextInt() % bound;
	}

	/**
	 * The result lies in 0 to bound-1.
	 */
	public static int randomIndex(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Shows whether a key is down now; reading it consumes nothing.
	 */
	public static boolean isKeyHeld(int key) {

		if ((keysHeld & key) != 0) {
			return true;
		}

		return false;
	}

	public static boolean wasKeyPressed(int key) {

		if ((keysPressed & key) != 0) {
			// clears every pending key, not only this one
			keysPressed = 0;

			return true;
		}

		return false;

	}

	/**
	 * Consumes a press of any key, the same way wasKeyPressed does for one key.
	 */
	private static boolean consumeAnyKey() {

		if (keysPressed != 0) {
			keysPressed = 0;
			return true;
		}

		return false;
	}

	/**
	 * keysHeld is left alone, so keys still held down stay held.
	 */
	public static void clearKeys() {
		keyHit = 0;
		keysPressed = 0;
	}

	/**
	 * Synchronized with keyReleased so the mask updates do not interleave. A code that maps to no
	 * bits still sets keyHit.
	 */
	public synchronized final void keyPressed(final int code) {

		try {
			final int mask = keyToMask(code);

			keysHeld |= mask;
			keysPressed |= mask;

			keyHit = code;

		} catch (Exception ex) {
		}
	}

	public synchronized final void keyReleased(final int code) {

		try {

			final int mask = keyToMask(code);

			keysHeld &= ~mask;

		} catch (Exception ex) {
		}
	}

	/**
	 * serviceRepaints waits until the pending paint is done, so callers on the loop thread have
	 * their frame drawn before they go on.
	 */
	public static void repaintNow() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public static void stopRunning() {
		running = false;
	}

	/**
	 * Moves each colour channel a fraction current/steps of the way from src to tgt. For example,
	 * from 0x000000 to 0xFF0000 at step 1 of 4, red = 255 × 1 / 4 = 63, which gives 0x3F0000.
	 */
	public static int blendColor(int src, int tgt, int current, int steps) {
		if (current == 0) {
			return src;
		} else if (current >= steps) {
			return tgt;
		}

		int r, g, b;

		r = src >> 16 & 255;
		g = src >> 8 & 255;
		b = src & 255;

		return (((tgt >> 16 & 255) - r) * current / steps + r << 16)
				| (((tgt >> 8 & 255) - g) * current / steps + g << 8)
				| (((tgt & 255) - b) * current / steps + b);
	}
}
