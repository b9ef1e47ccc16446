/*
 * Builds the game's single canvas at construction and makes it the current display, then starts
 * the canvas thread whenever the platform calls startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EMidlet extends MIDlet {

	private Display display = null;
	private AmbulanceCanvas game;

	public EMidlet() {
		display = Display.getDisplay(this);
		game = new AmbulanceCanvas(this);
		display.setCurrent(game);
	}

	public void startApp() {
	    game.startThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

}
