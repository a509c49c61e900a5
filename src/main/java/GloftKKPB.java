/*
 * Starts the game once: the first startApp builds the GameScreen canvas, makes it current in full
 * screen and runs it on a thread of its own. Later startApp calls only refresh the existing
 * screen, and pauseApp forwards a pause request to GameScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen on the first start and hands pause and resume to it.
 */
public class GloftKKPB extends MIDlet {
	static GloftKKPB instance;
	static MIDlet app;
	private GameScreen screen;

	public GloftKKPB() {
		// GameScreen's constructor passes instance on, so both are set before it runs.
		instance = this;
		app = this;
	}

	protected void startApp() {
		if (screen != null) {
			screen.refreshScreen();
			return;
		}
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		screen.setFullScreen();
		new Thread(screen).start();
	}

	protected void pauseApp() {
		GameScreen.requestPause();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
