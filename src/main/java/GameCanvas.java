/*
 * Runs a MIDP game shell as one full-screen canvas. Its worker thread steps a numbered screen
 * state machine at about 9 frames per second and paints each frame into a 240×400 back buffer.
 * run() samples keys and touch, updates the current screen (menus, rules, settings, stats,
 * language and sound prompts, character and match setup) or hands control to a TourScreen or
 * TennisMatch, then repaints. paint() dispatches on the same state. Screens share loadStep,
 * hitRects, touchFlags, optionItems and selectedItem: a screen's first frame sees loadStep -1 and
 * loads, and leaving resets it. Startup goes from language choice (16) to sound prompt and logo
 * (13), splash (0), then main menu (1).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Central game controller and MIDP canvas that owns the main-loop state machine.
 * It wires together menu screens, match scene, assets, touch/key input, persistence, and background music.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Thread that executes run(); startGame makes a new one on each call and stopGame only drops
	 * the reference.
	 */
	private Thread gameThread;

	/**
	 * Created when the menus hand off to state 10; discarded when its update() returns false.
	 */
	private TourScreen tourScreen;

	/**
	 * Created in state 9 for the vs-CPU path and run by state 6 until its update() returns false.
	 */
	private TennisMatch quickMatch;

	/**
	 * Font shared by every screen; callers choose a page with setPage before each drawString, and
	 * drawMenuList uses page 0 for the selected row and page 1 for the others.
	 */
	public static BitmapFont whiteFont;
	/**
	 * Set by the yes/no soft keys of state 13 and toggled from the settings screen.
	 */
	public static boolean soundOn = false;

	/**
	 * Read nowhere in this class except the settings toggle, which also gives a 100 ms vibration
	 * when turning it on.
	 */
	public static boolean vibrateOn = true;
	/**
	 * Two arrow flags: index 0 for the previous arrow, 1 for the next arrow. -1 means idle; a
	 * touch on the arrow sets 0, which makes blinkToggle blink that arrow until tapCount reaches 4
	 * and the update code sets it back to -1.
	 */
	static byte[] touchFlags;

	public static String appName;
	/**
	 * Pairs of display name and strings resource. State 16 lists column 0 and copies column 1 of
	 * the chosen row into stringsPath.
	 */
	private String[][] languageOptions = {
			{"English", "/strings_ID_EN.bin"},
			{"Francais", "/strings_ID_FR.bin"},
			{"Deutsche", "/strings_ID_GE.bin"},
			{"Italiano", "/strings_ID_IT.bin"},
			{"Espanol", "/strings_ID_SP.bin"}
	};
	public static String stringsPath = "/strings.bin";
	/**
	 * Current screen: 0 splash, 1 main menu, 2 rules, 3 settings, 4 about, 5 exit, 6 quick match,
	 * 7 tournament entry, 8 character select, 9 match settings, 10 tournament, 12 stats, 13 logo
	 * and sound prompt, 14 resource check, 15 resume menu, 16 language. It stays -1 until run()
	 * starts.
	 */
	private int screenState = -1;
	/**
	 * -1 means the current screen has not loaded its resources. Each loader raises it to 0, paint
	 * and the draw helpers skip screen content while it is -1, and every screen exit sets it back
	 * to -1 so the next screen loads on its first frame.
	 */
	public static int loadStep = -1;

	/**
	 * playerSide is -1 for the vs-CPU entry and 0 for the tournament entry; state 9 picks a quick
	 * match or a tournament from it. playerChoice holds the character index and difficultyChoice
	 * the difficulty, both fixed when leaving states 8 and 9.
	 */
	private byte playerSide, playerChoice, difficultyChoice;

	/**
	 * Set by hideNotify and cleared by showNotify; while set, run() does no screen updates and
	 * paint() draws nothing.
	 */
	private boolean hidden;

	public static MusicPlayer musicPlayer;
	/**
	 * Tested at the top of each loop pass, so stopGame ends run() only after the current frame,
	 * including its sleep.
	 */
	private static boolean stopped = false;
	/**
	 * Time at which the last frame's sleep ended; run() measures the next frame's work from it.
	 */
	private static long lastFrameTime = System.currentTimeMillis();

	/**
	 * Held mask of the previous frame, kept for the edge detection in run().
	 */
	private static int prevKeys;

	/**
	 * Virtual key bits currently held. Key callbacks set and clear bits here, and run() reads the
	 * field once per frame.
	 */
	private static int heldKeys;

	/**
	 * Bits that went from up to down between the previous frame and this one; rebuilt at the start
	 * of every frame.
	 */
	private static int pressedKeys;

	/**
	 * Scratch result of mapKeyCode, kept in a field between calls.
	 */
	private static int keyMask;

	/**
	 * Off-screen image that paint() draws everything into before copying it to the screen in one
	 * drawImage.
	 */
	private Image backBuffer;
	private Graphics backGraphics;

	private String[] languageNames;

	/**
	 * Logo animation frames shown so far; state 13 moves on to the splash once it reaches 32.
	 */
	private byte logoFrames;

	private static String soundPrompt, yesLabel, noLabel;

	/**
	 * True from loadLogo until the yes or no soft key is touched; while true the logo does not
	 * animate.
	 */
	private boolean soundPromptActive;

	private SpriteSheet logoSprite;

	/**
	 * Touch rectangles packed as x, y, width, height in groups of four. Each loader rebuilds the
	 * array, and the meaning of each group differs per screen (arrows, left soft key, right soft
	 * key).
	 */
	static int[] hitRects;

	/**
	 * Screens 2, 3 and 12 draw only while this is set and clear it after drawing; their update
	 * code sets it again every frame.
	 */
	public static boolean needsRedraw = true;

	/**
	 * Frame counter used by the splash blink (modulo 12) and counted on the logo screen.
	 */
	private int frameCount = 0;

	private boolean blinkOn = false;

	private String splashText;

	private static String footerText;

	/**
	 * Full list for the current menu-like screen; each loader replaces it.
	 */
	private static String[] optionItems;
	/**
	 * Five-row window onto optionItems shown by the main menu; updateSettings and updateResumeMenu
	 * also use its length as their row count.
	 */
	private static String[] visibleItems;

	private String titleText, tournamentLabel, vsCpuLabel, statsLabel, optionsLabel, rulesLabel, aboutLabel, exitLabel, startLabel;

	/**
	 * Row of the highlight inside visibleItems; differs from selectedItem once the window has
	 * scrolled.
	 */
	private int selectedIndex;

	private Image splashImage, titleImage;

	/**
	 * Translucent white strip tiled down the screen over the splash image behind every menu
	 * screen.
	 */
	static Image stripeImage;

	private SpriteSheet menuSprite;

	static SpriteSheet softkeySprite;

	/**
	 * Menu row geometry set in loadMenu and shared by drawMenuList and the row touch tests.
	 */
	static int stripeHeight, itemWidth, itemHeight, itemSpacing;

	/**
	 * True when save slot 19 does not hold -1; then the tournament entry opens the resume menu
	 * (15) instead of state 7.
	 */
	private boolean resumeAvailable;

	/**
	 * Shared cursor for every list screen; each loader resets it, and it is static so the static
	 * draw helpers can read it.
	 */
	private static byte selectedItem;

	private int[] tabOffsets;
	private int[] statRect;

	private String[] ruleTitles;
	private String[] ruleTexts;

	private String statLabelA, statLabelB, statLabelC, statLabelD, statLabelE;

	private Image dpadImage;

	private int dpadX, dpadY;

	private int rulePage, textX, textY;

	private int[] statRowY;

	private BitmapFont smallFont;

	private String careerLabel, achievementsLabel;

	private int statsPage;

	private SaveStore saveData;

	private SpriteSheet playerSelSprite;

	private String[][] statsTable;

	private String[] settingItems;

	private String soundLabel, vibrateLabel, soundOnLabel, soundOffLabel, vibrateOnLabel, vibrateOffLabel, backLabel;

	private String gameName, description, versionText;

	/**
	 * Computed by drawScrollText and drawWrappedText during paint and read by the key scrolling in
	 * state 4 on the next frame.
	 */
	private boolean canScrollUp, canScrollDown;

	/**
	 * Clip rectangle for the about text, taken from menu frame 11.
	 */
	private int[] textClip;

	/**
	 * Y of the line being drawn; after a draw pass it holds the y of the last line.
	 */
	private int scrollY = 400;

	/**
	 * Automatic scroll step of +1 or -1 pixel per frame for the about text.
	 */
	private int scrollDir;

	/**
	 * How far the about text is scrolled up; changed by 5 per frame by held keys and by scrollDir
	 * each paint.
	 */
	private int scrollOffset = 0;

	private String continueLabel, newTournamentLabel;

	private SpriteSheet charSelSprite;
	private SpriteSheet characterSprite;

	private Image transBgDark, transBg;

	private int[] bgRect, charRect;

	private String[] sideLabels;

	private String speedLabel, powerLabel, controlLabel;

	/**
	 * Blink counter shared by both arrow flags; blinkToggle raises it and the update code resets
	 * it to 0 once it reaches 4.
	 */
	static int tapCount;

	private int labelY, labelSpacing;

	/**
	 * Indexes into the match options: difficulty into optionItems and CourtData.matchOptions[0],
	 * sets into matchOptions[1], games into matchOptions[2]. All wrap around.
	 */
	private int difficultyIndex;
	private int gamesIndex;
	private int setsIndex;

	private String charTitle;

	private String difficultyLabel, setsLabel, gamesLabel, easyLabel, mediumLabel, hardLabel;

	/**
	 * Point of the current touch; -1, -1 means no touch is active.
	 */
	public static int touchX, touchY;

	// touchSeen: a frame has run with the touch down; touchReleased: it was lifted before that
	private static boolean touchSeen, touchReleased;

	/**
	 * Message drawn by state 14 once checkDone is set.
	 */
	private String errorText;

	/**
	 * Set after checkLicense has run through without an exception; until then state 14 retries
	 * each frame.
	 */
	private boolean checkDone = false;

	static {
		Font.getDefaultFont();
		// Start with no active touch.
		touchX = -1;
		touchY = -1;
	}

	/**
	 * Creates the canvas and initializes shared sprites.
	 * Main loop and screen are not started until startGame() runs.
	 */
	public GameCanvas() {
		// The font and soft-key sheet are created here, before any screen, because every screen
		// and the static draw helpers use them.
		whiteFont = new BitmapFont("/whitefont.png", "/whitefont.bin", (byte) 5, (byte) 2);
		System.out.println("LoadFont:" + whiteFont.addRecoloredPage(new int[]{-2}, new int[]{-142760}));
		// Frames 0, 3 and 4 are drawn as soft-key icons by drawSoftKeys, and their rectangles
		// become the soft-key hit areas.
		softkeySprite = new SpriteSheet("/softkey.png", "softkey.bin");
		softkeySprite.load();
		this.setFullScreenMode(true);
		// 240×400 matches the fixed screen coordinates used by all drawing and hit tests.
		this.backBuffer = Image.createImage(240, 400);
		musicPlayer = new MusicPlayer();
	}

	/**
	 * Starts the background loop and audio controller.
	 */
	public final void startGame() {
		// Cleared first so a game stopped with stopGame can run again with a new thread.
		stopped = false;
		this.gameThread = new Thread(this);
		this.gameThread.start();
		musicPlayer.start();
	}

	/**
	 * Marks the game loop as stopped so run() exits on its next iteration.
	 */
	public final void stopGame() {
		stopped = true;
		this.gameThread = null;
	}

	/**
	 * Resumes audio when the canvas becomes visible again.
	 */
	public final void showNotify() {
		// The tournament (10) and the quick match (6) paused themselves in hideNotify, so music
		// is not restarted for them here.
		if (screenState == 10 || screenState == 6)
			;
		else {
			// Restarts the track and loop count the player last had.
			musicPlayer.setPaused(false);
			musicPlayer.play(musicPlayer.currentTrack, musicPlayer.loopCount);
		}
		hidden = false;
	}

	/**
	 * Pauses input/audio activity when the canvas hides.
	 */
	public final void hideNotify() {
		// Sound stops first on every hide, whatever the screen.
		musicPlayer.stopSound();
		// Clearing both masks means no key counts as held when the canvas returns.
		clearKeys();
		// Match screens pause their own state; other screens release the player, and showNotify
		// starts the track again.
		if (screenState == 10) {
			tourScreen.pause();
		} else if (screenState == 6) {
			quickMatch.pause();
		} else {
			musicPlayer.releasePlayer();
		}
		// While hidden is set, run() skips all updates and paint() returns before drawing,
		// until showNotify clears it.
		hidden = true;
	}

	/**
	 * Main loop: runs the current screen's logic, repaints and sleeps to keep the frame rate.
	 */
	public final void run() {

		// Every run begins at the language screen.
		screenState = 16;
		while (!stopped) {
			// Edge detection: a bit is set in pressedKeys only on the first frame its key is down.
			// Example: prevKeys 0b0100 and heldKeys 0b1100 give pressedKeys 0b1000; if both stay
			// held, the next frame gives 0. heldKeys is read once, so a key event in between is
			// not lost.
			int held = heldKeys;
			pressedKeys = ~prevKeys & held;
			prevKeys = held;
			// Records whether a touch is active at the start of this frame; pointerReleased reads
			// it.
			touchSeen = touchX != -1;
			// Kept so the end of the frame can tell whether this frame changed the screen.
			int frameState = screenState;

			if (hidden)
				;
			else {
				switch (screenState) {
				case 0:
					// First frame of the splash loads its images and strings.
					if (loadStep == -1) {
						loadSplash();
					}
					// A touch anywhere on the 240×400 screen leaves the splash. splashImage is
					// kept because the menu background reuses it, and loadMenu reloads it only
					// when it is null.
					if (GameUtil.pointInRect(touchX, touchY, 0, 0, 240, 400)) {
						splashText = null;
						titleImage = null;
						loadStep = -1;
						hitRects = null;
						transBgDark = null;
						screenState = 1;
					}
					// Drives the splash text blink in paint.
					frameCount++;
					break;

				case 1:
					if (loadStep == -1) {
						loadMenu();
					}
					// The previous arrow stops at row 0 here rather than wrapping. A touch held on
					// it stays active, so the cursor moves one row per frame.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						touchFlags[0] = 0;
						if (--selectedItem < 0)
							selectedItem = 0;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						touchFlags[1] = 0;
						if (++selectedItem > optionItems.length - 1)
							selectedItem = (byte) (optionItems.length - 1);
					}

					// Once the cursor passes the five visible rows, the window slides so the
					// cursor sits on the last row. Example: with seven items and selectedItem 6, k
					// runs from 2 to 6 and selectedIndex is 4.
					if (selectedItem >= visibleItems.length) {
						for (int i = 0; i < visibleItems.length; i++) {
							int k = selectedItem - (visibleItems.length - 1) + i;
							System.out.println("iIndex:" + k);
							visibleItems[i] = optionItems[k];
						}
						selectedIndex = visibleItems.length - 1;
					} else {
						for (int i = 0; i < visibleItems.length; i++) {
							visibleItems[i] = optionItems[i];
						}
						selectedIndex = selectedItem;
					}
					// A row acts only when the touched row is the one already highlighted; moving
					// the highlight is left to the arrows.
					for (int i = 0; i < visibleItems.length; i++)
						if (GameUtil.pointInRect(touchX, touchY, 25, 148 + i * itemSpacing, itemWidth, itemHeight)
								&& selectedIndex == i) {
							// Labels are compared by reference, which works because visibleItems
							// holds the same String objects read in loadMenu.
							if (visibleItems[selectedIndex] == tournamentLabel) {
								if (resumeAvailable)
									screenState = 15;
								else {
									screenState = 7;
									needsRedraw = true;
								}
							} else if (visibleItems[selectedIndex] == vsCpuLabel) {
								// playerSide -1 later makes state 9 start a quick match instead of
								// a tournament.
								playerSide = -1;
								screenState = 8;
								needsRedraw = true;
							} else if (visibleItems[selectedIndex] == rulesLabel)
								screenState = 2;
							else if (visibleItems[selectedIndex] == optionsLabel)
								screenState = 3;
							else if (visibleItems[selectedIndex] == aboutLabel)
								screenState = 4;
							else if (visibleItems[selectedIndex] == exitLabel)
								screenState = 5;
							else if (visibleItems[selectedIndex] == statsLabel)
								screenState = 12;
							else if (visibleItems[selectedIndex] == startLabel) {
								releaseMenu();
								tourScreen = new TourScreen(playerSide, playerChoice, difficultyChoice,
										CourtData.matchOptions[1][setsIndex], CourtData.matchOptions[2][gamesIndex], true);
								screenState = 10;
							}
							// On leaving the menu, its labels and touch data are dropped.
							// menuSprite and splashImage are kept because the sub-screens still
							// draw and hit-test with them.
							if (screenState != 1) {
								tournamentLabel = null;
								optionsLabel = null;
								rulesLabel = null;
								aboutLabel = null;
								exitLabel = null;
								statsLabel = null;
								optionItems = null;
								loadStep = -1;
								startLabel = null;
								titleText = null;
								touchFlags = null;
								hitRects = null;
								tapCount = 0;
							}
						}

					// After four blink counts the touched arrow's flag returns to idle so the
					// arrow is drawn steadily again.
					if (tapCount >= 4 && screenState == 1) {
						if (touchFlags[0] == 0) {
							touchFlags[0] = -1;
							tapCount = 0;
						}
						if (touchFlags[1] == 0) {
							tapCount = 0;
							touchFlags[1] = -1;
						}
					}

					break;

				case 2:
					if (loadStep == -1) {
						loadRules();
					}
					// Right soft key (frame 0 shifted to x 237, y 397) returns to the menu and
					// drops the rules resources.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[8], hitRects[9], hitRects[10], hitRects[11])) {
						loadStep = -1;
						screenState = 1;
						needsRedraw = true;
						smallFont = null;
						statLabelD = null;
						statLabelC = null;
						statLabelB = null;
						statLabelA = null;
						statRowY = null;
						touchFlags = null;
						hitRects = null;
						statLabelE = null;
						dpadImage = null;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						touchFlags[0] = 0;
						if (rulePage <= 0)
							rulePage = ruleTitles.length - 1;
						else
							--rulePage;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						touchFlags[1] = 0;
						if (rulePage >= ruleTitles.length - 1)
							rulePage = 0;
						else
							++rulePage;
					}
					// The back branch above may just have nulled touchFlags, so the blink reset
					// checks for it.
					if (touchFlags != null)
						if (tapCount >= 4) {
							if (touchFlags[0] == 0) {
								touchFlags[0] = -1;
								tapCount = 0;
							}
							if (touchFlags[1] == 0) {
								tapCount = 0;
								touchFlags[1] = -1;
							}
						}

					needsRedraw = true;
					break;

				case 3:
					updateSettings();
					break;

				case 4:
					if (loadStep == -1) {
						loadAbout();
					}
					// Held keys scroll 5 px per frame, but only in a direction drawScrollText
					// reported as open during the last paint. The break skips the back-button test
					// for that frame.
					if (isHeld(4)) {
						if (canScrollUp)
							scrollOffset -= 5;
						break;
					} else if (isHeld(8)) {
						if (canScrollDown)
							scrollOffset += 5;
						break;
					}

					// Right soft key leaves the about screen.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						loadStep = -1;
						gameName = null;
						description = null;
						versionText = null;
						screenState = 1;
						needsRedraw = true;
						aboutLabel = null;
						hitRects = null;
					}
					break;

				case 5:
					Sync_USOPEN.midlet.destroyApp(true);
					break;
				case 6:
					// update() returning false ends the quick match and returns control to the
					// main menu.
					if (!quickMatch.update()) {
						quickMatch = null;
						screenState = 1;
					}
					break;

				case 7:
					// On its first frame this state sets playerSide 0 and moves straight on to
					// character select (8). The key handling below uses mask 4 and 8 to move with
					// wraparound, 64 to go back, and 32 or 16 to choose.
					if (loadStep == -1) {
						playerSide = 0;
						screenState = 8;
						resetSelection();
					}

					if (isJustPressed(4)) {
						if (--selectedItem < 0)
							selectedItem = (byte) (optionItems.length - 1);
					} else if (isJustPressed(8)) {
						if (++selectedItem > optionItems.length - 1)
							selectedItem = 0;
					} else if (isJustPressed(64)) {
						screenState = 1;
						resetSelection();
					} else if (isJustPressed(32) || isJustPressed(16)) {
						playerSide = selectedItem;
						screenState = 8;
						resetSelection();
					}
					needsRedraw = true;
					break;

				case 8:
					if (loadStep == -1) {
						loadCharacterSelect();
					}
					// Previous arrow (menu frame 19) wraps. Example: from the first of the four
					// characters it goes to index 3.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						touchFlags[0] = 0;
						if (--selectedItem < 0)
							selectedItem = (byte) (optionItems.length - 1);
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						touchFlags[1] = 0;
						if (++selectedItem > optionItems.length - 1)
							selectedItem = 0;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[8], hitRects[9], hitRects[10], hitRects[11])) {
						screenState = 1;
						releaseCharacterSelect();
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[12], hitRects[13], hitRects[14], hitRects[15])) {
						// The character index shown on this screen is kept in playerChoice.
						playerChoice = selectedItem;
						screenState = 9;
						releaseCharacterSelect();
					}

					if (touchFlags != null)
						if (tapCount >= 4) {
							if (touchFlags[0] == 0) {
								touchFlags[0] = -1;
								tapCount = 0;
							}
							if (touchFlags[1] == 0) {
								tapCount = 0;
								touchFlags[1] = -1;
							}
						}

					needsRedraw = true;
					break;

				case 9:
					if (loadStep == -1) {
						loadMatchSettings();
					}

					// The arrows change whichever option row selectedItem marks: 0 difficulty, 1
					// sets, 2 games. Each index wraps. Example: setsIndex 0 going back becomes the
					// last index of matchOptions[1].
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						touchFlags[0] = 0;
						if (selectedItem == 0) {
							--difficultyIndex;
							if (difficultyIndex < 0)
								difficultyIndex = optionItems.length - 1;
						} else if (selectedItem == 1) {
							--setsIndex;
							if (setsIndex < 0)
								setsIndex = CourtData.matchOptions[selectedItem].length - 1;
						} else if (selectedItem == 2) {
							--gamesIndex;
							if (gamesIndex < 0)
								gamesIndex = CourtData.matchOptions[selectedItem].length - 1;
						}
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						touchFlags[1] = 0;
						if (selectedItem == 0) {
							++difficultyIndex;
							if (difficultyIndex > optionItems.length - 1)
								difficultyIndex = 0;
						} else if (selectedItem == 1) {
							++setsIndex;
							if (setsIndex > CourtData.matchOptions[selectedItem].length - 1)
								setsIndex = 0;
						} else if (selectedItem == 2) {
							++gamesIndex;
							if (gamesIndex > CourtData.matchOptions[selectedItem].length - 1)
								gamesIndex = 0;
						}
					}

					// Tapping one of the three option rows (56 px apart) selects it and moves the
					// arrow hit areas to that row.
					if (GameUtil.pointInRect(touchX, touchY, 60, 162, 120, 20)) {
						selectedItem = 0;
						updateArrowRects();
					} else if (GameUtil.pointInRect(touchX, touchY, 60, 218, 120, 20)) {
						selectedItem = 1;
						updateArrowRects();
					} else if (GameUtil.pointInRect(touchX, touchY, 60, 274, 120, 20)) {
						selectedItem = 2;
						updateArrowRects();
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[12], hitRects[13], hitRects[14], hitRects[15])) {
						releaseMatchSettings();
						screenState = 8;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[8], hitRects[9], hitRects[10], hitRects[11])) {
						difficultyChoice = (byte) difficultyIndex;
						// Menu music is stopped and its player released before any match object is
						// built.
						musicPlayer.stopSound();
						musicPlayer.releasePlayer();
						// playerSide -1 (the vs-CPU entry) runs a quick match (state 6); otherwise
						// the tournament ladder opens (state 10).
						if (playerSide == -1) {
							quickMatch = new TennisMatch(playerSide, playerChoice, difficultyChoice,
									CourtData.matchOptions[1][setsIndex], CourtData.matchOptions[2][gamesIndex], false, (byte) -1);
							releaseMenu();
							screenState = 6;
						} else {
							releaseMenu();
							tourScreen = new TourScreen(playerSide, playerChoice, difficultyChoice,
									CourtData.matchOptions[1][setsIndex], CourtData.matchOptions[2][gamesIndex], false);
							screenState = 10;
						}
						releaseMatchSettings();
					}

					if (touchFlags != null)
						if (tapCount >= 4) {
							if (touchFlags[0] == 0) {
								touchFlags[0] = -1;
								tapCount = 0;
							}
							if (touchFlags[1] == 0) {
								tapCount = 0;
								touchFlags[1] = -1;
							}
						}

					needsRedraw = true;
					break;

				case 10:
					// Screen 10 runs on the tournament's own update until it reports the end.
					if (!tourScreen.update()) {
						tourScreen = null;
						screenState = 1;
					}
					break;

				case 12:
					if (loadStep == -1) {
						loadStats();
					}
					// Right soft key leaves the stats screen.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[8], hitRects[9], hitRects[10], hitRects[11])) {
						loadStep = -1;
						screenState = 1;
						needsRedraw = true;
						optionItems = null;
						careerLabel = null;
						achievementsLabel = null;
						bgRect = null;
						transBg = null;
						statsLabel = null;
						touchFlags = null;
						tapCount = 0;
						hitRects = null;
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						// Two pages exist (career and achievements), so each arrow flips between
						// them and the table is rebuilt from the save store.
						touchFlags[0] = 0;
						if (statsPage <= 0)
							statsPage = optionItems.length - 1;
						else
							--statsPage;
						buildStatsTable();
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						touchFlags[1] = 0;
						if (statsPage >= optionItems.length - 1)
							statsPage = 0;
						else
							++statsPage;
						buildStatsTable();
					}

					if (touchFlags != null)
						if (tapCount >= 4) {
							if (touchFlags[0] == 0) {
								touchFlags[0] = -1;
								tapCount = 0;
							}
							if (touchFlags[1] == 0) {
								tapCount = 0;
								touchFlags[1] = -1;
							}
						}

					needsRedraw = true;
					break;

				case 13:
					if (loadStep == -1) {
						loadLogo();
					}
					// Left soft key answers the sound prompt with yes and right with no; touches
					// do nothing once it is answered.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						if (soundPromptActive) {
							soundOn = true;
							soundPromptActive = false;
						}
					} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
						if (soundPromptActive) {
							soundOn = false;
							soundPromptActive = false;
						}
					}

					// After the answer the logo plays. Frames with logoFrames 0 to 31 animate, and
					// the 33rd frame moves to the splash, about 3.6 s at 111 ms per frame.
					if (soundPromptActive)
						;
					else {
						frameCount++;
						if (logoFrames >= 32) {
							soundPrompt = null;
							yesLabel = null;
							noLabel = null;
							bgRect = null;
							loadStep = -1;
							logoSprite = null;
							hitRects = null;
							screenState = 0;
							break;
						}
						logoFrames++;
						logoSprite.loopFrame(0);
					}
					break;

				case 14:
					// The check runs until checkDone is set; an exception inside it leaves
					// checkDone false, so it is tried again next frame.
					if (!checkDone) {
						checkLicense();
					}
					break;

				case 15:
					updateResumeMenu();
					break;

				case 16:
					// Loading lists the language names and builds one hit area, the left soft key.
					if (loadStep == -1) {
						languageNames = new String[languageOptions.length];
						for (int i = 0; i < languageOptions.length; i++)
							languageNames[i] = languageOptions[i][0];
						hitRects = new int[4];
						int[] rect = softkeySprite.getFrameRect(3);
						hitRects[0] = rect[0];
						hitRects[1] = rect[1];
						hitRects[2] = rect[2];
						hitRects[3] = rect[3];

						hitRects[0] += 3;
						hitRects[1] += 397;
						loadStep++;
					}

					// Language rows are 30 px apart and 20 px high, starting at y 96, as drawn in
					// paint case 16.
					for (int i = 0; i < languageNames.length; i++)
						if (GameUtil.pointInRect(touchX, touchY, 0, 100 + i * 30 - 4, 240, 20)) {
							selectedItem = (byte) i;
						}

					// Left soft key confirms the highlighted language; selectedItem starts at 0,
					// so confirming at once picks the first row.
					if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
						loadStep = -1;
						languageNames = null;
						hitRects = null;
						screenState = 13;
						// The chosen strings file is set before state 13 makes its GameUtil.readString
						// calls.
						stringsPath = languageOptions[selectedItem][1];
					}
					break;
				}
			}
			// A touch ends with the screen it opened, and a tap lifted before its frame ends now.
			if (screenState != frameState || touchReleased) {
				touchX = -1;
				touchY = -1;
				touchReleased = false;
			}
			// serviceRepaints blocks until paint has finished, so the next update never overlaps a
			// draw.
			repaint();
			serviceRepaints();
			try {
				long curr = System.currentTimeMillis();
				// Aims for about 111 ms per frame, roughly 9 frames per second, measured from the
				// end of the previous sleep. Example: 40 ms since then gives a 71 ms sleep.
				long sleepTime = 111L - (curr - lastFrameTime);
				// A frame that ran long still sleeps at least 10 ms.
				if (sleepTime < 10L)
					sleepTime = 10L;
				Thread.sleep(sleepTime);
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Handles key input, mapping platform key codes to the virtual key mask.
	 */
	public final void keyPressed(int keyCode) {
		// Bits are ORed in, so several keys can be held at once.
		heldKeys |= mapKeyCode(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		heldKeys |= mapKeyCode(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// Only this key's bits are cleared; other held keys stay set.
		heldKeys &= ~mapKeyCode(keyCode);
	}

	/**
	 * Turns a platform key code into one virtual bit: 4 up, 8 down, 1 left, 2 right, 16 fire, 32
	 * left soft, 64 right soft, and 128 to 8192 for the remaining digit, star and pound keys.
	 */
	private static int mapKeyCode(int keyCode) {
		// Keys whose name contains SOFT skip the code table and are mapped from their name below.
		if (Sync_USOPEN.canvas.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0)
			;
		else {
			switch (keyCode) {
			case -7:
				keyMask = 64;
				break;
			case -6:
				keyMask = 32;
				break;
			case -5:
				keyMask = 16;
				break;
			case -4:
				keyMask = 2;
				break;
			case -3:
				keyMask = 1;
				break;
			case -2:
				keyMask = 8;
				break;
			case -1:
				keyMask = 4;
				break;
			// Cases 35 to 57 are the MIDP KEY_POUND, KEY_STAR and KEY_NUM codes. Digits 2, 4, 5, 6
			// and 8 act as directions and fire.
			case 35:
				keyMask = 8192;
				break;
			case 42:
				keyMask = 4096;
				break;
			case 48:
				keyMask = 2048;
				break;
			case 49:
				keyMask = 128;
				break;
			case 51:
				keyMask = 256;
				break;
			case 55:
				keyMask = 512;
				break;
			case 57:
				keyMask = 1024;
				break;
			// Upper- and lower-case letter codes share the digit bits. Example: 'T' and 't' set 4,
			// the same as '2'.
			case 52:
			case 70:
			case 102:
				keyMask = 1;
				break;
			case 50:
			case 84:
			case 116:
				keyMask = 4;
				break;
			case 56:
			case 66:
			case 98:
				keyMask = 8;
				break;
			case 54:
			case 72:
			case 104:
				keyMask = 2;
				break;
			case 53:
			case 71:
			case 103:
				keyMask = 16;
				break;
			case 82:
			case 114:
				keyMask = 128;
				break;
			case 89:
			case 121:
				keyMask = 256;
				break;
			case 86:
			case 118:
				keyMask = 512;
				break;
			case 78:
			case 110:
				keyMask = 1024;
				break;
			case 77:
			case 109:
				keyMask = 2048;
				break;
			case 85:
			case 117:
				keyMask = 4096;
				break;
			case 74:
			case 106:
				keyMask = 8192;
				break;

			default:
				keyMask = 0;
				break;
			}
			return keyMask;
		}
		// A soft-key name with 1 or L maps to the left soft bit 32 and with 2 or R to the right
		// soft bit 64. The second test runs after the first, so a name holding both ends at 64.
		if (Sync_USOPEN.canvas.getKeyName(keyCode).toUpperCase().indexOf("1") >= 0)
			keyMask = 32;
		else if (Sync_USOPEN.canvas.getKeyName(keyCode).toUpperCase().indexOf("L") >= 0)
			keyMask = 32;

		if (Sync_USOPEN.canvas.getKeyName(keyCode).toUpperCase().indexOf("2") >= 0)
			keyMask = 64;
		else if (Sync_USOPEN.canvas.getKeyName(keyCode).toUpperCase().indexOf("R") >= 0)
			keyMask = 64;
		return keyMask;
	}

	/**
	 * True only when every bit of flag went down this frame. Example: isJustPressed(48) needs both
	 * 32 and 16.
	 */
	public static boolean isJustPressed(int flag) {
		if ((pressedKeys & flag) == flag)
			return true;
		return false;
	}

	public static boolean isHeld(int flag) {
		if ((heldKeys & flag) == flag)
			return true;
		return false;
	}

	/**
	 * Drops both masks. prevKeys keeps its old value, so a key still physically down counts as
	 * newly pressed once it reports again.
	 */
	public static void clearKeys() {
		heldKeys = pressedKeys = 0;
	}

	/**
	 * Injects a key exactly as keyPressed does; the bit stays held until keyReleased or clearKeys.
	 */
	public static void pressKey(int keyCode) {
		heldKeys |= mapKeyCode(keyCode);
	}

	/**
	 * Dispatches rendering by current screen state.
	 */
	public final void paint(Graphics g) {
		// All drawing targets the back buffer; the screen gets it in one copy at the end.
		backGraphics = backBuffer.getGraphics();
		if (hidden)
			return;
		// The language, logo, splash and check screens and any screen still loading draw their own
		// full background. The others get the splash image washed by the translucent strips.
		if (screenState == 14 || screenState == 17 || screenState == 16
				|| screenState == 13 || screenState == 0
				|| loadStep == -1)
			;
		else {
			// Anchor 20 is Graphics.TOP|LEFT.
			backGraphics.drawImage(splashImage, 0, 0, 20);
			// 400 / 6 gives 66 strips at 6 px steps, covering y 0 to 395, centred on x 120 with
			// anchor HCENTER|TOP.
			for (int i = 0; i < 400 / stripeHeight; i++)
				backGraphics.drawImage(stripeImage, 120, i * stripeHeight, 17);

			if (screenState == 2)
				;
			else {
				// Header band: dark fill from y 8 to 54 between red bars at 0–8 and 54–62. The
				// rules screen leaves it out.
				backGraphics.setColor(0, 33, 63);
				backGraphics.fillRect(0, 8, 240, 46);
				backGraphics.setColor(170, 7, 30);
				backGraphics.fillRect(0, 0, 240, 8);
				backGraphics.fillRect(0, 54, 240, 8);

				// The main menu draws menu frame 15; other screens draw frame 1 shifted 5 px left.
				if (screenState == 1) {
					menuSprite.drawFrame(backGraphics, 15, 0, 0);
				} else {
					menuSprite.drawFrame(backGraphics, 1, -5, 0);
				}

			}

		}
		switch (screenState) {
		case 0:
			if (loadStep != -1) {
				GameUtil.clearScreen(backGraphics);
				backGraphics.drawImage(splashImage, 120, 200, 3);
				backGraphics.drawImage(titleImage, 120, 400 - (whiteFont.getHeight() >> 1), 33);
				// blinkOn is set just before it is tested, so only the frameCount term decides:
				// text shows for 6 frames and hides for 6.
				blinkOn = true;
				if (blinkOn && (frameCount % 12) < 6) {
					int textWidth = whiteFont.stringWidth(splashText);
					int textHeight = whiteFont.getHeight();
					// Box around the centred text, grown by 5 px per side and tiled with the dark
					// image. Example: text 100×12 gives 70, 388, 100, 12, widened to 65, 383, 110,
					// 22. It is then shrunk back so the text centre falls at y 391.
					int[] messageRectangle = new int[]{(240 - textWidth) >> 1, 400 - textHeight, textWidth, textHeight};

					messageRectangle[0] -= 5;
					messageRectangle[1] -= 5;
					messageRectangle[2] += 10;
					messageRectangle[3] += 10;
					GameUtil.fillTiled(backGraphics, messageRectangle, transBgDark);
					messageRectangle[0] += 5;
					messageRectangle[1] += 2;
					messageRectangle[2] -= 10;
					messageRectangle[3] -= 10;
					whiteFont.setPage(0);
					whiteFont.drawString(backGraphics, splashText, 120, messageRectangle[1] + (messageRectangle[3] >> 1), 3);
				}
			}
			break;
		case 1:
			if (loadStep != -1) {
				whiteFont.setPage(0);
				whiteFont.drawString(backGraphics, titleText, 120, 31, 3);

				// blinkToggle returning true skips the arrow frame, which makes a touched arrow
				// blink.
				if (!blinkToggle(touchFlags[0]))
					menuSprite.drawFrame(backGraphics, 17, 0, 0);
				if (!blinkToggle(touchFlags[1]))
					menuSprite.drawFrame(backGraphics, 18, 0, 0);
				drawMenuList(backGraphics, visibleItems, selectedIndex, 148);
			}
			break;
		case 2:
			if (needsRedraw)
				if (loadStep != -1) {
					backGraphics.setColor(87, 87, 87);
					backGraphics.fillRoundRect(0, 0, 240, 400, 20, 20);
					if (!blinkToggle(touchFlags[0]))
						menuSprite.drawFrame(backGraphics, 9, 0, 0);
					if (!blinkToggle(touchFlags[1]))
						menuSprite.drawFrame(backGraphics, 10, 0, 0);

					whiteFont.setPage(0);
					whiteFont.drawString(backGraphics,
							ruleTitles[rulePage] + " (" + (rulePage + 1) + "/" + ruleTitles.length + ")",
							textX, textY, 3);
					smallFont.setPage(0);
					// The second-to-last page also shows the d-pad image. The last page is laid
					// out by drawWrappedText instead of drawWrappedString.
					if (rulePage == ruleTitles.length - 2) {
						backGraphics.drawImage(dpadImage, dpadX, dpadY, 3);
					}
					if (rulePage != ruleTitles.length - 1) {
						smallFont.drawWrappedString(backGraphics, ruleTexts[rulePage], 120, 200, 3, 135);
					} else {
						drawWrappedText(backGraphics, ruleTexts[rulePage], whiteFont);
					}

					drawSoftKeys(backGraphics, "", footerText);

					needsRedraw = false;
				}
			break;
		case 3:
			if (needsRedraw)
				if (loadStep != -1) {
					whiteFont.setPage(0);
					whiteFont.drawString(backGraphics, optionsLabel, 120, 31, 3);

					if (!blinkToggle(touchFlags[0]))
						menuSprite.drawFrame(backGraphics, 17, 0, 0);
					if (!blinkToggle(touchFlags[1]))
						menuSprite.drawFrame(backGraphics, 18, 0, 0);

					drawMenuList(backGraphics, settingItems, selectedItem, 183);
					drawSoftKeys(backGraphics, "", footerText);
					needsRedraw = false;
				}
			break;
		case 4:
			if (loadStep != -1) {
				menuSprite.drawFrame(backGraphics, 11, 0, 0);
				whiteFont.setPage(0);
				whiteFont.drawString(backGraphics, aboutLabel, 120, 31, 3);
				System.out.println(" Str_Game_Name= " + gameName);
				// Name, version and description are joined with the literal two-character marker
				// backslash-n, which drawScrollText reads as a line break.
				drawScrollText(backGraphics, gameName + "\\n" + versionText + description);
			}
			break;
		case 6:
			quickMatch.paint(backGraphics);
			break;
		case 7:
			if (loadStep != -1) {
				whiteFont.setPage(0);
				whiteFont.drawString(backGraphics, tournamentLabel, 120, 31, 3);

				drawMenuList(backGraphics, optionItems, selectedItem, 148);
				drawSoftKeys(backGraphics, "Select", "Back");
			}
			break;
		case 8:
			drawCharacterSelect(backGraphics);
			break;
		case 9:
			drawMatchSettings(backGraphics);
			break;
		case 10:
			tourScreen.paint(backGraphics);
			break;
		case 12:
			drawStats(backGraphics);
			break;
		case 13:
			if (loadStep != -1) {
				// Until the prompt is answered, the screen shows the question in a dark band with
				// the yes/no soft keys instead of the logo.
				if (soundPromptActive) {
					GameUtil.clearScreen(backGraphics);
					whiteFont.setPage(1);
					GameUtil.fillTiled(backGraphics, bgRect, transBgDark);
					whiteFont.drawString(backGraphics, soundPrompt, 120, 200, 3);
					drawSoftKeys(backGraphics, yesLabel, noLabel);
					break;
				}
				backGraphics.setColor(255, 255, 255);
				backGraphics.fillRect(0, 0, 240, 400);
				logoSprite.drawAnimation(backGraphics, 0, 0, 0);
			}
			break;
		case 14:
			// Nothing is drawn until checkLicense has finished; then white errorText on black.
			if (checkDone) {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, 240, 400);
				backGraphics.setColor(255, 255, 255);
				backGraphics.drawString(errorText, 120, 200, 17);
			}
			break;
		case 15:
			if (loadStep != -1) {
				if (!blinkToggle(touchFlags[0]))
					menuSprite.drawFrame(backGraphics, 17, 0, 0);
				if (!blinkToggle(touchFlags[1]))
					menuSprite.drawFrame(backGraphics, 18, 0, 0);
				drawMenuList(backGraphics, optionItems, selectedItem, 203);
				drawSoftKeys(backGraphics, "Select", "Back");
			}
			break;
		case 16:
			if (loadStep != -1) {
				backGraphics.setColor(255, 255, 255);
				backGraphics.fillRect(0, 0, 240, 400);
				whiteFont.setPage(0);
				for (int j = 0; j < languageNames.length; j++) {
					if (j == selectedItem) {
						backGraphics.setColor(39, 49, 70);
						backGraphics.fillRect(0, 100 + j * 30 - 4, 240, 20);
						whiteFont.setPage(0);
					} else {
						whiteFont.setPage(1);
					}
					whiteFont.drawString(backGraphics, languageNames[j], 120, 100 + j * 30, 17);
				}
				drawSoftKeys(backGraphics, "Select", "");
			}
			break;
		}
		// Anchor 0 is treated as TOP|LEFT by MIDP.
		g.drawImage(backBuffer, 0, 0, 0);
	}

	private void loadLogo() {
		soundPromptActive = true;
		soundPrompt = GameUtil.readString(5);
		yesLabel = GameUtil.readString(1);
		noLabel = GameUtil.readString(2);
		bgRect = new int[4];
		bgRect[0] = 0;
		// Band four font heights tall centred on y 200. Example: font height 12 gives y 176 and
		// height 48.
		bgRect[1] = 200 - (whiteFont.getHeight() << 1);
		bgRect[2] = 240;
		bgRect[3] = whiteFont.getHeight() << 2;
		try {
			transBgDark = Avatar.loadImage("/Trans_BG.png");
		} catch (Exception ex2) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + ex2);
		}

		musicPlayer.setPaused(false);
		logoSprite = new SpriteSheet("/logo.png", "/logo.bin");
		logoSprite.load();
		hitRects = new int[8];
		// Soft-key frame rectangles are relative to where drawSoftKeys draws them, so adding its
		// draw point (3, 397 left; 237, 397 right) gives screen coordinates.
		int[] vars = softkeySprite.getFrameRect(3);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];

		hitRects[0] += 3;
		hitRects[1] += 397;
		// Frame 4 is the icon drawSoftKeys uses for the right-hand No label.
		vars = softkeySprite.getFrameRect(4);
		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];

		hitRects[4] += 237;
		hitRects[5] += 397;
		logoFrames = 0;
		loadStep++;
	}

	public static void vibrate(int duration) {
		Sync_USOPEN.display.vibrate(duration);
	}

	private void loadSplash() {
		try {

			splashImage = Avatar.loadImage("/splash.png");
			titleImage = Avatar.loadImage("/tittle.png");

		} catch (Exception ex2) {
			System.out.println(" ERROR LOADING SPLASH IMAGE " + ex2);
		}
		splashText = GameUtil.readString(11);
		GameUtil.readString(18);
		footerText = GameUtil.readString(19);
		appName = GameUtil.readString(7);

		// Only now may the splash draw and accept touches.
		loadStep++;

	}

	/**
	 * Loads the main menu resources, labels, and state.
	 */
	private void loadMenu() {
		// The cursor starts on the first entry each time the menu loads.
		selectedItem = 0;

		musicPlayer.setPaused(false);
		menuSprite = new SpriteSheet("/menu.png", "/menu.bin");
		menuSprite.load();

		// The splash screen keeps splashImage, but other paths drop it, so it is reloaded only
		// when missing.
		try {
			if (splashImage == null)
				splashImage = Avatar.loadImage("/splash.png");
		} catch (Exception ex2) {
			System.out.println(" ERROR LOADING SPLASH IMAGE " + ex2);
		}
		stripeHeight = 6;
		// ARGB pixels with alpha 0xBF give a mostly opaque white wash; true tells createRGBImage
		// to keep the alpha.
		int[] rgbStripe = new int[240 * stripeHeight];
		for (int i = 0; i < rgbStripe.length; i++) {
			rgbStripe[i] = 0XBFFFFFFF;
		}
		stripeImage = Image.createRGBImage(rgbStripe, 240, stripeHeight, true);

		// The resume slot must be read after load() and before close(); the store is then dropped.
		saveData = new SaveStore();
		saveData.open();
		saveData.load();

		byte resumeSlot = SaveStore.readSlot((byte) 19);

		saveData.close();
		saveData = null;

		tournamentLabel = GameUtil.readString(12);
		optionsLabel = GameUtil.readString(15);
		rulesLabel = GameUtil.readString(14);
		aboutLabel = GameUtil.readString(16);
		exitLabel = GameUtil.readString(17);
		vsCpuLabel = GameUtil.readString(13);
		startLabel = GameUtil.readString(71);
		titleText = GameUtil.readString(21);
		GameUtil.readString(18);
		statsLabel = GameUtil.readString(37);

		playerSide = -1;
		playerChoice = -1;
		difficultyChoice = -1;
		if (resumeSlot == -1) {
			resumeAvailable = false;
			System.out.println(" 111111111 isResume " + resumeAvailable);
			optionItems = new String[]{vsCpuLabel, tournamentLabel, statsLabel, optionsLabel, rulesLabel, aboutLabel,
					exitLabel};

		} else {
			resumeAvailable = true;
			System.out.println(" 2222222222 isResume " + resumeAvailable);
			optionItems = new String[] {vsCpuLabel, tournamentLabel, statsLabel
				, optionsLabel, rulesLabel, aboutLabel, exitLabel};
		}

		// The menu shows five rows of the seven entries at a time.
		visibleItems = new String[5];

		touchFlags = new byte[2];
		touchFlags[0] = -1;
		touchFlags[1] = -1;
		// Slots 0–3 previous arrow (menu frame 17), 4–7 next arrow (frame 18), 8–11 left soft key.
		hitRects = new int[12];
		int[] vars = menuSprite.getFrameRect(17);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		vars = menuSprite.getFrameRect(18);
		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];

		vars = softkeySprite.getFrameRect(3);
		hitRects[8] = vars[0];
		hitRects[9] = vars[1];
		hitRects[10] = vars[2];
		hitRects[11] = vars[3];

		hitRects[8] += 3;
		hitRects[9] += 397;
		itemWidth = 178;
		itemHeight = 29;
		// Row pitch is 39 px (29 high + 10 gap). drawMenuList and the row touch tests in run(),
		// updateSettings and updateResumeMenu all use it.
		itemSpacing = itemHeight + 10;

		loadStep++;

		// Track 0 with loop count -1 is the menu music; updateSettings restarts it the same way.
		musicPlayer.play(0, -1);

	}

	/**
	 * Releases main-menu resources before transitioning to another screen.
	 */
	private void releaseMenu() {
		// Called only when the game leaves the menus for a match; sub-menus still need menuSprite
		// for drawing and hit areas.
		splashImage = null;
		menuSprite = null;
	}

	/**
	 * Draws the selectable item list used by menu-like screens.
	 */
	public static void drawMenuList(Graphics g, String[] items, int selectedIndex, int startY) {
		// Row i is a 178×29 rounded box from x -5 at startY + i × 39. The selected row is filled
		// black and its text uses page 0.
		for (int i = 0; i < items.length; i++) {
			if (i == selectedIndex) {
				whiteFont.setPage(0);
				g.setColor(0);
				g.fillRoundRect(-5, startY + i * itemSpacing, itemWidth, itemHeight, 10, 10);

			} else {
				whiteFont.setPage(1);
				g.setColor(5395027);
				g.fillRoundRect(-5, startY + i * itemSpacing, itemWidth, itemHeight, 10, 10);

			}
			// Anchor 6 places the text at x 25, vertically centred in the row.
			whiteFont.drawString(g, items[i], 25, startY + (itemHeight >> 1) + i * itemSpacing, 6);
		}
	}

	/**
	 * Draws the footer soft-key icons.
	 */
	public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		// The icon is chosen by comparing the label text without regard to case. A label matching
		// none of the listed words, such as an empty string, draws nothing on that side.
		if (leftLabel.equalsIgnoreCase("Yes") || leftLabel.equalsIgnoreCase("Select")) {
			softkeySprite.drawFrame(g, 3, 3, 397);
		} else if (leftLabel.equalsIgnoreCase("Next")) {
			softkeySprite.drawFrame(g, 1, 3, 397);
		}
		if (rightLabel.equalsIgnoreCase("No"))
			softkeySprite.drawFrame(g, 4, 237, 397);
		else if (rightLabel.equalsIgnoreCase("Back"))
			softkeySprite.drawFrame(g, 0, 237, 397);
		else if (rightLabel.equalsIgnoreCase("IGM"))
			softkeySprite.drawFrame(g, 2, 237, 397);

	}

	private void loadRules() {
		smallFont = new BitmapFont("/smallFont.png", "/smallFont.bin", (byte) 5, (byte) 2);
		rulePage = 0;
		tabOffsets = new int[3];
		tabOffsets[0] = 0;
		tabOffsets[1] = 5;
		tabOffsets[2] = 6;
		statRect = new int[4];
		statRect[0] = menuSprite.getFrameX(0);
		statRect[1] = menuSprite.getFrameY(0);
		statRect[2] = menuSprite.getFrameWidth(0);
		statRect[3] = menuSprite.getFrameHeight(0);

		statLabelA = GameUtil.readString(46);
		statLabelB = GameUtil.readString(47);
		statLabelC = GameUtil.readString(48);
		statLabelD = GameUtil.readString(49);
		statLabelE = GameUtil.readString(90);
		// The 46–49 and 90 strings are read into temporary fields and the 94–96, 91 and 92 texts
		// are paired with them by position. Index 3 is the d-pad page and index 4 the last page.
		ruleTitles = new String[]{statLabelA, statLabelB, statLabelC, statLabelE, statLabelD};
		statLabelD = null;
		statLabelC = null;
		statLabelB = null;
		statLabelA = null;
		statLabelE = null;

		statLabelA = GameUtil.readString(94);
		statLabelB = GameUtil.readString(95);
		statLabelC = GameUtil.readString(96);
		statLabelE = GameUtil.readString(91);
		statLabelD = GameUtil.readString(92);
		ruleTexts = new String[]{statLabelA, statLabelB, statLabelC, statLabelE, statLabelD};
		try {
			dpadImage = Avatar.loadImage("/dpad.png");
		} catch (Exception ex) {
			System.out.println("ERROR LOADING DPAD IMAGE " + ex);
		}
		// The d-pad is centred on menu frame 4, one font height lower.
		dpadX = menuSprite.getFrameX(4) + (menuSprite.getFrameWidth(4) >> 1);
		dpadY = menuSprite.getFrameY(4) + (menuSprite.getFrameHeight(4) >> 1) + whiteFont.getHeight();
		textX = 120;
		textY = 25;
		smallFont.stringWidth("S");
		statRowY = new int[ruleTitles.length];
		statRowY[0] = 120;
		statRowY[1] = statRect[1] + statRect[3] + 25;
		statRowY[2] = statRect[2] + 20;
		statRowY[3] = 45;
		statRowY[4] = 45;

		touchFlags = new byte[2];
		touchFlags[0] = -1;
		touchFlags[1] = -1;
		// Slots 0–3 previous page (frame 9), 4–7 next page (frame 10), 8–11 right soft key.
		hitRects = new int[12];
		int[] vars = menuSprite.getFrameRect(9);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		vars = menuSprite.getFrameRect(10);
		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];

		vars = softkeySprite.getFrameRect(0);
		hitRects[8] = vars[0];
		hitRects[9] = vars[1];
		hitRects[10] = vars[2];
		hitRects[11] = vars[3];

		hitRects[8] += 237;
		hitRects[9] += 397;
		if (loadStep == -1)
			loadStep++;
	}

	private void loadStats() {
		statsPage = 0;
		// The store must exist before buildStatsTable, which opens and closes it itself.
		saveData = new SaveStore();
		buildStatsTable();
		careerLabel = GameUtil.readString(38);
		achievementsLabel = GameUtil.readString(39);
		statsLabel = GameUtil.readString(37);
		// Page names for the two stats pages; statsPage indexes them.
		optionItems = new String[] {careerLabel, achievementsLabel};
		playerSelSprite = new SpriteSheet("/playerselection_sprite.png", "/playerSel.bin");
		playerSelSprite.load();
		try {
			transBg = Avatar.loadImage("/Trans_BG.png");
		} catch (Exception ex) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + ex);
		}
		bgRect = new int[4];
		// Stats panel rectangle from frame 10 of the player-selection sheet; drawStats places
		// columns and rows from it.
		bgRect[0] = playerSelSprite.getFrameX(10);
		bgRect[1] = playerSelSprite.getFrameY(10);
		bgRect[2] = playerSelSprite.getFrameWidth(10);
		bgRect[3] = playerSelSprite.getFrameHeight(10);
		touchFlags = new byte[2];
		touchFlags[0] = -1;
		touchFlags[1] = -1;
		hitRects = new int[12];
		int[] vars = menuSprite.getFrameRect(12);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		vars = menuSprite.getFrameRect(13);
		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];
		vars = softkeySprite.getFrameRect(0);
		hitRects[8] = vars[0];
		hitRects[9] = vars[1];
		hitRects[10] = vars[2];
		hitRects[11] = vars[3];

		hitRects[8] += 237;
		hitRects[9] += 397;
		loadStep++;
	}

	private void buildStatsTable() {
		// Page 0 builds three rows of four-byte counters, and any other page builds four rows of
		// one-byte counters.
		if (statsPage == 0) {
			statsTable = new String[3][2];
			saveData.open();
			saveData.load();

			for (int i = 0; i < statsTable.length; i++) {
				if (i == 0) {
					statsTable[i][0] = "Total Aces";
				} else if (i == 1) {
					statsTable[i][0] = "Match Won" ;
				} else if (i == 2) {
					statsTable[i][0] = "Match Lost";
				}
				// each counter is stored as four consecutive bytes
				byte[] bytes = new byte[]{SaveStore.readSlot((byte) (7 + (i << 2))),
					SaveStore.readSlot((byte) (7 + (i << 2) + 1)), SaveStore.readSlot((byte) (7 + (i << 2)
						+ 2)), SaveStore.readSlot((byte) (7 + (i << 2) + 3))};
				// Example: row 2 reads slots 15, 16, 17 and 18.
				statsTable[i][1] = "" + SaveStore.toInt(bytes[0], bytes[1], bytes[2], bytes[3]);
			}
			saveData.close();
		} else {
			statsTable = new String[4][2];
			saveData.open();
			saveData.load();

			for (int i = 0; i < statsTable.length; i++) {
				if (i == 0) {
					statsTable[i][0] = "Ace Serve";
				} else if (i == 1) {
					statsTable[i][0] = "Love Game" ;
				} else if (i == 2) {
					statsTable[i][0] = "Love Set";
				} else if (i == 3) {
					statsTable[i][0] = "Love Match";
				}
				// Slots 3 to 6, one byte each; a byte is signed, so values above 127 print as
				// negative.
				byte stat = SaveStore.readSlot((byte) (3 + i));
				statsTable[i][1] = "" + stat;
			}
			saveData.close();

		}
	}

	private void drawStats(Graphics g) {
		if (needsRedraw) {
			// Without loaded resources nothing is drawn, and needsRedraw stays set for the next
			// paint.
			if (loadStep == -1) {
				return;

			}
			whiteFont.setPage(0);

			whiteFont.drawString(g, statsLabel, 120, 31, 3);
			GameUtil.fillTiled(g, playerSelSprite.getFrameRect(10), transBg);
			playerSelSprite.drawFrame(g, 10, 0, 0);

			if (!blinkToggle(touchFlags[0])) {
				menuSprite.drawFrame(g, 12, 0, 0);
			}
			if (!blinkToggle(touchFlags[1])) {
				menuSprite.drawFrame(g, 13, 0, 0);
			}

			whiteFont.setPage(1);
			whiteFont.drawString(g, optionItems[statsPage], 120, bgRect[1] - 10, 3);

			int[] vars = new int[2];

			// Label column at a quarter of the panel width plus 4 and value column at three
			// quarters. Example: panel x 20, width 200 gives x 74 and 170.
			vars[0] = bgRect[0] + (bgRect[2] >> 2) + 4;
			vars[1] = bgRect[0] + ((bgRect[2] >> 1) + (bgRect[2] >> 2));

			for (int i = 0; i < statsTable.length; i++) {
				for (int j = 0; j < vars.length; j++) {
					// Rows start 10 px below the panel top and are 21 px apart.
					int y = bgRect[1] + 10 + i * 21;
					whiteFont.setPage(0);
					whiteFont.drawString(g, statsTable[i][j], vars[j], y, 3);
				}
			}

			drawSoftKeys(g, "", footerText);

			needsRedraw = false;
		}
	}

	private void updateSettings() {
		// First frame: builds labels from the current flags and the hit areas. Slots 8–11 hold the
		// right soft key and 12–15 the left.
		if (loadStep == -1) {
			selectedItem = 0;
			soundOnLabel = GameUtil.readString(32);
			soundOffLabel = GameUtil.readString(33);
			vibrateOnLabel = GameUtil.readString(34);
			vibrateOffLabel = GameUtil.readString(35);
			backLabel = GameUtil.readString(36);
			GameUtil.readString(18);
			optionsLabel = GameUtil.readString(15);
			if (soundOn)
				soundLabel = soundOnLabel;
			else
				soundLabel = soundOffLabel;
			if (vibrateOn)
				vibrateLabel = vibrateOnLabel;
			else
				vibrateLabel = vibrateOffLabel;
			settingItems = new String[] {soundLabel, vibrateLabel, backLabel};
			hitRects = new int[16];
			int[] vars = menuSprite.getFrameRect(17);
			hitRects[0] = vars[0];
			hitRects[1] = vars[1];
			hitRects[2] = vars[2];
			hitRects[3] = vars[3];
			vars = menuSprite.getFrameRect(18);
			hitRects[4] = vars[0];
			hitRects[5] = vars[1];
			hitRects[6] = vars[2];
			hitRects[7] = vars[3];

			vars = softkeySprite.getFrameRect(0);
			hitRects[8] = vars[0];
			hitRects[9] = vars[1];
			hitRects[10] = vars[2];
			hitRects[11] = vars[3];

			hitRects[8] += 237;
			hitRects[9] += 397;

			vars = softkeySprite.getFrameRect(3);
			hitRects[12] = vars[0];
			hitRects[13] = vars[1];
			hitRects[14] = vars[2];
			hitRects[15] = vars[3];

			hitRects[12] += 3;
			hitRects[13] += 397;
			touchFlags = new byte[2];
			touchFlags[0] = -1;
			touchFlags[1] = -1;
			if (loadStep == -1)
				loadStep++;
		}

		// Right soft key returns to the menu and restarts the menu music if sound is on.
		if (GameUtil.pointInRect(touchX, touchY, hitRects[8], hitRects[9], hitRects[10], hitRects[11])) {
			loadStep = -1;
			screenState = 1;
			needsRedraw = true;
			settingItems = null;
			soundLabel = null;
			vibrateLabel = null;
			soundOnLabel = null;
			soundOffLabel = null;
			vibrateOnLabel = null;
			vibrateOffLabel = null;
			backLabel = null;
			optionsLabel = null;
			hitRects = null;
			touchFlags = null;
			tapCount = 0;
			if (soundOn)
				musicPlayer.play(0, -1);
		} else if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
			touchFlags[0] = 0;
			if (--selectedItem < 0)
				selectedItem = (byte) (settingItems.length - 1);

		} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
			touchFlags[1] = 0;
			if (++selectedItem > settingItems.length - 1)
				selectedItem = 0;

		}
		// Uses the five-row window length, but the selectedItem == i test keeps i within the three
		// settings rows.
		for (int i = 0; i < visibleItems.length; i++)
			if (GameUtil.pointInRect(touchX, touchY, 25, 183 + i * itemSpacing, itemWidth, itemHeight))
				if (selectedItem == i)
					if (settingItems[selectedItem] == soundLabel) {
						if (!soundOn) {
							soundOn = true;
							soundLabel = soundOnLabel;
							// Turning sound on plays track 1 once as audible feedback.
							musicPlayer.play(1, 1);
						} else {
							soundOn = false;
							soundLabel = soundOffLabel;
							musicPlayer.stopSound();
						}
						settingItems[selectedItem] = soundLabel;
					} else if (settingItems[selectedItem] == vibrateLabel) {
						if (!vibrateOn) {
							vibrateOn = true;
							vibrateLabel = vibrateOnLabel;
							vibrate(100);
						} else {
							vibrateOn = false;
							vibrateLabel = vibrateOffLabel;
						}
						settingItems[selectedItem] = vibrateLabel;
					}

		if (touchFlags != null)
			if (tapCount >= 4) {
				if (touchFlags[0] == 0) {
					touchFlags[0] = -1;
					tapCount = 0;
				}
				if (touchFlags[1] == 0) {
					tapCount = 0;
					touchFlags[1] = -1;
				}
			}
		needsRedraw = true;
	}

	private void loadAbout() {
		gameName = Sync_USOPEN.midlet.getAppProperty("MIDlet-Name");
		// The app name is split at its first space: the first word, a line break, then the rest as
		// a heading. Example: "Alpha Beta" becomes Alpha, backslash-n, backslash-h, Beta.
		gameName = gameName.substring(0, gameName.indexOf(' ')) + "\\n\\h" +
		gameName.substring(gameName.indexOf(' ') + 1, gameName.length());
		description = GameUtil.readString(27);
		aboutLabel = GameUtil.readString(16);
		try {
			// "100" is used only if reading the property throws.
			versionText = Sync_USOPEN.midlet.getAppProperty("MIDlet-Version");
		} catch (Exception ex9) {
			versionText = "100";
		}
		// The about text is clipped to menu frame 11.
		textClip = menuSprite.getFrameRect(11);
		scrollOffset = 0;
		loadStep++;
		hitRects = new int[4];
		int[] vars = softkeySprite.getFrameRect(0);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		hitRects[0] += 237;
		hitRects[1] += 397;
	}

	/**
	 * Draws text with "\n" line breaks and "\h" headings inside the clip area, scrolling it up and down.
	 */
	private void drawScrollText(Graphics g, String text) {
		drawSoftKeys(g, "", footerText);
		g.setClip(textClip[0], textClip[1], textClip[2], textClip[3]);
		// The first line sits one font height below the clip top, moved up by scrollOffset.
		scrollY = textClip[1] + whiteFont.getHeight() - scrollOffset;
		// At or above the top, the automatic scroll turns to move the text up again.
		if (scrollY >= textClip[1] + whiteFont.getHeight())
			scrollDir = 1;
		if (scrollY < textClip[1] + whiteFont.getHeight())
			canScrollUp = true;
		else
			canScrollUp = false;
		int nCount = 0;
		int fCount = 0;
		for (int j = 0; j < text.length(); j++) {
			whiteFont.setPage(1);
			String str = "";
			// Markers are a backslash followed by n (new line) or h (heading in page 0). A
			// backslash raises both counts; the next character decides which reaches 2.
			if (text.charAt(j) == '\\') {
				nCount++;
				fCount++;
			} else {
				if (text.charAt(j) == 'n')
					nCount++;
				if (text.charAt(j) == 'h')
					fCount++;
				// A line break only moves down a line height plus 5 px; the n itself is consumed
				// by the loop.
				if (nCount == 2) {
					nCount = 0;
					fCount = 0;
					scrollY += whiteFont.getHeight() + 5;
				} else {
					// j++ skips the h so the heading text starts at the next character.
					if (fCount == 2) {
						nCount = 0;
						fCount = 0;
						whiteFont.setPage(0);
						j++;
					}
					// The run extends to the next backslash; j-- makes the loop's j++ land on that
					// backslash.
					while (j < text.length() && text.charAt(j) != '\\') {
						str = str + text.charAt(j);
						j++;
					}
					whiteFont.drawString(g, str, 120, scrollY, 3);
					j--;
					// a run that began with 'n' or 'h' leaves no count for the next marker
					nCount = 0;
					fCount = 0;
				}
			}
		}
		// Automatic scrolling: one pixel per frame in scrollDir.
		scrollOffset += scrollDir;
		// Once the last line is within one font height of the clip bottom, the direction turns
		// back.
		if (scrollY <= textClip[1] + textClip[3] - whiteFont.getHeight())
			scrollDir = -1;
		// canScrollDown means the last line still lies below the clip. run() lets the down key
		// scroll only while this is true, and the up key only while canScrollUp is true.
		if (scrollY > textClip[1] + textClip[3] - 5)
			canScrollDown = true;
		else
			canScrollDown = false;
		// The clip is reset to the full screen so later drawing is not cut.
		g.setClip(0, 0, 240, 400);
	}

	private void drawWrappedText(Graphics g, String text, BitmapFont font) {
		// Reset on every call, so this text never scrolls.
		scrollOffset = 0;
		drawSoftKeys(g, "", footerText);
		// Starts at y 100 plus five font heights. Same markers as drawScrollText, but body text
		// uses page 0 and headings page 1.
		scrollY = 100 + font.getHeight() * 5 - scrollOffset;
		if (scrollY < 100 + font.getHeight())
			canScrollUp = true;
		else
			canScrollUp = false;
		int nCount = 0;
		int fCount = 0;
		for (int j = 0; j < text.length(); j++) {
			font.setPage(0);
			String str = "";
			if (text.charAt(j) == '\\') {
				nCount++;
				fCount++;
			} else {
				if (text.charAt(j) == 'n')
					nCount++;
				if (text.charAt(j) == 'h')
					fCount++;
				if (nCount == 2) {
					nCount = 0;
					fCount = 0;
					scrollY += font.getHeight() + 5;
				} else {
					if (fCount == 2) {
						nCount = 0;
						fCount = 0;
						font.setPage(1);
						j++;
					}
					while (j < text.length() && text.charAt(j) != '\\') {
						str = str + text.charAt(j);
						j++;
					}
					font.drawString(g, str, 120, scrollY, 3);
					j--;
					nCount = 0;
					fCount = 0;
				}
			}
		}
		if (scrollY < 100)
			scrollOffset = 0;
		if (scrollY > 300)
			canScrollDown = true;
		else
			canScrollDown = false;
	}

	/**
	 * Clears the resume menu's state; callers set the next screenState themselves.
	 */
	private void resetResumeMenu() {
		continueLabel = null;
		newTournamentLabel = null;
		loadStep = -1;
		needsRedraw = true;
		optionItems = null;
		touchFlags = null;
		hitRects = null;
		tapCount = 0;
	}

	private void updateResumeMenu() {
		// First frame: two entries and hit areas. Slots 8–11 hold the left soft key and 12–15 the
		// right.
		if (loadStep == -1) {
			continueLabel = GameUtil.readString(43);
			newTournamentLabel = GameUtil.readString(89);
			optionItems = new String[] {continueLabel, newTournamentLabel};
			selectedItem = 0;
			touchFlags = new byte[2];
			touchFlags[0] = -1;
			touchFlags[1] = -1;
			hitRects = new int[16];
			int[] vars = menuSprite.getFrameRect(17);
			hitRects[0] = vars[0];
			hitRects[1] = vars[1];
			hitRects[2] = vars[2];
			hitRects[3] = vars[3];
			vars = menuSprite.getFrameRect(18);
			hitRects[4] = vars[0];
			hitRects[5] = vars[1];
			hitRects[6] = vars[2];
			hitRects[7] = vars[3];
			vars = softkeySprite.getFrameRect(3);
			hitRects[8] = vars[0];
			hitRects[9] = vars[1];
			hitRects[10] = vars[2];
			hitRects[11] = vars[3];

			hitRects[8] += 3;
			hitRects[9] += 397;
			vars = softkeySprite.getFrameRect(0);
			hitRects[12] = vars[0];
			hitRects[13] = vars[1];
			hitRects[14] = vars[2];
			hitRects[15] = vars[3];

			hitRects[12] += 237;
			hitRects[13] += 397;
			loadStep++;
		}
		// Right soft key returns to the main menu.
		if (GameUtil.pointInRect(touchX, touchY, hitRects[12], hitRects[13], hitRects[14], hitRects[15])) {
			resetResumeMenu();
			screenState = 1;
			return;
		}
		// The arrows clamp at the ends rather than wrapping.
		if (GameUtil.pointInRect(touchX, touchY, hitRects[0], hitRects[1], hitRects[2], hitRects[3])) {
			touchFlags[0] = 0;
			if (--selectedItem <= 0)
				selectedItem = 0;

		} else if (GameUtil.pointInRect(touchX, touchY, hitRects[4], hitRects[5], hitRects[6], hitRects[7])) {
			touchFlags[1] = 0;
			if (++selectedItem >= optionItems.length - 1)
				selectedItem = (byte) (optionItems.length - 1);

		}
		for (int i = 0; i < visibleItems.length; i++)
			if (GameUtil.pointInRect(touchX, touchY, 25, 203 + i * itemSpacing, itemWidth, itemHeight))
				if (selectedItem == i)
					if (optionItems[selectedItem] == continueLabel) {
						resetResumeMenu();
						releaseMenu();
						tourScreen = new TourScreen(playerSide, playerChoice, difficultyChoice, CourtData.matchOptions[1][setsIndex],
								CourtData.matchOptions[2][gamesIndex], true);
						screenState = 10;
					} else if (optionItems[selectedItem] == newTournamentLabel) {
						resetResumeMenu();
						screenState = 7;
						needsRedraw = true;
					}
		// The screenState test skips the reset when an entry above has just left this screen and
		// nulled touchFlags.
		if (tapCount >= 4)
			if (screenState == 15) {
				if (touchFlags[0] == 0) {
					touchFlags[0] = -1;
					tapCount = 0;
				}
				if (touchFlags[1] == 0) {
					tapCount = 0;
					touchFlags[1] = -1;
				}
			}
	}

	/**
	 * Clears the list state used by state 7 before it hands over.
	 */
	private void resetSelection() {
		loadStep = -1;
		optionItems = null;
		selectedItem = 0;
		needsRedraw = true;
		tournamentLabel = null;
	}

	/**
	 * Loads the character selection assets and initial state.
	 */
	private void loadCharacterSelect() {
		if (loadStep == -1) {
			loadStep++;
		}
		charTitle = GameUtil.readString(41);
		// Four character names; the arrows in state 8 wrap over these four.
		optionItems = new String[] { CourtData.playerNames[0], CourtData.playerNames[1], CourtData.playerNames[2], CourtData.playerNames[3] };
		speedLabel = GameUtil.readString(72);
		powerLabel = GameUtil.readString(73);
		controlLabel = GameUtil.readString(74);
		statLabelB = GameUtil.readString(75);
		// Four attribute rows drawn beside the character; statLabelB is reused here as the fourth
		// label.
		sideLabels = new String[] { speedLabel, powerLabel, controlLabel, statLabelB };
		selectedItem = 0;
		tapCount = 0;
		charSelSprite = new SpriteSheet("/playerselection_sprite.png", "/playerSel.bin");
		charSelSprite.load();
		characterSprite = new SpriteSheet("/character.png", "/character.bin");
		characterSprite.load();
		try {
			transBgDark = Avatar.loadImage("/Trans_BG_Dark.png");
			transBg = Avatar.loadImage("/Trans_BG.png");
		} catch (Exception ex3) {
			System.out.println(" ERROR LOADING TRANS IMAGE " + ex3);
		}
		bgRect = new int[4];
		// Panels are the sprite frames inset by 1 px per side. Example: a frame at 10, 60, 100, 80
		// gives 11, 61, 98, 78.
		bgRect[0] = charSelSprite.getFrameX(6) + 1;
		bgRect[1] = charSelSprite.getFrameY(6) + 1;
		bgRect[2] = charSelSprite.getFrameWidth(6) - 2;
		bgRect[3] = charSelSprite.getFrameHeight(6) - 2;
		charRect = new int[4];
		charRect[0] = charSelSprite.getFrameX(7) + 1;
		charRect[1] = charSelSprite.getFrameY(7) + 1;
		charRect[2] = charSelSprite.getFrameWidth(7) - 2;
		charRect[3] = charSelSprite.getFrameHeight(7) - 2;
		touchFlags = new byte[2];
		touchFlags[0] = -1;
		touchFlags[1] = -1;
		// First attribute label centred on frame 0's height; later rows are one frame height plus
		// 2 apart.
		labelY = charSelSprite.getFrameY(0) + (charSelSprite.getFrameHeight(0) >> 1);
		labelSpacing = charSelSprite.getFrameHeight(0) + 2;
		// Slots 0–3 previous arrow (frame 19), 4–7 next arrow (frame 20), 8–11 right soft key
		// (back), 12–15 left soft key (select).
		hitRects = new int[16];
		int[] vars = menuSprite.getFrameRect(19);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		vars = menuSprite.getFrameRect(20);

		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];

		vars = softkeySprite.getFrameRect(0);
		hitRects[8] = vars[0];
		hitRects[9] = vars[1];
		hitRects[10] = vars[2];
		hitRects[11] = vars[3];

		hitRects[8] += 237;
		hitRects[9] += 397;

		vars = softkeySprite.getFrameRect(3);
		hitRects[12] = vars[0];
		hitRects[13] = vars[1];
		hitRects[14] = vars[2];
		hitRects[15] = vars[3];

		hitRects[12] += 3;
		hitRects[13] += 397;
	}

	/**
	 * Loads labels and hit areas for the match settings screen.
	 */
	private void loadMatchSettings() {
		if (loadStep == -1) {
			loadStep++;
		}
		difficultyLabel = GameUtil.readString(76);
		setsLabel = GameUtil.readString(77);
		gamesLabel = GameUtil.readString(78);
		easyLabel = GameUtil.readString(79);
		mediumLabel = GameUtil.readString(80);
		hardLabel = GameUtil.readString(81);
		sideLabels = new String[3];
		sideLabels[0] = difficultyLabel;
		sideLabels[1] = setsLabel;
		sideLabels[2] = gamesLabel;
		optionItems = new String[3];
		optionItems[0] = easyLabel;
		optionItems[1] = mediumLabel;
		optionItems[2] = hardLabel;
		charRect = new int[4];
		charRect[0] = charSelSprite.getFrameX(5) + 1;
		charRect[1] = charSelSprite.getFrameY(5) + 1;
		charRect[2] = charSelSprite.getFrameWidth(5) - 2;
		charRect[3] = charSelSprite.getFrameHeight(5) - 2;
		charTitle = GameUtil.readString(40);
		selectedItem = 0;
		difficultyIndex = 0;
		gamesIndex = 0;
		setsIndex = 0;
		touchFlags = new byte[2];
		touchFlags[0] = -1;
		touchFlags[1] = -1;
		hitRects = new int[16];
		updateArrowRects();
		int[] vars = softkeySprite.getFrameRect(3);
		hitRects[8] = vars[0];
		hitRects[9] = vars[1];
		hitRects[10] = vars[2];
		hitRects[11] = vars[3];
		hitRects[8] += 3;
		hitRects[9] += 397;
		vars = softkeySprite.getFrameRect(0);
		hitRects[12] = vars[0];
		hitRects[13] = vars[1];
		hitRects[14] = vars[2];
		hitRects[15] = vars[3];
		hitRects[12] += 237;
		hitRects[13] += 397;
	}

	/**
	 * charSelSprite and transBg stay loaded because the match settings screen draws frame 5 of the
	 * sheet over transBg.
	 */
	private void releaseCharacterSelect() {
		loadStep = -1;
		optionItems = null;
		selectedItem = 0;
		needsRedraw = true;
		transBgDark = null;
		charRect = null;
		bgRect = null;
		charTitle = null;
		characterSprite = null;
		touchFlags = null;
		speedLabel = null;
		powerLabel = null;
		controlLabel = null;
		statLabelB = null;
		tapCount = 0;
		hitRects = null;
	}

	private void drawCharacterSelect(Graphics g) {
		if (loadStep == -1) {
			return;
		}
		whiteFont.setPage(0);
		whiteFont.drawString(g, charTitle, 120, 31, 3);
		GameUtil.fillTiled(g, bgRect, transBgDark);
		GameUtil.fillTiled(g, charRect, transBg);
		charSelSprite.drawFrame(g, 6, 0, 0);

		// Character frame index equals the selected character, drawn around 120, 200.
		characterSprite.drawFrame(g, selectedItem, 120, 200);

		charSelSprite.drawFrame(g, 7, 0, 0);
		whiteFont.setPage(0);
		// Name anchored bottom-centre a quarter of the way down the dark panel.
		whiteFont.drawString(g, optionItems[selectedItem], 120, bgRect[1] + (bgRect[3] >> 2), 33);
		if (!blinkToggle(touchFlags[0])) {
			menuSprite.drawFrame(g, 19, 0, 0);
		}
		if (!blinkToggle(touchFlags[1])) {
			menuSprite.drawFrame(g, 20, 0, 0);
		}
		whiteFont.setPage(1);
		for (int i = 0; i < sideLabels.length; i++) {
			int y = labelY + i * labelSpacing;
			int x = charRect[0] + 5;
			whiteFont.drawString(g, sideLabels[i], x, y, 6);
			// Each row draws the frame numbered by CourtData.playerAttributes[selectedItem][i],
			// spaced one frame height + 2 apart. Each attribute row needs at least
			// sideLabels.length (four) entries.
			charSelSprite.drawFrame(g, 0 + CourtData.playerAttributes[selectedItem][i], 0, i * (charSelSprite.getFrameHeight(0) + 2));
		}
		drawSoftKeys(g, "Select", "Back");
	}

	/**
	 * Counts taps on an arrow flag and reports every second one, to make the arrow blink.
	 */
	public static boolean blinkToggle(byte flag) {
		// Flag 0 counts a blink step per call until tapCount reaches 4. Example: counts 1 and 3
		// draw the arrow, and counts 2 and 4 hide it. After that the update code resets the flag
		// and the count.
		if (flag == 0) {
			if (tapCount >= 4)
				return false;
			if (++tapCount % 2 == 0)
				return true;
			return false;
		}
		return false;
	}

	private void updateArrowRects() {
		int[] vars = menuSprite.getFrameRect(21);
		hitRects[0] = vars[0];
		hitRects[1] = vars[1];
		hitRects[2] = vars[2];
		hitRects[3] = vars[3];
		vars = menuSprite.getFrameRect(22);
		hitRects[4] = vars[0];
		hitRects[5] = vars[1];
		hitRects[6] = vars[2];
		hitRects[7] = vars[3];

		// Arrow rows are 56 px apart. This matches the row pitch in drawMatchSettings and the row hit
		// tests at y 162, 218 and 274. Example: selectedItem 2 moves both arrow rects down 112 px.
		hitRects[1] += selectedItem * 56;
		hitRects[5] += selectedItem * 56;
	}

	/**
	 * Releases match settings resources before moving to the next screen.
	 */
	private void releaseMatchSettings() {
		loadStep = -1;
		optionItems = null;
		sideLabels = null;
		selectedItem = 0;
		needsRedraw = true;
		// Releases the sheet kept from character select; going back to state 8 loads a new one.
		charSelSprite.release();
		transBg = null;
		charRect = null;
		charTitle = null;
		touchFlags = null;
		difficultyLabel = null;
		setsLabel = null;
		gamesLabel = null;
		easyLabel = null;
		mediumLabel = null;
		hardLabel = null;
		hitRects = null;
		tapCount = 0;
	}

	/**
	 * Draws the match settings screen.
	 */
	private void drawMatchSettings(Graphics g) {
		if (loadStep == -1)
			return;
		whiteFont.setPage(0);
		whiteFont.drawString(g, charTitle, 120, 31, 3);

		GameUtil.fillTiled(g, charRect, transBg);
		charSelSprite.drawFrame(g, 5, 0, 0);

		// Each option has a label at y 144 + i × 56 and its value 28 px lower.
		for (int i = 0; i < sideLabels.length; i++) {
			whiteFont.setPage(1);
			whiteFont.drawString(g, sideLabels[i], 120, 144 + i * 56, 17);
		}
		// Arrows are drawn only on the selected row, shifted by j × 56 to match updateArrowRects.
		for (int j = 0; j < CourtData.matchOptions.length; j++) {
			whiteFont.setPage(0);
			if (j == selectedItem) {
				if (!blinkToggle(touchFlags[0])) {
					menuSprite.drawFrame(g, 21, 0, j * 56);
				}
				if (!blinkToggle(touchFlags[1])) {
					menuSprite.drawFrame(g, 22, 0, j * 56);
				}
			}

			if (j == 0) {
				// In run(), difficultyIndex wraps at optionItems.length (three), but here it indexes
				// CourtData.matchOptions[0]. Both must have the same length.
				whiteFont.drawString(g, optionItems[CourtData.matchOptions[0][difficultyIndex]], 120, 172 + j * 56, 17);
			} else if (j == 1) {
				whiteFont.drawString(g, "" + CourtData.matchOptions[1][setsIndex], 120, 172 + j * 56, 17);
			} else if (j == 2) {
				whiteFont.drawString(g, "" + CourtData.matchOptions[2][gamesIndex], 120, 172 + j * 56, 17);
			}

		}
		drawSoftKeys(g, "Select", "Back");
	}

	public final void pointerPressed(int x, int y) {
		// A new press clears both flags, so the first frame that runs marks it seen.
		touchX = x;
		touchY = y;
		touchSeen = false;
		touchReleased = false;
	}

	public final void pointerReleased(int x, int y) {
		// The pair -1, -1 marks that no touch is active. A tap no frame has seen yet stays for
		// one frame.
		if (!touchSeen) {
			touchReleased = true;
			return;
		}
		touchX = -1;
		touchY = -1;
	}

	private void checkLicense() {
		try {
			// Compares a string read from a resource file with an application property. If they
			// match, the language screen opens.
			saveData = new SaveStore();
			String temp1 = GameUtil.readPass("/P.bin");
			String temp2 = Sync_USOPEN.midlet.getAppProperty("Synqua");
			errorText = "Hummmm Piracy";
			if (temp1.equals(temp2)) {
				loadStep = -1;
				screenState = 16;
			} else if (temp2.equals("Internal")) {
				saveData.open();
				saveData.load();
				byte counter = SaveStore.readSlot((byte) 2);
				if (counter < 10) {
					SaveStore.writeSlot((byte) 2, (byte) (counter + 1));
					saveData.save();
					loadStep = -1;
					screenState = 16;
				}
				errorText = "Time Up";
				saveData.close();
			} else
				loadStep++;
			saveData = null;
			checkDone = true;
		} catch (Exception ex) {
		}
	}
}
