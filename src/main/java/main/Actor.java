package main;

import javax.microedition.lcdui.Graphics;

import unnamed.Painter;
import unnamed.TileMap;

/**
 * Every actor of a map: the player (PlayerActor), enemies, item drops, effects, overlays and
 * story triggers. Positions and speeds are 24.8 fixed point (256 = 1 px); the origin is at the
 * feet; one tick is one 80 ms frame.
 *
 * What this class reads from an /anim/N.anim file (SpriteFrames.load):
 * - frameBoxes[f*8 .. f*8+3]: body box of frame f {left, top, right, bottom} in px from the origin,
 *   facing right (mirrored when flags[0]); frameBoxes[f*8+4 .. f*8+7]: attack box, left == right
 *   when the frame does not hit.
 * - sequence a = action a; step s shows frame getStepFrame(a,s) for getStepTicks(a,s) ticks. After
 *   the last step isAnimDone() holds and the sequence loops (a frozen actor keeps its last step).
 * - motionData[a*4 .. a*4+3]: the motion setAction gives: velX, velY, accelX, accelY in 1/256 px
 *   per tick, X forward (negated facing left). KEEP keeps the current velocity. accelY is the
 *   gravity (512 for actors that fall, 0 for effects).
 * Parts are drawn 6 px below the origin (render), so a part h px tall standing on the feet has
 * dy = -h - 5.
 */
class Actor {
	/**
	 * Marks a motionData entry that keeps the current speed. It is the lowest short, so no real
	 * speed can equal it.
	 */
	static final int KEEP = -32768;
	/** Slots 0..21: the player, its overlays and the effect pool every map begins with. */
	static final int POOL_END = 22;
	/**
	 * Counts restarted actions across all actors. Each restart takes a new swingId, and hitSwing
	 * remembers the last one that landed, so one swing damages a target only once.
	 */
	private static int swings;

	int kind;
	SpriteFrames anim;
	int action;
	int subAction;
	/**
	 * -1 means no frame, and advance, tryStep and updateState do nothing until an action gives
	 * one.
	 */
	int frame = -1;
	/** Facing left, vertical flip, spare bit 2, active. */
	boolean[] flags = new boolean[4];
	int posX;
	int posY;
	/** Draw layer (record field 10). */
	int posZ;
	/** Record params 3 and 4; on enemies level and elite, on triggers flag index and value. */
	int param3;
	int param4;
	/** Record params 5 and 6; on enemies boss id and camp, on triggers the story id. */
	int[] params56 = new int[2];
	int velX;
	int velY;
	int accelX;
	int accelY;
	int velocity;
	/**
	 * 3 px per tick (768 / 256).
	 */
	int baseSpeed = 768;
	int actorId;
	/** Body box of the current frame, {left, top, right, bottom} px from the origin. */
	int[] hitbox = new int[4];
	private int[] attackBox = new int[4];
	int groundOffset;
	/** Last step reachedKey reported, -1 after a new action. */
	int syncedFrame = -1;
	FloatTextPool floatTexts;
	boolean standing;
	boolean tapped;
	boolean spawned;
	boolean blocked;
	int cooldown;
	int counterA;
	int counterB;
	/** Ticks platforms are not landed on (dropping through). */
	int waitTimer;
	/** Tile code under the feet: 1 airborne, 3 solid, 4/7/8 platform. */
	int zone = 1;
	int leftBlock;
	int rightBlock;

	int hp;
	/** Spare lives; none in this game, so an actor with no hp is out. */
	int lives;
	/** Held by the story: no own logic, the animation stops on its last step; ends with the story. */
	boolean frozen;
	/** Ticks spent in the current action (hasLasted). */
	int timer;
	int targetX;
	/** Story command row this actor completes (ops 6, 7, 8, 31), -1 for none. */
	int scriptCommand = -1;
	int waitTime;
	int waitAction;
	/** Takes part in contacts: hits, pick-ups, triggers. */
	boolean solid = true;
	/** An enemy that does not attack. */
	boolean calm;
	/** No own logic until the current animation ends. */
	boolean stunned;
	boolean dead;
	/** Green on the minimap: an allied creature (camp 2). */
	boolean ally;
	/** Red on the minimap: flag bits 0x20+0x80 or 0x40 of the record. */
	boolean hurt;
	/** Enemy level; on an item drop the item id (26 = crystals). */
	int value;
	boolean elite;
	int camp;
	boolean boss;
	int bossId;
	int amount;

