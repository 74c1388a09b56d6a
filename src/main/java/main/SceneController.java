package main;

import unnamed.TileMap;

/**
 * The live scene of a map (GameScreen.scene): builds Game.actors from Game.mapScript, runs them
 * each frame, moves the camera and draws the actors with the HUD layers of HudScreen.
 */
final class SceneController {
	/** Actor slots in draw order, by layer (posZ), ties by slot. */
	private static int[] order = new int[0];
	/** Camera before the screen shake. */
	private static int camX;
	private static int camY;

	static void clearAll() {
		Game.actors = null;
		Game.actorCount = 0;
		Game.viewX = 0;
		Game.viewY = 0;
		GameScreen.hud.clearSouls();
	}

	/** One actor per record of Game.mapScript: the player in slot 0, plain actors in the others. */
	static void initScene() {
		// Slot i holds record i, so actorId, touched and the story's slot ranges agree.
		Game.actorCount = Game.mapScript.length / Game.recordLength;
		Game.actors = new Actor[Game.actorCount];
		order = new int[Game.actorCount];
		for (int i = 0; i < Game.actorCount; i++) {
			Game.actors[i] = i == 0 ? new PlayerActor() : new Actor();
			Game.actors[i].loadState(Game.mapScript, i * Game.recordLength, i);
		}
	}

	/**
	 * Binds the loaded images to their animations, puts the player at the saved position (a
	 * loaded game) or 4 tiles in, on the ground (the map's story may place it), and snaps the camera.
	 */
	void resetScene() {
		for (int k = 0; k < Game.animations.length; k++) {
			if (GameScreen.actorImages[Game.animations[k].imageIndex] != null) {
				Game.animations[k].loadImage();
			}
		}
		Actor player = Game.actors[0];
		// 0 means no saved position. It is used once and then cleared.
		if (GameState.savedPosX != 0) {
			player.posX = GameState.savedPosX;
			player.posY = GameState.savedPosY;
			GameState.savedPosX = 0;
			GameState.savedPosY = 0;
		} else {
			// posY stays as the record gave it, and place then drops the player onto the ground.
			player.posX = TileMap.getTileWidth() * 4 << 8;
		}
		CollisionChecker.place(true, player);
		moveView(true);
	}

	/**
	 * One frame: unless input is locked, a message is queued or a cut-scene sub-state runs, every
	 * actor animates, then runs its story command or its own logic, then moves; flowers, souls and
	 * particles move; in play the soft keys open the menus. The camera follows in any case.
	 */
	void updateScene() {
		HudScreen hud = GameScreen.hud;
		// Copied every frame, even while input is locked.
		Game.actors[0].hp = GameState.getHp(0);
		if (!Game.blockInput && !hud.messageQueued && GameScreen.lastSubState < 0) {
			// The stage results count play frames, the best combo and the damage taken
			// from the first play frame after a new game or the last results.
			if (GameState.playTime < 0) {
				GameState.bestCombo = 0;
				GameState.damageTaken = 0;
			}
			GameState.playTime++;
			for (int i = 0; i < Game.actorCount; i++) {
				Actor a = Game.actors[i];
				// A frozen actor is released as soon as no story runs.
				if (a.frozen && !Game.storyRunning) {
					a.frozen = false;
				}
				// The order matters: the animation advances, then the story command or the own
				// logic reads it, then tryStep moves.
				a.advance();
				if (!a.followScript() && !a.frozen) {
					a.updateState();
				}
				a.tryStep();
			}
			// Flowers of the skill drift up and across: type 1 to the right, type 2 to the left.
			short[][] f = hud.flowerSlots;
			// Slot fields are type, x, y and frame. A flower moves 16 px across and 8 px up a
			// frame, and its frame cycles 0 to 7.
			for (int i = 0; i < f.length; i++) {
				if (f[i][0] != 0) {
					f[i][1] += f[i][0] == 1 ? 16 : -16;
					f[i][2] -= 8;
					f[i][3] = (short) ((f[i][3] + 1) % 8);
					if (f[i][2] < -30 || f[i][0] == 1 && f[i][1] > 240 || f[i][0] == 2 && f[i][1] < -30) {
						f[i][0] = 0;
					}
				}
			}
			hud.updateSouls();
			if (Game.mapId / 100 == 1) {
				hud.updateParticles(3);
			}
			// A combo ends two seconds after its last hit.
			if (hud.comboCount > 0 && ++hud.comboIdleFrames > 25) {
				// Resets on the 26th idle frame, which is 26 x 80 ms, just past two seconds.
				hud.comboCount = 0;
			}
			// Soft keys open menus only in play state 7, with no dialog or detail open.
			if (Game.state == 7 && !Game.dialogOpen && !hud.detailOpen) {
				if (GameScreen.checkInput(32768)) {
					cMIDlet.screen.openHudMenu();
				} else if (GameScreen.checkInput(65536)) {
					GameScreen.openPauseMenu();
				}
			}
		}
		moveView(false);
	}

