import java.lang.reflect.Field;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host and drives the running
 * game as a player would, through the canvas's own key and pointer methods.
 */
public final class Harness {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "src/main/jad/tennis-game.jad", "Sync_USOPEN"});
		long end = System.currentTimeMillis() + 20000;
		while (Sync_USOPEN.canvas == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		waitFor(Sync_USOPEN.canvas, "screenState", 16);
	}

	public static Object get(Object target, String name) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target instanceof Class ? null : target, value);
	}

	public static int getInt(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	public static int screenState() throws Exception {
		return getInt(Sync_USOPEN.canvas, "screenState");
	}

	/** Waits until the int field has the value; fails after 20 s. */
	public static void waitFor(Object target, String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (getInt(target, name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed " + getInt(target, name) + ", wanted " + value);
			Thread.sleep(10);
		}
	}

	/** Waits up to 5 s for the field to leave the value it had before the input. */
	private static void waitForChange(Object target, String name, Object before, String input) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (before.equals(get(target, name))) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(input + " left " + name + " at " + before);
			Thread.sleep(2);
		}
	}

	/**
	 * Holds a touch at x, y until the field changes from what it was, then lifts it, so the game
	 * sees it on one frame.
	 */
	public static void tap(int x, int y, Object target, String name) throws Exception {
		hold(x, y, target, name, 0);
	}

	/** As tap, with the touch kept down for ms more after the field changes. */
	public static void hold(int x, int y, Object target, String name, long ms) throws Exception {
		Object before = get(target, name);
		Sync_USOPEN.canvas.pointerPressed(x, y);
		try {
			waitForChange(target, name, before, "tap at " + x + "," + y);
			Thread.sleep(ms);
		} finally {
			Sync_USOPEN.canvas.pointerReleased(x, y);
		}
		Thread.sleep(150);
	}

	/** Waits until the boolean field is set; fails after 20 s. */
	public static void waitForTrue(Object target, String name) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!((Boolean) get(target, name)).booleanValue()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " stayed false");
			Thread.sleep(10);
		}
	}

	/**
	 * Whether the player's sound line becomes active within a second (the emulator's
	 * Player.getState() is always 0).
	 */
	public static boolean playing(javax.microedition.media.Player player) throws Exception {
		if (player == null)
			return false;
		javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip) get(player, "clip");
		for (int i = 0; i < 100 && !clip.isActive(); i++)
			Thread.sleep(10);
		return clip.isActive();
	}

	/** The game's music player, once the game thread has made it (up to a second). */
	public static javax.microedition.media.Player musicPlayer() throws Exception {
		for (int i = 0; i < 100 && GameCanvas.musicPlayer.player == null; i++)
			Thread.sleep(10);
		return GameCanvas.musicPlayer.player;
	}

	/** Holds a key until the field changes from what it was, then lets it go. */
	public static void pressUntil(int keyCode, Object target, String name) throws Exception {
		Object before = get(target, name);
		Sync_USOPEN.canvas.keyPressed(keyCode);
		try {
			waitForChange(target, name, before, "key " + keyCode);
		} finally {
			Sync_USOPEN.canvas.keyReleased(keyCode);
		}
		Thread.sleep(150);
	}

	/** Presses a key for a little more than one frame. */
	public static void press(int keyCode) throws Exception {
		Sync_USOPEN.canvas.keyPressed(keyCode);
		Thread.sleep(140);
		Sync_USOPEN.canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** Taps the main menu row showing option index, moving the list with its arrows first. */
	public static void openMenuEntry(int index) throws Exception {
		Object canvas = Sync_USOPEN.canvas;
		waitFor(canvas, "screenState", 1);
		Class type = GameCanvas.class;
		while (getInt(type, "selectedItem") < index)
			tap(215, 310, type, "selectedItem");
		while (getInt(type, "selectedItem") > index)
			tap(215, 160, type, "selectedItem");
		int row = getInt(canvas, "selectedIndex");
		tap(100, 160 + row * 39, canvas, "screenState");
	}
}
