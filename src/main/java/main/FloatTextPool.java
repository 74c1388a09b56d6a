/*
 * Keeps a fixed pool of short-lived floating labels and draws a boss health bar. Labels are either
 * numbers drawn from digit images or text. The three add methods claim the slot at a round-robin
 * cursor and store a screen position fixed when the label is added. drawEffects, called once per
 * frame, draws each active slot, ages it, and frees it after its tenth draw. clearEffects
 * deactivates every slot.
 */
package main;

import unnamed.Display2;
import unnamed.Painter;

public final class FloatTextPool {
	/**
	 * Each of the 15 slots holds screen x, screen y, age in frames, value, kind (0 to 4) and an
	 * active flag (1 live, 0 free).
	 */
	int[][] effects = new int[15][6];
	/**
	 * Next slot to try; it wraps back to 0 at the start of the next add rather than right after
	 * the increment.
	 */
	int cursor = 0;

	final void drawEffects(Actor actor) {
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i][5] == 1) {
				// Rise in pixels by age: age/2 picks the entry, so ages 0-1 lift by 0 and ages 8-9
				// lift by 16.
				int[] offset = { 0, 8, 12, 14, 16 };
				int sequence = this.effects[i][2] / 2;
				// Kinds 0 to 3 each pick an image set and glyph size; subtracting the glyph height
				// puts its bottom edge at the stored y.
				if (this.effects[i][4] == 1) {
					Painter.drawNumber(Game.graphics,
							GameScreen.hitNumImages[2], this.effects[i][3], this.effects[i][0], this.effects[i][1] - 21 - offset[sequence], 22, 21, 2);
				} else if (this.effects[i][4] == 0) {
					Painter.drawNumber(Game.graphics,
							GameScreen.hitNumImages[1], this.effects[i][3], this.effects[i][0], this.effects[i][1] - 16 - offset[sequence], 18, 16, 2);
				} else if (this.effects[i][4] == 2) {
					Painter.drawNumber(Game.graphics,
							GameScreen.hitNumImages[3], this.effects[i][3], this.effects[i][0], this.effects[i][1] - 15 - offset[sequence], 13, 15, 2);
				} else if (this.effects[i][4] == 3) {
					Painter.drawNumber(Game.graphics,
							GameScreen.hitNumImages[4], this.effects[i][3], this.effects[i][0], this.effects[i][1] - 15 - offset[sequence], 13, 15, 2);
				} else if (this.effects[i][4] == 4) {
					// A non-negative value is looked up as a resource name; a negative one shows
					// its absolute amount, e.g. -5 shows 5 followed by a text suffix.
					if (this.effects[i][3] >= 0) {
						Display2.drawString(Game.graphics, "获得" + GameState.getResName(this.effects[i][3]), 16776960, this.effects[i][0], this.effects[i][1] - offset[sequence], 33);
					} else {
						Display2.drawString(Game.graphics, new StringBuffer(String.valueOf(Math.abs(this.effects[i][3]))).append("水晶").toString(), 16776960, this.effects[i][0], this.effects[i][1] - offset[sequence], 33);
					}

				}

				this.effects[i][2]++;
				// A slot is drawn for ages 0 to 9, ten frames in all, then freed with its age
				// reset.
				if (this.effects[i][2] >= 10) {
					this.effects[i][2] = 0;
					this.effects[i][5] = 0;
				}
			}
		}

		// The bar width scales hp to 186 pixels: hp 50 of max 100 gives 93. The frame is centred
		// in 240 pixels.
		if (actor.boss && actor.hp > 0) {
			int imgx = (240 - GameScreen.hpFrame.getWidth()) >> 1;
			Painter.drawImage(Game.graphics, GameScreen.hpFrame, imgx, 270);
			Painter.fillRect(Game.graphics, 13 + imgx, 273, actor.hp * 186 / GameState.getMonsterMaxHp(actor.bossId, actor.boss), 5, 16498198);
		}
	}

	final void addTextEffect(final Actor actor, int value, boolean critical) {
		if (this.cursor >= this.effects.length) {
			this.cursor = 0;
		}

		// posX and posY drop their low 8 bits to give whole pixels, and x is the midpoint of
		// bounds entries 0 and 2. The viewport is subtracted below, so the label keeps its screen
		// position if the view later scrolls.
		final int x = (actor.posX >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
		int y = (actor.posY >> 8) + actor.hitbox[1];

		// If the slot at the cursor is still live, the new effect is dropped and the cursor stays
		// put. More than 15 adds within ten frames therefore lose entries.
		if (this.effects[this.cursor][5] == 0) {
			this.effects[this.cursor][0] = x - Game.viewX;
			this.effects[this.cursor][1] = y - Game.viewY - 6;
			this.effects[this.cursor][2] = 0;
			this.effects[this.cursor][3] = value;
			this.effects[this.cursor][4] = critical ? 1 : 0;
			this.effects[this.cursor][5] = 1;
			this.cursor++;
		}
	}

	final void addNumberEffect(Actor actor, int value) {
		if (this.cursor >= this.effects.length) {
			this.cursor = 0;
		}

		final int x = (actor.posX >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
		int y = (actor.posY >> 8) + actor.hitbox[1];

		if (this.effects[this.cursor][5] == 0) {
			this.effects[this.cursor][0] = x - Game.viewX;
			this.effects[this.cursor][1] = y - Game.viewY - 6;
			this.effects[this.cursor][2] = 0;
			this.effects[this.cursor][3] = value;
			// Kind 2 draws from the third image set with 13x15 glyphs.
			this.effects[this.cursor][4] = 2;
			this.effects[this.cursor][5] = 1;
			this.cursor++;
		}
	}

	final void addCrystalEffect(Actor actor, int value) {
		if (this.cursor >= this.effects.length) {
			this.cursor = 0;
		}

		int x = (actor.posX >> 8) + (actor.getBounds(false)[0] + actor.getBounds(false)[2]) / 2;
		int y = (actor.posY >> 8) + actor.hitbox[1];

		if (this.effects[this.cursor][5] == 0) {
			this.effects[this.cursor][0] = x - Game.viewX;
			// Unlike the other two add methods, this one applies no 6-pixel lift.
			this.effects[this.cursor][1] = y - Game.viewY;
			this.effects[this.cursor][2] = 0;
			this.effects[this.cursor][3] = value;
			this.effects[this.cursor][4] = 4;
			this.effects[this.cursor][5] = 1;
			this.cursor++;
		}
	}

	/**
	 * Only the active flags are cleared; the next add overwrites all fields of a slot.
	 */
	final void clearEffects() {
		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i][5] = 0;
			this.cursor = 0;
		}
	}
}
