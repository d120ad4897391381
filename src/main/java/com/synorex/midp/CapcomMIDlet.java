/*
 * Base MIDlet that builds the GameScreen and the subclass's game in its constructor. The first
 * startApp shows the screen and starts the frame loop; later calls only restore full-screen mode.
 * quit stops the loop and tells the platform the MIDlet is destroyed.
 */
package com.synorex.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class CapcomMIDlet extends MIDlet {
	private boolean started;
	private GameScreen canvas;

	/**
	 * Each implementation of MIDlet must override this function to create their GameHandler 
	 */	
	protected abstract GameHandler createGame();

	public CapcomMIDlet() {
		canvas = new GameScreen(this);
		// createGame runs while this base class is being constructed, before the subclass's own
		// field initialisers have run.
		canvas.init(createGame(), 12);
	}

	protected void startApp() {
		if (!started) {
			started = true;
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startLoop();
		} else {
			canvas.setFullScreenMode(true);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public final void quit() {
		try {
			canvas.stopLoop();
			canvas = null;
			// destroyApp is called directly before notifyDestroyed, because the platform does not
			// call it once notifyDestroyed has been used.
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
		}
	}
}
