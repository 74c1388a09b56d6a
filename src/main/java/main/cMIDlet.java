package main;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

	static cMIDlet instance;

	static GameCanvas game;
	public static GameScreen assets;

	public cMIDlet() {
		instance = this;
		game = new GameCanvas();
		assets = new GameScreen();
	}

	public void startApp() {
		if (!Game.started) {
			game.display.setCurrent(game);
			new Thread(game).start();
		} else {
			game.showNotify();
		}
	}

	public void pauseApp() {
		if (Game.started) {
			game.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		game.display.setCurrent(null);

		if (Game.exitCode == -1) {
			try {
				// Exit code -1 opens the shop site and -2 the URL from the application property;
				// failures are ignored so the app still exits.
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
