package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the game draws on, and the thread that runs its loop. Key events become
 * masks in Game.keysDown; releases wait in Game.pendingKeys until the end of the frame.
 */
public class GameCanvas extends Canvas implements Runnable {
	Display display;

	GameCanvas() {
		display = Display.getDisplay(cMIDlet.instance);
		setFullScreenMode(true);
	}

	public void run() {
		Game.started = true;
		cMIDlet.screen.gameLoop();
	}

	protected void paint(Graphics g) {
		if (cMIDlet.screen != null) {
			cMIDlet.screen.paint(g);
		}
	}

	protected void keyPressed(int keyCode) {
		int mask = GameScreen.keyToMask(keyCode);
		// Presses with no mask, or during frameWait, are dropped.
		if (mask != 0 && Game.frameWait == 0) {
			Game.keysDown |= mask;
		}
	}

	protected void keyReleased(int keyCode) {
		// Releases during the pause screen are dropped, so those keys stay held.
		if (!Game.pauseScreen) {
			Game.pendingKeys |= GameScreen.keyToMask(keyCode);
		}
	}

	/**
	 * Showing and hiding the canvas resume and pause the game.
	 */
	public void showNotify() {
		GameScreen.resumeGame();
	}

	public void hideNotify() {
		GameScreen.pauseGame();
	}
}
