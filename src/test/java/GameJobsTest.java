/*
 * Drives the game through Harness, reading and setting private fields by name, to check the menus,
 * a quick match, the tournament ladder, the save slots and the settings. The tests share one
 * MIDlet, its static fields and one record store, and their names fix the order. So each test
 * relies on what the one before left behind: b picks the German strings that later checks read,
 * g's saved ladder is what h resumes, and z ends the MIDlet last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, played in order on one running MIDlet as a player would: each test
 * starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

	/**
	 * Key codes as keyPressed takes them: 53 is the character code of '5', and the arrow and soft
	 * keys have negative codes.
	 */
	private static final int KEY_5 = 53, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		Harness.start();
		canvas = Sync_USOPEN.canvas;
	}

	/**
	 * Reloads the record, so the shared static slots hold what the game last saved, then rebuilds
	 * the three career totals, each from four slots with the highest byte first.
	 */
	private static int[] careerTotals() {
		SaveStore store = new SaveStore();
		store.open();
		store.load();
		int[] totals = new int[3];
		for (int i = 0; i < 3; i++) {
			// i = 0, 1, 2 gives first slots 7, 11 and 15.
			byte s = (byte) (7 + i * 4);
			totals[i] = SaveStore.toInt(SaveStore.readSlot(s), SaveStore.readSlot((byte) (s + 1)),
					SaveStore.readSlot((byte) (s + 2)), SaveStore.readSlot((byte) (s + 3)));
		}
		store.close();
		return totals;
	}

	/**
	 * Reloads before reading, so the value is the one the game saved and not only one it holds in
	 * memory.
	 */
	private static byte slot(int i) {
		SaveStore store = new SaveStore();
		store.open();
		store.load();
		byte value = SaveStore.readSlot((byte) i);
		store.close();
		return value;
	}

	/** Runs a loaded match to its stats screen with the given side taking the sets it needs. */
	private static void finishMatch(Object match, int winner, Object owner, String ownerState) throws Exception {
		Harness.waitForTrue(match, "loaded");
		// skips the intro, then the tip
		if (Harness.getInt(match, "matchState") == 7)
			Harness.pressUntil(KEY_5, match, "matchState");
		if (!((Boolean) Harness.get(TennisMatch.class, "tipDismissed")).booleanValue())
			Harness.pressUntil(KEY_5, TennisMatch.class, "tipDismissed");
		Harness.waitFor(match, "matchState", 0);
		// The score is reached by field name and its setsWon array is changed in place, so the
		// match sees the winner's sets without any point being played.
		Object score = Harness.get(match, "score");
		((int[]) Harness.get(score, "setsWon"))[winner] = 2;
		// fire pressed on the frame the match is decided, while the player serves, serves no ball
		Harness.pressUntil(KEY_5, match, "matchState");
		// State 10 is the first state the match takes after that press; the test then waits for
		// state 13 before drawing.
		assertEquals(10, Harness.getInt(match, "matchState"));
		Harness.waitFor(match, "matchState", 13);
		// the stats screen draws, with or without a recorded serve speed
		GameCanvas.needsRedraw = true;
		((TennisMatch) match).paint(Image.createImage(240, 400).getGraphics());
		// The owner's field shows that control has left the stats screen: the canvas for a quick
		// match, the tour screen for a tournament.
		Harness.pressUntil(KEY_5, owner, ownerState);
	}

	/** Quick match from the main menu: player select, match settings, then the match loads. */
	private static Object startQuickMatch() throws Exception {
		// Entry 0 opens player select (state 8); taps at the lower left pass it to settings (9)
		// and then to state 6, where the canvas holds the quick match.
		Harness.openMenuEntry(0);
		assertEquals(8, Harness.screenState());
		// Select held two frames longer does not also select on the settings screen
		Harness.hold(20, 380, canvas, "screenState", 250);
		assertEquals(9, Harness.screenState());
		Harness.tap(20, 380, canvas, "screenState");
		assertEquals(6, Harness.screenState());
		Object match = Harness.get(canvas, "quickMatch");
		Harness.waitForTrue(match, "loaded");
		return match;
	}

	/** Opens a main menu entry and waits for its screen to load. */
	private static void openFromMenu(int entry, int state) throws Exception {
		Harness.openMenuEntry(entry);
		assertEquals(state, Harness.screenState());
		// loadStep back at 0 marks the screen as loaded, and taps are only sent after that.
		Harness.waitFor(canvas, "loadStep", 0);
	}

	/** Taps the Back soft key of a menu screen. */
	private static void backToMenu() throws Exception {
		Harness.tap(217, 382, canvas, "screenState");
		assertEquals(1, Harness.screenState());
	}

	/**
	 * Opens the pause menu (state 9) with the right soft key unless it is already open. It then
	 * moves down to entry 3, picks it, and confirms in the submenu with the left soft key;
	 * screenState 1 is the main menu.
	 */
	private static void quitFromPauseMenu(Object match) throws Exception {
		if (Harness.getInt(match, "matchState") != 9)
			Harness.pressUntil(RIGHT_SOFT, match, "matchState");
		Harness.waitFor(match, "matchState", 9);
		while (Harness.getInt(match, "menuIndex") < 3)
			Harness.pressUntil(DOWN, match, "menuIndex");
		Harness.pressUntil(KEY_5, match, "submenuState");
		Harness.pressUntil(LEFT_SOFT, canvas, "screenState");
		Harness.waitFor(canvas, "screenState", 1);
	}

	@Test
	public void a_startShowsTheLanguageList() throws Exception {
		// Harness.start has already waited for state 16, the language list, which holds five
		// names.
		assertEquals(16, Harness.screenState());
		assertEquals(5, ((String[]) Harness.get(canvas, "languageNames")).length);
	}

	@Test
	public void b_languageSoundPromptAndLogoLeadToTheMenu() throws Exception {
		// This tap changes the static selectedItem and so picks a language; the strings path and
		// the menu label below show it is the German one.
		Harness.tap(120, 166, GameCanvas.class, "selectedItem");
		// Select held two frames longer leaves the sound prompt, Yes at the same spot, open
		Harness.hold(20, 380, canvas, "screenState", 250);
		assertEquals(13, Harness.screenState());
		assertTrue(((Boolean) Harness.get(canvas, "soundPromptActive")).booleanValue());
		assertEquals("/strings_ID_GE.bin", GameCanvas.stringsPath);
		Harness.tap(20, 380, canvas, "soundPromptActive");
		assertTrue(GameCanvas.soundOn);
		Harness.waitFor(canvas, "screenState", 0);
		// Counts frames over one second; a gain of at most 10 allows for about 9 frames a second.
		int frames = Harness.getInt(canvas, "frameCount");
		Thread.sleep(1000);
		assertTrue("about 9 frames a second", Harness.getInt(canvas, "frameCount") - frames <= 10);
		// a tap shorter than a frame
		canvas.pointerPressed(120, 200);
		canvas.pointerReleased(120, 200);
		// The short tap still leaves the logo for the main menu, which then loads.
		Harness.waitFor(canvas, "screenState", 1);
		Harness.waitFor(canvas, "loadStep", 0);
		assertEquals(1, Harness.screenState());
		assertEquals("Gegen Computer", Harness.get(canvas, "vsCpuLabel"));
		assertFalse(((Boolean) Harness.get(canvas, "resumeAvailable")).booleanValue());
		// the menu starts its tune just after its last load step
		assertTrue(Harness.playing(Harness.musicPlayer()));
	}

	@Test
	public void c_menuArrowsMoveTheHighlightOverSevenEntries() throws Exception {
		Harness.waitFor(canvas, "loadStep", 0);
		Class type = GameCanvas.class;
		// Taps the lower arrow up to item 6, the last of seven; the list then shows items 2 to 6,
		// with the highlight on row 4.
		while (Harness.getInt(type, "selectedItem") < 6)
			Harness.tap(215, 310, type, "selectedItem");
		Thread.sleep(150);
		String[] visible = (String[]) Harness.get(type, "visibleItems");
		String[] all = (String[]) Harness.get(type, "optionItems");
		assertEquals(4, Harness.getInt(canvas, "selectedIndex"));
		assertEquals(all[2], visible[0]);
		assertEquals(all[6], visible[4]);
		// Taps the upper arrow back to item 0, so the next test starts from the top entry.
		while (Harness.getInt(type, "selectedItem") > 0)
			Harness.tap(215, 160, type, "selectedItem");
	}

	@Test
	public void d_quickMatchServesRalliesScoresAndSavesTheCareer() throws Exception {
		// The totals are read before and after: a win must add one to the second total and leave
		// the third alone.
		int[] before = careerTotals();
		Object match = startQuickMatch();
		// The first press leaves the intro and the second dismisses the tip.
		Harness.pressUntil(KEY_5, match, "matchState");
		Harness.pressUntil(KEY_5, TennisMatch.class, "tipDismissed");
		// a serve meter left to run out is no serve attempt
		Harness.pressUntil(KEY_5, match, "matchState");
		Harness.waitFor(match, "matchState", 0);
		assertEquals(0, Harness.getInt(match, "serveAttempt"));
		Object score = Harness.get(match, "score");
		// pointsWon is read as the match's own array, so the loop sees points as they are scored.
		byte[] points = (byte[]) Harness.get(match, "pointsWon");
		int returns = 0;
		boolean towardsPlayer = false;
		// The rally loop gives up after two minutes, and the asserts then report which goal was
		// missed.
		long end = System.currentTimeMillis() + 120000;
		while ((points[0] + points[1] == 0 || returns == 0) && System.currentTimeMillis() < end) {
			int state = Harness.getInt(match, "matchState");
			Ball ball = (Ball) Harness.get(match, "ball");
			boolean served = ((Boolean) Harness.get(match, "serveInPlay")).booleanValue();
			// In state 0 a press serves, but only while the player holds the serve.
			if (state == 0 && ((Boolean) Harness.get(score, "humanTurn")).booleanValue()) {
				Harness.press(KEY_5);
			} else if (state == 1 && !served) {
				// While the serve meter runs, UP is pressed once the HUD's animation 0 shows frame
				// 12 or later.
				SpriteSheet hud = (SpriteSheet) Harness.get(match, "hudSprite");
				if (hud.getFrameId(0, hud.getCurrentFrame(0)) >= 12)
					Harness.press(UP);
			} else if (state == 2 && ball.landingPos[1] > 92 && !served && returns == 0) {
				towardsPlayer = true;
				Harness.press(UP);
			} else {
				Thread.sleep(20);
			}
			// A return counts once that ball is in play again with a landing y below 92.
			if (state == 2 && towardsPlayer && ball.landingPos[1] < 92 && ball.inPlay) {
				returns++;
				towardsPlayer = false;
			}
		}
		assertTrue("the player returned a ball", returns > 0);
		assertTrue("a point was scored", points[0] + points[1] > 0);
		// The player wins the match, and the totals are read once the menu is back.
		finishMatch(match, 0, canvas, "screenState");
		Harness.waitFor(canvas, "screenState", 1);
		int[] after = careerTotals();
		assertEquals(before[1] + 1, after[1]);
		assertEquals(before[2], after[2]);
	}

	@Test
	public void da_anAdvantageAfterAnOldMatchPointIsAGamePoint() throws Exception {
		Object match = startQuickMatch();
		Harness.pressUntil(KEY_5, match, "matchState");
		Harness.pressUntil(KEY_5, TennisMatch.class, "tipDismissed");
		MatchScore score = (MatchScore) Harness.get(match, "score");
		Ball ball = (Ball) Harness.get(match, "ball");
		// a shot into the computer's half wins the player the point at deuce, after the
		// computer held match point earlier in the game
		ball.setSpeed(0, 0);
		ball.hit(new int[] {93, 60}, false, false, false, false);
		score.points[0] = 3;
		score.points[1] = 3;
		score.matchPointB = true;
		// With state 6 and animFrame -8 the match takes up the point from there; the test waits
		// for state 12 and reads the banner.
		Harness.set(match, "animFrame", Integer.valueOf(-8));
		Harness.set(match, "matchState", Integer.valueOf(6));
		Harness.waitFor(match, "matchState", 12);
		// The player's advantage makes a game point; the old matchPointB flag must not turn the
		// banner into anything else.
		assertEquals("GAME POINT", Harness.get(match, "bannerText"));
		quitFromPauseMenu(match);
	}

	@Test
	public void e_pauseMenuTogglesSoundAndVibrationAndQuits() throws Exception {
		Object match = startQuickMatch();
		// The right soft key opens the pause menu; each DOWN and fire then flips the next setting,
		// first sound, then vibration.
		Harness.pressUntil(RIGHT_SOFT, match, "matchState");
		assertEquals(9, Harness.getInt(match, "matchState"));
		boolean sound = GameCanvas.soundOn, vibration = GameCanvas.vibrateOn;
		Harness.pressUntil(DOWN, match, "menuIndex");
		Harness.pressUntil(KEY_5, GameCanvas.class, "soundOn");
		assertEquals(!sound, GameCanvas.soundOn);
		Harness.pressUntil(DOWN, match, "menuIndex");
		Harness.pressUntil(KEY_5, GameCanvas.class, "vibrateOn");
		assertEquals(!vibration, GameCanvas.vibrateOn);
		quitFromPauseMenu(match);
		// Quitting drops the quick match from the canvas.
		assertNull(Harness.get(canvas, "quickMatch"));
	}

	@Test
	public void f_hostPauseOpensThePauseMenuAndMenuMusicResumes() throws Exception {
		// Sound is forced on, so that MusicPlayer creates a player and the checks below have one
		// to look at.
		GameCanvas.soundOn = true;
		Object match = startQuickMatch();
		// Hiding the canvas during a match brings up the pause menu, state 9.
		canvas.hideNotify();
		Harness.waitFor(match, "matchState", 9);
		canvas.showNotify();
		quitFromPauseMenu(match);
		Harness.waitFor(canvas, "loadStep", 0);
		// On the menu, hiding releases the player, and showing plays the kept track again.
		canvas.hideNotify();
		assertNull(GameCanvas.musicPlayer.player);
		canvas.showNotify();
		assertTrue(Harness.playing(GameCanvas.musicPlayer.player));
	}

	@Test
	public void g_tournamentWinDrawsTheNextOpponentAndBackSavesTheLadder() throws Exception {
		// Entry 1 opens the tournament; two taps of the lower left soft key pass player select and
		// settings to the ladder, state 10.
		Harness.openMenuEntry(1);
		Harness.waitFor(canvas, "screenState", 8);
		Harness.tap(20, 380, canvas, "screenState");
		Harness.tap(20, 380, canvas, "screenState");
		assertEquals(10, Harness.screenState());
		Object tour = Harness.get(canvas, "tourScreen");
		Harness.waitForTrue(tour, "loaded");
		Harness.waitFor(tour, "step", 0);
		assertEquals(1, Harness.getInt(tour, "count"));
		// The ladder is hidden and shown again before the match, and the test carries on from the
		// same screen.
		canvas.hideNotify();
		canvas.showNotify();
		// The left soft key starts the ladder match.
		Harness.pressUntil(LEFT_SOFT, tour, "state");
		finishMatch(Harness.get(tour, "match"), 0, tour, "state");
		Harness.waitFor(tour, "step", 0);
		byte[] order = (byte[]) Harness.get(tour, "order");
		// A win raises count to 2 and draws a second opponent, above 0 and not the first one.
		assertEquals(2, Harness.getInt(tour, "count"));
		assertTrue(order[1] > 0 && order[1] != order[0]);
		// Leaving with the right soft key saves the ladder order into slots 19 and 20.
		Harness.pressUntil(RIGHT_SOFT, canvas, "screenState");
		Harness.waitFor(canvas, "screenState", 1);
		assertEquals(order[0], slot(19));
		assertEquals(order[1], slot(20));
	}

	@Test
	public void h_resumeReopensTheLadderAndALossEndsTheTournament() throws Exception {
		Harness.waitFor(canvas, "loadStep", 0);
		// Slot 19 still holds the first opponent, so the menu offers to resume.
		assertTrue(((Boolean) Harness.get(canvas, "resumeAvailable")).booleanValue());
		byte first = slot(19);
		Harness.openMenuEntry(1);
		// Entry 1 now shows the resume prompt (state 15); the tap at 100, 213 resumes the saved
		// ladder.
		assertEquals(15, Harness.screenState());
		Harness.tap(100, 213, canvas, "screenState");
		Object tour = Harness.get(canvas, "tourScreen");
		Harness.waitForTrue(tour, "loaded");
		Harness.waitFor(tour, "step", 0);
		assertEquals(2, Harness.getInt(tour, "count"));
		assertEquals(first, ((byte[]) Harness.get(tour, "order"))[0]);
		Harness.pressUntil(LEFT_SOFT, tour, "state");
		// This time the computer, index 1, takes the sets.
		finishMatch(Harness.get(tour, "match"), 1, tour, "state");
		Harness.waitFor(tour, "step", 0);
		// After the loss, result is -1 and slot 19 is set back to -1, the mark for no saved
		// tournament.
		assertEquals(-1, Harness.getInt(TourScreen.class, "result"));
		assertEquals(-1, slot(19));
		Harness.pressUntil(RIGHT_SOFT, canvas, "screenState");
		Harness.waitFor(canvas, "screenState", 1);
		Harness.waitFor(canvas, "loadStep", 0);
		assertFalse(((Boolean) Harness.get(canvas, "resumeAvailable")).booleanValue());
	}

	@Test
	public void i_statisticsShowTheSavedTotalsAndAchievements() throws Exception {
		int[] totals = careerTotals();
		openFromMenu(2, 12);
		String[][] table = (String[][]) Harness.get(canvas, "statsTable");
		// Rows 1 and 2 of the table show the second and third career totals.
		assertEquals("" + totals[1], table[1][1]);
		assertEquals("" + totals[2], table[2][1]);
		// The tap turns to the achievements page, whose first row is read from slot 3, the first
		// achievement slot.
		Harness.tap(225, 150, canvas, "statsPage");
		table = (String[][]) Harness.get(canvas, "statsTable");
		assertEquals("Ace Serve", table[0][0]);
		assertEquals("" + slot(3), table[0][1]);
		backToMenu();
	}

	@Test
	public void j_optionsSwitchSoundAndVibration() throws Exception {
		// Both settings are turned off first, so each tap has a known effect.
		GameCanvas.soundOn = false;
		GameCanvas.vibrateOn = false;
		openFromMenu(3, 3);
		// A tap on this row turns sound on and starts the music; a second tap turns it off and
		// stops it.
		Harness.tap(100, 193, GameCanvas.class, "soundOn");
		assertTrue(GameCanvas.soundOn);
		assertTrue(Harness.playing(GameCanvas.musicPlayer.player));
		Harness.tap(100, 193, GameCanvas.class, "soundOn");
		assertFalse(GameCanvas.soundOn);
		assertFalse(Harness.playing(GameCanvas.musicPlayer.player));
		// The lower arrow moves the highlight before the vibration row at y 232 is tapped.
		Harness.tap(215, 310, GameCanvas.class, "selectedItem");
		Harness.tap(100, 232, GameCanvas.class, "vibrateOn");
		assertTrue(GameCanvas.vibrateOn);
		backToMenu();
	}

	@Test
	public void k_rulesPagesWrapBothWays() throws Exception {
		openFromMenu(4, 2);
		// The rules have five pages, 0 to 4: the left tap wraps from 0 to 4 and the right tap
		// wraps from 4 back to 0.
		Harness.tap(20, 200, canvas, "rulePage");
		assertEquals(4, Harness.getInt(canvas, "rulePage"));
		Harness.tap(220, 200, canvas, "rulePage");
		assertEquals(0, Harness.getInt(canvas, "rulePage"));
		assertNotNull(Harness.get(canvas, "dpadImage"));
		backToMenu();
	}

	@Test
	public void l_aboutShowsTheSuiteNameAndVersion() throws Exception {
		openFromMenu(5, 4);
		// The name is compared with its backslash sequences left in as text.
		assertEquals("Tennis\\n\\hGame", Harness.get(canvas, "gameName"));
		assertEquals("1.0.0", Harness.get(canvas, "versionText"));
		backToMenu();
	}

	@Test
	public void z_exitDestroysTheMidlet() throws Exception {
		Harness.waitFor(canvas, "loadStep", 0);
		// Entry 6 exits; after a short wait the static stopped flag must be set.
		Harness.openMenuEntry(6);
		Thread.sleep(300);
		assertTrue(((Boolean) Harness.get(GameCanvas.class, "stopped")).booleanValue());
	}
}