	private int stepTime;
	private boolean animDone;
	private boolean stuck;
	private int swingId;
	private int hitSwing;
	private boolean expires;
	private int owner;

	/**
	 * Reads one 11-short record at offset: kind, action, flag bits, params 3 to 6, x and y in px,
	 * then the layer at 10. Field 9 is not read. Pixels become fixed point, so x 100 gives posX
	 * 25600.
	 */
	void loadState(short[] data, int offset, int id) {
		floatTexts = new FloatTextPool();
		actorId = id;
		kind = data[offset];
		anim = Game.animations[kind];
		int bits = data[offset + 2];
		for (int i = 0; i < 4; i++) {
			flags[i] = (bits >> i & 1) != 0;
		}
		// Needs both 0x20 and 0x80, or 0x40 alone.
		hurt = (bits & 0xA0) == 0xA0 || (bits & 0x40) != 0;
		velocity = flags[0] ? -baseSpeed : baseSpeed;
		param3 = data[offset + 3];
		param4 = data[offset + 4];
		params56[0] = data[offset + 5];
		params56[1] = data[offset + 6];
		posX = data[offset + 7] << 8;
		posY = data[offset + 8] << 8;
		posZ = data[offset + 10];
		if (isEnemy()) {
			value = param3;
			elite = param4 != 0;
			bossId = params56[0];
			boss = bossId > 0;
			camp = params56[1];
			ally = camp == 2;
			// A boss looks up its hp by boss id, any other enemy by its level.
			hp = GameState.getMonsterMaxHp(boss ? bossId : value, boss);
		}
		// Comes last, so the motion it sets is already turned by the facing read above.
		setAction(data[offset + 1], true);
	}

	void render(int cameraX, int cameraY) {
		if (SceneController.isVisible(this)) {
			anim.paintFrame((posX >> 8) - cameraX, (posY >> 8) - cameraY + 6, flags[0], flags[1], frame);
			floatTexts.drawEffects(this);
		}
	}

	boolean tryStep() {
		if (!flags[3] || frame == -1 || blocked) {
			return false;
		}
		if (cooldown > 0) {
			--cooldown;
		}
		// Moves by the velocity before adding acceleration, so a new acceleration shows from the
		// next tick.
		moveStep(false);
		velX += accelX;
		velY += accelY;
		return true;
	}

	/** Logic of the actors other than the player: enemies, drops, effects and triggers. */
	boolean updateState() {
		if (!flags[3] || frame == -1) {
			return false;
		}
		updateCollision();
		Actor p = Game.actors[0];
		// Pool slots never mark touched, so story checks see only map actors.
		if (actorId >= POOL_END && touches(p, false)) {
			CollisionChecker.touched[actorId] = true;
			// Fires once, because the trigger goes inactive as soon as the flag matches.
			if (kind == 59 && GameState.flags[param3] == param4) {
				GameScreen.story.requestStory(params56[0]);
				flags[3] = false;
			}
		}
		if (isEnemy()) {
			fight(p);
		} else if (value > 0) {
			if (isOnGround()) {
				velX = 0;
			}
			// timer > 4 keeps a fresh drop out of reach for its first five ticks.
			if (timer > 4 && touches(p, false)) {
				if (value == 26) {
					GameState.addGold(amount);
					// Crystals pass the amount negated, while other items pass their id.
					p.floatTexts.addCrystalEffect(p, -amount);
				} else {
					GameState.addOwned(value, amount);
					p.floatTexts.addCrystalEffect(p, value);
				}
				value = 0;
				flags[3] = false;
			}
		} else if (kind == 9) {
			// The boost drains one fury every two ticks and ends with it.
			if ((timer & 1) == 0) {
				GameState.reduceFury(1);
			}
			if (GameState.getFury() == 0) {
				flags[3] = false;
				GameState.setBoosted(false);
			}
		} else if (expires) {
			// Kind 29 rides on its owner every tick.
			if (kind == 29) {
				posX = Game.actors[owner].posX;
				posY = Game.actors[owner].posY;
			}
			if (isAnimDone()) {
				flags[3] = false;
				if (kind == 29) {
					if (action == 2) {
						GameState.setShielded(false);
					} else {
						GameState.setHasted(false);
					}
				}
			}
		}
		return true;
	}

