/*
 * Runs one tennis match as a frame-driven state machine built around update() and paint(). While
 * loaded is false, each update() call performs one numbered loading step and paint() draws a
 * progress bar. After that, update() dispatches on matchState: a point runs from waiting (0)
 * through serve (1) and rally (2) into an outcome state (3, 4, 11 or 15), then the score banner
 * (6) and optional banners (8, 12, 14) before returning to 0, or moves on to the result (10) and
 * stats (13) screens. The static camera offsets, banner flags and fonts are shared between
 * update() and paint().
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs one tennis match: step-by-step loading, serving, rallies, scoring,
 * the pause menu and the end-of-match screens.
 */
public final class TennisMatch {

    /**
     * Holds nine entries that shotIndex picks from during the player's serve. On odd-numbered
     * games an entry is used as stored; on even games its x is moved 30 px right (123 - 93) before
     * it is passed to Ball.serve.
     */
    private final int[][] playerServeTargets = CourtData.upperRowsLeft; // Serve targets for the human player
    private final int[][] aiReturnSpots = CourtData.lowerRowsLeft; // Spots the AI aims its returns at
    private final int[][] aiServeTargets = CourtData.lowerRowsRight; // AI serve targets
    /**
     * Indexed by the shot code: code n, or its doubled form nn, aims at row n - 1, so codes 1 to 9
     * reach rows 0 to 8. Slices and the low auto-shot use row 1, and the lunge uses row 4.
     */
    private final int[][] playerShotTargets = CourtData.midRows; // Human shot targets by direction
    /**
     * paint() translates the whole court by minus these offsets and shows a 128 by 160 window of
     * it. The centred values (courtWidth - 128) >> 1 and (courtHeight - 160) >> 1 come to 29 and
     * 12 for the 186 by 185 court, since the shift binds more loosely than the subtraction.
     */
    private static int cameraX; // Camera X offset
    private static int cameraY; // Camera Y offset
    private static int courtWidth; // Court pixel width
    private static int courtHeight; // Court pixel height
    private static boolean serveUnderway; // A serve is under way
    private static boolean showBanner; // A score banner is being shown
    /**
     * While this is false, state 0 does nothing except wait for key 16, and paint() overlays
     * tipTitle and tipText on every state except the menu.
     */
    private static boolean tipDismissed; // Cleared while the start hint is shown after the intro
    private Random random; // Random number generator
    private int matchState; // Current match state
    private int previousState; // State to return to from the pause menu
    /**
     * Recomputed each frame in state 0 from the sets each side has won. It is static, so paint()
     * and update() read the same value, and a nonzero value stops the avatars being drawn and
     * updated.
     */
    public static byte matchResult; // Match result (1=player won, -1=AI won, 0=in progress)
    private Ball ball; // The tennis ball physics object
    private Image bgImage; // Translucent backdrop image
    private MatchScore score; // Match scoring tracker
    private int gamesPerSet; // Games per set setting
    private int setsPerMatch; // Sets per match setting
    private boolean loaded; // All assets loaded flag
    private boolean serveInPlay; // The current shot is a serve
    private byte loadStep; // Current loading step number
    private byte serveDelay; // Frames before the AI serves
    private byte serveAttempt; // Serve attempts in the current point
    private byte animTick; // Frame counter used for blinking text
    private byte playerIndex; // Player's outfit index (0-3)
    private byte difficulty; // AI difficulty (0=Easy, 1=Medium, 2=Hard)
    private byte aiReach; // How far the AI can reach for the ball
    private byte opponentIndex; // AI opponent index (-1 picks one at random)
    private byte aiSkill; // AI skill level
    private Avatar humanPlayer; // Human player's avatar
    private Avatar opponentPlayer; // AI opponent's avatar
    private GameUtil humanStats; // Player's stat values
    private GameUtil opponentStats; // AI's stat values
    private static BitmapFont font; // Small bitmap font for HUD text
    private static BitmapFont fontAlt; // Font used for banners (same instance as font)
    private String speedText; // Serve speed display string
    private String bannerText; // Current banner text
    private String tipText; // Random hint shown after the intro
    private String footerText; // Bottom hint text
    /**
     * An AI shot stores its start point in row 0 and its projected landing in row 1. A player
     * serve or stroke stores them the other way round. classifyBallSide builds its triangles from
     * these two rows.
     */
    private int[][] ballPositions; // Start and projected landing points of the current shot
    /**
     * Rows 0 and 1 are the start and landing points pushed right by an offset, and rows 2 and 3
     * are the same points pushed left. The offset is 30 after an AI serve and 15 after an AI rally
     * shot. canReachBall and the automatic hit zones test the player's position against triangles
     * cut from these corners.
     */
    private int[][] shotCorridor; // Corners of the shot's corridor used for reach tests
    private byte[] pointsWon; // Points won per player
    private byte[] aces; // Points won on serve per player
    private byte[] faults; // Service faults per player
    private byte[] netErrors; // Net hit errors per player
    private byte[] outErrors; // Out-of-bounds errors per player
    /**
     * In every speed array, index 0 is the player and index 1 the AI. The inner [0] holds the
     * whole part of a speed and [1] its hundredths, which is why the totals carry at 100.
     */
    private int[] timedServes; // Serves counted for the speed stats per player
    private int[][] speedTotals; // Summed shot speeds per player
    private int[][] slowestSpeeds; // Slowest recorded shot speed per player
    private int[][] fastestSpeeds; // Fastest recorded shot speed per player
    private int[] statsPanelBox; // Box of the stats panel frame
    private SpriteSheet stadiumSprite; // Court background sprite
    private SpriteSheet netSprite; // Net and umpire sprite
    private SpriteSheet hudSprite; // HUD elements sprite
    private SpriteSheet resultSprite; // Win/lose animation sprite
    private SpriteSheet statsPanelSprite; // Stats panel sprite
    private static SaveStore saveStore; // Save data store
    private byte[] achievements; // Achievement unlock counts
    private byte[] achievementsPending; // Achievements awaiting popup display
    private boolean achievementUnlocked; // An achievement was just unlocked
    private boolean isChampion; // Tournament mode is active
    private Image loadingImage; // Loading screen background
    private String[] achievementNames; // Achievement names
    private String tipTitle; // Heading of the start hint
    private boolean musicOn; // Flag toggled by key 32
    private int shotSelector; // Shot code from the last direction key
    private int shotRepeat; // Frames the same direction key was held
    private boolean aiSwingStarted; // The AI has started its return swing
    private int cameraSpeed; // Pending camera pan distance
    private int[] aiMoveTarget; // AI's target position for ball interception
    private byte waitTicks; // Frames the AI has been waiting
    private boolean powerShot; // Player requested a power shot
    private boolean lobShot; // Player requested a lob shot
    private boolean sliceShot; // Player requested a slice shot
    private boolean topspinShot; // Player requested a topspin shot
    private boolean netShot; // Shot-state flag, cleared on each AI shot
    private boolean reachedLeft; // Shot-state flag, cleared on each AI shot
    private boolean reachedRight; // Shot-state flag, cleared on each AI shot
    private boolean reachedNet; // Shot-state flag, cleared on each AI shot
    private boolean ballNearHuman; // Ball is close enough for the player to hit
    private int[] targetSpot; // Selected shot target position [x, y]
    private int aiSwingAnim; // Animation for the AI's swing
    private int[] aiReturnTarget; // AI's chosen return target
    private int[] swingOffset; // Part box of the current swing
    private int waitFrames; // Serve timer; the point restarts when it runs out
    private boolean serveSpeedRecorded; // Speed stats were recorded for this shot
    private boolean aiWonPoint; // The AI won the last point
    private boolean scoreTallied; // Rally outcome has already been added to score
    private int shotIndex; // Selected serve direction index
    private int shotPower; // Current serve power
    private int powerDirection; // Power increment direction (1=growing, -1=shrinking)
    private int spriteOffset; // Side offset of the serve meter
    private static boolean aceServe; // The serve was an ace
    private boolean aceChance; // Ace chance is active for this serve
    private boolean speedDisplay; // Speed overlay is visible
    private byte speedTimer; // Frames since speed display was shown
    private int shakeStep; // Camera shake animation step
    private int animFrame; // General animation frame counter
    /**
     * updateMenu finds the chosen item by comparing these String references with ==. A label
     * therefore has to stay the very object stored in menuLabels, and swapping a label means
     * writing the new reference back into menuLabels, as the sound and vibration toggles do.
     */
    private String continueLabel, soundLabel, soundOnLabel, soundOffLabel, vibrationLabel, vibrationOnLabel, vibrationOffLabel, quitMatchLabel, exitLabel, yesLabel, noLabel, quitPrompt; // Menu label strings
    private String[] menuLabels, visibleMenuLabels; // All menu labels and currently visible subset
    private int menuIndex = 0; // Highlighted menu item index
    private int submenuState; // Menu sub-screen state (0=list, 1=confirm)
    private int visibleIndex; // Index into visibleMenuLabels (scroll position)
    private SpriteSheet menuSprite; // Menu UI sprite
    private boolean menuReady; // Menu assets are loaded and initialized
    private int[] confirmTextBox; // Layout rect [x, y, w, h] of the confirm text
    private byte bannerFrame; // Sprite frame index for the current point banner
    private int statsHeaderY; // Y position of the stats screen column header
    private int rowHeight; // Pixel height of each stats row
    private String[] statLabelsTemp; // Temporary stats label array used during loading
    private String[] statLabels; // Stat row name labels
    private String[] columnLabels; // Stats column heading labels
    private int[] scrollRect; // Frame box of the achievement popup
    private int scrollY; // Vertical scroll position of the achievement popup
    private boolean gameBreakerActive; // The last shot was a game breaker

    /**
     * Creates a match; the assets are loaded step by step in update().
     */
    public TennisMatch(byte reserved, byte playerIndex,
            byte difficulty, int setsPerMatch,
            int gamesPerSet, boolean isChampion,
            byte opponentIndex) {
        // Only plain values are set here. The avatars, ball, score, random generator and sprites
        // are created over the first update() calls, and resetRally depends on them.
        this.powerShot = false;
        this.lobShot = false;
        this.sliceShot = false;
        this.topspinShot = false;
        this.netShot = false;
        this.reachedLeft = false;
        this.reachedRight = false;
        this.reachedNet = false;
        this.waitFrames = 0;
        this.serveSpeedRecorded = false;
        // A shotIndex of -1 means no serve direction has been chosen yet. State 1 launches the
        // serve only after a key has set it to 0 to 8.
        this.shotIndex = -1;
        this.shotPower = 0;
        this.powerDirection = 1;
        this.ballNearHuman = false;
        // updateIntro raises animFrame by one per frame until it reaches 0, so the camera pan
        // starts after seven frames.
        this.animFrame = -7;
        this.menuIndex = 0;
        this.playerIndex = playerIndex;
        this.opponentIndex = opponentIndex;
        this.difficulty = difficulty;
        this.isChampion = isChampion;
        this.gamesPerSet = gamesPerSet;
        this.setsPerMatch = setsPerMatch;
        this.loaded = false;
        this.loadStep = 0;
        this.animTick = 0;
        // State 7 is the intro, and it only starts running once all loading steps are done.
        this.matchState = 7;
        // aiReach sets how far below y 92 a rally ball may be before the AI moves to intercept.
        // aiSkill sets how often pickRecoverySpot sends the AI to the fixed recovery spot.
        if (this.difficulty == 0) {
            this.aiReach = 10;
            this.aiSkill = 0;
        } else if (this.difficulty == 1) {
            this.aiReach = 25;
            this.aiSkill = 1;
        } else {
            this.aiReach = 80;
            this.aiSkill = 4;
        }
        // If either image fails to load, the error is printed and the field stays null. Loading
        // carries on, and paint() passes whatever is there to drawProgressBar.
        try {
            this.loadingImage = Avatar.loadImage("/loadingscreen.png");
            this.bgImage = Avatar.loadImage("/Trans_BG.png");
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING SPLASH IMAGE " + ex);
        }
    }

    /**
     * Switches to the pause menu from outside the frame loop. previousState is saved only when the
     * match is not already paused; otherwise a second call would store 9, and Continue would
     * reopen the menu.
     */
    public final void pause() {
        if (this.matchState != 9) {
            this.previousState = this.matchState;
        }
        showBanner = false;
        this.matchState = 9;
    }

