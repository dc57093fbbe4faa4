import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the one Game current and runs its loop, and ends once the loop stops.
 */
public final class MySims extends MIDlet {
	static Display display;
	private Game game;

	protected void startApp()
	{
		if(game != null)
			return;
		display = Display.getDisplay(this);
		game = new Game(this);
		display.setCurrent(game);
		new Thread(game).start();
	}

	protected void pauseApp() { }

	protected void destroyApp(boolean unconditional) { game.running = false; }
}