	/** Enemy: takes the player's strikes, dies and drops, else walks up to the player and attacks. */
	private void fight(Actor p) {
		if (dead) {
			if (isAnimDone()) {
				flags[3] = false;
			}
			return;
		}
		// Allies are never struck, and one player swing hits this enemy at most once.
		if (camp != 2 && hitSwing != p.swingId && p.touches(this, true)) {
			hitSwing = p.swingId;
			int damage;
			boolean crit;
			if (p.kind == 7) {
				// For player kind 7, actions 0 and 1 use skill 1, and action 2 and up use skill 0.
				int skill = p.action >= 2 ? 0 : 1;
				damage = GameState.getSpellDamage(0, skill);
				// A result above the base sum counts as a critical.
				crit = damage > GameState.getSpellPower(0) + GameState.getSkillDamage(0, skill);
			} else {
				damage = GameState.getDamage(0);
				crit = damage > GameState.getAttack(0);
			}
			hp -= damage;
			floatTexts.addTextEffect(this, damage, crit);
			GameState.hitLanded = true;
			GameScreen.hud.registerHit();
			setFacing(p.posX < posX);
			if (hp <= 0) {
				hp = 0;
				dead = true;
				// Returns here so the stun cannot replace action 4. The dead branch deactivates
				// the actor once action 4 ends.
				setAction(4, true);
				GameState.onMonsterDefeated(this);
				return;
			}
			stunned = true;
			setAction(3, true);
		}
		if (stunned) {
			if (isAnimDone()) {
				stunned = false;
				setAction(0, true);
			}
			return;
		}
		if (action == 2) {
			// The player takes no hit during its 10-tick cooldown, or as kind 0 during actions 9
			// to 16. p.hitSwing keeps one enemy swing from landing twice.
			if (p.hitSwing != swingId && p.cooldown == 0 && (p.kind != 0 || p.action < 9 || p.action > 16) && touches(p, true)) {
				p.hitSwing = swingId;
				int damage = GameState.getMonsterAttack(this);
				GameState.damageHp(0, damage);
				GameState.damageTaken += damage;
				p.floatTexts.addTextEffect(p, damage, false);
				p.cooldown = 10;
				p.standing = false;
				p.setFacing(posX < p.posX);
				// Knockback is action 12 after an elite or boss hit, else 10.
				p.setAnim(0, elite || boss ? 12 : 10);
			}
			if (isAnimDone()) {
				// 12 ticks (960 ms) pass before this enemy can attack again.
				cooldown = 12;
				setAction(0, true);
			}
			return;
		}
		int dx = (p.posX - posX) >> 8;
		int dy = (p.posY - posY) >> 8;
		boolean left = dx < 0;
		dx = Math.abs(dx);
		// Beyond 160 px across or 48 px up or down, the enemy idles. Within 36 px it attacks, and
		// in between it walks toward the player.
		if (calm || camp == 2 || dx > 160 || Math.abs(dy) > 48) {
			if (action != 0) {
				setAction(0, true);
			}
		} else if (dx <= 36) {
			if (cooldown == 0) {
				setFacing(left);
				setAction(2, true);
			} else if (action != 0) {
				setAction(0, true);
			}
		} else if (action != 1 || flags[0] != left) {
			setFacing(left);
			setAction(1, true);
		}
	}