    /**
     * Runs one frame: a loading step while loading, otherwise the current
     * match state, the camera and the avatars. Returns false to leave the match.
     */
    public final boolean update() {
        // Each call performs one case of the switch and then advances loadStep. Cases 0 to 10 do
        // work, step 11 has no case, and loaded becomes true once loadStep reaches 12, so loading
        // takes twelve frames. The method returns true throughout, so the match stays active.
        if (!this.loaded) {
            switch (this.loadStep) {
                // Step 0: Reset screen state and load save data
                case 0: {
                    this.tipTitle = GameUtil.readString(97);
                    courtWidth = 186;
                    courtHeight = 185;
                    tipDismissed = true;
                    this.serveAttempt = 0;
                    this.serveInPlay = false;
                    this.ball = new Ball(55, 80);
                    saveStore = new SaveStore();
                    this.achievements = new byte[4];
                    this.achievementsPending = new byte[4];
                    saveStore.open();
                    saveStore.load();
                    // Slots 3 to 6 hold the four achievement counters. The same slot numbers are
                    // written back when an achievement unlocks in state 2.
                    int i = 0;
                    while (i < this.achievements.length) {
                        this.achievements[i] = SaveStore.readSlot((byte) (i + 3));
                        ++i;
                    }
                    saveStore.close();
                    break;
                }
                // Step 1: Set up player stats and avatars
                case 1: {
                    // speed of these stats goes to the movement calls, power and control go to
                    // Ball.setSpeed, and serve and control go to Ball.serve.
                    this.humanStats = new GameUtil(CourtData.surnames[this.playerIndex]);
                    System.out.println("******************bOpponentID:" + this.opponentIndex);
                    // An opponentIndex of -1 takes a random entry of CourtData.playerNames for the
                    // AI's stats.
                    if (this.opponentIndex != -1) {
                        this.opponentStats = new GameUtil(CourtData.playerNames[this.opponentIndex]);
                    } else {
                        this.opponentStats = new GameUtil(CourtData.playerNames[GameUtil.randomInt(CourtData.playerNames.length)]);
                    }
                    System.out.println("bPlayerID" + this.playerIndex);
                    System.out.println("bDifficultyID" + this.difficulty);
                    // Each of the four outfits has a fixed set of speed, power, control and serve
                    // values. Outfits 0 and 1 write the fields directly, and 2 and 3 go through
                    // the setters.
                    if (this.playerIndex == 0) {
                        this.humanStats.speed = 2;
                        this.humanStats.power = 3;
                        this.humanStats.control = 3;
                        this.humanStats.serve = 3;
                    } else if (this.playerIndex == 1) {
                        this.humanStats.speed = 3;
                        this.humanStats.power = 2;
                        this.humanStats.control = 2;
                        this.humanStats.serve = 4;
                    } else if (this.playerIndex == 2) {
                        this.humanStats.setSpeed(4);
                        this.humanStats.setPower(4);
                        this.humanStats.setControl(2);
                        this.humanStats.setServe(2);
                    } else if (this.playerIndex == 3) {
                        this.humanStats.setSpeed(4);
                        this.humanStats.setPower(2);
                        this.humanStats.setControl(2);
                        this.humanStats.setServe(3);
                    }
                    // Easy lowers the AI's speed by one against the player's. Medium copies the
                    // player's values. Hard raises one of power, control or serve by one.
                    if (this.difficulty == 0) {
                        // Example: outfit 1 has speed 3, so on Easy the AI gets speed 2 with power
                        // 2, control 2 and serve 4.
                        this.opponentStats.setSpeed(this.humanStats.getSpeed() - 1);
                        this.opponentStats.setPower(this.humanStats.getPower());
                        this.opponentStats.setControl(this.humanStats.getControl());
                        this.opponentStats.setServe(this.humanStats.getServe());
                    } else if (this.difficulty == 1) {
                        this.opponentStats.setSpeed(this.humanStats.getSpeed());
                        this.opponentStats.setPower(this.humanStats.getPower());
                        this.opponentStats.setControl(this.humanStats.getControl());
                        this.opponentStats.setServe(this.humanStats.getServe());
                    } else if (this.difficulty == 2) {
                        // In tournament mode the Hard AI's speed is not lowered here.
                        if (!this.isChampion) {
                            this.opponentStats.setSpeed(this.humanStats.getSpeed() - 1);
                        }
                        // The drawn value picks which of the three stats gets the +1: 0 boosts
                        // power, 1 control and 2 serve. The other two copy the player's values.
                        int boostStat = GameUtil.randomInt(3);
                        if (boostStat == 0) {
                            this.opponentStats.setPower(this.humanStats.getPower() + 1);
                        } else {
                            this.opponentStats.setPower(this.humanStats.getPower());
                        }
                        if (boostStat == 1) {
                            this.opponentStats.setControl(this.humanStats.getControl() + 1);
                        } else {
                            this.opponentStats.setControl(this.humanStats.getControl());
                        }
                        if (boostStat == 2) {
                            this.opponentStats.setServe(this.humanStats.getServe() + 1);
                        } else {
                            this.opponentStats.setServe(this.humanStats.getServe());
                        }
                    }
                    // The AI wears outfit (playerIndex + 1) % 4, so it never shares the player's
                    // outfit; outfit 3 gives the AI outfit 0.
                    this.humanPlayer = new Avatar(120, 160, false, this.playerIndex);
                    this.opponentPlayer = new Avatar(65, 88, true, (this.playerIndex + 1) % 4);
                    break;
                }
                // Step 2: Start engine input and load the footer prompt
                case 2: {
                    this.random = new Random();
                    cameraX = 0;
                    // The camera starts at the bottom-left of the court (cameraY 25), where the
                    // intro's first phase begins its pan upward.
                    cameraY = courtHeight - 160;
                    GameCanvas.musicPlayer.setPaused(false);
                    this.footerText = GameUtil.readString(3);
                    this.musicOn = true;
                    break;
                }
                // Step 3: Create score tracker and ball tracking vectors
                case 3: {
                    // resetRally reads random, score and both avatars, so this step must come
                    // after steps 1 and 2, which create them.
                    this.score = new MatchScore(this.humanStats, this.opponentStats, this.setsPerMatch, this.gamesPerSet);
                    this.resetRally();
                    this.aiMoveTarget = new int[2];
                    this.ballPositions = new int[2][2];
                    this.shotCorridor = new int[4][2];
                    this.shotSelector = -1;
                    this.shotRepeat = 0;
                    break;
                }
                // Step 4: Load bitmap fonts
                case 4: {
                    // A second colour page is added to the font, and drawing code picks between
                    // the pages with setPage(0) and setPage(1).
                    font = new BitmapFont("/smallFont.png", "/smallFont.bin", (byte) 3, (byte) 2);
                    font.addRecoloredPage(new int[]{-2}, new int[]{-16777216});
                    // fontAlt is the same object as font, so setPage on either one changes the
                    // page for both.
                    fontAlt = font;
                    break;
                }
                // Step 5: Load stadium sprite
                case 5: {
                    this.stadiumSprite = new SpriteSheet("/stadium.png", "/stadium.bin");
                    this.stadiumSprite.load();
                    break;
                }
                // Step 6: Load net and umpire sprite
                case 6: {
                    this.netSprite = new SpriteSheet("/net_umpire.png", "/net.bin");
                    this.netSprite.load();
                    break;
                }
                // Step 7: Load HUD sprite
                case 7: {
                    this.hudSprite = new SpriteSheet("/hud.png", "/Hud.bin");
                    this.hudSprite.load();
                    break;
                }
                // Step 8: Initialize stats tracking arrays
                case 8: {
                    this.pointsWon = new byte[2];
                    this.aces = new byte[2];
                    this.faults = new byte[2];
                    this.netErrors = new byte[2];
                    this.outErrors = new byte[2];
                    this.timedServes = new int[2];
                    this.speedTotals = new int[2][2];
                    this.slowestSpeeds = new int[2][2];
                    this.fastestSpeeds = new int[2][2];
                    this.targetSpot = new int[2];
                    int idx = 0;
                    while (idx <= 1) {
                        this.pointsWon[idx] = 0;
                        this.aces[idx] = 0;
                        this.faults[idx] = 0;
                        this.netErrors[idx] = 0;
                        this.outErrors[idx] = 0;
                        this.timedServes[idx] = 0;
                        this.speedTotals[idx][0] = 0;
                        this.speedTotals[idx][1] = 0;
                        this.slowestSpeeds[idx][0] = 0;
                        this.slowestSpeeds[idx][1] = 0;
                        this.fastestSpeeds[idx][0] = 0;
                        this.fastestSpeeds[idx][1] = 0;
                        ++idx;
                    }
                    break;
                }
                // Step 9: Load stat labels from text resources
                case 9: {
                    // Seven stat row names are read into a temporary array and copied into
                    // statLabels. The temporary array is then reused for the three column
                    // headings.
                    this.statLabelsTemp = new String[7];
                    this.statLabelsTemp[0] = GameUtil.readString(53);
                    this.statLabelsTemp[1] = GameUtil.readString(54);
                    this.statLabelsTemp[2] = GameUtil.readString(55);
                    this.statLabelsTemp[3] = GameUtil.readString(56);
                    this.statLabelsTemp[4] = GameUtil.readString(57);
                    this.statLabelsTemp[5] = GameUtil.readString(58);
                    this.statLabelsTemp[6] = GameUtil.readString(59);
                    this.statLabels = new String[]{this.statLabelsTemp[0], this.statLabelsTemp[1], this.statLabelsTemp[2], this.statLabelsTemp[3], this.statLabelsTemp[4], this.statLabelsTemp[5], this.statLabelsTemp[6]};
                    this.statLabelsTemp = null;
                    this.statLabelsTemp = new String[3];
                    this.statLabelsTemp[0] = GameUtil.readString(50);
                    this.statLabelsTemp[1] = GameUtil.readString(51);
                    this.statLabelsTemp[2] = GameUtil.readString(52);
                    this.columnLabels = new String[]{this.statLabelsTemp[0], this.statLabelsTemp[1], this.statLabelsTemp[2]};
                    this.statLabelsTemp = null;
                    break;
                }
                // Step 10: Load achievement names
                case 10: {
                    this.achievementNames = new String[]{GameUtil.readString(67), GameUtil.readString(68), GameUtil.readString(69), GameUtil.readString(70)};
                    this.speedDisplay = false;
                    break;
                }
            }
            // Step 11 has no case, so its frame only advances the counter. Reaching 12 ends
            // loading and starts music track 0.
            ++this.loadStep;
            if (this.loadStep == 12) {
                this.loaded = true;
                GameCanvas.musicPlayer.play(0, 1);
            }
            return true;
        }
        // The loading screen image is released on the first frame after loading, once
        // drawProgressBar no longer needs it.
        if (this.loadingImage != null) {
            this.loadingImage = null;
        }
        if (GameCanvas.isJustPressed(32)) {
            this.musicOn = !this.musicOn;
        }
        switch (this.matchState) {
            // State 0: Waiting for the next point to start
            case 0: {
                if (!tipDismissed) {
                    if (GameCanvas.isJustPressed(16)) {
                        this.tipText = null;
                        tipDismissed = true;
                    }
                    break;
                }
                // A side wins the match on more than half the sets. Example: with setsPerMatch 3,
                // 3 >> 1 is 1, so two sets win; with 5, three sets are needed.
                matchResult = this.score.setsWon[0] > this.score.setsPerMatch >> 1 ? (byte) 1 : this.score.setsWon[1] > this.score.setsPerMatch >> 1 ? (byte) -1 : (byte) 0;
                // The camera is re-centred on every frame spent waiting between points.
                cameraX = courtWidth - 128 >> 1;
                cameraY = courtHeight - 160 >> 1;
                if (matchResult != 0) {
                    // animFrame counts up from -32 in updateResultAnimation, so the result
                    // animation runs for 49 frames before the stats screen.
                    this.animFrame = -32;
                    if (matchResult == 1) {
                        if (this.isChampion) {
                            this.bannerText = "Champion";
                        } else {
                            this.bannerText = "You  Won";
                        }
                    } else if (this.isChampion) {
                        this.bannerText = "Tough  Luck";
                    } else {
                        this.bannerText = "You  Lose";
                    }
                    // Once matchResult is nonzero, the avatars are neither updated nor drawn, and
                    // the result sprite shows both players instead. The sprite chosen matches the
                    // player's outfit.
                    this.humanPlayer.release();
                    this.opponentPlayer.release();
                    if (this.playerIndex == 0) {
                        this.resultSprite = new SpriteSheet("/win.png", "/win_RB.bin");
                    } else if (this.playerIndex == 1) {
                        this.resultSprite = new SpriteSheet("/win.png", "/win_Cap.bin");
                    } else if (this.playerIndex == 2) {
                        this.resultSprite = new SpriteSheet("/win.png", "/win_Hair.bin");
                    } else if (this.playerIndex == 3) {
                        this.resultSprite = new SpriteSheet("/win.png", "/win_WB.bin");
                    }
                    this.resultSprite.load();
                    // The stats panel frame 8 supplies both the backdrop box and the header row
                    // position, 4 px below the frame top. Each later row is 9 px lower.
                    this.statsPanelSprite = new SpriteSheet("/playerselection_sprite.png", "/playerSel.bin");
                    this.statsPanelSprite.load();
                    this.statsPanelBox = new int[4];
                    this.statsPanelBox[0] = this.statsPanelSprite.getFrameX(8);
                    this.statsPanelBox[1] = this.statsPanelSprite.getFrameY(8);
                    this.statsPanelBox[2] = this.statsPanelSprite.getFrameWidth(8);
                    this.statsPanelBox[3] = this.statsPanelSprite.getFrameHeight(8);
                    this.statsHeaderY = this.statsPanelSprite.getFrameY(8);
                    this.statsHeaderY += 4;
                    this.rowHeight = 9;
                    this.matchState = 10;
                    break;
                }
                // Between points the player can walk with the eight direction keys, one direction
                // per frame. Because of the else-if chain, key 64 opens the menu only on a frame
                // where no direction is held.
                if (GameCanvas.isHeld(1)) {
                    this.humanPlayer.walk(1, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(2)) {
                    this.humanPlayer.walk(2, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(8)) {
                    this.humanPlayer.walk(8, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(4)) {
                    this.humanPlayer.walk(4, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(128)) {
                    this.humanPlayer.walk(5, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(256)) {
                    this.humanPlayer.walk(6, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(512)) {
                    this.humanPlayer.walk(9, this.humanStats.getSpeed());
                } else if (GameCanvas.isHeld(1024)) {
                    this.humanPlayer.walk(10, this.humanStats.getSpeed());
                } else if (GameCanvas.isJustPressed(64)) {
                    this.previousState = this.matchState;
                    this.matchState = 9;
                }
                // When the player serves, key 16 starts the power meter. The break keeps the AI's
                // serve countdown below from running.
                if (this.score.humanTurn) {
                    this.humanPlayer.serving = true;
                    this.opponentPlayer.serving = false;
                    if (GameCanvas.isJustPressed(16)) {
                        this.shotIndex = -1;
                        this.shotPower = 0;
                        this.powerDirection = 1;
                        this.matchState = 1;
                        this.hudSprite.resetAnimation(0);
                        // abs(nextInt() % 10) lies between 0 and 9, so only 8 and 9 pass: roughly
                        // two serves in ten get an ace chance.
                        if (Math.abs(this.random.nextInt() % 10) > 7) {
                            this.aceChance = true;
                        } else {
                            this.aceChance = false;
                        }
                        // The serve meter is drawn 20 px to the left of the player on odd games
                        // and 20 px to the right on even games, following the side the player
                        // serves from.
                        if (this.score.gameNumber % 2 != 0) {
                            this.spriteOffset = -20;
                        } else {
                            this.spriteOffset = 20;
                        }
                        aceServe = false;
                        this.serveInPlay = false;
                        // serveAttempt counts serve attempts in the point: 1 on the first serve and
                        // 2 on the second. updateFault reads it to tell a fault from a double
                        // fault.
                        this.serveAttempt++;
                        this.waitFrames = 20;
                    }
                    break;
                }
                this.humanPlayer.serving = false;
                this.opponentPlayer.serving = true;
                // The AI serves once serveDelay has counted down to 0. resetRally starts it at 10
                // to 19 frames, and the next value is drawn here at 8 to 17.
                if (this.serveDelay == 0) {
                    this.matchState = 1;
                    serveUnderway = true;
                    // The AI's power is (0..3 + 7) * 10, so 70, 80, 90 or 100. It is passed to
                    // Ball.serve as is, while the player's meter value is multiplied by 10 there,
                    // which puts both on the same scale.
                    this.shotPower = (Math.abs(this.random.nextInt() % 4) + 7) * 10;
                    this.waitFrames = 30;
                    aceServe = false;
                    this.aceChance = false;
                    this.serveAttempt++;
                    this.serveDelay = (byte) (Math.abs(this.random.nextInt() % 10) + 8);
                    break;
                }
                this.serveDelay--;
                break;
            }
            // State 1: Serve - power meter for the player, toss for the AI
            case 1: {
                // In state 1 the pause key is checked first, so a pause frame neither moves the
                // meter nor launches a serve.
                if (GameCanvas.isJustPressed(64)) {
                    this.previousState = this.matchState;
                    this.matchState = 9;
                } else if (this.score.humanTurn) {
                    if (!this.serveInPlay) {
                        aceServe = false;
                        // shotPower bounces between 0 and 10 here. It is replaced by the meter's
                        // frame reading once a direction is chosen.
                        this.shotPower += this.powerDirection;
                        if (this.shotPower == 10) {
                            this.powerDirection = -1;
                        } else if (this.shotPower == 0) {
                            this.powerDirection = 1;
                        }
                        // Keys pick one of nine entries in playerServeTargets; key 16 picks the middle
                        // index 4.
                        if (GameCanvas.isJustPressed(1)) {
                            this.shotIndex = 3;
                        } else if (GameCanvas.isJustPressed(2)) {
                            this.shotIndex = 5;
                        } else if (GameCanvas.isJustPressed(8)) {
                            this.shotIndex = 7;
                        } else if (GameCanvas.isJustPressed(4)) {
                            this.shotIndex = 1;
                        } else if (GameCanvas.isJustPressed(128)) {
                            this.shotIndex = 0;
                        } else if (GameCanvas.isJustPressed(256)) {
                            this.shotIndex = 2;
                        } else if (GameCanvas.isJustPressed(512)) {
                            this.shotIndex = 6;
                        } else if (GameCanvas.isJustPressed(1024)) {
                            this.shotIndex = 8;
                        } else if (GameCanvas.isJustPressed(16)) {
                            this.shotIndex = 4;
                        }
                        // Once a direction is chosen, serveInPlay stops further meter updates. The
                        // power is then taken from the frame the HUD meter animation is showing.
                        if (this.shotIndex != -1) {
                            this.waitFrames = 2;
                            this.serveInPlay = true;
                            serveUnderway = true;
                            // The meter's frame id minus 7 gives the power. With an active ace
                            // chance, a value above 8 becomes an ace: power is forced to 12 (120
                            // after the * 10), and shakeStep 0 starts the camera shake in state 2.
                            this.shotPower = this.hudSprite.getFrameId(0, this.hudSprite.getCurrentFrame(0));
                            this.shotPower -= 7;
                            if (this.aceChance) {
                                if (this.shotPower > 8) {
                                    aceServe = true;
                                    this.shakeStep = 0;
                                    this.shotPower = 12;
                                } else {
                                    this.shakeStep = -1;
                                    aceServe = false;
                                }
                            } else {
                                aceServe = false;
                            }
                            // On an ace, the two highest direction indices 7 and 8 are moved three
                            // rows down to 4 and 5.
                            if (aceServe && this.shotIndex > 6) {
                                this.shotIndex -= 3;
                            }
                        }
                        // If the meter animation ends with no key pressed, waitFrames becomes -1.
                        // The check at the end of this state then sends play back to state 0 for a
                        // new serve, and the attempt is not counted.
                        if (!this.hudSprite.advanceFrame(0)) {
                            this.waitFrames = -1;
                            this.serveAttempt--;
                        }
                    } else if (this.humanPlayer.serveContact) {
                        if (GameCanvas.vibrateOn && aceServe) {
                            GameCanvas.vibrate(250);
                        }
                        GameCanvas.musicPlayer.play(1, 1);
                        // The serve position is taken 10 px above the player's feet. On even games
                        // the target is moved 30 px right, matching the other service box.
                        if (this.score.gameNumber % 2 != 0) {
                            this.ball.serve(this.humanStats.getServe(), this.humanStats.getControl(), this.playerServeTargets[this.shotIndex], new int[]{this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1] - 10},
                                    this.shotPower * 10);
                        } else {
                            this.ball.serve(this.humanStats.getServe(), this.humanStats.getControl(), new int[]{this.playerServeTargets[this.shotIndex][0] + 123 - 93, this.playerServeTargets[this.shotIndex][1]},
                                    new int[]{this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1] - 10}, this.shotPower * 10);
                        }
                        // The AI heads for the serve's projected landing point, which pickAiSwing
                        // then shifts to fit its swing box.
                        this.aiMoveTarget[0] = this.ball.projectedPos[0];
                        this.aiMoveTarget[1] = this.ball.projectedPos[1];
                        this.ballPositions[1][0] = this.ball.posX;
                        this.ballPositions[1][1] = this.ball.posY;
                        this.ballPositions[0][0] = this.ball.projectedPos[0];
                        this.ballPositions[0][1] = this.ball.projectedPos[1];
                        System.out.println("iAIPlayerMoveTo[0]:" + this.aiMoveTarget[0]);
                        System.out.println("iAIPlayerMoveTo[1]:" + this.aiMoveTarget[1]);
                        // pickAiSwing shifts the AI's intercept point to fit its swing box.
                        this.pickAiSwing();
                        this.serveInPlay = true;
                        this.serveSpeedRecorded = false;
                        this.opponentPlayer.serving = false;
                        Avatar.betweenPoints = false;
                        this.speedDisplay = true;
                        this.speedTimer = -8;
                        // getServeSpeed()[0] is the whole part of the speed and [1] the hundredths,
                        // as the carry in the speed stats shows.
                        this.speedText = new StringBuffer().append("").append(this.ball.getServeSpeed()[0]).toString();
                        this.animFrame = -8;
                        this.matchState = 2;
                        this.aiSwingStarted = false;
                        this.humanPlayer.serveContact = false;
                        this.setRallyBounds();
                    }
                } else if (this.opponentPlayer.serveContact) {
                    // The AI's serve target is a random row of aiServeTargets. On even games the
                    // target moves 42 px left (-90 + 48) and the launch point 10 px left of the
                    // AI.
                    int targetIndex = Math.abs(this.random.nextInt() % this.aiServeTargets.length);
                    GameCanvas.musicPlayer.play(1, 1);
                    if (this.score.gameNumber % 2 != 0) {
                        this.ball.serve(this.opponentStats.getServe(), this.opponentStats.getControl(), this.aiServeTargets[targetIndex], this.opponentPlayer.getPosition(), this.shotPower);
                    } else {
                        this.ball.serve(this.opponentStats.getServe(), this.opponentStats.getControl(), new int[]{this.aiServeTargets[targetIndex][0] - 90 + 48, this.aiServeTargets[targetIndex][1]},
                                new int[]{this.opponentPlayer.getPosition()[0] - 10, this.opponentPlayer.getPosition()[1]}, this.shotPower);
                    }
                    this.ballPositions[0][0] = this.ball.posX;
                    this.ballPositions[0][1] = this.ball.posY;
                    this.ballPositions[1][0] = this.ball.projectedPos[0];
                    this.ballPositions[1][1] = this.ball.projectedPos[1];
                    // After an AI serve the corridor is 30 px wide on each side of the ball's
                    // path. canReachBall tests the player against this corridor.
                    this.shotCorridor[0][0] = this.ballPositions[0][0] + 30;
                    this.shotCorridor[0][1] = this.ballPositions[0][1];
                    this.shotCorridor[1][0] = this.ballPositions[1][0] + 30;
                    this.shotCorridor[1][1] = this.ballPositions[1][1];
                    this.shotCorridor[2][0] = this.ballPositions[0][0] - 30;
                    this.shotCorridor[2][1] = this.ballPositions[0][1];
                    this.shotCorridor[3][0] = this.ballPositions[1][0] - 30;
                    this.shotCorridor[3][1] = this.ballPositions[1][1];
                    this.speedText = new StringBuffer().append("").append(this.ball.getServeSpeed()[0]).toString();
                    this.setRallyBounds();
                    this.serveInPlay = true;
                    this.serveSpeedRecorded = false;
                    this.aiMoveTarget = this.opponentPlayer.getPosition();
                    this.humanPlayer.serving = false;
                    this.opponentPlayer.serving = false;
                    Avatar.betweenPoints = false;
                    this.aiSwingStarted = false;
                    this.matchState = 2;
                    this.speedDisplay = true;
                    this.speedTimer = -8;
                    this.animFrame = -8;
                    // A fresh delay is drawn here so that the next AI serve, after a fault or a
                    // new point, waits 10 to 19 frames again.
                    this.serveDelay = (byte) (Math.abs(this.random.nextInt() % 10) + 10);
                }
                // This check runs after either branch. Launching a serve sets positive values (2,
                // 20 or 30), so only the expired-meter value -1 sends play back to state 0 for a
                // new serve.
                if (this.waitFrames <= 0) {
                    serveUnderway = false;
                    this.matchState = 0;
                }
                break;
            }
            // State 2: Active rally - ball in play, player controls, AI, scoring
            case 2: {
                // serveUnderway is cleared once neither avatar is serving, which frees the
                // player's key movement in updatePlayerInput.
                if (!(humanPlayer.serving || this.opponentPlayer.serving)) {
                    serveUnderway = false;
                }
                this.updatePlayerInput();
                // The AI logic runs only while the ball is live and the rally is still in state 2.
                if (this.matchState == 2 && this.ball.inPlay) {
                    if (this.opponentPlayer.swinging) {
                        // With opponentPlayer.swinging set, the AI strikes when its hit box overlaps
                        // the ball and the ball is landing in its half. An ace (aceServe) cannot
                        // be returned.
                        if (!aceServe && GameUtil.rectsOverlap(this.opponentPlayer.getHitBox(), this.ball.getBounds()) && this.ball.landingPos[1] < 92) {
                            this.serveInPlay = false;
                            GameCanvas.musicPlayer.play(1, 1);
                            // The AI's power and control set the ball speed before the return.
                            // aiReturnTarget was fixed by pickTargetSpot when the swing began.
                            this.ball.setSpeed(this.opponentStats.getPower(), this.opponentStats.getControl());
                            this.ball.hit(this.aiReturnTarget, false, false, false, false);
                            this.ballPositions[0][0] = this.ball.posX;
                            this.ballPositions[0][1] = this.ball.posY;
                            this.ballPositions[1][0] = this.ball.projectedPos[0];
                            this.ballPositions[1][1] = this.ball.projectedPos[1];
                            // An AI rally shot uses a narrower corridor (15 px on each side) than
                            // an AI serve (30 px).
                            this.shotCorridor[0][0] = this.ballPositions[0][0] + 15;
                            this.shotCorridor[0][1] = this.ballPositions[0][1];
                            this.shotCorridor[1][0] = this.ballPositions[1][0] + 15;
                            this.shotCorridor[1][1] = this.ballPositions[1][1];
                            this.shotCorridor[2][0] = this.ballPositions[0][0] - 15;
                            this.shotCorridor[2][1] = this.ballPositions[0][1];
                            this.shotCorridor[3][0] = this.ballPositions[1][0] - 15;
                            this.shotCorridor[3][1] = this.ballPositions[1][1];
                            // Shot selection and the shot-state flags are cleared so that a
                            // direction picked before the AI's return is not reused for the next
                            // ball.
                            this.shotSelector = -1;
                            this.shotRepeat = 0;
                            this.reachedLeft = false;
                            this.reachedRight = false;
                            this.netShot = false;
                            this.reachedNet = false;
                        } else if (this.ball.landingPos[1] < 92) {
                            // For a drop shot landing short of lowerRowsLeft[0][1], step becomes
                            // -1, and both nudges below then move the other way.
                            int step = 1;
                            if (this.ball.isDrop && this.ball.landingPos[1] < CourtData.lowerRowsLeft[0][1]) {
                                step -= 2;
                            }
                            // The centre of the swing box is position x + swingOffset[0] +
                            // swingOffset[2] / 2. The AI shifts 1 px so that the centre follows
                            // the ball's x. Example: position 80, offset -10, width 20 gives
                            // centre 80; with the ball at 85 the difference is -5, so it moves
                            // right.
                            if ((this.opponentPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) < 1) {
                                this.opponentPlayer.move(step, 0);
                            } else if ((this.opponentPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) > 1) {
                                this.opponentPlayer.move(-step, 0);
                            }
                        }
                    } else if (this.aiMoveTarget[1] < 92) {
                        if (this.serveInPlay) {
                            this.opponentPlayer.moveTowards(this.aiMoveTarget[0], this.aiMoveTarget[1], this.opponentStats.getSpeed());
                        } else if ((this.ball.posY < 92 + this.aiReach)) {
                            this.opponentPlayer.moveTowards(this.aiMoveTarget[0], this.aiMoveTarget[1], this.opponentStats.getSpeed());
                        } else {
                            this.waitTicks++;
                        }
                        // aiSwingStarted is set once the AI commits to a swing for this ball, and the
                        // player's next strike clears it. Each branch below picks the swing moment
                        // for one kind of ball by its flightTime. After swinging, the AI heads to
                        // pickRecoverySpot's recovery point.
                        if (!this.aiSwingStarted) {
                            if (this.ball.isLob && this.ball.landingPos[1] < 92 && this.ball.flightTime == 1) {
                                if (this.opponentPlayer.getPosition()[0] == this.aiMoveTarget[0] && this.opponentPlayer.getPosition()[1] == this.aiMoveTarget[1]) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            } else if (this.ball.isSmash && this.ball.landingPos[1] < 92 && this.ball.flightTime == 1) {
                                if (this.opponentPlayer.getPosition()[0] == this.aiMoveTarget[0] && this.opponentPlayer.getPosition()[1] == this.aiMoveTarget[1]) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            } else if (this.ball.isDrop && this.ball.landingPos[1] < CourtData.lowerRowsLeft[0][1] && this.ball.flightTime == 3) {
                                System.out.println("Came !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                if (this.ball.projectedPos[0] < this.opponentPlayer.getPosition()[0]) {
                                    this.opponentPlayer.move(-1, 0);
                                    this.aiSwingAnim = 13;
                                } else {
                                    this.opponentPlayer.move(1, 0);
                                    this.aiSwingAnim = 10;
                                }
                                this.opponentPlayer.ready = false;
                                this.aiReturnTarget = this.pickTargetSpot();
                                this.aiSwingStarted = true;
                                this.opponentPlayer.startSwing(this.aiSwingAnim);
                                this.aiMoveTarget = this.pickRecoverySpot();
                            } else if (this.ball.isDrop && this.ball.landingPos[1] < 92 && this.ball.flightTime == 2) {
                                if (this.opponentPlayer.getPosition()[0] == this.aiMoveTarget[0] && this.opponentPlayer.getPosition()[1] == this.aiMoveTarget[1]) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            } else if (this.ball.isServe && this.ball.landingPos[1] < 92 && this.ball.flightTime == 0) {
                                if (this.opponentPlayer.getPosition()[0] == this.aiMoveTarget[0] && this.opponentPlayer.getPosition()[1] == this.aiMoveTarget[1]) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            } else if (!(this.ball.isDrop || this.ball.isLob || this.ball.isSmash || this.ball.landingPos[1] >= CourtData.lowerRowsLeft[0][1] || this.ball.flightTime != -1)) {
                                if (this.ball.projectedPos[0] < this.opponentPlayer.getPosition()[0]) {
                                    this.opponentPlayer.move(-1, 0);
                                    this.aiSwingAnim = 13;
                                } else {
                                    this.opponentPlayer.move(1, 0);
                                    this.aiSwingAnim = 10;
                                }
                                this.opponentPlayer.ready = false;
                                this.aiReturnTarget = this.pickTargetSpot();
                                this.aiSwingStarted = true;
                                this.opponentPlayer.startSwing(this.aiSwingAnim);
                                this.aiMoveTarget = this.pickRecoverySpot();
                            } else if (!this.ball.isDrop && !this.ball.isLob && !this.ball.isSmash && this.ball.landingPos[1] < 92 && this.ball.flightTime == -1) {
                                if (this.opponentPlayer.getPosition()[0] == this.aiMoveTarget[0] && this.opponentPlayer.getPosition()[1] == this.aiMoveTarget[1]) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            } else if ((this.ball.landingPos[1] < 92) && this.ball.flightTime < -1) {
                                // The distance test takes the absolute value of the summed x and y
                                // gaps. Example: dx -5 and dy 2 give 3, below 8, so the AI plays a
                                // full swing (18 facing left, 17 facing right). A sum below 20
                                // starts a lunge instead.
                                if (Math.abs(this.opponentPlayer.getPosition()[0] - this.aiMoveTarget[0] + this.opponentPlayer.getPosition()[1] - this.aiMoveTarget[1]) < 8) {
                                    if (this.ball.projectedPos[0] < this.opponentPlayer.getPosition()[0]) {
                                        this.aiSwingAnim = 18;
                                    } else {
                                        this.aiSwingAnim = 17;
                                    }
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startSwing(this.aiSwingAnim);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                } else if (Math.abs(this.opponentPlayer.getPosition()[0] - this.aiMoveTarget[0] + this.opponentPlayer.getPosition()[1] - this.aiMoveTarget[1]) < 20) {
                                    this.opponentPlayer.ready = false;
                                    this.aiReturnTarget = this.pickTargetSpot();
                                    this.aiSwingStarted = true;
                                    this.opponentPlayer.startLunge(this.opponentPlayer.getPosition()[0] < this.aiMoveTarget[0] ? 1 : 2);
                                    this.aiMoveTarget = this.pickRecoverySpot();
                                }
                            }
                        }
                    }
                }

                // A false result from ball.update() ends the rally on a landing. The net and out
                // branches below only apply while update() still returns true.
                if (!this.ball.update()) {
                    // A player serve that ends the point this way, with serveInPlay still set, counts
                    // as an ace.
                    if ((this.serveInPlay) && this.score.humanTurn) {
                        aceServe = true;
                    }
                    this.updateRallyFlag();
                    this.animFrame = -8;
                    this.humanPlayer.ready = false;
                    this.scoreTallied = false;
                    // Each achievement unlocks once, since its counter must still be 0. It is
                    // written to its save slot straight away. achievementsPending is rewritten on
                    // every point, so the popup in state 14 shows only achievements unlocked on
                    // this point.
                    if (this.achievements[0] == 0 && aceServe) {
                        this.achievementUnlocked = true;
                        this.achievements[0]++;
                        this.achievementsPending[0] = 1;
                        saveStore.open();
                        saveStore.load();
                        SaveStore.writeSlot((byte) 3, this.achievements[0]);
                        saveStore.save();
                        saveStore.close();
                    } else {
                        this.achievementsPending[0] = 0;
                    }
                    // The score has not been tallied yet (that happens in state 6), so points
                    // holds the score from before this point. Reaching 40-0 unlocks this
                    // achievement whoever wins the point.
                    boolean loveForty = this.score.points[0] == 3 && this.score.points[1] == 0;
                    if (this.achievements[1] == 0 && loveForty) {
                        this.achievementUnlocked = true;
                        this.achievements[1]++;
                        this.achievementsPending[1] = 1;
                        saveStore.open();
                        saveStore.load();
                        SaveStore.writeSlot((byte) 4, this.achievements[1]);
                        saveStore.save();
                        saveStore.close();
                    } else {
                        this.achievementsPending[1] = 0;
                    }
                    if (this.achievements[2] == 0 && this.score.isPerfectGame()) {
                        this.achievementUnlocked = true;
                        this.achievements[2]++;
                        this.achievementsPending[2] = 1;
                        saveStore.open();
                        saveStore.load();
                        SaveStore.writeSlot((byte) 5, this.achievements[2]);
                        saveStore.save();
                        saveStore.close();
                    } else {
                        this.achievementsPending[2] = 0;
                    }
                    if (this.achievements[3] == 0 && this.score.isComeback()) {
                        this.achievementUnlocked = true;
                        this.achievements[3]++;
                        this.achievementsPending[3] = 1;
                        saveStore.open();
                        saveStore.load();
                        SaveStore.writeSlot((byte) 6, this.achievements[3]);
                        saveStore.save();
                        saveStore.close();
                    } else {
                        this.achievementsPending[3] = 0;
                    }
                    // A game breaker banner needs the last shot to land in the AI's half without
                    // going out. Both this and the ace banner pass through state 15 before the
                    // score banner in state 6.
                    if (this.gameBreakerActive && this.ball.landingPos[1] < 92 && !this.ball.outOfBounds) {
                        this.bannerText = "Game Breaker";
                        GameCanvas.vibrate(250);
                        this.matchState = 15;
                    } else if (aceServe) {
                        this.bannerText = "Ace";
                        GameCanvas.vibrate(250);
                        this.matchState = 15;
                    } else {
                        if (!this.aiWonPoint) {
                            GameCanvas.musicPlayer.play(0, 1);
                        }
                        this.matchState = 6;
                    }
                } else if (this.serveInPlay && (this.ball.netHit || this.ball.outOfBounds)) {
                    this.updateRallyFlag();
                    this.animFrame = -8;
                    this.humanPlayer.ready = false;
                    this.matchState = 11;
                } else if (this.ball.netHit) {
                    this.updateRallyFlag();
                    this.animFrame = -8;
                    this.humanPlayer.ready = false;
                    this.matchState = 4;
                } else if (this.ball.outOfBounds) {
                    this.updateRallyFlag();
                    this.animFrame = -8;
                    this.humanPlayer.ready = false;
                    this.matchState = 3;
                } else if (this.serveInPlay && this.ball.bounced && !this.serveSpeedRecorded) {
                    if (this.score.humanTurn) {
                        // Example of the carry: a total of 150.80 plus a serve of 20.45 gives
                        // hundredths 125. Taking away 100 leaves 25 and adds 1 to the whole part,
                        // so the total is 171.25.
                        this.speedTotals[0][0] = this.speedTotals[0][0] + this.ball.getServeSpeed()[0];
                        this.speedTotals[0][1] = this.speedTotals[0][1] + this.ball.getServeSpeed()[1];
                        if (this.speedTotals[0][1] > 99) {
                            this.speedTotals[0][1] = this.speedTotals[0][1] - 100;
                            this.speedTotals[0][0]++;
                        }
                        // The first recorded serve (timedServes 0) always sets slowest and
                        // fastest, so the starting 0 is never kept as the slowest. After that, a
                        // serve becomes the slowest if its whole part is lower, or equal with
                        // fewer hundredths.
                        if (this.slowestSpeeds[0][0] <= this.ball.getServeSpeed()[0] && this.timedServes[0] != 0) {
                            if (this.slowestSpeeds[0][0] == this.ball.getServeSpeed()[0] && this.slowestSpeeds[0][1] > this.ball.getServeSpeed()[1]) {
                                this.slowestSpeeds[0][0] = this.ball.getServeSpeed()[0];
                                this.slowestSpeeds[0][1] = this.ball.getServeSpeed()[1];
                            }
                        } else {
                            this.slowestSpeeds[0][0] = this.ball.getServeSpeed()[0];
                            this.slowestSpeeds[0][1] = this.ball.getServeSpeed()[1];
                        }
                        // This mirrors the slowest test. A serve becomes the fastest if its whole
                        // part is higher, or equal with more hundredths. Example: 101.55 replaces
                        // 101.20, while 99.90 leaves it in place.
                        if (this.fastestSpeeds[0][0] >= this.ball.getServeSpeed()[0] && this.timedServes[0] != 0) {
                            if (this.fastestSpeeds[0][0] == this.ball.getServeSpeed()[0] && this.fastestSpeeds[0][1] < this.ball.getServeSpeed()[1]) {
                                this.fastestSpeeds[0][0] = this.ball.getServeSpeed()[0];
                                this.fastestSpeeds[0][1] = this.ball.getServeSpeed()[1];
                            }
                        } else {
                            this.fastestSpeeds[0][0] = this.ball.getServeSpeed()[0];
                            this.fastestSpeeds[0][1] = this.ball.getServeSpeed()[1];
                        }
                        this.timedServes[0]++;
                    } else {
                        this.speedTotals[1][0] = this.speedTotals[1][0] + this.ball.getServeSpeed()[0];
                        this.speedTotals[1][1] = this.speedTotals[1][1] + this.ball.getServeSpeed()[1];
                        if (this.speedTotals[1][1] > 99) {
                            this.speedTotals[1][1] = this.speedTotals[1][1] - 100;
                            this.speedTotals[1][0]++;
                        }
                        if (this.slowestSpeeds[1][0] <= this.ball.getServeSpeed()[0] && this.timedServes[1] != 0) {
                            if (this.slowestSpeeds[1][0] == this.ball.getServeSpeed()[0] && this.slowestSpeeds[1][1] > this.ball.getServeSpeed()[1]) {
                                this.slowestSpeeds[1][0] = this.ball.getServeSpeed()[0];
                                this.slowestSpeeds[1][1] = this.ball.getServeSpeed()[1];
                            }
                        } else {
                            this.slowestSpeeds[1][0] = this.ball.getServeSpeed()[0];
                            this.slowestSpeeds[1][1] = this.ball.getServeSpeed()[1];
                        }
                        if (this.fastestSpeeds[1][0] >= this.ball.getServeSpeed()[0] && this.timedServes[1] != 0) {
                            if (this.fastestSpeeds[1][0] == this.ball.getServeSpeed()[0] && this.fastestSpeeds[1][1] < this.ball.getServeSpeed()[1]) {
                                this.fastestSpeeds[1][0] = this.ball.getServeSpeed()[0];
                                this.fastestSpeeds[1][1] = this.ball.getServeSpeed()[1];
                            }
                        } else {
                            this.fastestSpeeds[1][0] = this.ball.getServeSpeed()[0];
                            this.fastestSpeeds[1][1] = this.ball.getServeSpeed()[1];
                        }
                        this.timedServes[1]++;
                    }
                    this.serveSpeedRecorded = true;
                }
                // An ace sets shakeStep 0, and the camera then moves +5, -5, -5, +5 over four
                // frames. It ends where it started, and shakeStep becomes -1.
                if (this.shakeStep > -1) {
                    if (this.shakeStep != 0) {
                        if (this.shakeStep != 1) {
                            if (this.shakeStep == 2) {
                                cameraX -= 5;
                                this.shakeStep = 3;
                            } else if (this.shakeStep == 3) {
                                cameraX += 5;
                                this.shakeStep = -1;
                            }
                        } else {
                            cameraX -= 5;
                            this.shakeStep = 2;
                        }
                    } else {
                        cameraX += 5;
                        this.shakeStep = 1;
                    }
                }
                if (GameCanvas.isJustPressed(64)) {
                    System.out.println("pause************************");
                    this.previousState = this.matchState;
                    this.matchState = 9;
                }
                break;
            }
            // State 3: Ball out of bounds
            case 3: {
                this.endRallyOut();
                break;
            }
            // State 4: Ball hit the net
            case 4: {
                this.endRallyNet();
                break;
            }
            // State 6: Score banner display after a point
            case 6: {
                this.updateScoreScreen();
                break;
            }
            // State 7: Intro sequence - camera pan across the court
            case 7: {
                this.updateIntro();
                break;
            }
            // State 8: Deuce / tie-break banner
            case 8: {
                this.updateDeuceBanner();
                break;
            }
            // State 9: Pause menu
            case 9: {
                // updateMenu returns false only when quitting is confirmed, and update() then
                // returns false as well.
                if (this.updateMenu()) break;
                return false;
            }
            // State 10: End-of-match animation
            case 10: {
                this.updateResultAnimation();
                break;
            }
            // State 11: Fault sequence (first serve fault or double fault)
            case 11: {
                this.updateFault();
                break;
            }
            // State 12: Game, set, match or break point banner
            case 12: {
                this.updatePointBanner();
                break;
            }
            // State 13: Post-match stats screen
            case 13: {
                // updateSave returns false once the stats screen has saved on key 16, which ends
                // the match.
                if (this.updateSave()) break;
                return false;
            }
            // State 14: Achievement popup that scrolls over the screen
            case 14: {
                this.updateAchievements();
                break;
            }
            // State 15: Game Breaker / Ace banner
            case 15: {
                this.updateShotBanner();
                break;
            }
        }
        // The camera follows the player only after the intro, while the match is undecided and
        // while humanPlayer.swinging is clear.
        if (this.matchState != 7) {
            if (matchResult == 0) {
                if (!humanPlayer.swinging) {
                    // n is the player's x within the 128-wide view. In direction 1 the camera
                    // keeps the player at least 8 px from the left edge, and it eases back toward
                    // the centre while the player is left of 96. Direction 2 mirrors this with 120
                    // and 32.
                    int n = humanPlayer.getPosition()[0] - cameraX;
                    // Example: cameraX 29, with the player at x 150 in direction 2, gives n 121.
                    // cameraSpeed gains -1, and moveCamera pans the view 1 px right.
                    if (humanPlayer.direction == 1) {
                        if (n < 8) {
                            this.cameraSpeed += 8 - n;
                        } else if (n < 96 && (cameraX > courtWidth - 128 >> 1)) {
                            this.cameraSpeed += 96 - n;
                        }
                    } else if (humanPlayer.direction == 2) {
                        if (n > 120) {
                            this.cameraSpeed += 120 - n;
                        } else if (n > 32 && (cameraX < courtWidth - 128 >> 1)) {
                            this.cameraSpeed += 32 - n;
                        }
                    }
                    this.moveCamera();
                }
            }
        }
        // Avatars stop animating while the menu is open and once the match is decided. The state
        // handlers also call update() on them in the banner states.
        if (this.matchState != 9 && matchResult == 0) {
            this.opponentPlayer.updateAnimation(serveUnderway, this.ball.posX);
            this.opponentPlayer.update();
            this.humanPlayer.updateAnimation(serveUnderway, this.ball.posX);
            // While humanPlayer.swinging is set, the player is only updated when the ball is less than
            // 25 px above it or heading to the AI's half.
            if (this.humanPlayer.swinging) {
                if (this.humanPlayer.getPosition()[1] - this.ball.posY < 25 || this.ball.landingPos[1] < 92) {
                    this.humanPlayer.update();
                }
            } else {
                this.humanPlayer.update();
            }
        }
        // The net and umpire animation loops only during the intro and the score banner, which are
        // the states where paint() uses drawAnimation for it.
        if (this.matchState == 7 || this.matchState == 6) {
            this.netSprite.loopFrame(0);
        }
        // speedTimer starts at -8 when a serve is struck and counts up to 25, where it stops. It
        // hides the speed panel after 33 frames, and paint() slides the panel in and out according
        // to this timer.
        if (this.speedTimer > 24) {
            this.speedDisplay = false;
        } else {
            this.speedTimer = (byte) (this.speedTimer + 1);
        }
        GameCanvas.needsRedraw = true;
        // When the ball is dead, the reach flag and both ready flags are cleared so the next ball
        // starts a fresh reach test.
        if (!this.ball.inPlay) {
            this.ballNearHuman = false;
            this.humanPlayer.ready = false;
            this.opponentPlayer.ready = false;
        }
        // animTick cycles from 0 to 10. drawBlinkingMessage shows its text for ticks 0 to 5 and
        // hides it for 6 to 10.
        ++this.animTick;
        if (this.animTick > 10) {
            this.animTick = 0;
        }
        return true;
    }

    /**
     * Pans cameraX by up to 10 px per call toward using up cameraSpeed. A negative cameraSpeed
     * moves the view right and a positive one left, and each step is added back until the speed
     * reaches 0. Crossing the centred value 29 snaps the camera to it and drops the rest. Example:
     * cameraX 20 with speed -15 would step to 30, so it stops at 29 with speed 0. Finally the
     * camera is held between 0 and 58.
     */
    private void moveCamera() {
        int n;
        int xStep = cameraSpeed < 0 ? 1 : -1;
        if ((Math.abs(cameraSpeed) < 10)) {
            n = Math.abs(cameraSpeed);
        } else {
            n = 10;
        }
        int add = (xStep * n);
        if (cameraX < courtWidth - 128 >> 1 && cameraX + add > courtWidth - 128 >> 1) {
            cameraX = courtWidth - 128 >> 1;
            cameraSpeed = 0;
        } else if (cameraX > courtWidth - 128 >> 1 && cameraX + add < courtWidth - 128 >> 1) {
            cameraX = courtWidth - 128 >> 1;
            cameraSpeed = 0;
        } else {
            cameraX += add;
            this.cameraSpeed += add;
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if ((cameraX + 128 > courtWidth)) {
            cameraX = courtWidth - 128;
        }
    }

    /**
     * Handles the human player's movement and shot input during a rally,
     * including ball-strike detection and shot selection.
     */
    private void updatePlayerInput() {
        // While humanPlayer.swinging is set and lunging is also set, a strike happens when the hit
        // box overlaps the ball.
        if (this.humanPlayer.swinging) {
            // Once the lunge animation is playing, any overlap between its hit box and the ball's
            // bounds strikes the ball, without the distance checks used for a normal swing.
            if (this.humanPlayer.lunging) {
                if (this.ball.inPlay && GameUtil.rectsOverlap(this.humanPlayer.getHitBox(), this.ball.getBounds())) {
                    GameCanvas.musicPlayer.play(1, 1);
                    this.ball.setSpeed(this.humanStats.power, this.humanStats.control);
                    this.aiSwingStarted = false;
                    // A ball struck before it bounces drops every shot modifier, so volleys always
                    // go out flat.
                    if (!this.ball.bounced) {
                        this.powerShot = false;
                        this.lobShot = false;
                        this.sliceShot = false;
                        this.topspinShot = false;
                    }
                    this.ball.hit(this.targetSpot, this.lobShot, this.sliceShot, this.powerShot, this.topspinShot);
                    this.ballPositions[1][0] = this.ball.posX;
                    this.ballPositions[1][1] = this.ball.posY;
                    this.ballPositions[0][0] = this.ball.projectedPos[0];
                    this.ballPositions[0][1] = this.ball.projectedPos[1];
                    // serveInPlay false marks the serve as returned, and the speed stats and ace
                    // detection key off it.
                    this.serveInPlay = false;
                    this.powerShot = false;
                    this.lobShot = false;
                    this.sliceShot = false;
                    this.topspinShot = false;
                    this.ballNearHuman = false;
                    this.aiMoveTarget[0] = this.ball.projectedPos[0];
                    this.aiMoveTarget[1] = this.ball.projectedPos[1];
                    this.waitTicks = 0;
                    this.pickAiSwing();
                    // Keys are cleared after a strike so that the press which picked the shot
                    // cannot start a new selection for the next ball.
                    GameCanvas.clearKeys();
                }
            } else if ((this.humanPlayer.getPosition()[1] - this.ball.posY < 15 && this.humanPlayer.getPosition()[1] - this.ball.posY > -1 && this.ball.inPlay && this.ball.height < 23)) {
                if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) < 1) {
                    this.humanPlayer.move(1, 0);
                } else if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) > 1) {
                    this.humanPlayer.move(-1, 0);
                }
                // Animations 13 and 18 are the automatic low slices. Every other swing gets a
                // swingDelay of 1 before it plays on.
                if (this.humanPlayer.animId != 13 && this.humanPlayer.animId != 18) {
                    this.humanPlayer.swingDelay = 1;
                }
                GameCanvas.musicPlayer.play(1, 1);
                this.ball.setSpeed(this.humanStats.power, this.humanStats.control);
                this.aiSwingStarted = false;
                if (!this.ball.bounced) {
                    this.powerShot = false;
                    this.lobShot = false;
                    this.sliceShot = false;
                    this.topspinShot = false;
                }
                this.ball.hit(this.targetSpot, this.lobShot, this.sliceShot, this.powerShot, this.topspinShot);
                this.ballPositions[1][0] = this.ball.posX;
                this.ballPositions[1][1] = this.ball.posY;
                this.ballPositions[0][0] = this.ball.projectedPos[0];
                this.ballPositions[0][1] = this.ball.projectedPos[1];
                this.serveInPlay = false;
                this.powerShot = false;
                this.lobShot = false;
                this.sliceShot = false;
                this.topspinShot = false;
                this.ballNearHuman = false;
                this.aiMoveTarget[0] = this.ball.projectedPos[0];
                this.aiMoveTarget[1] = this.ball.projectedPos[1];
                this.waitTicks = 0;
                this.pickAiSwing();
                GameCanvas.clearKeys();
            } else if (!this.ball.inPlay) {
                this.humanPlayer.swinging = false;
            }
            // While the swing plays and the ball is heading into the player's half, the player
            // keeps sliding toward the ball's x and returns early after each 1 px step.
            if ((this.ball.landingPos[1] > 92) && !this.humanPlayer.lunging) {
                if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) < 1) {
                    this.humanPlayer.move(1, 0);
                    return;
                }
                if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) > 1) {
                    this.humanPlayer.move(-1, 0);
                    return;
                }
            }
        } else if (this.canReachBall(this.humanPlayer) && this.ball.landingPos[1] > 92 && this.ball.inPlay) {
            this.ball.darkLine = true;
            // The ball side is classified only on the first ready frame, so the forehand or
            // backhand choice stays fixed while the player is ready.
            if (!this.humanPlayer.ready) {
                this.classifyBallSide(this.humanPlayer);
            }
            this.humanPlayer.ready = true;
            // A second press of the same direction doubles the code (power shot)
            if (GameCanvas.isJustPressed(1)) {
                if (this.shotSelector % 10 == 4) {
                    this.shotSelector = 44;
                } else {
                    this.shotSelector = 4;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(2)) {
                if (this.shotSelector % 10 == 6) {
                    this.shotSelector = 66;
                } else {
                    this.shotSelector = 6;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(8)) {
                if (this.shotSelector % 10 == 8) {
                    this.shotSelector = 88;
                } else {
                    this.shotSelector = 8;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(4)) {
                if (this.shotSelector % 10 == 2) {
                    this.shotSelector = 22;
                } else {
                    this.shotSelector = 2;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(128)) {
                if (this.shotSelector % 10 == 1) {
                    this.shotSelector = 11;
                } else {
                    this.shotSelector = 1;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(256)) {
                if (this.shotSelector % 10 == 3) {
                    this.shotSelector = 33;
                } else {
                    this.shotSelector = 3;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(512)) {
                if (this.shotSelector % 10 == 7) {
                    this.shotSelector = 77;
                } else {
                    this.shotSelector = 7;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(1024)) {
                if (this.shotSelector % 10 == 9) {
                    this.shotSelector = 99;
                } else {
                    this.shotSelector = 9;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(16)) {
                if (this.shotSelector % 10 == 5) {
                    this.shotSelector = 55;
                } else {
                    this.shotSelector = 5;
                    this.shotRepeat = 0;
                }
            } else if (GameCanvas.isJustPressed(2048)) {
                this.shotSelector = 0;
            } else if (GameCanvas.isJustPressed(4096)) {
                this.shotSelector = 10;
            } else if (GameCanvas.isHeld(1) && this.shotSelector == 4) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(2) && this.shotSelector == 6) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(8) && this.shotSelector == 8) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(4) && this.shotSelector == 2) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(128) && this.shotSelector == 1) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(256) && this.shotSelector == 3) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(512) && this.shotSelector == 7) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(1024) && this.shotSelector == 9) {
                this.shotRepeat++;
            } else if (GameCanvas.isHeld(16) && this.shotSelector == 5) {
                this.shotRepeat++;
            }
            Avatar avatar = this.humanPlayer;
            int[] pos = avatar.getPosition();
            // For the player, the ball's shadow square, centred on the ball, must overlap a 70 by
            // 20 box that reaches 35 px to each side of the feet and 20 px above them.
            boolean ballInSwingRange = (avatar == this.opponentPlayer && GameUtil.rectsOverlap(pos[0] - 15, pos[1], 30, 12, this.ball.posX - (this.ball.shadowSize >> 1), this.ball.posY - (this.ball.shadowSize >> 1), this.ball.shadowSize, this.ball.shadowSize)) || (avatar == this.humanPlayer && GameUtil.rectsOverlap(pos[0] - 35, pos[1] - 20, 70, 20, this.ball.posX - (this.ball.shadowSize >> 1), this.ball.posY - (this.ball.shadowSize >> 1), this.ball.shadowSize, this.ball.shadowSize));
            if (ballInSwingRange && this.shotSelector != -1) {
                this.gameBreakerActive = false;
                this.powerShot = false;
                this.lobShot = false;
                this.sliceShot = false;
                this.topspinShot = false;
                this.humanPlayer.ready = false;
                // The shot is committed once the ball is in range and a code is set. Every
                // modifier is cleared first so that only the chosen shot's flag ends up set.
                if (this.shotSelector == 0) {
                    this.sliceShot = true;
                    if (this.humanPlayer.ballSide == 1) {
                        this.humanPlayer.startSwing(11);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 11);
                    } else {
                        this.humanPlayer.startSwing(16);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 16);
                    }
                    this.targetSpot[0] = playerShotTargets[1][0];
                    this.targetSpot[1] = playerShotTargets[1][1];
                } else if (this.shotSelector == 10) {
                    this.topspinShot = true;
                    if (this.humanPlayer.ballSide == 1) {
                        this.humanPlayer.startSwing(11);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 11);
                    } else {
                        this.humanPlayer.startSwing(16);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 16);
                    }
                    // The game breaker aims at the net point farther from the AI. If the AI stands
                    // within half the gap between the two net points' x values of netPoints[1],
                    // the shot goes to netPoints[0], and otherwise to netPoints[1].
                    if (Math.abs(CourtData.netPoints[1][0] - this.opponentPlayer.getPosition()[0]) < CourtData.netPoints[0][0] - CourtData.netPoints[1][0] >> 1) {
                        this.targetSpot[0] = CourtData.netPoints[0][0];
                        this.targetSpot[1] = CourtData.netPoints[0][1];
                    } else {
                        this.targetSpot[0] = CourtData.netPoints[1][0];
                        this.targetSpot[1] = CourtData.netPoints[1][1];
                    }
                    this.gameBreakerActive = true;
                } else {
                    // Codes above 9 are the doubled ones (11 to 99), which make a power shot.
                    // Single codes become a lob after more than 3 held frames.
                    if (this.shotSelector > 9) {
                        this.powerShot = true;
                    } else if (this.shotSelector < 11 && this.shotRepeat > 3) {
                        this.lobShot = true;
                    }
                    // A ball taken before its bounce while the player is above y 124 is played
                    // with volley animations 14 or 19, using part box 0 instead of 1.
                    if (!this.ball.bounced && this.humanPlayer.getPosition()[1] < 124) {
                        if (this.humanPlayer.ballSide == 1) {
                            this.humanPlayer.startSwing(14);
                            this.swingOffset = this.humanPlayer.getPartBox(0, 14);
                        } else {
                            this.humanPlayer.startSwing(19);
                            this.swingOffset = this.humanPlayer.getPartBox(0, 19);
                        }
                    } else if (this.humanPlayer.ballSide == 1) {
                        if (this.powerShot) {
                            this.humanPlayer.startSwing(12);
                            this.swingOffset = this.humanPlayer.getPartBox(1, 12);
                        } else {
                            this.humanPlayer.startSwing(11);
                            this.swingOffset = this.humanPlayer.getPartBox(1, 11);
                        }
                    } else if (this.powerShot) {
                        this.humanPlayer.startSwing(17);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 17);
                    } else {
                        this.humanPlayer.startSwing(16);
                        this.swingOffset = this.humanPlayer.getPartBox(1, 16);
                    }
                    switch (this.shotSelector % 10) {
                        case 1: {
                            this.targetSpot[0] = playerShotTargets[0][0];
                            this.targetSpot[1] = playerShotTargets[0][1];
                            break;
                        }
                        case 2: {
                            this.targetSpot[0] = playerShotTargets[1][0];
                            this.targetSpot[1] = playerShotTargets[1][1];
                            break;
                        }
                        case 3: {
                            this.targetSpot[0] = playerShotTargets[2][0];
                            this.targetSpot[1] = playerShotTargets[2][1];
                            break;
                        }
                        case 4: {
                            this.targetSpot[0] = playerShotTargets[3][0];
                            this.targetSpot[1] = playerShotTargets[3][1];
                            break;
                        }
                        case 5: {
                            this.targetSpot[0] = playerShotTargets[4][0];
                            this.targetSpot[1] = playerShotTargets[4][1];
                            break;
                        }
                        case 6: {
                            this.targetSpot[0] = playerShotTargets[5][0];
                            this.targetSpot[1] = playerShotTargets[5][1];
                            break;
                        }
                        case 7: {
                            this.targetSpot[0] = playerShotTargets[6][0];
                            this.targetSpot[1] = playerShotTargets[6][1];
                            break;
                        }
                        case 8: {
                            this.targetSpot[0] = playerShotTargets[7][0];
                            this.targetSpot[1] = playerShotTargets[7][1];
                            break;
                        }
                        case 9: {
                            this.targetSpot[0] = playerShotTargets[8][0];
                            this.targetSpot[1] = playerShotTargets[8][1];
                            break;
                        }
                    }
                }
                // The player is nudged 1 px toward the ball so the chosen swing box lines up with
                // it before the stroke lands.
                if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) < 1) {
                    this.humanPlayer.move(1, 0);
                } else if ((this.humanPlayer.getPosition()[0] + this.swingOffset[0] + (this.swingOffset[2] >> 1) - this.ball.posX) > 1) {
                    this.humanPlayer.move(-1, 0);
                }
                this.shotSelector = -1;
                this.shotRepeat = 0;
            } else {
                // Out of swing range, the player tracks the ball's x with the centre of the hit
                // box while the ball is 1 to 49 px above the feet.
                if ((this.humanPlayer.getPosition()[1] - this.ball.posY < 50 && this.humanPlayer.getPosition()[1] - this.ball.posY > 0)) {
                    if ((this.humanPlayer.getHitBox()[0] + (this.humanPlayer.getHitBox()[2] >> 1) - this.ball.posX) < 1) {
                        this.humanPlayer.move(1, 0);
                        return;
                    }
                    if ((this.humanPlayer.getHitBox()[0] + (this.humanPlayer.getHitBox()[2] >> 1) - this.ball.posX) > 1) {
                        this.humanPlayer.move(-1, 0);
                    }
                }
            }
        } else if (!this.canReachBall(this.humanPlayer)) {
            // During a serve the player cannot move. After it, shotSelector is reset and then set
            // again from whichever direction is held, so running toward the ball also preselects
            // that direction.
            if (!serveUnderway) {
                this.humanPlayer.ready = false;
                this.shotSelector = -1;
                this.shotRepeat = 0;
                // Walking is allowed while the ball heads to the AI's half, or while the ball
                // itself is still at y 94 or above.
                if (this.ball.landingPos[1] >= 92 || this.ball.posY <= 94) {
                    if (GameCanvas.isHeld(1)) {
                        this.shotSelector = 4;
                        this.humanPlayer.walk(1, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(2)) {
                        this.shotSelector = 6;
                        this.humanPlayer.walk(2, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(8)) {
                        this.shotSelector = 8;
                        this.humanPlayer.walk(8, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(4)) {
                        this.shotSelector = 2;
                        this.humanPlayer.walk(4, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(128)) {
                        this.shotSelector = 1;
                        this.humanPlayer.walk(5, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(256)) {
                        this.shotSelector = 3;
                        this.humanPlayer.walk(6, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(512)) {
                        this.shotSelector = 7;
                        this.humanPlayer.walk(9, this.humanStats.speed);
                    } else if (GameCanvas.isHeld(1024)) {
                        this.shotSelector = 9;
                        this.humanPlayer.walk(10, this.humanStats.speed);
                    }
                }
                // Outside reach, any leftover modifiers are cleared so an automatic shot below
                // starts clean.
                this.powerShot = false;
                this.lobShot = false;
                this.sliceShot = false;
                this.topspinShot = false;
                // When the player cannot reach the ball normally but it is coming in 1 to 49 px
                // above, two widened corridors decide whether an automatic shot is played.
                if (this.humanPlayer.getPosition()[1] - this.ball.posY < 50 && this.ball.inPlay && this.ball.landingPos[1] > 92 && this.humanPlayer.getPosition()[1] - this.ball.posY > 0) {
                    boolean hitZone1;
                    int[] pos = this.humanPlayer.getPosition();
                    if (this.ball.posY < 92 || this.ball.landingPos[1] < 92) {
                        hitZone1 = false;
                    } else {
                        // The first zone pushes the corridor corners 10 px outward and plays
                        // animation 13 or 18 toward playerShotTargets[1]. The second widens this to 20 px,
                        // calls startLunge and aims at playerShotTargets[4].
                        int[][] vertices = new int[3][2];
                        vertices[0][0] = this.shotCorridor[0][0] + 10;
                        vertices[0][1] = this.shotCorridor[0][1];
                        vertices[1][0] = this.shotCorridor[1][0] + 10;
                        vertices[1][1] = this.shotCorridor[1][1];
                        vertices[2][0] = this.shotCorridor[3][0] - 10;
                        vertices[2][1] = this.shotCorridor[3][1];
                        boolean inside = GameUtil.pointInTriangle(vertices, pos[0], pos[1]);
                        vertices[0][0] = this.shotCorridor[2][0] - 10;
                        vertices[0][1] = this.shotCorridor[2][1];
                        hitZone1 = inside || GameUtil.pointInTriangle(vertices, pos[0], pos[1]);
                    }
                    // Inside the 10 px corridor the player plays a low slice to row 1 of
                    // playerShotTargets, with the side set by classifyBallSide.
                    if (hitZone1) {
                        this.classifyBallSide(this.humanPlayer);
                        if (this.humanPlayer.ballSide == 1) {
                            this.humanPlayer.startSwing(13);
                            this.swingOffset = this.humanPlayer.getPartBox(2, 13);
                        } else {
                            this.humanPlayer.startSwing(18);
                            this.swingOffset = this.humanPlayer.getPartBox(2, 18);
                        }
                        this.targetSpot[0] = playerShotTargets[1][0];
                        this.targetSpot[1] = playerShotTargets[1][1];
                        this.powerShot = false;
                        this.lobShot = false;
                        this.sliceShot = true;
                        this.topspinShot = false;
                    } else {
                        boolean hitZone2;
                        int[] pos2 = this.humanPlayer.getPosition();
                        if (this.ball.posY < 92 || this.ball.landingPos[1] < 92) {
                            hitZone2 = false;
                        } else {
                            int[][] vertices = new int[3][2];
                            vertices[0][0] = this.shotCorridor[0][0] + 20;
                            vertices[0][1] = this.shotCorridor[0][1];
                            vertices[1][0] = this.shotCorridor[1][0] + 20;
                            vertices[1][1] = this.shotCorridor[1][1];
                            vertices[2][0] = this.shotCorridor[3][0] - 20;
                            vertices[2][1] = this.shotCorridor[3][1];
                            boolean inside = GameUtil.pointInTriangle(vertices, pos2[0], pos2[1]);
                            vertices[0][0] = this.shotCorridor[2][0] - 20;
                            vertices[0][1] = this.shotCorridor[2][1];
                            hitZone2 = inside || GameUtil.pointInTriangle(vertices, pos2[0], pos2[1]);
                        }
                        // Inside the wider 20 px corridor the player lunges instead, and the
                        // lunge's part box comes from animation 16.
                        if (hitZone2) {
                            this.classifyBallSide(this.humanPlayer);
                            this.humanPlayer.startLunge(this.humanPlayer.ballSide);
                            this.swingOffset = this.humanPlayer.getPartBox(3, 16);
                            this.targetSpot[0] = playerShotTargets[4][0];
                            this.targetSpot[1] = playerShotTargets[4][1];
                            this.powerShot = false;
                            this.lobShot = false;
                            this.sliceShot = true;
                            this.topspinShot = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns whether the player is in reach of the ball and caches a positive answer in
     * ballNearHuman. Once true, it stays true until a strike or a dead ball clears it in update()
     * or updatePlayerInput.
     */
    private boolean canReachBall(Avatar avatar) {
        int[] pos;
        if (this.ballNearHuman) {
            return true;
        }
        // The first test is a 30 by 40 box centred on the landing point. Example: a landing at
        // (90, 130) accepts players with x from 75 to 104 and y from 110 to 149.
        if (GameUtil.pointInRect((pos = avatar.getPosition())[0], pos[1], this.ball.landingPos[0] - 15, this.ball.landingPos[1] - 20, 30, 40)) {
            this.ballNearHuman = true;
            return true;
        }
        // A ball higher than 23 is out of reach unless the player already stands at the landing
        // point.
        if (this.ball.height > 23) {
            return false;
        }
        this.ballNearHuman = false;
        if (this.ball.posY < 92 || this.ball.landingPos[1] < 92) {
            return false;
        }
        // The two triangles (corners 0, 1, 3) and (corners 0, 2, 3) together cover the whole
        // four-cornered corridor, so standing anywhere inside it counts as reach.
        int[][] vertices = new int[3][2];
        vertices[0][0] = this.shotCorridor[0][0];
        vertices[0][1] = this.shotCorridor[0][1];
        vertices[1][0] = this.shotCorridor[1][0];
        vertices[1][1] = this.shotCorridor[1][1];
        vertices[2][0] = this.shotCorridor[3][0];
        vertices[2][1] = this.shotCorridor[3][1];
        boolean inside = GameUtil.pointInTriangle(vertices, pos[0], pos[1]);
        vertices[1][0] = this.shotCorridor[2][0];
        vertices[1][1] = this.shotCorridor[2][1];
        this.ballNearHuman = inside || GameUtil.pointInTriangle(vertices, pos[0], pos[1]);
        return this.ballNearHuman;
    }

    /**
     * Puts both avatars at their serving positions and clears the per-point flags. It runs after
     * every point and after a first-serve fault.
     */
    private void resetRally() {
        this.serveDelay = (byte) (Math.abs(this.random.nextInt() % 10) + 10);
        // Even games place the AI on the right half (x 109 or 123) and the player at x 69. Odd
        // games mirror this, with the AI at x 64 or 77 and the player at x 116. The AI's x also
        // depends on who is serving.
        if (this.score.gameNumber % 2 == 0) {
            this.opponentPlayer.setBounds(123, 95, 54, 51);
            if (!this.score.humanTurn) {
                this.opponentPlayer.setPosition(109, 54);
            } else {
                this.opponentPlayer.setPosition(123, 54);
            }
            this.humanPlayer.setBounds(90, 48, 160, 160);
            this.humanPlayer.setPosition(69, 160);
        } else {
            this.opponentPlayer.setBounds(90, 64, 54, 51);
            if (!this.score.humanTurn) {
                this.opponentPlayer.setPosition(77, 54);
            } else {
                this.opponentPlayer.setPosition(64, 54);
            }
            this.humanPlayer.setBounds(138, 95, 160, 160);
            this.humanPlayer.setPosition(116, 160);
        }
        // betweenPoints and the cleared keys stop input and avatar logic carrying over from the
        // last point.
        serveUnderway = false;
        Avatar.betweenPoints = true;
        this.serveInPlay = false;
        showBanner = false;
        GameCanvas.clearKeys();
        this.achievementUnlocked = false;
        this.gameBreakerActive = false;
        this.shakeStep = -1;
        System.gc();
    }

    /**
     * Called when a serve is struck. It replaces the serving-position bounds set by resetRally
     * with wider rally bounds for both avatars.
     */
    private void setRallyBounds() {
        this.opponentPlayer.setBounds(courtWidth - 20, 20, 95, 50);
        this.humanPlayer.setBounds(courtWidth - 20, 20, 175, 102);
    }

    /**
     * Chooses the AI's swing animation, 11 if its target is to the left and 8 otherwise. It then
     * moves the target x by minus the swing box's x offset, so the box lands on the original
     * point. Example: target x 100 with offset -12 moves the AI to 112, where the box's left edge
     * sits at 100.
     */
    private void pickAiSwing() {
        GameUtil.randomInt(50);
        this.reachedLeft = false;
        this.reachedRight = false;
        this.netShot = false;
        this.reachedNet = false;
        if (this.aiMoveTarget[0] < this.opponentPlayer.getPosition()[0]) {
            this.aiSwingAnim = 11;
        } else {
            this.aiSwingAnim = 8;
        }
        this.swingOffset = this.opponentPlayer.getPartBox(4, this.aiSwingAnim);
        if (this.swingOffset[0] > 0) {
            this.aiMoveTarget[0] = this.aiMoveTarget[0] - this.swingOffset[0];
        } else {
            this.aiMoveTarget[0] = this.aiMoveTarget[0] - this.swingOffset[0];
        }
    }

    /**
     * Chooses where the AI returns the ball. It searches aiReturnSpots from the last entry down for one
     * within Ball.baseSpeed of the player. On a match, a roll at or above 30 - intensity * 5 picks
     * another entry at random; the threshold is 45 on Easy, 25 on Medium and 5 on Hard. Otherwise
     * entries 0 to 2 become i + 3 and later entries stay i. The result is a row of aiReturnSpots
     * itself, not a copy.
     */
    private int[] pickTargetSpot() {
        int[] spot = this.humanPlayer.getPosition();
        boolean inRange = false;
        int roll = GameUtil.randomInt(50);
        byte intensity = 1;
        if (this.difficulty == 0) {
            intensity = -3;
        } else if (this.difficulty == 1) {
            intensity = this.difficulty;
        } else if (this.difficulty == 2) {
            intensity = 5;
        }
        int i = this.aiReturnSpots.length - 1;
        while (i > -1) {
            if (GameUtil.pointInRect(spot[0], spot[1], this.aiReturnSpots[i][0] - Ball.baseSpeed, this.aiReturnSpots[i][1] - Ball.baseSpeed, Ball.baseSpeed << 1, Ball.baseSpeed << 1)) {
                if (roll >= 30 - (intensity) * 5) {
                    int swap = Math.abs(this.random.nextInt() % this.aiReturnSpots.length);
                    // The redraw skips the entry the player is on and the one three below it, so
                    // aiReturnSpots needs more than two entries for this loop to end.
                    while (swap == i || swap == i - 3) {
                        swap = Math.abs(this.random.nextInt() % this.aiReturnSpots.length);
                    }
                    spot = this.aiReturnSpots[swap];
                } else if (i < 3) {
                    spot = this.aiReturnSpots[i + 3];
                } else {
                    spot = this.aiReturnSpots[i];
                }
                inRange = true;
                break;
            }
            --i;
        }
        if (!inRange) {
            // The fallback reads entries 3 to 8, so aiReturnSpots needs at least nine entries.
            spot = this.aiReturnSpots[GameUtil.randomInt(6) + 3];
        }
        return spot;
    }

    /**
     * Picks where the AI goes after swinging. When the roll reaches 40 - aiSkill * 10 (40 on Easy,
     * 30 on Medium, 0 on Hard), it heads to (90, 51). Otherwise it stays at its current position.
     */
    private int[] pickRecoverySpot() {
        int roll = GameUtil.randomInt(50);
        int[] spot = this.opponentPlayer.getPosition();
        if (roll >= 40 - this.aiSkill * 10) {
            spot[0] = 90;
            spot[1] = 51;
        }
        return spot;
    }

    /**
     * Sets ballSide 1 or 2 from where the avatar stands against the line between the two
     * ballPositions ends. The two triangles share that line, with their third corner at ([1].x,
     * [0].y) or ([0].x, [1].y). Right of both ends gives 1 and left of both gives 2. The ballSide
     * stays 0 if nothing matches.
     */
    private void classifyBallSide(Avatar avatar) {
        // ballSide starts at 0 on every call, so a stale value from the last ball cannot leak into
        // this one.
        avatar.ballSide = 0;
        int[][] cone = new int[3][2];
        cone[0][0] = this.ballPositions[0][0];
        cone[0][1] = this.ballPositions[0][1];
        cone[1][0] = this.ballPositions[1][0];
        cone[1][1] = this.ballPositions[1][1];
        cone[2][0] = this.ballPositions[1][0];
        cone[2][1] = this.ballPositions[0][1];
        if (GameUtil.pointInTriangle(cone, avatar.getPosition()[0], avatar.getPosition()[1])) {
            if (cone[0][0] < cone[1][0]) {
                avatar.ballSide = 1;
            } else {
                avatar.ballSide = 2;
            }
            return;
        }
        // A player to the right of both ends of the path counts as side 1 without any triangle
        // test.
        if (avatar.getPosition()[0] > cone[0][0] && avatar.getPosition()[0] > cone[1][0]) {
            avatar.ballSide = 1;
            return;
        }
        if (avatar.ballSide == 0) {
            cone[2][0] = this.ballPositions[0][0];
            cone[2][1] = this.ballPositions[1][1];
            if (GameUtil.pointInTriangle(cone, avatar.getPosition()[0], avatar.getPosition()[1])) {
                if (cone[0][0] < cone[1][0]) {
                    avatar.ballSide = 2;
                } else {
                    avatar.ballSide = 1;
                }
                return;
            }
            if (avatar.getPosition()[0] < cone[0][0] && avatar.getPosition()[0] < cone[1][0]) {
                avatar.ballSide = 2;
                return;
            }
            if (avatar.ballSide == 0) {
                System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
            }
        }
    }

    /**
     * Draws in two coordinate spaces. The court, net, avatars and ball are drawn translated by the
     * camera, and the HUD, banners and menus are drawn after translating back to screen space.
     * Every translate is paired with its reverse so that later code finds the expected origin.
     */
    public final void paint(Graphics graphics) {
        // update() sets needsRedraw on every frame, so painting is skipped only when update has not run
        // since the last paint.
        if (!GameCanvas.needsRedraw) {
            return;
        }
        // While loading, only the progress bar is drawn, using loadStep as its progress value.
        GameUtil.clearScreen(graphics);
        if (!this.loaded) {
            graphics.setColor(255, 255, 255);
            GameUtil.drawProgressBar(graphics, this.loadStep, this.loadingImage, this.bgImage);
            return;
        }
        graphics.translate(-cameraX, -cameraY);
        graphics.setColor(7899802);
        // The green court fill runs from y 43 for 142 px, ending exactly at courtHeight 185. The
        // white court lines come from CourtData and are drawn over it.
        graphics.fillRect(0, 43, courtWidth, 142);
        int i = 0;
        while (i < CourtData.courtLines.length) {
            graphics.setColor(255, 255, 255);
            graphics.drawLine(CourtData.courtLines[i][0], CourtData.courtLines[i][1], CourtData.courtLines[i][2], CourtData.courtLines[i][3]);
            ++i;
        }
        this.stadiumSprite.drawFrame(graphics, 0, 0, 0);
        if (this.matchState != 7 && this.matchState != 6) {
            this.netSprite.drawFrame(graphics, 0, 0, 0);
        } else {
            this.netSprite.drawAnimation(graphics, 0, 0, 0);
        }
        this.netSprite.drawFrame(graphics, 3, 0, 0);
        if (matchResult == 0) {
            this.opponentPlayer.draw(graphics);
        }
        // The net front is drawn either before or after the ball depending on the ball's y. A ball
        // below y 98 is drawn over the net, and one above it is hidden behind the net. An ace
        // skips the net front in both places.
        if (this.ball.posY > 98 && !aceServe) {
            this.drawNetFront(graphics);
        }
        switch (this.matchState) {
            // State 1: Serve wind-up
            case 1: {
                if (this.score.humanTurn && !this.serveInPlay) {
                    this.hudSprite.drawFrame(graphics, 6, this.humanPlayer.getPosition()[0] + this.spriteOffset, this.humanPlayer.getPosition()[1]);
                    if (this.aceChance) {
                        this.hudSprite.drawFrame(graphics, 34, this.humanPlayer.getPosition()[0] + this.spriteOffset, this.humanPlayer.getPosition()[1]);
                    }
                    this.hudSprite.drawAnimation(graphics, 0, this.humanPlayer.getPosition()[0] + this.spriteOffset, this.humanPlayer.getPosition()[1]);
                }
                // During an ace, the whole 128 by 160 screen is tinted with the translucent
                // backdrop, drawn in screen coordinates.
                if (aceServe) {
                    graphics.translate(cameraX, cameraY);
                    int[] bg = new int[]{0, 0, 128, 160};
                    GameUtil.fillTiled(graphics, bg, this.bgImage);
                    graphics.translate(-cameraX, -cameraY);
                }
                break;
            }
            // State 2: Active rally
            case 2: {
                this.ball.render(graphics);
                break;
            }
            // State 3: Ball out of bounds
            case 3: {
                this.ball.render(graphics);
                break;
            }
            // State 4: Ball hit the net
            case 4: {
                this.ball.render(graphics);
                break;
            }
            // State 8: Deuce / tie-break banner
            case 8: {
                this.ball.render(graphics);
                break;
            }
            // State 10: End-of-match animation
            case 10: {
                // Each result pairs an animation for the AI's position with one for the player's.
                // The indices 0/4, 1/5, 2/7 and 3/6 match the pairs advanced in
                // updateResultAnimation.
                if (matchResult == 1) {
                    if (this.isChampion) {
                        this.resultSprite.drawAnimation(graphics, 1, this.opponentPlayer.getPosition()[0], this.opponentPlayer.getPosition()[1]);
                        this.resultSprite.drawAnimation(graphics, 5, this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1]);
                        break;
                    }
                    this.resultSprite.drawAnimation(graphics, 0, this.opponentPlayer.getPosition()[0], this.opponentPlayer.getPosition()[1]);
                    this.resultSprite.drawAnimation(graphics, 4, this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1]);
                    break;
                }
                if (this.isChampion) {
                    this.resultSprite.drawAnimation(graphics, 3, this.opponentPlayer.getPosition()[0], this.opponentPlayer.getPosition()[1]);
                    this.resultSprite.drawAnimation(graphics, 6, this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1]);
                    break;
                }
                this.resultSprite.drawAnimation(graphics, 2, this.opponentPlayer.getPosition()[0], this.opponentPlayer.getPosition()[1]);
                this.resultSprite.drawAnimation(graphics, 7, this.humanPlayer.getPosition()[0], this.humanPlayer.getPosition()[1]);
                break;
            }
            // State 11: Fault sequence
            case 11: {
                this.ball.render(graphics);
                break;
            }
            // State 12: Point banner
            case 12: {
                this.ball.render(graphics);
                break;
            }
            // State 14: Achievement popup that scrolls over the screen
            case 14: {
                // The achievement popup is drawn in screen coordinates, centred at x 64, at height
                // scrollY. Its text is centred in the popup frame's box.
                graphics.translate(cameraX, cameraY);
                this.hudSprite.drawFrame(graphics, 37, 64, scrollY);
                font.setPage(1);
                font.drawWrappedString(graphics, this.bannerText, 64 + this.scrollRect[0] + (this.scrollRect[2] >> 1), scrollY + (this.scrollRect[1]) + (this.scrollRect[3] >> 1), 3, this.scrollRect[2]);
                graphics.translate(-cameraX, -cameraY);
                this.ball.render(graphics);
                break;
            }
            default:
                break;
        }
        if (this.ball.posY <= 98 && !aceServe) {
            this.drawNetFront(graphics);
        }
        if (matchResult == 0) {
            this.humanPlayer.draw(graphics);
        }
        // The serve speed panel appears only when the player is the server.
        if (this.speedDisplay && this.score.humanTurn) {
            int xPos;
            byte timer = this.speedTimer;
            int startX = 0;
            graphics.translate(cameraX, cameraY);
            int tick = timer;
            if (this.score.gameNumber % 2 != 0) {
                startX = 128;
            }
            // The speed panel slides in from the side, waits, then slides out
            if (timer > -1) {
                if (timer < 16) {
                    tick = 0;
                } else {
                    tick -= 16;
                }
                // The panel moves a tenth of its width per frame. Example: with a width of 40 on
                // an even game, timer -8 puts it at x -32. It settles at 0 for ticks 0 to 15 and
                // slides back out from tick 16.
                if (this.score.gameNumber % 2 != 0) {
                    xPos = startX + (this.hudSprite.getFrameWidth(18) / 10 * tick);
                } else {
                    xPos = startX - (this.hudSprite.getFrameWidth(18) / 10 * tick);
                }
            } else if (this.score.gameNumber % 2 != 0) {
                xPos = startX - (this.hudSprite.getFrameWidth(18) / 10 * timer);
            } else {
                xPos = startX + (this.hudSprite.getFrameWidth(18) / 10 * timer);
            }
            if (this.score.gameNumber % 2 != 0) {
                int[] gameB = this.hudSprite.getFrameBox(39);
                this.hudSprite.drawFrame(graphics, 39, xPos, 145);
                int centerX = xPos + gameB[0] + (gameB[2] >> 1);
                font.setPage(0);
                font.drawString(graphics, "SPEED", centerX, 145 - this.hudSprite.frameOffset(3) - 1 - gameB[3], 3);
                font.setPage(1);
                font.drawString(graphics, new StringBuffer().append(this.speedText).append(" mph").toString(), centerX, 145 + gameB[1] + (gameB[3] >> 1), 3);
            } else {
                int[] gameA = this.hudSprite.getFrameBox(18);
                this.hudSprite.drawFrame(graphics, 18, xPos, 145);
                int centerX = xPos + gameA[0] + (gameA[2] >> 1);
                font.setPage(0);
                font.drawString(graphics, "SPEED", centerX, 145 - this.hudSprite.frameOffset(3) - 1 - gameA[3], 3);
                font.setPage(1);
                font.drawString(graphics, new StringBuffer().append(this.speedText).append(" mph").toString(), centerX, 145 + gameA[1] + (gameA[3] >> 1), 3);
            }
            graphics.translate(-cameraX, -cameraY);
        }
        // From here everything is drawn in screen coordinates. The overlays that still need the
        // court translate back for their own drawing.
        graphics.translate(cameraX, cameraY);
        switch (this.matchState) {
            // State 6: Score banner display after a point
            case 6: {
                // The score banner in state 6 draws the ball in court coordinates and then hands
                // screen-anchored positions to MatchScore.draw by adding the camera offsets.
                graphics.translate(-cameraX, -cameraY);
                this.ball.render(graphics);
                this.score.draw(graphics, cameraX + 64, cameraY + 160, font, this.animFrame, this.hudSprite, this.ball);
                graphics.translate(cameraX, cameraY);
                break;
            }
            // State 9: Pause menu
            case 9: {
                this.paintMenu(graphics);
                break;
            }
            // State 13: Post-match stats screen
            case 13: {
                // The stats table uses three columns: the label at x 64, the player's value at x
                // 16 and the AI's at x 112. Rows start one rowHeight below the header.
                this.score.drawStats(graphics, 64, 0, font, this.hudSprite, this.ball);
                int colHeaderY = this.statsHeaderY;
                GameUtil.fillTiled(graphics, this.statsPanelSprite.getFrameRect(8), this.bgImage);
                GameUtil.fillTiled(graphics, this.statsPanelBox, this.bgImage);
                this.statsPanelSprite.drawFrame(graphics, 8, 0, 0);
                font.setPage(1);
                font.drawString(graphics, this.columnLabels[0], 64, colHeaderY, 3);
                font.drawString(graphics, this.columnLabels[1], 16, colHeaderY, 3);
                font.drawString(graphics, this.columnLabels[2], 112, colHeaderY, 3);
                int rowY = colHeaderY + this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[0], 64, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.pointsWon[0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.pointsWon[1]).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[1], 64, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.aces[0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.aces[1]).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[2], 64, rowY, 3);
                // The average uses whole units only, with integer division: a total of 250 over 3
                // serves shows 83, and no serve shows 0.
                font.drawString(graphics, new StringBuffer().append("").append(this.speedTotals[0][0] / Math.max(1, this.timedServes[0])).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.speedTotals[1][0] / Math.max(1, this.timedServes[1])).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[3], 64, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.fastestSpeeds[0][0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.fastestSpeeds[1][0]).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[4], 64, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.slowestSpeeds[0][0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.slowestSpeeds[1][0]).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[5], 64, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.faults[0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.faults[1]).toString(), 112, rowY, 3);
                rowY += this.rowHeight;
                font.setPage(0);
                font.drawString(graphics, this.statLabels[6], 64, rowY, 3);
                // The error row adds net errors and out errors for each side.
                font.drawString(graphics, new StringBuffer().append("").append(this.netErrors[0] + this.outErrors[0]).toString(), 16, rowY, 3);
                font.drawString(graphics, new StringBuffer().append("").append(this.netErrors[1] + this.outErrors[1]).toString(), 112, rowY, 3);
                this.drawBlinkingMessage(graphics);
                break;
            }
            // State 15: Game Breaker / Ace banner
            case 15: {
                // The banner backdrop is the frame-38 box moved to the screen centre and padded by
                // 5 px on every side.
                int[] frameBox = this.hudSprite.getFrameBox(38);
                frameBox[0] += 64;
                frameBox[1] += 80;
                frameBox[0] -= 5;
                frameBox[1] -= 5;
                frameBox[2] += 10;
                frameBox[3] += 10;
                GameUtil.fillTiled(graphics, frameBox, this.bgImage);
                this.hudSprite.drawFrame(graphics, 38, 64, 80);
                if (this.animFrame % 3 != 0) {
                    fontAlt.setPage(0);
                    fontAlt.drawString(graphics, this.bannerText, 64, 80, 3);
                }
                graphics.translate(-cameraX, -cameraY);
                this.ball.render(graphics);
                graphics.translate(cameraX, cameraY);
                break;
            }
            default:
                break;
        }
        // The point banner in state 12 uses frame bannerFrame. Other banners use frame 19 in the
        // result state and frame 32 otherwise, and the result banner gets 30 px more backdrop
        // height.
        if (showBanner) {
            if (this.matchState == 12) {
                int[] bannerBox = this.hudSprite.getFrameBox(this.bannerFrame);
                int bannerHeight = this.hudSprite.getFrameHeight(this.bannerFrame);
                bannerBox[0] += 64;
                bannerBox[1] += 80;
                this.drawBanner(graphics, bannerHeight + 10);
                GameUtil.fillTiled(graphics, bannerBox, this.bgImage);
                this.hudSprite.drawFrame(graphics, this.bannerFrame, 64, 80);
                fontAlt.setPage(0);
                fontAlt.drawString(graphics, this.bannerText, 64, 80, 3);
            } else {
                String text = this.bannerText;
                int[] bg = this.matchState == 10 ? this.hudSprite.getFrameBox(19) : this.hudSprite.getFrameBox(32);
                bg[0] += 64;
                bg[1] += 80;
                if (this.matchState == 10) {
                    this.drawBanner(graphics, bg[3] + 30);
                } else {
                    this.drawBanner(graphics, bg[3]);
                }
                GameUtil.fillTiled(graphics, bg, this.bgImage);
                if (this.matchState == 10) {
                    this.hudSprite.drawFrame(graphics, 19, 64, 80);
                } else {
                    this.hudSprite.drawFrame(graphics, 32, 64, 80);
                }
                fontAlt.setPage(0);
                fontAlt.drawString(graphics, text, 64, 80, 3);
            }
        }
        // The tip panel is 9 font heights tall. Its title sits in a band that starts 5 font
        // heights above the centre line at y 80.
        if (!tipDismissed && this.matchState != 9) {
            int top = 80 - (font.getHeight() << 2) - font.getHeight();
            int[] titleBg = new int[]{0, top, 128, font.getHeight() << 1};
            this.drawBanner(graphics, (font.getHeight() << 3) + font.getHeight());
            GameCanvas.whiteFont.setPage(1);
            GameCanvas.whiteFont.drawString(graphics, this.tipTitle, 64, titleBg[1] + (titleBg[3] >> 1), 3);
            font.setPage(0);
            font.drawWrappedString(graphics, this.tipText, 64, 80, 3, 128);
            this.drawBlinkingMessage(graphics);
        }
        // Soft key labels are left out on the menu and stats screens, which draw their own.
        switch (this.matchState) {
            case 9:
            case 13:
                break;
            default:
                GameCanvas.drawSoftKeys(graphics, "", "IGM");
                break;
        }
        // The flag is cleared so that paint() draws nothing more until the next update() sets it
        // again.
        GameCanvas.needsRedraw = false;
    }

    private void drawNetFront(Graphics graphics) {
        this.netSprite.drawFrame(graphics, 3, 0, 0);
    }

    /**
     * Tints a full-width strip n + 20 px tall, centred vertically on the 160 px screen. Example: n
     * 30 gives a 50 px strip starting at y 55. Only the array returned by getFrameBox is reused;
     * all four of its values are overwritten.
     */
    private void drawBanner(Graphics graphics, int n) {
        int[] box = this.hudSprite.getFrameBox(19);
        box[0] = 0;
        box[1] = 160 - n - 20 >> 1;
        box[2] = 128;
        box[3] = n + 20;
        GameUtil.fillTiled(graphics, box, this.bgImage);
    }

    private void drawBlinkingMessage(Graphics graphics) {
        // The message is shown for ticks 0 to 5 of animTick, giving a steady blink.
        if (this.animTick % 12 >= 6) {
            return;
        }
        // The backdrop is as wide as the footer text padded with a space on each side, two font
        // heights tall, and sits at the bottom of the screen.
        int textW = font.stringWidth(new StringBuffer().append(" ").append(this.footerText).append(" ").toString());
        int[] box = new int[]{128 - textW >> 1, 160 - (font.getHeight() << 1), textW, font.getHeight() + font.getHeight()};
        GameUtil.fillTiled(graphics, box, this.bgImage);
        font.setPage(0);
        font.drawString(graphics, this.footerText, 64, box[1] + (box[3] >> 1), 3);
    }

    /**
     * Shows the NET banner for 17 frames, from animFrame -8 to 9, while the ball keeps moving. It
     * then charges the error and hands over to the score banner in state 6.
     */
    private void endRallyNet() {
        showBanner = true;
        this.bannerText = "NET";
        ++this.animFrame;
        if (this.animFrame > 8) {
            // A net ball landing above y 92 is charged to index 0, and otherwise to index 1.
            if ((this.ball.landingPos[1] < 92)) {
                this.netErrors[0]++;
            } else {
                this.netErrors[1]++;
            }
            this.animFrame = -8;
            showBanner = false;
            this.scoreTallied = false;
            if (!this.aiWonPoint) {
                GameCanvas.musicPlayer.play(0, 1);
            }
            this.matchState = 6;
        } else {
            this.ball.update();
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Works like endRallyNet with the OUT banner, charging the out error by the same y 92 split.
     */
    private void endRallyOut() {
        showBanner = true;
        this.bannerText = "OUT";
        ++this.animFrame;
        if (this.animFrame > 8) {
            if ((this.ball.landingPos[1] < 92)) {
                this.outErrors[0]++;
            } else {
                this.outErrors[1]++;
            }
            this.animFrame = -8;
            showBanner = false;
            this.scoreTallied = false;
            if (!this.aiWonPoint) {
                GameCanvas.musicPlayer.play(0, 1);
            }
            this.matchState = 6;
        } else {
            this.ball.update();
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * aiWonPoint becomes true when the point goes to the AI. That is a clean landing at y 92 or
     * more, or a net or out with landingPos above 92. The point tone plays only when it is false.
     */
    private void updateRallyFlag() {
        if (!(this.ball.netHit || this.ball.outOfBounds)) {
            if ((this.ball.landingPos[1] < 92)) {
                this.aiWonPoint = false;
            } else {
                this.aiWonPoint = true;
            }
        } else if ((this.ball.landingPos[1] >= 92)) {
            this.aiWonPoint = false;
        } else {
            this.aiWonPoint = true;
        }
    }

    /**
     * Tallies the point once and then shows the score for 41 frames (animFrame -8 to 33). After
     * that it chooses the next state: deuce or tie-break banner, game, set or match point banner,
     * achievement popup, or the next serve.
     */
    private void updateScoreScreen() {
        showBanner = true;
        // scoreTallied makes the tally run only on the first frame of the banner. The outcome
        // states clear it before entering state 6.
        if (!this.scoreTallied) {
            this.scoreTallied = true;
            // Index 0 is the player. A net or out with landingPos above y 92 gives the point to
            // the AI. A clean landing there gives it to the player, and a clean landing in the
            // player's half gives it to the AI. aces counts points won while serveInPlay was still
            // set, that is, on a serve nobody returned.
            if (this.ball.netHit || this.ball.outOfBounds) {
                if ((this.ball.landingPos[1] < 92)) {
                    this.pointsWon[1]++;
                    this.score.winPointP1();
                } else {
                    this.pointsWon[0]++;
                    this.score.winPointP0();
                }
            } else if ((this.ball.landingPos[1] < 92)) {
                this.pointsWon[0]++;
                if (this.serveInPlay) {
                    this.aces[0]++;
                }
                this.score.winPointP0();
            } else {
                this.pointsWon[1]++;
                if (this.serveInPlay) {
                    this.aces[1]++;
                }
                this.score.winPointP1();
            }
            // Resetting serveAttempt makes the next serve a first serve again.
            this.serveAttempt = 0;
        }
        ++this.animFrame;
        String playerPoints = " ";
        String opponentPoints = " ";
        // In a tie-break the raw point counts are shown. Otherwise counts 0 to 4 map to 0, 15, 30,
        // 40 and A.
        if (this.score.tieBreak) {
            playerPoints = new StringBuffer().append("").append(this.score.points[0]).toString();
            opponentPoints = new StringBuffer().append("").append(this.score.points[1]).toString();
        } else {
            switch (this.score.points[0]) {
                case 0: {
                    playerPoints = "0";
                    break;
                }
                case 1: {
                    playerPoints = "15";
                    break;
                }
                case 2: {
                    playerPoints = "30";
                    break;
                }
                case 3: {
                    playerPoints = "40";
                    break;
                }
                case 4: {
                    playerPoints = "A";
                    break;
                }
            }
            switch (this.score.points[1]) {
                case 0: {
                    opponentPoints = "0";
                    break;
                }
                case 1: {
                    opponentPoints = "15";
                    break;
                }
                case 2: {
                    opponentPoints = "30";
                    break;
                }
                case 3: {
                    opponentPoints = "40";
                    break;
                }
                case 4: {
                    opponentPoints = "A";
                    break;
                }
            }
        }
        // The server's score is shown first. Example: with the player serving at points 2 and 1 it
        // reads "30 - 15", and with the AI serving "15 - 30". A 0-0 count right after a tally
        // means a game has just ended, so "Game Won" is shown.
        this.bannerText = this.score.points[1] == 0 && this.score.points[0] == 0 ? "Game Won" : (this.score.humanTurn ? new StringBuffer().append(playerPoints).append(" - ").append(opponentPoints).toString() : new StringBuffer().append(opponentPoints).append(" - ").append(playerPoints).toString());
        if (this.animFrame > 32) {
            boolean condition;
            this.animFrame = -8;
            if (this.score.isDeuce() || this.score.tieBreak) {
                if (this.score.isDeuce()) {
                    this.bannerText = "DEUCE";
                } else {
                    this.bannerText = "Tie Breaker";
                }
                this.matchState = 8;
            } else {
                // Every point flag is cleared before being recomputed from the new score, so a
                // game point from the last point does not linger.
                this.score.matchPointLevel = 0;
                this.score.gamePointA = false;
                this.score.setPointA = false;
                this.score.matchPointA = false;
                this.score.gamePointB = false;
                this.score.gamePointA2 = false;
                this.score.setPointB = false;
                this.score.matchPointB = false;
                this.score.gamePointB2 = false;
                // Index 0 has game point at 40 with the other side below 40, or at advantage.
                // matchPointLevel counts the chances: 40-0 gives 3, 40-15 gives 2 and 40-30 gives
                // 1. With the player serving this is gamePointA, and otherwise gamePointB, which
                // the banner shows as a break point.
                if ((this.score.points[0] == 3 && this.score.points[1] < 3) || this.score.points[0] == 4) {
                    if (this.score.humanTurn) {
                        this.score.gamePointA = true;
                    } else {
                        this.score.gamePointB = true;
                    }
                    this.score.matchPointLevel = 3 - (this.score.points[1]);
                }
                if (this.score.gamePointA || this.score.gamePointB) {
                    // Set point needs the leading side to win the next game and take the set.
                    // Example: with gamesPerSet 6, 5-4 qualifies by being one game ahead at
                    // gamesPerSet - 1, and so does 6-6 with equal games at gamesPerSet.
                    if (this.score.gamesWon[0][this.score.setIndex] >= this.score.gamesPerSet - 1 && this.score.gamesWon[0][this.score.setIndex] - (this.score.gamesWon[1][this.score.setIndex]) == 1) {
                        this.score.setPointA = true;
                    } else if (this.score.gamesWon[0][this.score.setIndex] >= this.score.gamesPerSet && this.score.gamesWon[0][this.score.setIndex] == (this.score.gamesWon[1][this.score.setIndex])) {
                        this.score.setPointA = true;
                    }
                    // Match point adds that winning this set would give more than half the sets,
                    // for example a second set in a best of three.
                    if (this.score.setPointA && (this.score.setsWon[0]) + 1 > this.score.setsPerMatch >> 1) {
                        this.score.matchPointA = true;
                    }
                }
                if (!(this.score.gamePointA || this.score.gamePointB)) {
                    // The AI's game point is checked only when the player has none. With the AI
                    // serving it is gamePointA2 (GAME POINT), and with the player serving
                    // gamePointB2 (BREAK POINT).
                    if ((this.score.points[1] == 3 && this.score.points[0] < 3) || this.score.points[1] == 4) {
                        if (!this.score.humanTurn) {
                            this.score.gamePointA2 = true;
                        } else {
                            this.score.gamePointB2 = true;
                        }
                        this.score.matchPointLevel = 3 - (this.score.points[0]);
                    }
                    if (this.score.gamePointA2 || this.score.gamePointB2) {
                        if (this.score.gamesWon[1][this.score.setIndex] >= this.score.gamesPerSet - 1 && this.score.gamesWon[1][this.score.setIndex] - (this.score.gamesWon[0][this.score.setIndex]) == 1) {
                            this.score.setPointB = true;
                        } else if (this.score.gamesWon[1][this.score.setIndex] >= this.score.gamesPerSet && this.score.gamesWon[1][this.score.setIndex] == (this.score.gamesWon[0][this.score.setIndex])) {
                            this.score.setPointB = true;
                        }
                        if (this.score.setPointB && (this.score.setsWon[1]) + 1 > this.score.setsPerMatch >> 1) {
                            this.score.matchPointB = true;
                        }
                    }
                    if (!this.score.gamePointA2 && !this.score.gamePointB2) {
                        condition = false;
                    } else {
                        condition = this.score.gamePointA2 || this.score.setPointB || this.score.matchPointB || this.score.gamePointB2;
                    }
                } else {
                    condition = false;
                    if (this.score.gamePointA || this.score.setPointA || this.score.matchPointA || this.score.gamePointB) {
                        condition = true;
                    }
                }
                if (condition) {
                    if (this.score.matchPointA || this.score.matchPointB) {
                        this.bannerText = "MATCH POINT";
                    } else if (this.score.setPointA || this.score.setPointB) {
                        this.bannerText = "SET POINT";
                    } else if (this.score.gamePointA || this.score.gamePointA2) {
                        this.bannerText = "GAME POINT";
                    } else if (this.score.gamePointB || this.score.gamePointB2) {
                        this.bannerText = "BREAK POINT";
                    }
                    // The banner frame depends on who holds the point and how many chances remain.
                    // Frames 20 to 22 are the player's game or match point, 26 to 28 the player's
                    // set point, 23 to 25 the AI's, and 29 to 31 the AI's set point, each ordered
                    // by matchPointLevel 1, 2 and 3.
                    if (this.score.matchPointA || !this.score.setPointA && (this.score.gamePointA || this.score.gamePointB)) {
                        if (this.score.matchPointLevel == 1) {
                            this.bannerFrame = 20;
                        } else if (this.score.matchPointLevel == 2) {
                            this.bannerFrame = 21;
                        } else if (this.score.matchPointLevel == 3) {
                            this.bannerFrame = 22;
                        }
                    } else if (this.score.setPointA) {
                        if (this.score.matchPointLevel == 1) {
                            this.bannerFrame = 26;
                        } else if (this.score.matchPointLevel == 2) {
                            this.bannerFrame = 27;
                        } else if (this.score.matchPointLevel == 3) {
                            this.bannerFrame = 28;
                        }
                    } else if (this.score.matchPointB || !this.score.setPointB && (this.score.gamePointA2 || this.score.gamePointB2)) {
                        if (this.score.matchPointLevel == 1) {
                            this.bannerFrame = 23;
                        } else if (this.score.matchPointLevel == 2) {
                            this.bannerFrame = 24;
                        } else if (this.score.matchPointLevel == 3) {
                            this.bannerFrame = 25;
                        }
                    } else if (this.score.setPointB) {
                        if (this.score.matchPointLevel == 1) {
                            this.bannerFrame = 29;
                        } else if (this.score.matchPointLevel == 2) {
                            this.bannerFrame = 30;
                        } else if (this.score.matchPointLevel == 3) {
                            this.bannerFrame = 31;
                        }
                    }
                    this.matchState = 12;
                } else if (this.achievementUnlocked) {
                    this.prepareAchievementText();
                    this.animFrame = -16;
                    this.matchState = 14;
                } else {
                    this.matchState = 0;
                    GameCanvas.musicPlayer.stopSound();
                }
            }
            // The avatars are moved back to their serving positions only after the score banner
            // has finished, so the players stay where they ended during the banner.
            showBanner = false;
            this.resetRally();
        } else {
            // The ball keeps moving while the banner is shown.
            this.ball.update();
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Pans the camera in five phases of 3 px per frame: up to the top, right to x 58, down to y
     * 25, back left to the centre 29, and up to the centre 12. animFrame -7 to -1 is a short wait
     * before the pan, and 5 to 8 a short pause after it. Frame 9 ends the intro.
     */
    private void updateIntro() {
        if (this.animFrame == 0) {
            cameraY -= 3;
            if (cameraY <= 0) {
                cameraY = 0;
                ++this.animFrame;
            }
        } else if (this.animFrame == 1) {
            cameraX += 3;
            if (cameraX >= courtWidth - 128) {
                cameraX = courtWidth - 128;
                ++this.animFrame;
            }
        } else if (this.animFrame == 2) {
            cameraY += 3;
            if (cameraY >= courtHeight - 160) {
                cameraY = courtHeight - 160;
                ++this.animFrame;
            }
        } else if (this.animFrame == 3) {
            cameraX -= 3;
            if (cameraX <= courtWidth - 128 >> 1) {
                cameraX = courtWidth - 128 >> 1;
                ++this.animFrame;
            }
        } else if (this.animFrame == 4) {
            cameraY -= 3;
            if (cameraY <= courtHeight - 160 >> 1) {
                cameraY = courtHeight - 160 >> 1;
                ++this.animFrame;
            }
        } else if (this.animFrame == 9) {
            tipDismissed = false;
            this.tipText = GameUtil.readString(GameUtil.randomInt(7) + 82);
            GameCanvas.musicPlayer.stopSound();
            this.matchState = 0;
        } else {
            ++this.animFrame;
        }
        // Key 16 skips the rest of the intro and lands on the same end state, with the camera
        // already centred.
        if (GameCanvas.isJustPressed(16)) {
            cameraX = courtWidth - 128 >> 1;
            cameraY = courtHeight - 160 >> 1;
            this.animFrame = -8;
            this.tipText = GameUtil.readString(GameUtil.randomInt(7) + 82);
            tipDismissed = false;
            GameCanvas.musicPlayer.stopSound();
            this.matchState = 0;
            return;
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            this.matchState = 9;
        }
    }

    /**
     * Shows the DEUCE or Tie Breaker banner for 17 frames, then returns to state 0 for the next
     * serve.
     */
    private void updateDeuceBanner() {
        showBanner = true;
        ++this.animFrame;
        if (this.animFrame > 8) {
            this.animFrame = -8;
            showBanner = false;
            this.matchState = 0;
            GameCanvas.musicPlayer.stopSound();
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Drops every menu resource and sets menuReady false, so the next pause loads the sprite and
     * labels again from scratch.
     */
    private void resetMenuState() {
        this.menuSprite = null;
        this.menuReady = false;
        this.continueLabel = null;
        this.soundLabel = null;
        this.soundOnLabel = null;
        this.soundOffLabel = null;
        this.vibrationLabel = null;
        this.vibrationOnLabel = null;
        this.vibrationOffLabel = null;
        this.quitMatchLabel = null;
        this.exitLabel = null;
        this.menuLabels = null;
        this.yesLabel = null;
        this.noLabel = null;
        this.quitPrompt = null;
        this.confirmTextBox = null;
        GameCanvas.touchFlags = null;
        GameCanvas.tapCount = 0;
    }

    /**
     * Loads the menu on its first frame, then handles navigation, the toggles and the quit
     * confirmation. It returns false only when quitting is confirmed.
     */
    private boolean updateMenu() {
        if (!this.menuReady) {
            this.submenuState = 0;
            GameCanvas.musicPlayer.stopSound();
            this.menuSprite = new SpriteSheet("/menu.png", "/menu.bin");
            this.menuSprite.load();
            this.continueLabel = GameUtil.readString(43);
            this.soundOnLabel = GameUtil.readString(32);
            this.soundOffLabel = GameUtil.readString(33);
            this.vibrationOnLabel = GameUtil.readString(34);
            this.vibrationOffLabel = GameUtil.readString(35);
            this.soundLabel = GameCanvas.soundOn ? this.soundOnLabel : this.soundOffLabel;
            this.vibrationLabel = GameCanvas.vibrateOn ? this.vibrationOnLabel : this.vibrationOffLabel;
            this.quitMatchLabel = GameUtil.readString(44);
            this.exitLabel = GameUtil.readString(17);
            this.yesLabel = GameUtil.readString(1);
            this.noLabel = GameUtil.readString(2);
            this.quitPrompt = GameUtil.readString(45);
            // Four items are shown through a window of three, so visibleMenuLabels has three
            // entries while menuLabels has four.
            this.menuLabels = new String[]{this.continueLabel, this.soundLabel, this.vibrationLabel, this.quitMatchLabel};
            if (3 > this.menuLabels.length) {
                this.visibleMenuLabels = new String[this.menuLabels.length];
            } else {
                this.visibleMenuLabels = new String[3];
            }
            this.menuReady = true;
            this.confirmTextBox = new int[4];
            this.confirmTextBox[0] = 64;
            this.confirmTextBox[1] = this.menuSprite.getFrameY(14) + (this.menuSprite.getFrameHeight(14) >> 1);
            this.confirmTextBox[2] = this.menuSprite.getFrameWidth(14);
            this.confirmTextBox[3] = this.menuSprite.getFrameHeight(14);
            GameCanvas.touchFlags = new byte[2];
            GameCanvas.touchFlags[0] = -1;
            GameCanvas.touchFlags[1] = -1;
            GameCanvas.itemWidth = 110;
            GameCanvas.itemHeight = 15;
            GameCanvas.itemSpacing = GameCanvas.itemHeight + 2;
        }
        // Keys 8 and 4 move the highlight down and up within 0 to 3. Keys 1 and 2 leave it
        // unchanged.
        if (!GameCanvas.isJustPressed(1) && !GameCanvas.isJustPressed(2)) {
            if (GameCanvas.isJustPressed(8)) {
                GameCanvas.touchFlags[1] = 0;
                this.menuIndex++;
                if (this.menuIndex > this.menuLabels.length - 1) {
                    this.menuIndex = this.menuLabels.length - 1;
                }
            } else if (GameCanvas.isJustPressed(4)) {
                GameCanvas.touchFlags[0] = 0;
                this.menuIndex--;
                if (this.menuIndex < 0) {
                    this.menuIndex = 0;
                }
            }
        }
        // Once the highlight passes the window, the window scrolls so the highlighted item is
        // last. Example: menuIndex 3 shows items 1 to 3 with visibleIndex 2.
        if (this.menuIndex >= this.visibleMenuLabels.length) {
            int n = 0;
            while (n < this.visibleMenuLabels.length) {
                int labelIndex = this.menuIndex - (this.visibleMenuLabels.length - 1) + n;
                System.out.println(new StringBuffer().append("iIndex:").append(labelIndex).toString());
                this.visibleMenuLabels[n] = this.menuLabels[labelIndex];
                ++n;
            }
            this.visibleIndex = this.visibleMenuLabels.length - 1;
        } else {
            int n = 0;
            while (n < this.visibleMenuLabels.length) {
                this.visibleMenuLabels[n] = this.menuLabels[n];
                ++n;
            }
            this.visibleIndex = this.menuIndex;
        }
        // Key 64 cancels the quit confirmation. Key 32 confirms it, so quitting takes two presses:
        // one to open the prompt and key 32 to accept it.
        if (GameCanvas.isJustPressed(64)) {
            if (this.submenuState == 1) {
                this.submenuState = 0;
            }
        } else if (GameCanvas.isJustPressed(32) && this.submenuState == 1) {
            this.submenuState = 0;
            if (this.visibleMenuLabels[this.visibleIndex] == this.quitMatchLabel) {
                this.resetMenuState();
                this.tipTitle = null;
                this.ball = null;
                this.humanPlayer = null;
                this.opponentPlayer = null;
                this.humanStats = null;
                this.opponentStats = null;
                // Quitting frees the match's resources, sets GameCanvas.loadStep to -1 and
                // releases the music player before returning false.
                GameCanvas.loadStep = -1;
                GameCanvas.needsRedraw = true;
                this.stadiumSprite = null;
                this.netSprite = null;
                this.resultSprite = null;
                this.statsPanelSprite = null;
                GameCanvas.musicPlayer.releasePlayer();
                System.gc();
                GameCanvas.needsRedraw = true;
                return false;
            }
            if (this.visibleMenuLabels[this.visibleIndex] == this.exitLabel) {
                this.resetMenuState();
            }
        }
        if (GameCanvas.isJustPressed(16) || GameCanvas.isJustPressed(32)) {
            if (this.visibleMenuLabels[this.visibleIndex] == this.continueLabel) {
                this.matchState = this.previousState;
                // Continue restores the paused state. The banner flag is turned back on for states
                // whose banner pause had hidden.
                if (this.previousState == 3 || this.previousState == 4 || this.previousState == 8 || this.previousState == 11 || this.previousState == 6) {
                    showBanner = true;
                }
                this.resetMenuState();
            } else if (this.visibleMenuLabels[this.visibleIndex] == this.soundLabel) {
                if (!GameCanvas.soundOn) {
                    GameCanvas.soundOn = true;
                    this.soundLabel = this.soundOnLabel;
                    GameCanvas.musicPlayer.play(1, 1);
                } else {
                    GameCanvas.soundOn = false;
                    this.soundLabel = this.soundOffLabel;
                    GameCanvas.musicPlayer.stopSound();
                }
                // The new label is written back into menuLabels, so the identity comparisons and
                // the visible window pick it up on the next frame.
                this.menuLabels[this.menuIndex] = this.soundLabel;
            } else if (this.visibleMenuLabels[this.visibleIndex] == this.vibrationLabel) {
                if (!GameCanvas.vibrateOn) {
                    GameCanvas.vibrateOn = true;
                    this.vibrationLabel = this.vibrationOnLabel;
                    GameCanvas.vibrate(100);
                } else {
                    GameCanvas.vibrateOn = false;
                    this.vibrationLabel = this.vibrationOffLabel;
                }
                this.menuLabels[this.menuIndex] = this.vibrationLabel;
            } else if ((this.visibleMenuLabels[this.visibleIndex] == this.quitMatchLabel || this.visibleMenuLabels[this.visibleIndex] == this.exitLabel) && this.submenuState == 0) {
                ++this.submenuState;
            }
        }
        // A touchFlags value of 0 marks an arrow just used. Once tapCount reaches 4 the flag
        // goes back to -1 and the counter restarts.
        if (GameCanvas.tapCount >= 4) {
            if (GameCanvas.touchFlags[0] == 0) {
                GameCanvas.touchFlags[0] = -1;
                GameCanvas.tapCount = 0;
            }
            if (GameCanvas.touchFlags[1] == 0) {
                GameCanvas.tapCount = 0;
                GameCanvas.touchFlags[1] = -1;
            }
        }
        return true;
    }

    private void paintMenu(Graphics graphics) {
        if (!this.menuReady) {
            return;
        }
        GameCanvas.whiteFont.setPage(0);
        int i = 0;
        // The background is built from stripe images stacked down the 160 px screen.
        while (i < 160 / GameCanvas.stripeHeight) {
            graphics.drawImage(GameCanvas.stripeImage, 64, i * GameCanvas.stripeHeight, 17);
            ++i;
        }
        if (this.submenuState == 0) {
            GameCanvas.drawMenuList(graphics, this.visibleMenuLabels, this.visibleIndex, 51);
            // The scroll arrow frames 17 and 18 are left undrawn while isJustPressed reports true
            // for the value held in touchFlags.
            if (!GameCanvas.isJustPressed(GameCanvas.touchFlags[0])) {
                this.menuSprite.drawFrame(graphics, 17, 0, 0);
            }
            if (!GameCanvas.isJustPressed(GameCanvas.touchFlags[1])) {
                this.menuSprite.drawFrame(graphics, 18, 0, 0);
            }
        } else if (this.submenuState == 1) {
            this.menuSprite.drawFrame(graphics, 14, 0, 0);
            GameCanvas.whiteFont.setPage(1);
            GameCanvas.whiteFont.drawWrappedString(graphics, this.quitPrompt, this.confirmTextBox[0], this.confirmTextBox[1], 3, this.confirmTextBox[2]);
            GameCanvas.drawSoftKeys(graphics, this.yesLabel, this.noLabel);
        }
    }

    /**
     * Plays the result animation for 49 frames, from -32 to 16, advancing both sprite animations
     * every third frame. It then opens the stats screen.
     */
    private void updateResultAnimation() {
        showBanner = true;
        ++this.animFrame;
        if (this.animFrame > 16) {
            this.animFrame = -16;
            showBanner = false;
            this.matchState = 13;
        } else if (this.animFrame % 3 == 0) {
            if (matchResult == 1) {
                if (this.isChampion) {
                    this.resultSprite.advanceFrame(1);
                    this.resultSprite.advanceFrame(5);
                } else {
                    this.resultSprite.advanceFrame(0);
                    this.resultSprite.advanceFrame(4);
                }
            } else if (this.isChampion) {
                this.resultSprite.advanceFrame(3);
                this.resultSprite.advanceFrame(6);
            } else {
                this.resultSprite.advanceFrame(2);
                this.resultSprite.advanceFrame(7);
            }
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
    }

    /**
     * When serveAttempt is 1 this is a first-serve fault: the point restarts with a second serve and
     * no score. Otherwise it is a double fault, scored in state 6. A fault landing above y 92 is
     * charged to index 0.
     */
    private void updateFault() {
        showBanner = true;
        ++this.animFrame;
        // serveAttempt is 1 on a first serve and 2 on a second, so the banner text tells a fault
        // from a double fault.
        if (this.serveAttempt == 1) {
            this.bannerText = "FAULT";
        } else {
            this.bannerText = "DOUBLE FAULT";
        }
        if (this.animFrame > 8) {
            if ((this.ball.landingPos[1] < 92)) {
                this.faults[0]++;
            } else {
                this.faults[1]++;
            }
            this.animFrame = -8;
            showBanner = false;
            // A first fault restarts the point without scoring. serveAttempt stays 1, so the next
            // serve's increment makes it 2.
            if (this.serveAttempt == 1) {
                this.resetRally();
                this.animFrame = -8;
                this.matchState = 0;
                GameCanvas.musicPlayer.stopSound();
            } else {
                this.scoreTallied = false;
                if (!this.aiWonPoint) {
                    GameCanvas.musicPlayer.play(0, 1);
                }
                this.matchState = 6;
            }
        } else {
            this.ball.update();
        }
        if (GameCanvas.isJustPressed(64)) {
            showBanner = false;
            this.previousState = this.matchState;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Shows the game, set or match point banner for 17 frames, from animFrame -8 to 9, then
     * returns to state 0.
     */
    private void updatePointBanner() {
        ++this.animFrame;
        showBanner = true;
        if (this.animFrame > 8) {
            this.animFrame = -8;
            showBanner = false;
            this.matchState = 0;
            GameCanvas.musicPlayer.stopSound();
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Key 16 on the stats screen saves and then leaves the match by returning false. Slots 7 to 18
     * hold three 4-byte ints, read and written in the same order: serve points won, plus
     * aces[0]; matches won; matches lost. Any result other than 1 counts as a loss.
     */
    private boolean updateSave() {
        if (GameCanvas.isJustPressed(16)) {
            // A fresh SaveStore is opened and loaded so the totals are read from what was last
            // stored before they are added to.
            saveStore = new SaveStore();
            byte[] saveBuffer = new byte[12];
            saveStore.open();
            saveStore.load();
            int si = 0;
            while (si < saveBuffer.length) {
                saveBuffer[si] = SaveStore.readSlot((byte) (si + 7));
                ++si;
            }
            byte[] temp = new byte[4];
            temp[0] = saveBuffer[0];
            temp[1] = saveBuffer[1];
            temp[2] = saveBuffer[2];
            temp[3] = saveBuffer[3];
            int savedAces = SaveStore.toInt(temp[0], temp[1], temp[2], temp[3]);
            temp[0] = saveBuffer[4];
            temp[1] = saveBuffer[5];
            temp[2] = saveBuffer[6];
            temp[3] = saveBuffer[7];
            int savedWins = SaveStore.toInt(temp[0], temp[1], temp[2], temp[3]);
            temp[0] = saveBuffer[8];
            temp[1] = saveBuffer[9];
            temp[2] = saveBuffer[10];
            temp[3] = saveBuffer[11];
            int savedLosses = SaveStore.toInt(temp[0], temp[1], temp[2], temp[3]);
            // Only a win (matchResult 1) adds to the wins; every other result adds to the losses.
            if (matchResult == 1) {
                ++savedWins;
            } else {
                ++savedLosses;
            }
            temp = SaveStore.unpackInt(savedAces += this.aces[0]);
            saveBuffer[0] = temp[0];
            saveBuffer[1] = temp[1];
            saveBuffer[2] = temp[2];
            saveBuffer[3] = temp[3];
            temp = SaveStore.unpackInt(savedWins);
            saveBuffer[4] = temp[0];
            saveBuffer[5] = temp[1];
            saveBuffer[6] = temp[2];
            saveBuffer[7] = temp[3];
            temp = SaveStore.unpackInt(savedLosses);
            saveBuffer[8] = temp[0];
            saveBuffer[9] = temp[1];
            saveBuffer[10] = temp[2];
            saveBuffer[11] = temp[3];
            // All twelve bytes are written back to slots 7 to 18 in the order they were read, and
            // saved in one call.
            int wi = 0;
            while (wi < saveBuffer.length) {
                SaveStore.writeSlot((byte) (wi + 7), saveBuffer[wi]);
                ++wi;
            }
            saveStore.save();
            saveStore.close();
            return false;
        }
        return true;
    }

    /**
     * Shows pending achievements one at a time. Each popup slides down, holds, slides up, and
     * after 17 frames the first pending entry is cleared. The next one's text is loaded if any
     * remain, and otherwise play returns to state 0.
     */
    private void updateAchievements() {
        ++this.animFrame;
        if (this.animFrame > 16) {
            for (int ai = 0; ai < this.achievementsPending.length; ++ai) {
                if (this.achievementsPending[ai] == 0) continue;
                this.achievementsPending[ai] = 0;
                break;
            }
            boolean anyLeft = false;
            for (int zi = 0; zi < this.achievementsPending.length; ++zi) {
                if (this.achievementsPending[zi] == 0) continue;
                anyLeft = true;
                break;
            }
            this.animFrame = -8;
            if (!anyLeft) {
                showBanner = false;
                this.matchState = 0;
                GameCanvas.musicPlayer.stopSound();
            } else {
                this.prepareAchievementText();
            }
        }
        // The popup enters 10 px per frame while animFrame is negative. Example: a 30 px frame
        // goes -30, -20, -10 and stops at 0.
        if (this.scrollY < 0 && this.animFrame < 0) {
            this.scrollY += 10;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }
        // Once animFrame passes 8, the popup slides back up 10 px per frame until it is hidden.
        if (this.scrollY > -this.scrollRect[3] && this.animFrame > 8) {
            this.scrollY -= 10;
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }

    /**
     * Sets bannerText to the name of the first pending achievement. If none is pending the text is
     * left unchanged. It then places the popup frame fully above the screen so that it can slide
     * in.
     */
    private void prepareAchievementText() {
        int ci = 0;
        while (true) {
            if (ci >= this.achievementsPending.length) {
                break;
            }
            if (this.achievementsPending[ci] != 0) {
                if (ci == 0) {
                    this.bannerText = this.achievementNames[0];
                } else if (ci == 1) {
                    this.bannerText = this.achievementNames[1];
                } else if (ci == 2) {
                    this.bannerText = this.achievementNames[2];
                } else if (ci == 3) {
                    this.bannerText = this.achievementNames[3];
                }
                break;
            }
            ++ci;
        }
        this.scrollRect = this.hudSprite.getFrameBox(37);
        this.scrollY = -this.scrollRect[3];
    }

    private void updateShotBanner() {
        ++this.animFrame;
        // The ball keeps moving under the Ace or Game Breaker banner. After 17 frames play moves
        // on to the score banner.
        this.ball.update();
        if (this.animFrame > 8) {
            this.animFrame = -8;
            showBanner = false;
            if (!this.aiWonPoint) {
                GameCanvas.musicPlayer.play(0, 1);
            }
            this.matchState = 6;
        }
        if (GameCanvas.isJustPressed(64)) {
            this.previousState = this.matchState;
            showBanner = false;
            this.matchState = 9;
        }
        this.opponentPlayer.update();
        this.humanPlayer.update();
    }
}
