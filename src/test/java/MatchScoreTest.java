/*
 * Drives MatchScore one point at a time and checks the score state it exposes: deuce and
 * advantage, the serve passing between games, sets won at 6-6 through a tie-break, tie-breaks to
 * seven by two, and the deciding set. Each test builds a fresh score with score(sets, games) and
 * then feeds it points through points(). The assertions read the public fields points, gamesWon,
 * setsWon, setIndex, tieBreak, humanTurn and gameNumber directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchScoreTest {

	private static MatchScore score(int sets, int games) {
		return new MatchScore(new GameUtil("Smith"), new GameUtil("Nabal"), sets, games);
	}

	/**
	 * Side 0 calls winPointP0 and any other value calls winPointP1, n times in a row.
	 */
	private static void points(MatchScore score, int side, int n) {
		for (int i = 0; i < n; i++) {
			if (side == 0)
				score.winPointP0();
			else
				score.winPointP1();
		}
	}

	@Test
	public void deuceAdvantageAndBackToDeuce() {
		MatchScore score = score(3, 6);
		points(score, 0, 3);
		points(score, 1, 3);
		assertTrue(score.isDeuce());
		points(score, 0, 1);
		assertEquals(4, score.points[0]);
		assertFalse(score.isDeuce());
		points(score, 1, 1);
		assertTrue(score.isDeuce());
		// From deuce, two points for player 1 give advantage and then the game, so gamesWon[1][0]
		// becomes 1 and both point counters reset to 0.
		points(score, 1, 2);
		assertEquals(1, score.gamesWon[1][0]);
		assertEquals(0, score.points[0]);
		assertEquals(0, score.points[1]);
	}

	@Test
	public void theServerChangesWithEachGame() {
		MatchScore score = score(3, 6);
		// humanTurn starts true, flips to false after the first game (gameNumber 1), and flips
		// back after the second.
		assertTrue(score.humanTurn);
		points(score, 1, 4);
		assertFalse(score.humanTurn);
		assertEquals(1, score.gameNumber);
		points(score, 0, 4);
		assertTrue(score.humanTurn);
	}

	@Test
	public void aSetNeedsATwoGameLead() {
		MatchScore score = score(3, 6);
		// Five rounds of alternating games leave 5-5, and the next game makes 6-5 with no set yet.
		// Player 1 then levels at 6-6, and eight straight points for player 0 end with
		// gamesWon[0][0] at 7 and setIndex at 1.
		for (int g = 0; g < 5; g++) {
			points(score, 0, 4);
			points(score, 1, 4);
		}
		points(score, 0, 4);
		assertEquals(0, score.setsWon[0]);
		points(score, 1, 4);
		points(score, 0, 8);
		assertEquals(1, score.setsWon[0]);
		assertEquals(1, score.setIndex);
		assertEquals(7, score.gamesWon[0][0]);
	}

	@Test
	public void aTieBreakAtGamesPerSetAllGoesToSevenByTwo() {
		// With 2 games per set, 2-2 starts a tie-break; at 7-6 it is still on, and at 8-6 it ends
		// with setsWon[0] at 1 and gamesWon[0][0] at 3.
		MatchScore score = score(3, 2);
		points(score, 0, 4);
		points(score, 1, 4);
		points(score, 0, 4);
		points(score, 1, 4);
		assertTrue(score.tieBreak);
		points(score, 0, 6);
		points(score, 1, 6);
		assertEquals(6, score.points[0]);
		points(score, 0, 1);
		assertTrue(score.tieBreak);
		points(score, 0, 1);
		assertFalse(score.tieBreak);
		assertEquals(1, score.setsWon[0]);
		assertEquals(3, score.gamesWon[0][0]);
	}

	@Test
	public void anEvenNumberOfSetsEndsInADecidingSet() {
		// Each run of eight points takes one set here, so after 2-2 setIndex is 4. With
		// setsPerMatch 4, setsPerMatch >> 1 is 2, so 2 sets do not win; the fifth set makes 3 > 2
		// while setIndex stays at 4.
		MatchScore score = score(4, 1);
		points(score, 1, 8);
		points(score, 1, 8);
		points(score, 0, 8);
		points(score, 0, 8);
		assertEquals(4, score.setIndex);
		assertFalse(score.setsWon[0] > score.setsPerMatch >> 1);
		points(score, 0, 8);
		assertEquals(3, score.setsWon[0]);
		assertTrue(score.setsWon[0] > score.setsPerMatch >> 1);
		assertEquals(4, score.setIndex);
	}
}
