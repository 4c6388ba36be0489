import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts the game loop.
 */
public final class Sync_USOPEN extends MIDlet {

	public static Sync_USOPEN midlet;
	public static Display display;
	public static GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			midlet = this;
			display = Display.getDisplay(this);
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			canvas.startGame();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		canvas.stopGame();
		notifyDestroyed();
	}
}
