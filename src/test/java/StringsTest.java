/*
 * Reads entries by index from per-language string tables, chosen through the global
 * GameCanvas.stringsPath, which the @After method restores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StringsTest {

	private static final String[] LANGUAGES = {"EN", "FR", "GE", "IT", "SP"};

	private String path = GameCanvas.stringsPath;

	@After
	public void restorePath() {
		GameCanvas.stringsPath = path;
	}

	@Test
	public void entriesAreReadByTheirIndex() {
		GameCanvas.stringsPath = "/strings_ID_EN.bin";
		// In the English table, index 0 holds an empty string.
		assertEquals("", GameUtil.readString(0));
		assertEquals("Yes", GameUtil.readString(1));
		assertEquals("Vs CPU", GameUtil.readString(13));
		assertEquals("Tip", GameUtil.readString(97));
		GameCanvas.stringsPath = "/strings_ID_IT.bin";
		assertEquals("Opzioni", GameUtil.readString(15));
	}

	@Test
	public void everyLanguageKeepsTheSoftKeyWords() {
		for (int i = 0; i < LANGUAGES.length; i++) {
			// Paths take the form "/strings_ID_" + code + ".bin". In all five tables, indices 1, 2
			// and 19 hold the English words Yes, No and Back.
			GameCanvas.stringsPath = "/strings_ID_" + LANGUAGES[i] + ".bin";
			assertEquals("Yes", GameUtil.readString(1));
			assertEquals("No", GameUtil.readString(2));
			assertEquals("Back", GameUtil.readString(19));
		}
	}
}