	/**
	 * Runs the story command this actor owns; true while it does, and then the actor's own logic
	 * waits. Sets the command's state to 99 when it is done.
	 */
	boolean followScript() {
		if (scriptCommand < 0) {
			return false;
		}
		if (Game.storyCommands == null || scriptCommand >= Game.storyCommands.length) {
			scriptCommand = -1;
			return false;
		}
		short[] cmd = Game.storyCommands[scriptCommand];
		boolean done = true;
		switch (cmd[0]) {
			case 6:
				done = isAnimDone();
				break;
			case 7:
				int dx = targetX - (posX >> 8);
				// Ends on arrival, once the target lies behind the facing (already passed), or at
				// a wall. Facing right at x 120 with targetX 100 gives dx = -20, which is done.
				done = dx == 0 || dx < 0 != flags[0] || stuck;
				if (done) {
					velX = 0;
					setAction(0, true);
				}
				break;
			case 8:
				// Slides through tiles toward row cmd[2], at most 4 px per tick. Speed and gravity
				// are cleared so tryStep adds nothing, and the final setAction restores them.
				int dy = (cmd[2] << 8) - posY;
				velX = 0;
				velY = dy > 1024 ? 1024 : dy < -1024 ? -1024 : dy;
				moveStep(true);
				velY = 0;
				accelY = 0;
				done = posY >> 8 == cmd[2];
				if (done) {
					setAction(action, true);
				}
				break;
			case 31:
				// Post-decrement, so waitTime 2 ends on the third call.
				done = waitTime-- <= 0;
				if (done) {
					setAction(waitAction, true);
				}
				break;
		}
		// Other ops leave done true and finish on their first call. 99 marks the row finished.
		if (done) {
			cmd[7] = 99;
			scriptCommand = -1;
		}
		return true;
	}

	/** One tick of the animation. */
	void advance() {
		if (!flags[3] || frame < 0) {
			return;
		}
		++timer;
		// animDone stays true until the next restart or setFrame.
		if (++stepTime >= anim.getStepTicks(action, subAction)) {
			stepTime = 0;
			if (subAction + 1 < anim.stepCounts[action]) {
				++subAction;
			} else {
				animDone = true;
				if (!frozen) {
					subAction = 0;
				}
			}
			frame = anim.getStepFrame(action, subAction);
			updateBoxes();
		}
	}

	void setAction(int a, boolean restart) {
		action = a;
		// Without a restart, the step index carries over into the new action.
		if (restart) {
			subAction = 0;
			stepTime = 0;
			timer = 0;
			animDone = false;
			syncedFrame = -1;
			swingId = ++swings;
		}
		frame = anim.getStepFrame(a, subAction);
		updateBoxes();
		// Motion applies only when the new action has a frame.
		if (frame >= 0) {
			short[] m = anim.motionData;
			int o = a << 2;
			if (m[o] != KEEP) {
				velX = flags[0] ? -m[o] : m[o];
			}
			if (m[o + 1] != KEEP) {
				velY = m[o + 1];
			}
			accelX = flags[0] ? -m[o + 2] : m[o + 2];
			accelY = m[o + 3];
		}
	}

	void setAnim(int kind, int a) {
		this.kind = kind;
		anim = Game.animations[kind];
		setAction(a, true);
	}

	void setFrame(int step) {
		subAction = step;
		stepTime = 0;
		animDone = false;
		frame = anim.getStepFrame(action, step);
		updateBoxes();
	}

	boolean isAnimDone() {
		return animDone;
	}

	boolean checkKey(int step) {
		return subAction == step;
	}

	/** True once per action, on the first tick its step reaches the given one. */
	boolean reachedKey(int step) {
		// syncedFrame makes a key step report once, even when the step was passed in between
		// checks.
		if (subAction >= step && syncedFrame < step) {
			syncedFrame = step;
			return true;
		}
		return false;
	}