	/**
	 * Camera: follows the player within the map, or centres on CollisionChecker's point (a story
	 * pan, 8 px a frame when smooth, clearing Game.cameraMoving on arrival; or a lock by setTarget),
	 * then adds the screen shake (Game.hint*: amplitude x2 and frames left).
	 */
	private static void moveView(boolean snap) {
		Actor player = Game.actors[0];
		int mode = CollisionChecker.mode;
		boolean point = mode == 1 || mode == 3;
		// On the 240 x 320 screen the player sits 120 px from the left and 200 px from the top,
		// while a point is centred.
		int x = point ? CollisionChecker.pointX - 120 : (player.posX >> 8) - 120;
		int y = point ? CollisionChecker.pointY - 160 : (player.posY >> 8) - 200;
		x = Math.max(0, Math.min(x, TileMap.width() - 240));
		// Clamped to the map. A map smaller than the screen pins the view at 0.
		y = Math.max(0, Math.min(y, TileMap.height() - 320));
		// Story pans step at most 8 px per axis a frame. Other modes jump.
		if (!snap && (mode == 1 || mode == 2) && CollisionChecker.smooth) {
			camX += Math.max(-8, Math.min(8, x - camX));
			camY += Math.max(-8, Math.min(8, y - camY));
		} else {
			camX = x;
			camY = y;
		}
		// Arrival ends the pan, and a pan back returns to following.
		if ((mode == 1 || mode == 2) && camX == x && camY == y) {
			Game.cameraMoving = false;
			if (mode == 2) {
				CollisionChecker.mode = 0;
			}
		}
		int shake = 0;
		if (Game.shakeFrames > 0) {
			// Alternates sign each frame at half amplitude: shakeX 8 gives +4, then -4.
			shake = (Game.shakeFrames-- & 1) == 0 ? 1 : -1;
		}
		Game.viewX = camX + shake * (Game.shakeX >> 1);
		Game.viewY = camY + shake * (Game.shakeY >> 1);
	}

	/** Over the tiles: back flowers, the actors by layer, front flowers, souls, particles, HUD. */
	void drawScene() {
		HudScreen hud = GameScreen.hud;
		hud.drawFlowers(false);
		for (int i = 0; i < Game.actorCount; i++) {
			int j = i;
			// Insertion sort each frame. It is stable, so equal layers keep slot order.
			while (j > 0 && Game.actors[order[j - 1]].posZ > Game.actors[i].posZ) {
				order[j] = order[j - 1];
				--j;
			}
			order[j] = i;
		}
		for (int i = 0; i < Game.actorCount; i++) {
			Game.actors[order[i]].render(Game.viewX, Game.viewY);
		}
		hud.drawFlowers(true);
		hud.drawSoulIcons();
		hud.drawParticles();
		hud.drawKeyHints();
		hud.drawMinimap();
		hud.drawEffect();
	}

	/** GameScreen has dropped images 10 and up; so do their animations. The actors stay. */
	static void releaseImages() {
		// Animations below 10 keep their images.
		for (int i = 10; i < Game.animations.length; i++) {
			Game.animations[i].image = null;
		}
	}

	/** Active, framed, with an image, and near the screen. */
	static boolean isVisible(Actor a) {
		int x = (a.posX >> 8) - Game.viewX;
		int y = (a.posY >> 8) - Game.viewY;
		// Allows margins of 48 px beyond the 240 x 320 screen.
		return a.flags[3] && a.frame >= 0 && a.anim.image != null && x + a.hitbox[2] > -48 && x + a.hitbox[0] < 288
				&& y + a.hitbox[3] > -48 && y + a.hitbox[1] < 368;
	}
}
