import javax.microedition.lcdui.Graphics;

/**
 * Tennis scoring for one match. Index 0 is the player, 1 the computer. points[] holds 0, 15, 30,
 * 40 and advantage as 0 to 4, or raw counts in a tie break. A set is won at gamesPerSet games or
 * more with a two-game lead, or by the tie break played at gamesPerSet all (first to 7 points with
 * a two-point lead). The server changes with each game; humanTurn is set while the player serves.
 * The point flags are written by TennisMatch after each point.
 */
public final class MatchScore {

	private GameUtil human;
	private GameUtil opponent;

	public int setsPerMatch;
	public int gamesPerSet;

	public int[] points = new int[2];
	public int[][] gamesWon;
	public int[] setsWon = new int[2];
	public int setIndex;
	public int gameNumber;
	public boolean humanTurn = true;
	public boolean tieBreak;

	public boolean gamePointA, gamePointB, gamePointA2, gamePointB2;
	public boolean setPointA, setPointB, matchPointA, matchPointB;
	public int matchPointLevel;

	public MatchScore(GameUtil human, GameUtil opponent, int setsPerMatch, int gamesPerSet) {
		this.human = human;
		this.opponent = opponent;
		this.setsPerMatch = setsPerMatch;
		this.gamesPerSet = gamesPerSet;
		// an even number of sets can be level before the deciding one
		gamesWon = new int[2][setsPerMatch + 1];
	}

	public final boolean isDeuce() {
		return !tieBreak && points[0] == 3 && points[1] == 3;
	}

	public final void winPointP0() {
		winPoint(0);
	}

	public final void winPointP1() {
		winPoint(1);
	}

	private void winPoint(int w) {
		int l = 1 - w;
		if (tieBreak) {
			points[w]++;
			if (points[w] >= 7 && points[w] - points[l] >= 2)
				winGame(w);
		} else if (points[l] == 4) {
			// the advantage is lost: back to deuce
			points[l] = 3;
		} else if (points[w] == 4 || (points[w] == 3 && points[l] < 3)) {
			winGame(w);
		} else {
			points[w]++;
		}
	}

	private void winGame(int w) {
		int l = 1 - w;
		points[0] = 0;
		points[1] = 0;
		gamesWon[w][setIndex]++;
		gameNumber++;
		humanTurn = gameNumber % 2 == 0;
		if (tieBreak || (gamesWon[w][setIndex] >= gamesPerSet && gamesWon[w][setIndex] - gamesWon[l][setIndex] >= 2)) {
			tieBreak = false;
			setsWon[w]++;
			if (setsWon[w] <= setsPerMatch >> 1)
				setIndex++;
		} else if (gamesWon[w][setIndex] == gamesPerSet && gamesWon[l][setIndex] == gamesPerSet) {
			tieBreak = true;
		}
	}

	/**
	 * Love Set: the player holds set point while the computer has no game in this set.
	 */
	public final boolean isPerfectGame() {
		return setPointA && gamesWon[1][setIndex] == 0;
	}

	/**
	 * Love Match: the player holds match point while the computer has won no set.
	 */
	public final boolean isComeback() {
		return matchPointA && setsWon[1] == 0;
	}

	/**
	 * The scoreboard after a point, its bottom at y and centred on x, sliding up while animFrame
	 * is below 0; the ball marks the server.
	 */
	public final void draw(Graphics g, int x, int y, BitmapFont font, int animFrame, SpriteSheet hud, Ball ball) {
		int row = font.getHeight() + 3;
		int top = y - (row << 1) - 4;
		if (animFrame < 0)
			top -= animFrame * 3;
		drawBoard(g, x, top, font);
		ball.drawBallAt(g, x - 54, top + 2 + (humanTurn ? 0 : row) + (row >> 1));
	}

	/**
	 * The result header of the stats screen: both names and the games of each set, from y down.
	 */
	public final void drawStats(Graphics g, int x, int y, BitmapFont font, SpriteSheet hud, Ball ball) {
		drawBoard(g, x, y, font);
	}

	private void drawBoard(Graphics g, int x, int top, BitmapFont font) {
		int row = font.getHeight() + 3;
		g.setColor(0, 33, 63);
		g.fillRect(x - 64, top, 128, (row << 1) + 4);
		font.setPage(0);
		for (int i = 0; i < 2; i++) {
			int rowY = top + 2 + i * row;
			font.drawString(g, (i == 0 ? human : opponent).label, x - 50, rowY, Graphics.TOP | Graphics.LEFT);
			for (int s = 0; s <= setIndex; s++)
				font.drawString(g, "" + gamesWon[i][s], x + 60 - (setIndex - s) * 12, rowY, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
