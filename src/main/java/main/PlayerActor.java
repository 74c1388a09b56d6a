/*
 * Drives the player-controlled actor. loadState fills its fields from a packed short array and
 * must run first, because it creates the float-text pool and looks up the animation. Each frame,
 * tryStep applies motion and updateState runs a state machine keyed by kind and then action. That
 * machine advances mostly on input presses and finished animations, and switches to another kind
 * and action through setAnim. After most updates, syncSprites places the companion actors held in
 * Game.actors slots 1, 2, 3, 5 and 6 relative to this one. Shared static state in Game, GameState,
 * GameScreen and HudScreen is read and written throughout.
 */
package main;

import unnamed.Random2;
import unnamed.TileMap;

public final class PlayerActor extends Actor {
	/**
	 * Grants one energy-and-hp refill per defeat cycle. The first defeat clears it, and showing
	 * the game-over screen sets it back to true.
	 */
	private boolean refillReady = true;
	/**
	 * Pixel x seen by the previous updateSwipe call. A value of 0 counts as unset, so the first
	 * call after that fires a dust effect.
	 */
	private int lastX = 0;
	/**
	 * Pixel x from which updateSwipe measures its 40-pixel trigger distance. A value of 0 means no
	 * anchor is set, and the next call takes the current x.
	 */
	private int anchorX = 0;
	/**
	 * Millisecond timestamps of the previous and latest isDoubleTap calls. They are shared by
	 * every caller of isDoubleTap.
	 */
	private long lastTick = 0L;
	private long currentTick = 0L;

	/**
	 * Reads actor state from a flat short array starting at offset, in the fixed order kind,
	 * action, flags, param3, param4, params56, posX, posY, posZ. The offset advances by one per
	 * field, so the field order must match the writer of the array.
	 */
	final void loadState(short[] state, int offset, int actorId) {
		// A fresh pool is made on each load, so float texts from the previous state are dropped.
		floatTexts = new FloatTextPool();
		floatTexts.clearEffects();
		this.actorId = actorId;
		this.kind = state[offset++];
		// kind indexes Game.animations, so it must lie within that array.
		this.anim = Game.animations[this.kind];
		this.action = state[offset++];
		short flagBits = state[offset++];
		// Bits 0 to 3 of the packed flags word each become one flag. For example, flagBits 9 sets
		// flags[0] and flags[3] and clears the other two.
		this.flags[0] = (flagBits & 1) != 0;
		this.flags[1] = (flagBits & 2) != 0;
		this.flags[2] = (flagBits & 4) != 0;
		this.flags[3] = (flagBits & 8) != 0;
		// flags[0] set means facing left, so the base speed is negated.
		this.velocity = this.flags[0] ? -this.baseSpeed : this.baseSpeed;
		this.param3 = state[offset++];
		this.param4 = state[offset++];
		this.params56[0] = state[offset++];
		this.params56[1] = state[offset++];
		// Positions are kept in 8-bit fixed point. A stored 100 becomes 25600, which render and
		// the collision code shift back to 100 pixels.
		this.posX = state[offset++] << 8;
		this.posY = state[offset++] << 8;
		this.posZ = state[offset++] << 8;
		// posZ is first set from the shifted value and then overwritten here with the raw value
		// of the next field (record field 10), so the shifted assignment above never takes effect.
		this.posZ = state[offset];
		this.setAction(this.action, true);
		this.groundOffset = this.hitbox[1];
		this.syncedFrame = -1;
	}

	final void render(int cameraX, int cameraY) {
		// Companion actors are repositioned before drawing even when this actor is off screen.
		// Passing false skips item use, so a redraw cannot spend items.
		this.syncSprites(false);
		if (SceneController.isVisible(this)) {
			// Converts the fixed-point position to screen pixels. For example, posX 25600 with
			// cameraX 40 gives screenX 60.
			int screenX = (this.posX >> 8) - cameraX;
			int screenY = (this.posY >> 8) - cameraY;
			this.anim.paintFrame(screenX, screenY + 6, this.flags[0], this.flags[1], this.frame);
			this.floatTexts.drawEffects(this);
		}
		// The HUD is drawn in game state 7 whether or not the actor is visible.
		if (Game.state == 7) {
			this.drawHud(false);
		}
	}

