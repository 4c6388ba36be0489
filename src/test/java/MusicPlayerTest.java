/*
 * Checks that MusicPlayer creates a player only while GameCanvas.soundOn is true, and that after
 * stop() play leaves the player null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MusicPlayerTest {

	private boolean sound = GameCanvas.soundOn;

	@BeforeClass
	public static void startHost() throws Exception {
		Harness.start();
	}

	@After
	public void restoreSound() {
		GameCanvas.soundOn = sound;
	}

	@Test
	public void noTrackPlaysWhileSoundIsOff() throws Exception {
		MusicPlayer music = new MusicPlayer();
		music.start();
		GameCanvas.soundOn = false;
		music.play(0, -1);
		assertNull(music.player);
		GameCanvas.soundOn = true;
		music.play(1, 1);
		assertTrue(Harness.playing(music.player));
		music.stopSound();
		assertFalse(Harness.playing(music.player));
		music.stop();
		music.play(0, -1);
		assertNull(music.player);
	}
}
