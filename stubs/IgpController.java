/*
 * init and showBackdrop ignore their arguments; both flags start true and pendingUrl stays null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside ad and cross-promotion service that the phone build linked in. It
 * shows a plain screen, offers no game and hands out no URL; the right soft key leaves it.
 */
final class IgpController {
	static boolean enabled = true;
	static boolean finished = true;
	static String pendingUrl = null;

	static void init(MIDlet midlet) {
	}

	static void showBackdrop(String text, int language) {
	}

	static void paint(Graphics g) {
		// The game may leave a small clip behind; the whole screen is cleared.
		g.setClip(0, 0, 1000, 1000);
		g.setColor(0);
		g.fillRect(0, 0, 1000, 1000);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString("No more games", 4, 4, Graphics.TOP | Graphics.LEFT);
	}

	/** 26 is the game's code for the right soft key, the way back to the menu. */
	static boolean handleAction(int action) {
		return action == 26;
	}
}
