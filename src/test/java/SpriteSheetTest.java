/*
 * Loads sprite sheets from an image resource and a binary data resource, then checks frame
 * geometry, animation stepping and part offsets against known values. The sheet() helper calls
 * load() before handing a sheet to the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteSheetTest {

	private static SpriteSheet sheet(String image, String data) {
		SpriteSheet sheet = new SpriteSheet(image, data);
		sheet.load();
		return sheet;
	}

	@Test
	public void aFrameRectSpansAllItsPartsAndTheBoxIsItsFirstPart() {
		SpriteSheet menu = sheet("/menu.png", "/menu.bin");
		// The fourth rect element is the height: getFrameHeight(11) gives 290.
		assertArrayEquals(new int[] {10, 70, 220, 290}, menu.getFrameRect(11));
		assertEquals(290, menu.getFrameHeight(11));
		SpriteSheet ladder = sheet("/playerselection_sprite.png", "/playerSel.bin");
		assertArrayEquals(new int[] {0, 24, 128, 61}, ladder.getFrameRect(9));
		assertArrayEquals(new int[] {40, 24, 48, 60}, ladder.getFrameBox(9));
		// The test checks that writing into the returned array leaves the sheet's own frame x at
		// 0.
		int[] rect = ladder.getFrameRect(9);
		rect[0] = 99;
		assertEquals(0, ladder.getFrameX(9));
	}

	@Test
	public void softKeyTouchAreasLieOnTheScreenWhereTheyAreDrawn() {
		SpriteSheet keys = sheet("/softkey.png", "softkey.bin");
		int[] left = keys.getFrameRect(3);
		int[] right = keys.getFrameRect(0);
		// The left key's rect is taken relative to (3, 397) and must stay between 0 and 400
		// vertically. The right key's rect, taken from x 237, must end by 240 and start past 120.
		assertTrue(3 + left[0] >= 0 && 397 + left[1] >= 0 && 397 + left[1] + left[3] <= 400);
		assertTrue(237 + right[0] + right[2] <= 240 && 237 + right[0] > 120);
	}

	@Test
	public void advanceStopsAtTheLastStepAndLoopWraps() {
		SpriteSheet hud = sheet("/hud.png", "/Hud.bin");
		hud.resetAnimation(0);
		int steps = 1;
		int top = 0;
		// steps counts the first frame plus each successful advance. top tracks the highest frame
		// id seen, which reaches 17 before the run ends on id 7.
		while (hud.advanceFrame(0)) {
			steps++;
			top = Math.max(top, hud.getFrameId(0, hud.getCurrentFrame(0)));
		}
		assertEquals(17, top);
		assertEquals(7, hud.getFrameId(0, hud.getCurrentFrame(0)));
		// A further advance returns false and stays on the last step, steps - 1.
		assertFalse(hud.advanceFrame(0));
		assertEquals(steps - 1, hud.getCurrentFrame(0));
		SpriteSheet net = sheet("/net_umpire.png", "/net.bin");
		net.resetAnimation(0);
		// Four loopFrame calls on animation 0 wrap back to step 0.
		for (int i = 0; i < 4; i++)
			net.loopFrame(0);
		assertEquals(0, net.getCurrentFrame(0));
	}

	@Test
	public void theServeTossReachesStepThreeAndSwingsHaveTheirParts() {
		SpriteSheet player = sheet("/t_pl.png", "/pl_Cap.bin");
		player.resetAnimation(3);
		for (int i = 0; i < 3; i++)
			assertTrue(player.advanceFrame(3));
		assertEquals(3, player.getCurrentFrame(3));
		// Part 3 of frame 16 uses a module 8 wide, placed at x 6.
		int[] racket = player.getModuleRect(player.getPartModule(16, 3));
		assertEquals(8, racket[2]);
		assertEquals(6, player.getPartX(16, 3));
		SpriteSheet opponent = sheet("/t_op.png", "/t_op.bin");
		assertEquals(-20, opponent.getPartX(11, 4));
	}
}