	boolean hasLasted(int ms) {
		// 80 ms per tick, so hasLasted(1000) needs 13 ticks.
		return timer * 80 >= ms;
	}

	/** Turns the actor; its velocity, acceleration and boxes turn with it. */
	void setFacing(boolean left) {
		// Negates only on a change, so repeating the call leaves the motion as it is.
		if (flags[0] != left) {
			velX = -velX;
			accelX = -accelX;
		}
		flags[0] = left;
		velocity = left ? -baseSpeed : baseSpeed;
		updateBoxes();
	}

	int[] getBounds(boolean attack) {
		return attack ? attackBox : hitbox;
	}

	private void updateBoxes() {
		if (frame < 0) {
			return;
		}
		short[] d = anim.frameBoxes;
		for (int i = 0; i < 8; i += 4) {
			int[] b = i == 0 ? hitbox : attackBox;
			int o = (frame << 3) + i;
			// Facing left mirrors around the origin: {-10, -40, 6, 0} becomes {-6, -40, 10, 0}.
			b[0] = flags[0] ? -d[o + 2] : d[o];
			b[1] = d[o + 1];
			b[2] = flags[0] ? -d[o] : d[o + 2];
			b[3] = d[o + 3];
		}
	}

	/**
	 * Moves by the velocity against the tiles (free: straight through them): solid tiles (3) stop
	 * both ways, platforms (4, 7, 8) are landed on from above unless waitTimer drops through them.
	 */
	void moveStep(boolean free) {
		stuck = false;
		// Speed is capped at 16 px per tick. Upward speed is not capped.
		velX = velX > 4096 ? 4096 : velX < -4096 ? -4096 : velX;
		if (velY > 4096) {
			velY = 4096;
		}
		if (free) {
			posX += velX;
			posY += velY;
			return;
		}
		int tw = TileMap.getTileWidth();
		int th = TileMap.getTileHeight();
		// Steps of at most 8 px, so a tile at least that wide cannot be passed over.
		for (int rest = velX; rest != 0 && !stuck;) {
			int s = rest > 2048 ? 2048 : rest < -2048 ? -2048 : rest;
			int col = cell(((posX + s) >> 8) + hitbox[s > 0 ? 2 : 0], tw);
			if (side(col) == 3) {
				// Snaps flush, so the body's edge ends on the last free pixel before the solid
				// column.
				posX = (s > 0 ? col * tw - 1 - hitbox[2] : (col + 1) * tw - hitbox[0]) << 8;
				stuck = true;
			} else {
				posX += s;
				rest -= s;
			}
		}
		for (int rest = velY; rest != 0;) {
			int s = rest > 2048 ? 2048 : rest < -2048 ? -2048 : rest;
			int feet = posY >> 8;
			int next = (posY + s) >> 8;
			int row = cell(s > 0 ? next + 1 : next + hitbox[1], th);
			// Lands only on a row whose top is at or below the feet, so a body already inside a
			// platform keeps falling. The feet end on the pixel above the row.
			if (s > 0 && row * th >= feet + 1 && ground(row) != 1) {
				posY = row * th - 1 << 8;
				velY = 0;
				break;
			}
			// Rising, only solid tiles stop the head, and only in a row above the one it is in.
			// Platforms are passed from below.
			if (s < 0 && row < cell(feet + hitbox[1], th) && ground(row) == 3) {
				posY = (row + 1) * th - hitbox[1] << 8;
				velY = 0;
				break;
			}
			posY += s;
			rest -= s;
		}
		updateCollision();
	}

