/*
 * Checks two layout rules of BitmapFont, with one font loaded once for both tests: clipping off
 * the left part of a line must not shift the glyphs still drawn, and wrapping must keep a first
 * word wider than the line on line one. The emulator is started first, since images need its
 * device.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

	private static BitmapFont font;

	@BeforeClass
	public static void loadFont() throws Exception {
		// images need the emulator's device
		Harness.start();
		font = new BitmapFont("/whitefont.png", "/whitefont.bin", (byte) 5, (byte) 2);
	}

	private static int[] row(int clipX) {
		Image image = Image.createImage(40, 12);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 12);
		g.setClip(clipX, 0, 40 - clipX, 12);
		font.drawString(g, "AB", 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] pixels = new int[40];
		// Reads the single pixel row at y 5 as ARGB ints, where the black fill shows as
		// 0xff000000.
		image.getRGB(pixels, 0, 40, 0, 5, 40, 1);
		return pixels;
	}

	@Test
	public void aGlyphLeftOfTheClipKeepsItsPlace() {
		// A is 7 wide and advances 8: a clip from x 8 leaves B where it stands unclipped
		int[] whole = row(0), clipped = row(8);
		for (int x = 0; x < 40; x++)
			assertEquals("x " + x, x < 8 ? 0xff000000 : whole[x], clipped[x]);
	}

	@Test
	public void aFirstWordWiderThanTheLineStandsOnTheFirstLine() {
		Graphics g = Image.createImage(100, 100).getGraphics();
		int height = font.drawWrappedString(g, "AAAAAAAAAA BB", 50, 50, Graphics.TOP | Graphics.HCENTER, 40);
		// Expects two lines, each the font height plus a 2-pixel gap, less the gap after the last:
		// the long run of A stays on line one and BB moves to line two.
		assertEquals(2 * (font.getHeight() + 2) - 2, height);
	}
}
