package main;

/**
 * Per-map contact state and the story's camera moves. touched[i]: the player has touched actor i
 * (set by Actor.updateState). Camera mode: 0 follows the player, 1 pans to (pointX, pointY) and
 * stays, 2 pans back to the player, 3 is locked on (pointX, pointY); SceneController moves it.
 */
final class CollisionChecker {
	static boolean[] touched = new boolean[0];
	static int mode;
	static int pointX;
	static int pointY;
	static boolean smooth;

	static void allocate(int shortCount) {
		// One flag per 11-short record, so the flag ids match actor slots.
		touched = new boolean[shortCount / Game.recordLength];
	}

	static void reset() {
		for (int i = 0; i < touched.length; i++) {
			touched[i] = false;
		}
		mode = 0;
		Game.cameraMoving = false;
	}

	/** Refreshes the actor's contacts; with snap it first drops it onto the ground below. */
	static void place(boolean snap, Actor a) {
		if (a == null || !a.flags[3]) {
			return;
		}
		a.velY = 0;
		a.updateCollision();
		// Drops 1 px at a time. Rows below the map count as solid, so the loop ends there at
		// worst.
		while (snap && !a.isOnGround()) {
			a.posY += 256;
			a.updateCollision();
		}
	}

	/** Pans the camera to centre (x, y), 8 px a frame when smooth, else at once. */
	static void moveCamera(int x, int y, boolean smooth) {
		mode = 1;
		pointX = x;
		pointY = y;
		CollisionChecker.smooth = smooth;
		Game.cameraMoving = true;
	}

	static void restoreCamera() {
		mode = 2;
		Game.cameraMoving = true;
	}

	/** True once the player has touched actor id (a trigger, a marker, any actor of the map). */
	static boolean checkTrigger(int id) {
		return touched[id];
	}

	/** Every enemy of the map's monster block is beaten (allied creatures do not count). */
	static boolean checkAll() {
		for (int i = GameScreen.story.firstBlockEnd; i < GameScreen.story.secondBlockEnd; i++) {
			// Reads the dead flag, not hp.
			if (!Game.actors[i].dead && Game.actors[i].camp != 2) {
				return false;
			}
		}
		return true;
	}

	/** Locks the camera centred on (x, y) until clearTarget. */
	static void setTarget(int x, int y) {
		mode = 3;
		pointX = x;
		pointY = y;
	}

	static void clearTarget() {
		mode = 0;
	}
}
