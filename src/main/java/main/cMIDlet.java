/*
 * Entry point for the app: the constructor builds the shared canvas and screen. startApp shows the
 * canvas and starts its thread on first launch, and otherwise resumes it. destroyApp may open a
 * URL chosen by Game.exitCode before ending.
 */
package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	static cMIDlet instance;

	static GameCanvas canvas;
	public static GameScreen screen;

	public cMIDlet() {
		instance = this;
		canvas = new GameCanvas();
		screen = new GameScreen();
	}

	public void startApp() {
		if (!Game.started) {
			canvas.display.setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (Game.started) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		canvas.display.setCurrent(null);

		// Failures to open the URL are ignored, so notifyDestroyed is still reached.
		if (Game.exitCode == -1) {
			try {
				platformRequest(PropShop.getSiteUrl());
			} catch (Exception ex) {
			}
		}

		if (Game.exitCode == -2) {
			try {
				platformRequest(getAppProperty("Tj1Url"));
			} catch (Exception ex) {
			}
		}

		notifyDestroyed();
	}
}
