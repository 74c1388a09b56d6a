package main;

import javax.microedition.lcdui.Graphics;

/**
 * Base of GameScreen: the static state every screen, actor and script shares.
 */
public abstract class Game {
	/** Graphics of the current frame, valid only inside paint. */
	public static Graphics graphics;
	/** Screen state machine; the game loop runs while it is above 0. */
	public static int state;
	static int previousState;
	static int selection;
	static long frameStart;
	static boolean loopPaused;
	static boolean pauseScreen;
	/** Frames during which key presses are ignored. */
	static int frameWait;
	static boolean started;
	/** -1 opens the shop site on exit, -2 the Tj1Url property. */
	static int exitCode;

	/** Keys held, held as seen last frame, newly pressed this frame, and released this frame. */
	static int keysDown;
	static int keysLast;
	static int keysPressed;
	/**
	 * Released keys collect here and leave keysDown at the end of the frame.
	 */
	static int pendingKeys;
	static boolean blockInput;
	static boolean disableAutoMove;

	/**
	 * Slot 0 is the player, and slots below Actor.POOL_END hold its overlays and the effect pool.
	 */
	static Actor[] actors;
	static int actorCount;
	/** Actor spawn table: 11-short records of kind, action, flags, params, position, layer. */
	static short[] mapScript;
	/**
	 * Must match the record offsets 0 to 10 that Actor.loadState reads.
	 */
	static final int recordLength = 11;
	/**
	 * Indexed by actor kind.
	 */
	static SpriteFrames[] animations;
	/** UI tile sheet, anim -1 with /UI/muster.png, kept for the whole run. */
	static SpriteFrames musterAnim = new SpriteFrames();

	/**
	 * One row per command: [0] is the op, and [7] becomes 99 once done.
	 */
	static short[][] storyCommands;
	static int storyIndex;
	static boolean storyRunning;
	static boolean storyFlag;
	static int dialogStyle;
	static boolean dialogOpen;
	static boolean introRequested;
	/** True while a scripted camera move runs. */
	static boolean cameraMoving;

	/** Current map: area * 100 + n. */
	static int mapId;
	/** Portal the player enters the map by. */
	static int entryPortal;
	static int hudPage;
	static int resumeState;
	/** Camera top-left in world pixels. */
	public static int viewX;
	public static int viewY;
	public static boolean soundOn;
	static boolean sceneActive;
	static int frameCounter;
	/** Screen shake: two offsets and the frames left. */
	static int shakeX;
	static int shakeY;
	static int shakeFrames;

	public abstract void gameLoop();

	public abstract void paint(Graphics g);
}