	/** Contacts at the current position: zone under the feet, solid tiles left and right. */
	void updateCollision() {
		int th = TileMap.getTileHeight();
		int tw = TileMap.getTileWidth();
		int row = cell((posY >> 8) + 1, th);
		// On ground only when the feet sit on the last pixel above a row: with 16 px tiles, feet
		// at 47 check row 3.
		zone = row * th == (posY >> 8) + 1 ? ground(row) : 1;
		leftBlock = side(cell((posX >> 8) + hitbox[0] - 1, tw));
		rightBlock = side(cell((posX >> 8) + hitbox[2] + 1, tw));
	}

	boolean isOnGround() {
		return zone != 1;
	}

	boolean isStuck() {
		return stuck;
	}

	/** A wall on that side, or no ground under the column beyond the body. */
	boolean atEdge(boolean left) {
		int t = tile(cell(left ? (posX >> 8) + hitbox[0] - 1 : (posX >> 8) + hitbox[2] + 1, TileMap.getTileWidth()),
				cell((posY >> 8) + 1, TileMap.getTileHeight()));
		// Reads the raw tile, so here a platform counts as ground even while waitTimer drops
		// through it.
		return (left ? leftBlock : rightBlock) == 3 || t != 3 && t != 4 && t != 7 && t != 8;
	}

	/** wall true: whether a solid tile touches the side dir (-1 left, 1 right); false: whether it is free. */
	boolean canMove(int dir, boolean wall) {
		return ((dir < 0 ? leftBlock : rightBlock) == 3) == wall;
	}

	/** Queued move key: -2 = down, held (false) or newly pressed (true); other keys are not queued. */
	boolean queueAction(int key, boolean pressed) {
		return key == -2 && GameScreen.checkDown(pressed);
	}

	/** Whether this actor's body (attack: its attack box) touches a live enemy. */
	boolean checkHit(boolean attack) {
		for (int i = GameScreen.story.firstBlockEnd; i < GameScreen.story.secondBlockEnd; i++) {
			if (Game.actors[i].isAlive() && touches(Game.actors[i], attack)) {
				return true;
			}
		}
		return false;
	}

	boolean isAlive() {
		return flags[3] && !dead && hp > 0;
	}

	/** The in-play HUD, drawn with the player: hp, mp and fury bars, and the combo counter. */
	void drawHud(boolean unused) {
		Graphics g = Game.graphics;
		int x0 = (240 - GameScreen.hpFrame.getWidth()) >> 1;
		Painter.drawImage(g, GameScreen.hpFrame, x0, 296);
		// Bars are 186 px at full, so 50 hp of 100 draws 93 px. Fury counts out of 50.
		Painter.fillRect(g, x0 + 13, 299, 186 * GameState.getHp(0) / GameState.getMaxHp(0), 5, 0xE02828);
		Painter.fillRect(g, x0 + 13, 308, 186 * GameState.getEnergy(0) / GameState.getMaxEnergy(0), 3, 0x3070F0);
		Painter.drawImageRegion(g, GameScreen.powerImage, x0 + 13, 312, GameScreen.powerImage.getWidth() * GameState.getFury() / 50,
				GameScreen.powerImage.getHeight(), 0, 0);
		int combo = GameScreen.hud.comboCount;
		// The combo shows from 2 hits, and the extra image from 10.
		if (combo > 1) {
			Painter.drawImage(g, GameScreen.hitFrameImage, 176, 70);
			Painter.drawNumber(g, GameScreen.hitNumImages[0], combo, 174, 70, GameScreen.hitNumImages[0].getWidth() / 10,
					GameScreen.hitNumImages[0].getHeight(), 1);
			if (combo >= 10) {
				Painter.drawImage(g, GameScreen.coolImage, 196, 92);
			}
		}
	}

	void spawnEffect(int owner, int first, int kind, int act) {
		spawnEffectEx(owner, first, kind, act, false, 0, 0);
	}

