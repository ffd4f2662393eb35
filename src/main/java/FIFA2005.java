/*
 * MIDlet entry point: the constructor builds the game screen, and each startApp call shows it and
 * starts its thread.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2005 extends MIDlet {

	private static GameScreen screen;
	private static Display display;

	public FIFA2005() {
		screen = new GameScreen(this);
		display = Display.getDisplay(this);
	}

	public void startApp() {
		if (screen != null) {
			Display.getDisplay(this).setCurrent(screen);
			screen.startThread();
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}

	/**
	 * Returns null if no resource has this name.
	 */
	public InputStream openResource(String name) {
		return this.getClass().getResourceAsStream(name);
	}

}