	/**
	 * Returns true only when the actor is active (flags[3]), has a frame, is not blocked, and no
	 * input block, queued message or sub-state holds the game. Otherwise nothing moves.
	 */
	final boolean tryStep() {
		if (!this.flags[3]) {
			return false;
		} else if (this.frame == -1) {
			return false;
		} else if (this.blocked) {
			return false;
		} else if (!Game.blockInput && !GameScreen.hud.messageQueued && GameScreen.lastSubState < 0) {
			// The cooldown counts down once per successful step and stops at 0.
			if (this.cooldown > 0) {
				--this.cooldown;
			}

			// The step uses the current velocity, and acceleration is added only afterwards, so a
			// change in accelX or accelY first shows on the next step.
			this.moveStep(false);
			this.velX += this.accelX;
			this.velY += this.accelY;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the state machine ran, including the refill path that leaves early.
	 * Collision is updated for any active actor with a frame, even while input is blocked.
	 */
	final boolean updateState() {
		if (!this.flags[3]) {
			return false;
		} else if (this.frame == -1) {
			return false;
		} else {
			this.updateCollision();
			if (!Game.blockInput && !GameScreen.hud.messageQueued && GameScreen.lastSubState < 0) {
				if (this.blocked) {
					return false;
				} else {
					PlayerActor player;
					// Kinds 2, 4, 5, 6 and unlisted kinds do nothing but still return true. Kind 7
					// does not call syncSprites.
					switch (this.kind) {
						case 0:
							player = this;
							switch (this.action) {
								case 0:
									// Idle long enough, as measured by hasLasted, switches to
									// action 26. That action runs the same idle logic until its
									// animation finishes.
									if (player.hasLasted(5000)) {
										player.setAction(26, true);
									} else {
										player.queueAction(1, true);
										player.checkHit(true);
										// Leaving the ground from idle switches to action 4 with
										// standing set, so updateFacing lets input steer velX in
										// the air.
										if (!player.isOnGround()) {
											player.setAction(4, true);
											player.standing = true;
										} else {
											player.handleInput();
										}
									}
									break;
								case 1:
									// Running: a ledge grab takes priority, then falling, then
									// jump through tryAction(2), then crouch. Releasing the faced
									// direction stops the run unless auto-move is disabled. A
									// speed of 3072 in fixed point, 12 pixels per step, moves to
									// kind 3 action 3.
									if (!player.tryGrabLedge(19)) {
										if (!player.isOnGround()) {
											player.setAction(4, true);
											player.standing = true;
										} else {
											player.updateSwipe();
											if (!player.tryAction(2)) {
												if (GameScreen.checkDown(false)) {
													player.setAction(20, true);
												} else if (!Game.disableAutoMove) {
													if (player.flags[0] && !GameScreen.checkLeft(false)) {
														player.resetToIdle();
													} else if (!player.flags[0] && !GameScreen.checkRight(false)) {
														player.resetToIdle();
													} else if (Math.abs(player.velX) >= 3072) {
														player.setAnim(3, 3);
													}
												}
											}
										}
									}
									break;
								case 2:
									if (player.tryWallJump(25) || player.tryGrabLedge(19)) {
										break;
									}

									// Action 2 chains into 3 once its animation ends. tryAction(6)
									// still runs afterwards, so a press of up, key1 or key3
									// switches to action 6.
									if (player.isAnimDone()) {
										player.setAction(player.action + 1, true);
									}

									player.tryAction(6);
									break;
								case 3:
									// Each attempt is tried in turn and the first that succeeds
									// ends the chain, so wall jump beats ledge grab, which beats double
									// tap and jump.
									if (!player.tryWallJump(25) && !player.tryGrabLedge(19) && !player.tryDoubleTapMove() && !player.tryAction(6) && player.isAnimDone()) {
										player.setAction(player.action + 1, true);
									}
									break;
								case 4:
									// Any takeover zeroes waitTimer, so action 5 will not skip
									// updates if it is entered later.
									if (player.tryWallJump(25)) {
										player.waitTimer = 0;
									} else if (player.tryGrabLedge(19)) {
										player.waitTimer = 0;
									} else if (player.tryDoubleTapMove()) {
										player.waitTimer = 0;
									} else {
										if (player.isAnimDone()) {
											player.setAction(5, true);
										}

										if (player.tryAction(6)) {
											player.waitTimer = 0;
										}
									}
									break;
								case 5:
									// waitTimer, set to 3 or 4 by handleInput in zones 4, 7 and 8,
									// skips that many updates before the landing checks resume.
									// For example, 4 skips four calls.
									if (player.waitTimer > 0) {
										--player.waitTimer;
										break;
									}

									if (!player.tryWallJump(25) && !player.tryGrabLedge(19) && !player.tryDoubleTapMove()) {
										player.tryAction(6);
										// Landing spawns the dust effect and returns to idle.
										if (player.isOnGround()) {
											player.spawnEffect(player.actorId, 7, 8, 2);
											player.resetToIdle();
										}
									}
									break;
								case 6:
									if (!player.tryWallJump(25) && !player.tryGrabLedge(19) && !player.tryDoubleTapMove()) {
										if (player.isAnimDone()) {
											player.setAction(player.action + 1, true);
										}

										player.updateFacing();
									}
									break;
								case 7:
									if (!player.tryWallJump(25) && !player.tryGrabLedge(19) && !player.tryDoubleTapMove()) {
										if (player.isAnimDone()) {
											player.setAction(player.action + 1, true);
										}

										player.updateFacing();
									}
									break;
								case 8:
									if (!player.tryWallJump(25) && !player.tryGrabLedge(19) && !player.tryDoubleTapMove()) {
										player.updateFacing();
										if (player.isOnGround()) {
											player.spawnEffect(player.actorId, 7, 8, 2);
											player.resetToIdle();
										}
									}
									break;
								case 9:
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 10:
									if (player.isAnimDone()) {
										// After the hit animation the player recovers if hp
										// remains, otherwise it goes into the defeat chain 11, 13,
										// 14, 15.
										if (GameState.getHp(0) > 0) {
											player.resetToIdle();
										} else {
											player.setAction(11, true);
										}
									}
									break;
								case 11:
									if (player.isAnimDone()) {
										player.setAction(13, true);
									}
									break;
								case 12:
									// Knockback ends at the map edge on the side the player moves
									// toward (velX below zero means left) or when stuck. It then
									// shakes the HUD and moves to the landing action 13.
									if (player.atEdge(player.velX < 0) || player.isStuck()) {
										player.setAction(13, true);
										HudScreen.startShake(6, 8);
									}
									break;
								case 13:
									if (player.isOnGround()) {
										player.spawnEffect(player.actorId, 7, 8, 2);
										player.setAction(14, true);
									}
									break;
								case 14:
									if (player.isAnimDone()) {
										player.setAction(15, true);
									}
									break;
								case 15:
									if (player.isAnimDone()) {
										// Surviving the fall leads to action 16, which returns to
										// idle when it finishes.
										if (GameState.getHp(0) > 0) {
											player.setAction(16, true);
											break;
										}

										// On these two stage codes the refill retry is never
										// offered, so defeat goes straight to the game-over screen.
										if (Game.mapId == 303 || Game.mapId == 704) {
											player.refillReady = false;
										}

										// refillReady gives one refill per map: the first
										// defeat refills energy and hp and shows a message, and
										// the next one, with the flag now cleared, opens the
										// game-over screen.
										if (player.refillReady) {
											// While GameState.paused is set, the prop shop opens
											// at page 0 instead of refilling. The refill is still
											// consumed.
											if (GameState.paused) {
												GameScreen.propShop.openPage(0);
											} else {
												GameState.addEnergy(0, GameState.getMaxEnergy(0));
												GameState.healHp(0, GameState.getMaxHp(0));
												// Refills both bars to their maximum before queueing
												// the message, so the fight resumes at full
												// strength.
												GameScreen.hud.queueMessage("加油啊！你一定可以战胜他。");
											}

											player.refillReady = false;
											// leaves without syncing the attached sprites
											return true;
										} else {
											// Resetting the flag before game over means the next
											// attempt again gets one refill.
											player.refillReady = true;
											GameScreen.showGameOver();
										}
									}
									break;
								case 16:
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 19:
									if (player.isAnimDone()) {
										player.setAction(27, true);
									}
									break;
								case 20:
									// While crouched, losing the ground switches to falling. When
									// the crouch animation ends, it returns to idle, and if
									// queueAction(-2, false) reports true it crouches again at
									// once.
									if (!player.isOnGround()) {
										player.setAction(4, true);
										player.standing = true;
									} else if (player.isAnimDone()) {
										player.resetToIdle();
										if (player.queueAction(-2, false)) {
											player.setAction(20, true);
										}
									}
									break;
								case 25:
									if (player.isAnimDone()) {
										// Wall jump: once its animation ends the facing flips away
										// from the wall and the jump continues as action 3.
										player.setFacing(!player.flags[0]);
										player.setAction(3, true);
									}
									break;
								case 26:
									if (player.isAnimDone()) {
										player.resetToIdle();
									} else {
										player.queueAction(1, true);
										player.checkHit(true);
										// Unlike action 0, falling here is decided by zone 1
										// instead of isOnGround.
										if (player.zone == 1) {
											player.setAction(4, true);
											player.standing = true;
										} else {
											player.handleInput();
										}
									}
									break;
								case 27:
									// After a ledge grab (action 19 leads here), a wall jump can
									// still fire. Otherwise the player drops into action 8.
									if (!player.tryWallJump(25) && player.isAnimDone()) {
										player.setAction(8, true);
									}
									break;
								case 29:
								case 33:
									if (player.isAnimDone()) {
										player.setAnim(1, 20);
									}
									break;
								case 31:
									if (player.isAnimDone()) {
										player.setAction(32, true);
									}
									break;
								default:
									break;
							}
							player.syncSprites(true);
							break;
						case 1:
							player = this;
							switch (this.action) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									// Combo steps 0 to 5: a fire press at any time during the
									// step's animation is remembered in tapped until the animation
									// ends.
									if (GameScreen.checkFire(false)) {
										player.tapped = true;
									}
									if (player.isAnimDone()) {
										// The combo only advances if the button was tapped during
										// the animation and GameState.hitLanded was set meanwhile; both
										// are cleared afterwards so each step needs fresh input.
										if (player.tapped && GameState.hitLanded) {
											player.setAction(player.action + 1, true);
										} else {
											player.resetToIdle();
										}
										player.tapped = false;
										GameState.hitLanded = false;
									}
									break;
								case 6:
									if (GameScreen.checkFire(false)) {
										player.tapped = true;
									}
									if (player.isAnimDone()) {
										if (player.tapped && GameState.hitLanded) {
											// Step 6 branches on story.skipRequested: action 7 if
											// it is set, clearing it, and action 8 otherwise.
											if (GameScreen.story.skipRequested) {
												player.setAction(7, true);
												GameScreen.story.skipRequested = false;
											} else {
												player.setAction(8, true);
											}
										} else {
											player.resetToIdle();
										}
										player.tapped = false;
										GameState.hitLanded = false;
									}
									break;
								case 7:
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 8:
								case 13:
									if (player.isAnimDone()) {
										// These finishers hand control back through setAnim(0, 8)
										// with standing set and horizontal speed cleared.
										player.setAnim(0, 8);
										player.standing = true;
										player.velX = 0;
									}
									break;
								case 9:
								case 10:
								case 11:
									// Second chain 9 to 11 uses the same tap-and-hit rule. When
									// the chain is not continued, it drops out through setAnim(0,
									// 8) instead of idle.
									if (GameScreen.checkFire(false)) {
										player.tapped = true;
									}
									if (player.isAnimDone()) {
										if (player.tapped && GameState.hitLanded) {
											player.setAction(player.action + 1, true);
										} else {
											player.setAnim(0, 8);
											player.standing = true;
											player.velX = 0;
										}
										player.tapped = false;
										GameState.hitLanded = false;
									}
									break;
								case 12:
									if (player.isAnimDone()) {
										// story.paused picks the cutscene branch (14) and is
										// consumed. Otherwise the move finishes as 13.
										if (GameScreen.story.paused) {
											player.setAction(14, true);
											GameScreen.story.paused = false;
										} else {
											player.setAction(13, true);
										}
									}
									break;
								case 14:
									if (player.isAnimDone()) {
										player.setAction(15, true);
										GameScreen.story.beginCutscene(player, 4, 400, player.actorId);
									}
									break;
								case 15:
									if (player.isAnimDone()) {
										// Leaves action 15 only when the story phase is 1 or 2.
										// Any other phase keeps the actor in 15 and rechecks each
										// update.
										if (GameScreen.story.phase == 1) {
											player.setAction(16, true);
										} else if (GameScreen.story.phase == 2) {
											player.setAnim(0, 8);
											player.standing = true;
											player.velX = 0;
										}
									}
									break;
								case 16:
									if (player.isOnGround()) {
										// Landing starts action 17 and a second cutscene call with
										// 600 instead of 400, and marks the actor as spawned.
										player.setAction(17, true);
										player.spawned = true;
										GameScreen.story.beginCutscene(player, 4, 600, player.actorId);
									}
									break;
								case 17:
									if (player.isAnimDone()) {
										if (GameScreen.story.phase == 1) {
											player.setAction(18, true);
										} else if (GameScreen.story.phase == 2) {
											player.resetToIdle();
										}
									}
									break;
								case 18:
									if (player.isAnimDone()) {
										player.setAction(19, true);
									}
									break;
								case 19:
									if (player.isAnimDone()) {
										// The final hit shakes the HUD and spawns the timed effect
										// only while not hasted.
										player.resetToIdle();
										HudScreen.startShake(6, 8);
										if (!GameState.isHasted()) {
											player.spawnTimedEffect(player.actorId, 4, 29, 0);
										}
									}
									break;
								case 22:
									if (player.isAnimDone()) {
										player.setAction(23, true);
									}
									break;
								case 23:
									if (player.isAnimDone()) {
										// Unlike resetToIdle, this leaves standing false, rewinds
										// to frame 0 and moves to action 3 of kind 0.
										player.standing = false;
										player.setFrame(0);
										player.setAnim(0, 3);
										HudScreen.startShake(6, 8);
										if (!GameState.isHasted()) {
											player.spawnTimedEffect(player.actorId, 4, 29, 0);
										}
									}
									break;
								case 24:
									if (player.isAnimDone()) {
										player.setAnim(0, 8);
										player.standing = true;
										player.velX = 0;
									}
									break;
								default:
									break;
							}
							player.syncSprites(true);
							break;
						case 2:
						case 4:
						case 5:
						case 6:
						default:
							break;
						case 3:
							player = this;
							switch (this.action) {
								case 0:
									if (player.isAnimDone()) {
										// The follow-up action depends on the zone: 8 in zone 1, 1
										// elsewhere.
										if (player.zone != 1) {
											player.setAnim(0, 1);
										} else {
											player.setAnim(0, 8);
										}
									}
									break;
								case 1:
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 2:
									if (player.isAnimDone()) {
										// Finishing this animation turns the boost on, which from
										// then on enables companion slot 2 for kind 1 in
										// syncSprites.
										player.spawnTimedEffect(player.actorId, 1, 9, 0);
										GameState.setBoosted(true);
										player.resetToIdle();
									}
									break;
								case 3:
									player.updateSwipe();
									if (!player.isOnGround()) {
										player.setAnim(0, 4);
										player.standing = true;
									} else if (player.isAnimDone()) {
										player.setAction(4, true);
									}
									break;
								case 4:
									player.updateSwipe();
									if (!player.isOnGround()) {
										player.setAnim(0, 4);
										player.standing = true;
									} else if (player.atEdge(player.flags[0]) && player.zone == 3) {
										player.setAnim(0, 7);
										player.standing = true;
										player.velX = 0;
									} else if (player.flags[0] && !GameScreen.checkLeft(false)) {
										player.setAction(5, true);
									} else if (!player.flags[0] && !GameScreen.checkRight(false)) {
										player.setAction(5, true);
									}
									break;
								case 5:
									player.updateSwipe();
									if (!player.isOnGround()) {
										player.setAnim(0, 4);
										player.standing = true;
									} else if (!player.tryGrabLedge(19) && player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								default:
									break;
							}
							player.syncSprites(true);
							break;
						case 7:
							player = this;
							switch (this.action) {
								case 0:
									// checkKey and reachedKey trigger the shake and the HUD flash
									// at set points of the animation.
									if (player.checkKey(5)) {
										HudScreen.startShake(6, 8);
									}
									if (player.reachedKey(9)) {
										GameScreen.hud.startFlash();
									}
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 1:
									if (player.checkKey(12) || player.checkKey(16) || player.checkKey(5)) {
										HudScreen.startShake(6, 8);
									}
									if (player.reachedKey(9)) {
										GameScreen.hud.startFlash();
									}
									if (player.isAnimDone()) {
										player.resetToIdle();
									}
									break;
								case 2:
									if (player.isAnimDone()) {
										// With companion slot 1 active the move goes to the flower
										// action 4 and fills the HUD flower slots. Without it the
										// move goes to action 3.
										if (Game.actors[1].flags[3]) {
											player.setAction(4, true);
											HudScreen hud = GameScreen.hud;

											// Places 6 rows of 28 pairs, and each pair claims the
											// first two free slots (field 0 is 0) as types 1 and
											// 2. When the slots run out, the rest are skipped.
											// Rows are offset by 240 in x and 120 in y, since
											// (j*15)<<4 is 240j and (j*15)<<3 is 120j. For
											// example, i 0, j 1 puts type 1 at (-1200, 620) and
											// type 2 at (-240, 230).
											for (int j = 0; j < 6; ++j) {
												for (int i = 0; i < 28; ++i) {
													int slot = 0;

													while (slot < hud.flowerSlots.length) {
														if (hud.flowerSlots[slot][0] == 0) {
															hud.flowerSlots[slot][0] = 1;
															hud.flowerSlots[slot][1] = (short) (i * 60 - 1440 + (j * 15 << 4));
															hud.flowerSlots[slot][2] = (short) (740 - (i * 15) - (j * 15 << 3));
															hud.flowerSlots[slot][3] = (short) Random2.nextInt(3);
															break;
														}

														++slot;
													}

													slot = 0;

													while (slot < hud.flowerSlots.length) {
														if (hud.flowerSlots[slot][0] == 0) {
															hud.flowerSlots[slot][0] = 2;
															hud.flowerSlots[slot][1] = (short) (i * 60 - (j * 15 << 4));
															hud.flowerSlots[slot][2] = (short) (350 + (i * 15) - (j * 15 << 3));
															hud.flowerSlots[slot][3] = (short) Random2.nextInt(3);
															break;
														}

														++slot;
													}
												}
											}
										} else {
											player.setAction(3, true);
										}
										player.setFrame(0);
									}
									break;
								case 3:
									if (player.hasLasted(3000)) {
										player.resetToIdle();
									}
									break;
								case 4:
									// counterB cycles 0 to 15, so one row of 28 flower pairs is
									// spawned every 16 updates. It is the j 0 row of the burst
									// above, such as i 1 at (-1380, 725) and (60, 365).
									if (player.counterB == 15) {
										HudScreen hud = GameScreen.hud;

										for (int i = 0; i < 28; ++i) {
											int slot = 0;

											while (slot < hud.flowerSlots.length) {
												if (hud.flowerSlots[slot][0] == 0) {
													hud.flowerSlots[slot][0] = 1;
													hud.flowerSlots[slot][1] = (short) (i * 60 - 1440);
													hud.flowerSlots[slot][2] = (short) (740 - (i * 15));
													hud.flowerSlots[slot][3] = (short) Random2.nextInt(3);
													break;
												}

												++slot;
											}

											slot = 0;

											while (slot < hud.flowerSlots.length) {
												if (hud.flowerSlots[slot][0] == 0) {
													hud.flowerSlots[slot][0] = 2;
													hud.flowerSlots[slot][1] = (short) (i * 60);
													hud.flowerSlots[slot][2] = (short) (350 + (i * 15));
													hud.flowerSlots[slot][3] = (short) Random2.nextInt(3);
													break;
												}

												++slot;
											}
										}
									}

									// counterB is shared with the direction-hold counting in
									// handleInput.
									player.counterB = player.counterB + 1;
									if (player.counterB > 15) {
										player.counterB = 0;
									}

									if (player.hasLasted(3000)) {
										player.resetToIdle();
									}
									break;
								default:
									break;
							}
					}

					return true;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Uses items when useItems is set, then moves every attached actor to follow this one. The early
	 * returns in the actors[1] branch end the method, so nothing is synced after that branch.
	 */
	private void syncSprites(boolean useItems) {
		// Pound uses item 25 and shows the energy gained as a floating number, computed as after
		// minus before. For example, 40 rising to 65 shows 25, and a failed use shows nothing.
		if (useItems && GameScreen.checkPound(true)) {
			int before = GameState.getEnergy(0);
			if (GameState.useItem(0, 25)) {
				int gain = GameState.getEnergy(0) - before;
				this.floatTexts.addNumberEffect(this, gain);
			}
		}

		// Star uses item 24 in the same way for hp.
		if (useItems && GameScreen.checkStar(true)) {
			int before = GameState.getHp(0);
			if (GameState.useItem(0, 24)) {
				int gain = GameState.getHp(0) - before;
				this.floatTexts.addNumberEffect(this, gain);
			}
		}

		// Slot 3 follows only while it belongs to this actor id, hitbox[1] pixels below the
		// origin.
		if (Game.actors[3].flags[3]) {
			if (Game.actors[3].actorId == this.actorId) {
				Game.actors[3].posX = this.posX;
				Game.actors[3].posY = this.posY + (this.hitbox[1] << 8);
			}
		}

		// Slot 6 is enabled only for kind 0 with action at most 1 and element other than 4. It
		// copies facing, position, action, subAction and the matching step frame.
		Game.actors[6].flags[3] = this.kind == 0 && this.action <= 1 && GameState.element != 4;
		if (Game.actors[6].flags[3]) {
			Game.actors[6].flags[0] = this.flags[0];
			Game.actors[6].posX = this.posX;
			Game.actors[6].posY = this.posY;
			Game.actors[6].action = this.action;
			Game.actors[6].subAction = this.subAction;
			Game.actors[6].frame = Game.actors[6].anim.getStepFrame(Game.actors[6].action, Game.actors[6].subAction);
		}

		// Slot 5 mirrors kind 1, and slot 2 mirrors kind 1 only while boosted.
		Game.actors[5].flags[3] = this.kind == 1;
		if (Game.actors[5].flags[3]) {
			Game.actors[5].flags[0] = this.flags[0];
			Game.actors[5].posX = this.posX;
			Game.actors[5].posY = this.posY;
			Game.actors[5].action = this.action;
			Game.actors[5].subAction = this.subAction;
			Game.actors[5].frame = Game.actors[5].anim.getStepFrame(Game.actors[5].action, Game.actors[5].subAction);
		}

		Game.actors[2].flags[3] = this.kind == 1 && GameState.isBoosted();
		if (Game.actors[2].flags[3]) {
			Game.actors[2].flags[0] = this.flags[0];
			Game.actors[2].posX = this.posX;
			Game.actors[2].posY = this.posY;
			Game.actors[2].action = this.action;
			Game.actors[2].subAction = this.subAction;
			Game.actors[2].frame = Game.actors[2].anim.getStepFrame(Game.actors[2].action, Game.actors[2].subAction);
		}

		if (Game.actors[1].flags[3]) {
			if (this.kind != 0) {
				if (this.kind == 1 && this.action == 19) {
					// During kind 1 action 19, slot 1 rises above the actor by an amount chosen by
					// the first matching key, checked in the order 6, 5, 4, 3. The amounts are
					// 3072, 7168, 8192 and 8960 in fixed point, which is 12, 28, 32 and 35 pixels.
					if (this.checkKey(6)) {
						Game.actors[1].posX = this.posX;
						Game.actors[1].posY = this.posY - 3072;
						return;
					}

					if (this.checkKey(5)) {
						Game.actors[1].posX = this.posX;
						Game.actors[1].posY = this.posY - 7168;
						return;
					}

					if (this.checkKey(4)) {
						Game.actors[1].posX = this.posX;
						Game.actors[1].posY = this.posY - 8192;
						return;
					}

					if (this.checkKey(3)) {
						Game.actors[1].posX = this.posX;
						Game.actors[1].posY = this.posY - 8960;
						return;
					}
				}

				Game.actors[1].posX = this.posX;
				Game.actors[1].posY = this.posY;
				return;
			}

			// For kind 0, action 19 places slot 1 at 11264, 44 pixels, below the origin, and
			// action 20 at 6144, 24 pixels, below it.
			if (this.action == 19) {
				Game.actors[1].posX = this.posX;
				Game.actors[1].posY = this.posY + 11264;
			} else if (this.action == 20) {
				Game.actors[1].posX = this.posX;
				Game.actors[1].posY = this.posY + 6144;
			} else {
				Game.actors[1].posX = this.posX;
				Game.actors[1].posY = this.posY;
			}
		}

	}

	private boolean tryWallJump(int actionId) {
		// A wall jump needs a wall on the facing side, the bounds still inside the map's
		// width on that side, and a jump press.
		if ((this.canMove(-1, true) && (this.posX >> 8) + this.getBounds(false)[0] > 0 && this.flags[0]
				|| this.canMove(1, true) && (this.posX >> 8) + this.getBounds(false)[2] < TileMap.width() - 1 && !this.flags[0])
				&& GameScreen.checkUp(true)) {
			// Always sets action 25. Clearing standing stops tryAction and updateFacing from
			// rewriting velX during the jump.
			this.setAction(25, true);
			this.standing = false;
			return true;
		}
		return false;
	}

	private boolean tryGrabLedge(int actionId) {
		boolean moving = false;
		// Checked only when the block code on the faced side is 3: leftBlock when facing left,
		// rightBlock when facing right.
		if ((this.leftBlock == 3 || !this.flags[0]) && (this.rightBlock == 3 || this.flags[0])) {
			// col is the tile column just beyond the hitbox edge in the faced direction, reached
			// by adding tileWidth-1 pixels. tileX is the column one step back toward the player.
			int col = ((this.posX >> 8) + (this.flags[0] ? this.hitbox[0] - (TileMap.getTileWidth() - 1) : this.hitbox[2] + (TileMap.getTileWidth() - 1))) / TileMap.getTileWidth();
			int tileX = (col + (this.flags[0] ? 1 : -1));
			int bottom = ((this.posY >> 8) + this.hitbox[3]) / TileMap.getTileHeight();
			int top = ((this.posY >> 8) + this.hitbox[1]) / TileMap.getTileHeight();
			// The scan starts one body height above the head row. For example, top 4 and bottom 6
			// scan rows 2 to 6.
			int row = top - (bottom - top);

			// scan downwards for a solid tile in the front column and snap onto its top edge
			while (true) {
				if (row > bottom) {
					moving = false;
					break;
				}

				// A solid tile in the nearer column ends the scan without a grab.
				if (TileMap.getTile(tileX, row) == 3) {
					moving = false;
					break;
				}

				if (TileMap.getTile(col, row) == 3) {
					// Only a solid found between the head row and the row above the feet counts.
					// In the example, rows 4 and 5 grab, while a solid in rows 2, 3 or 6 cancels.
					if (row >= bottom || row < top) {
						moving = false;
						break;
					}

					if (this.flags[0]) {
						// Snaps flush against the tile's side, at x (col+1)*tileWidth facing left
						// or col*tileWidth-1 facing right, and one pixel above its top edge.
						this.posX = (col + 1) * TileMap.getTileWidth() << 8;
					} else {
						this.posX = col * TileMap.getTileWidth() - 1 << 8;
					}

					this.posY = row * TileMap.getTileHeight() - 1 << 8;
					GameScreen.hud.showKeyHints(-1, -1);
					moving = true;
					break;
				}

				++row;
			}
		} else {
			moving = false;
		}

		if (moving) {
			// A grab switches to action 19 of kind 0.
			this.setAnim(0, 19);
			this.standing = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears air control, rewinds to frame 0 and switches to kind 0 action 0.
	 */
	private void resetToIdle() {
		this.standing = false;
		this.setFrame(0);
		this.setAnim(0, 0);
	}

	private void updateSwipe() {
		boolean swiped = false;
		// Fires one dust effect on the first call after lastX is 0. After that it fires each time
		// x has moved at least 40 pixels from the anchor. For example, anchor 100 and x 140 fire,
		// and the next call sets a new anchor.
		if (this.lastX == 0) {
			this.lastX = this.posX >> 8;
			swiped = true;
		} else {
			this.lastX = this.posX >> 8;
			if (this.anchorX == 0) {
				this.anchorX = this.lastX;
			} else if (Math.abs(this.lastX - this.anchorX) >= 40) {
				swiped = true;
				this.anchorX = 0;
			}
		}

		if (swiped) {
			// The effect is offset 30 pixels to the side opposite the facing.
			this.spawnEffectEx(this.actorId, 7, 8, 3, false, this.flags[0] ? 30 : -30, 0);
		}

	}

	private void handleInput() {
		// Priority order: jump, fury move, the two mana moves, crouch, drop, turning or running,
		// attack, then dash.
		if (!this.tryAction(2)) {
			if (GameScreen.checkKey0(true) && GameState.isFuryFull(50)) {
				GameState.reduceFury(1);
				this.setAnim(3, 2);
			} else if (GameScreen.checkKey7(true) && GameState.canAffordMana(0, 1)) {
				GameState.spendEnergy(0, 1);
				if (!Game.actors[1].flags[3]) {
					this.setAnim(7, 0);
				} else {
					this.setAnim(7, 1);
				}

				this.setFrame(0);
			} else if (GameScreen.checkKey9(true) && GameState.canAffordMana(0, 0)) {
				GameState.spendEnergy(0, 0);
				this.setAnim(7, 2);
				this.setFrame(0);
			} else {
				if (GameScreen.checkDown(false)) {
					// Down must be held for three consecutive calls before crouching, since
					// counterA passes 0, then 1, then 2 before the test succeeds. Releasing down
					// resets it.
					if (this.counterA++ > 1) {
						this.setAction(20, true);
						this.counterA = 0;
						return;
					}
				} else if (this.counterA != 0) {
					this.counterA = 0;
				}

				// In zones 4, 7 and 8 a double-tapped down drops into falling action 4. The
				// landing checks then wait 3 updates, or 4 in zones 7 and 8.
				if ((this.zone == 4 || this.zone == 7 || this.zone == 8) && GameScreen.checkDown(true) && this.isDoubleTap()) {
					this.waitTimer = 3;
					if (this.zone == 7 || this.zone == 8) {
						this.waitTimer = 4;
					}

					this.setAction(4, true);
					this.standing = true;
				} else {
					if (GameScreen.checkLeft(false)) {
						// Holding a direction turns at once and starts the run (action 1) on the
						// third call. Releasing the faced direction resets counterB.
						if (this.counterB++ > 1) {
							this.setAction(1, true);
							this.counterB = 0;
							return;
						}

						this.setFacing(true);
					} else if (this.flags[0]) {
						this.counterB = 0;
					}

					if (GameScreen.checkRight(false)) {
						if (this.counterB++ > 1) {
							this.setAction(1, true);
							this.counterB = 0;
							return;
						}

						this.setFacing(false);
					} else if (!this.flags[0]) {
						this.counterB = 0;
					}

					if (GameScreen.checkFire(true)) {
						// Fire starts the combo at kind 1 action 0 and clears tapped so the first
						// step needs a new press. With slot 1 active a timed effect is also
						// spawned.
						this.setAnim(1, 0);
						if (Game.actors[1].flags[3]) {
							this.spawnTimedEffect(this.actorId, 2, 2, 0);
						}

						this.tapped = false;
					}

					this.tryDoubleTapMove();
				}
			}
		}
	}

	private boolean tryDoubleTapMove() {
		// isDoubleTap is evaluated only when a left or right press registers, so two presses
		// within 300 ms start the dash through setAnim(3, 0).
		if (GameScreen.checkLeft(true) && this.isDoubleTap()) {
			this.standing = false;
			this.setFacing(true);
			this.setAnim(3, 0);
			this.spawnEffect(this.actorId, 7, 8, 1);
			return true;
		} else if (GameScreen.checkRight(true) && this.isDoubleTap()) {
			this.standing = false;
			this.setFacing(false);
			this.setAnim(3, 0);
			this.spawnEffect(this.actorId, 7, 8, 1);
			return true;
		} else {
			return false;
		}
	}

	// true when the previous call happened at most 300 ms ago
	private boolean isDoubleTap() {
		// The timestamps are shared by every caller, so any two checked presses within 300 ms
		// count, whichever keys they were. The very first call compares against 0 and returns
		// false. For example, presses at 1000 and 1250 ms give 250, which is a double tap.
		this.lastTick = this.currentTick;
		this.currentTick = System.currentTimeMillis();
		return this.currentTick - this.lastTick <= 300L;
	}

	private boolean tryAction(int actionId) {
		// Up jumps with air control (standing true). key1 and key3 jump facing left or right with
		// air control off. For action 6 each of them also spawns the jump effect.
		if (GameScreen.checkUp(true)) {
			this.standing = true;
			this.setAction(actionId, true);
			if (actionId == 6) {
				this.spawnEffect(this.actorId, 7, 8, 0);
			}

			return true;
		} else if (GameScreen.checkKey1(true)) {
			this.standing = false;
			this.setFacing(true);
			this.setAction(actionId, true);
			if (actionId == 6) {
				this.spawnEffect(this.actorId, 7, 8, 0);
			}

			return true;
		} else if (GameScreen.checkKey3(true)) {
			this.standing = false;
			this.setFacing(false);
			this.setAction(actionId, true);
			if (actionId == 6) {
				this.spawnEffect(this.actorId, 7, 8, 0);
			}

			return true;
		} else {
			// With no press, air control drops horizontal speed to 0, and for action 6
			// updateFacing then handles attack and turning.
			if (this.standing) {
				this.velX = 0;
			}

			if (actionId == 6) {
				this.updateFacing();
			}

			return false;
		}
	}

	private void updateFacing() {
		// Fire starts the air attack at kind 1 action 9. Otherwise left or right only turns the
		// actor.
		if (GameScreen.checkFire(true)) {
			this.setAnim(1, 9);
			if (Game.actors[1].flags[3]) {
				this.spawnTimedEffect(this.actorId, 2, 2, 9);
			}
		} else if (GameScreen.checkLeft(false)) {
			this.setFacing(true);
		} else if (GameScreen.checkRight(false)) {
			this.setFacing(false);
		}

		// Under air control, speed is 1536 in fixed point (6 pixels per step) while the faced
		// direction is held, and 0 otherwise.
		if (this.standing) {
			if (this.flags[0]) {
				if (GameScreen.checkLeft(false)) {
					this.velX = -1536;
				} else {
					this.velX = 0;
				}
			} else if (GameScreen.checkRight(false)) {
				this.velX = 1536;
			} else {
				this.velX = 0;
			}
		}

	}
}