	/**
	 * Starts a pooled effect on a free preamble slot from first on, one of that kind if there is
	 * one, at the owner's position plus (dx, dy) px, facing as the owner (the other way when flip).
	 * It ends with its animation, or, as an item drop (value > 0), when the player picks it up.
	 * Returns the slot, or -1.
	 */
	int spawnEffectEx(int owner, int first, int kind, int act, boolean flip, int dx, int dy) {
		// The first pass takes a free slot of the same kind, the second any free slot. Slots from
		// POOL_END on are never used.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = first; i < POOL_END; i++) {
				Actor e = Game.actors[i];
				if (!e.flags[3] && (pass == 1 || e.kind == kind)) {
					e.attach(owner, kind, act, flip, dx, dy);
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Starts an effect on a fixed slot. Kind 29 is a buff while it plays: action 2 the shield,
	 * others haste; kind 9 is the boost, which lasts while fury drains.
	 */
	void spawnTimedEffect(int owner, int slot, int kind, int act) {
		// Takes the slot whether or not it is in use.
		Game.actors[slot].attach(owner, kind, act, false, 0, 0);
		if (kind == 29) {
			if (act == 2) {
				GameState.setShielded(true);
			} else {
				GameState.setHasted(true);
			}
		}
	}

	private void attach(int owner, int kind, int act, boolean flip, int dx, int dy) {
		Actor o = Game.actors[owner];
		this.owner = owner;
		// Facing is set before setAnim so the motion turns with it. Active is set last.
		flags[0] = o.flags[0] ^ flip;
		setAnim(kind, act);
		posX = o.posX + (dx << 8);
		posY = o.posY + (dy << 8);
		// Cleared so the effect is not taken for a drop. A drop sets value and amount after this.
		value = 0;
		amount = 0;
		expires = true;
		flags[3] = true;
	}

	private boolean isEnemy() {
		return actorId >= GameScreen.story.firstBlockEnd && actorId < GameScreen.story.secondBlockEnd;
	}

	/** This actor's body (attack: its attack box) overlaps o's body; both active and solid. */
	private boolean touches(Actor o, boolean attack) {
		int[] a = attack ? attackBox : hitbox;
		int ax = posX >> 8;
		int ay = posY >> 8;
		int ox = o.posX >> 8;
		int oy = o.posY >> 8;
		// a[0] < a[2] rules out an empty attack box. Edges are inclusive, so a one-pixel overlap
		// counts. Only o's body box is checked.
		return a[0] < a[2] && solid && o.solid && flags[3] && o.flags[3] && ax + a[0] <= ox + o.hitbox[2] && ox + o.hitbox[0] <= ax + a[2]
				&& ay + a[1] <= oy + o.hitbox[3] && oy + o.hitbox[1] <= ay + a[3];
	}

	/** 3 when a solid tile of column col meets the body's rows. */
	private int side(int col) {
		int th = TileMap.getTileHeight();
		// Covers the rows from the head to the feet.
		for (int r = cell((posY >> 8) + hitbox[1], th); r <= cell(posY >> 8, th); r++) {
			if (tile(col, r) == 3) {
				return 3;
			}
		}
		return 0;
	}

	/** What row offers under the body's columns: 3 solid, a platform code, or 1 for nothing. */
	private int ground(int row) {
		int tw = TileMap.getTileWidth();
		int code = 1;
		for (int c = cell((posX >> 8) + hitbox[0], tw); c <= cell((posX >> 8) + hitbox[2], tw); c++) {
			int t = tile(c, row);
			if (t == 3) {
				return 3;
			}
			// A solid tile anywhere under the body wins. Platforms are ignored while waitTimer
			// runs.
			if ((t == 4 || t == 7 || t == 8) && waitTimer == 0) {
				code = t;
			}
		}
		return code;
	}

	/** Tile code; below the map counts as solid. */
	private static int tile(int col, int row) {
		return row * TileMap.getTileHeight() >= TileMap.height() ? 3 : TileMap.getTile(col, row);
	}

	private static int cell(int px, int size) {
		// Floors negative pixels: with 16 px cells, -1 gives -1 and -17 gives -2.
		return px >= 0 ? px / size : (px + 1) / size - 1;
	}
}
