import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the media API: track 0 is the menu and match tune, track 1 the
 * hit sound. A track plays only while GameCanvas.soundOn is set, the player is started and not
 * paused. The last track asked for is kept in currentTrack and loopCount, so it can be played
 * again when the canvas shows.
 */
public final class MusicPlayer {

	private static final String[] TRACKS = {"/music.wav", "/hit.wav"};

	public int currentTrack;
	public int loopCount;

	Player player;

	private boolean running;
	private boolean paused;

	public final void start() {
		running = true;
	}

	public final void stop() {
		running = false;
		releasePlayer();
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Plays track with the given loop count, -1 looping for ever.
	 */
	public final void play(int track, int loops) {
		currentTrack = track;
		loopCount = loops;
		if (!GameCanvas.soundOn || !running || paused)
			return;
		releasePlayer();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(TRACKS[track]), "audio/x-wav");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			System.out.println("Exception while playing sound " + TRACKS[track] + " " + e);
			player = null;
		}
	}

	public final void stopSound() {
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
			System.out.println("Exception while stopping sound " + e);
		}
	}

	public final void releasePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
