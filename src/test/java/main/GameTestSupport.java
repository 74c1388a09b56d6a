package main;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game on MicroEmulator's 240x320 device inside the test JVM. The game thread is not
 * started: each frame is one call of GameScreen.paint on an off-screen image, and keys go through
 * GameCanvas's own key handlers, as the phone would deliver them.
 */
public abstract class GameTestSupport {
	/**
	 * Key codes as the default device reports them to the canvas.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static {
		// Must be set before any AWT class loads, so the emulator opens no window.
		System.setProperty("java.awt.headless", "true");
		// The emulator gets a display, fonts and input without any UI behind them.
		Common emulator = new Common(new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			// Resources come from the test classpath, so the game's paths such as "/UI/dalog.png"
			// resolve.
			public InputStream getResourceAsStream(String name) {
				return GameTestSupport.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		// "--rms memory" keeps record stores in memory, so saves do not outlive the run. The
		// device is sized to the 240x320 the game draws for.
		emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory", "--resizableDevice", "240", "320" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/**
	 * Every frame is painted here; tests read its pixels.
	 */
	final Image screen = Image.createImage(240, 320);

	/** Creates the MIDlet as the phone does and runs frames until the music prompt shows. */
	void startGame() {
		new cMIDlet();
		frames(3);
	}

	/** Music off, title, 开始游戏, first slot, 开始新的游戏？ 确定: map 101 is loaded and playing. */
	void newGame() {
		startGame();
		// The right soft key answers the music prompt with no, so no music plays in the tests.
		press(SOFT_RIGHT);
		runUntilState(5, 300);
		press(FIRE);
		press(FIRE);
		press(SOFT_LEFT);
		runUntilState(7, 300);
	}

	/** Confirms dialog lines and messages as they come, for 80 frames. */
	void closeDialogs() {
		for (int i = 0; i < 80; i++) {
			// Confirms only while something waits, so other frames run untouched.
			if (Game.dialogOpen || GameScreen.hud.messageQueued) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
	}

	void frames(int n) {
		Graphics g = screen.getGraphics();
		for (int i = 0; i < n; i++) {
			// No game thread runs, so frameWait is counted down here, once per painted frame.
			if (Game.frameWait > 0) {
				Game.frameWait--;
			}
			cMIDlet.screen.paint(g);
		}
	}

	/** A tap: pressed and released within one frame, then one more frame. */
	void press(int keyCode) {
		cMIDlet.canvas.keyPressed(keyCode);
		// Press and release both come before the frame, so the game has to keep the press until it
		// paints.
		cMIDlet.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Holds a key for n frames. */
	void hold(int keyCode, int n) {
		cMIDlet.canvas.keyPressed(keyCode);
		frames(n);
		cMIDlet.canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Runs frames until the state is reached; fails the test after max frames. */
	void runUntilState(int state, int max) {
		for (int i = 0; i < max && Game.state != state; i++) {
			frames(1);
		}
		// Asserting after the loop puts the state actually reached in the failure message.
		org.junit.Assert.assertEquals("state", state, Game.state);
	}
}
