/*
 * Plays a new game on map 101 through key presses and stepped frames, then checks the outcome. It
 * covers walking, dashing, jumping, combat, floating numbers, skills, potions, defeat, menus,
 * skill training, wall and platform collisions, animation timing, idling and item pickup. Each
 * test begins with play(), which starts a new game and closes the opening dialogs. The tests then
 * read the static Game, GameState and GameScreen fields directly. Actor positions are fixed point
 * with eight fraction bits, so a shift right by 8 gives pixels.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play on map 101 (player at x 64 on the floor, feet y 287; one enemy at x 320), from a new game. */
public class PlayTest extends GameTestSupport {
	/**
	 * Feet height in pixels of a player standing on map 101's floor. It is compared with posY >>
	 * 8.
	 */
	static final int FLOOR = 287;

	Actor player() {
		// Slot 0 of the actor table is the player in every test here.
		return Game.actors[0];
	}

	Actor enemy() {
		// The enemy is looked up at the index where the story's first block ends.
		return Game.actors[GameScreen.story.firstBlockEnd];
	}

	void play() {
		newGame();
		closeDialogs();
	}

	/** Walks right until the enemy is within reach (its walk meets the player's). */
	void walkToEnemy() {
		cMIDlet.canvas.keyPressed(RIGHT);
		// Stops once the gap is 30 pixels (30 << 8 = 7680 in fixed point) or less. It also stops
		// after 60 frames, so a blocked walk cannot hang the test.
		for (int i = 0; i < 60 && enemy().posX - player().posX > (30 << 8); i++) {
			frames(1);
		}
		// The extra frame lets the key release take effect before the caller acts.
		cMIDlet.canvas.keyReleased(RIGHT);
		frames(1);
	}

	/** Jumps (up) and runs 30 frames; returns the highest feet position reached (fixed point). */
	int jump() {
		cMIDlet.canvas.keyPressed(UP);
		cMIDlet.canvas.keyReleased(UP);
		// A smaller posY is higher on screen, so Math.min keeps the peak of the jump.
		int top = player().posY;
		for (int i = 0; i < 30; i++) {
			frames(1);
			top = Math.min(top, player().posY);
		}
		return top;
	}

	/** Runs frames until the player's hp falls; fails after max frames. */
	void waitForHit(int max) {
		int hp = GameState.getHp(0);
		// Loops while hp has not dropped below its starting value, for at most max frames.
		for (int i = 0; i < max && GameState.getHp(0) >= hp; i++) {
			frames(1);
		}
		assertTrue("the enemy hits", GameState.getHp(0) < hp);
	}

	@Test
	public void walkKeysMoveThePlayerThatWayAndADoubleTapDashes() {
		play();
		int x = player().posX;
		// Holding key 4 for eight frames walks left. Two quick taps of 6 are then expected to set
		// kind 3, the dash, with flags[0] cleared.
		hold('4', 8);
		assertTrue(player().posX < x);
		assertTrue(player().flags[0]);
		frames(10);
		press('6');
		press('6');
		assertEquals(3, player().kind);
		assertFalse(player().flags[0]);
	}

	@Test
	public void upJumpsOffTheFloorAndLandsBackOnIt() {
		play();
		// Shift binds looser than minus, so this is (287 - 40) << 8 = 63232. The peak must be more
		// than 40 pixels above the floor.
		assertTrue(jump() < FLOOR - 40 << 8);
		assertEquals(FLOOR, player().posY >> 8);
		assertEquals(0, player().action);
		assertTrue(player().isOnGround());
	}

	@Test
	public void attacksLowerTheEnemyHpUntilItDiesAndEveryEnemyIsBeaten() {
		play();
		walkToEnemy();
		int hp = enemy().hp;
		// Presses fire up to ten times, until the first hit lands.
		for (int i = 0; i < 10 && enemy().hp == hp; i++) {
			press(FIRE);
		}
		assertTrue(enemy().hp < hp && enemy().hp > 0);
		// checkAll is expected false while the enemy lives and true once it is dead.
		assertFalse(CollisionChecker.checkAll());
		for (int i = 0; i < 60 && !enemy().dead; i++) {
			press(FIRE);
		}
		assertTrue(enemy().dead);
		assertEquals(0, enemy().hp);
		assertTrue(GameState.getExp(0) > 0);
		assertTrue(CollisionChecker.checkAll());
	}

	@Test
	public void floatingNumbersLiveTenFramesAndFreeTheirSlotsAfterThePoolWraps() {
		play();
		FloatTextPool pool = player().floatTexts;
		for (int i = 0; i < 16; i++) {
			pool.addNumberEffect(player(), 5); // the 16th wraps onto slot 0, still rising, and is dropped
		}
		frames(10);
		assertEquals("all 15 have risen and gone", 0, pool.effects[14][5]);
		pool.addNumberEffect(player(), 5);
		// After the wrap, the next number takes slot 0 and the cursor moves on to 1.
		assertEquals(1, pool.cursor);
	}

	@Test
	public void theEnemyFightsBackAndThePlayerHpFalls() {
		play();
		walkToEnemy();
		waitForHit(40);
		// Action 10 is the state the player is expected to be in right after taking the hit.
		assertEquals(10, player().action);
	}

	@Test
	public void key7CastsASkillThatSpendsMp() {
		play();
		int mp = GameState.getEnergy(0);
		press('7');
		assertEquals(7, player().kind);
		assertTrue(GameState.getEnergy(0) < mp);
	}

	@Test
	public void starDrinksAnOwnedHpPotion() {
		play();
		GameState.addOwned(24, 1);
		closeDialogs(); // the first potion owned brings a tip
		GameState.damageHp(0, 200);
		int hp = GameState.getHp(0);
		press('*');
		assertTrue(GameState.getHp(0) > hp);
		assertEquals(0, GameState.getOwned(24));
	}

	@Test
	public void theFirstDefeatRefillsHpOnceTheNextOpensGameOverWhoseExitLeadsToTheTitle() {
		play();
		walkToEnemy();
		// Leaves one hp, so the enemy's next hit is a defeat.
		GameState.damageHp(0, GameState.getHp(0) - 1);
		waitForHit(40);
		for (int i = 0; i < 100 && !GameScreen.hud.messageQueued; i++) {
			frames(1);
		}
		assertEquals(GameState.getMaxHp(0), GameState.getHp(0));
		closeDialogs();
		GameState.damageHp(0, GameState.getHp(0) - 1);
		waitForHit(60);
		// Game over is state 9 with gameOver set, and its left soft key leads to state 5.
		runUntilState(9, 100);
		assertTrue(GameScreen.gameOver);
		press(SOFT_LEFT);
		assertEquals(5, Game.state);
	}

	@Test
	public void theSoftKeysOpenTheCharacterMenuWithItsPagesAndTheSystemMenu() {
		play();
		press(SOFT_LEFT);
		assertEquals(17, Game.state);
		// Each pass opens one page from the character menu (state 17) with fire. The right soft
		// key then returns to page 0, and down moves to the next entry, so pages 1 to 5 are all
		// visited.
		for (int page = 1; page <= 5; page++) {
			assertEquals(0, Game.hudPage);
			press(FIRE);
			assertEquals(page, Game.hudPage);
			press(SOFT_RIGHT);
			press(DOWN);
		}
		// From the character menu the right soft key returns to play (7). Pressing it again opens
		// the system menu (9) without game over, and a third press closes it.
		press(SOFT_RIGHT);
		assertEquals(7, Game.state);
		press(SOFT_RIGHT);
		assertEquals(9, Game.state);
		assertFalse(GameScreen.gameOver);
		press(SOFT_RIGHT);
		assertEquals(7, Game.state);
	}

	@Test
	public void spiritTrainsTheChosenSkillUpToLevel10WhereItsProgressStaysFull() {
		play();
		// Gives 700 spirit one call at a time, which is enough for the training below.
		for (int i = 0; i < 700; i++) {
			GameState.addSpirit(1);
		}
		press(SOFT_LEFT);
		// Three presses of down from the first entry reach page 4, the skill training page.
		for (int page = 1; page < 4; page++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals(4, Game.hudPage);
		hold(FIRE, 700); // one spirit a frame; 15 + 30 + ... + 135 = 675 reach level 10
		assertEquals(10, GameState.getSkillLevel(0, 0));
		assertEquals(150, GameState.getSkillProgress(0, 0));
		assertEquals(150, GameState.getSkillMaxProgress(0, 0));
		press(SOFT_RIGHT);
	}

	@Test
	public void aWallStopsThePlayerAtItsFaceAndAPlatformStopsAJumpFromBelow() {
		play();
		hold(LEFT, 30);
		int x = player().posX;
		// After walking into the left wall, x in pixels plus hitbox[0] equals one tile width. The
		// player stops flush with the face of tile column 0, and further walking leaves x
		// unchanged.
		assertEquals(unnamed.TileMap.getTileWidth(), (x >> 8) + player().hitbox[0]);
		hold(LEFT, 5);
		assertEquals(x, player().posX);
		player().posX = 168 << 8; // under the platform of row 14 (x 128..207, bottom y 240)
		frames(2);
		// The peak plus hitbox[1] is 240, the platform's underside, so the jump is cut short there
		// and the player falls back to the floor.
		assertEquals(240, (jump() >> 8) + player().hitbox[1]);
		assertEquals(FLOOR, player().posY >> 8);
	}

	@Test
	public void aFallingPlayerLandsOnTheFirstSolidTopBelowAndStands() {
		play();
		player().posY = 150 << 8;
		frames(30);
		assertEquals(FLOOR, player().posY >> 8);
		assertTrue(player().isOnGround());
		assertEquals(0, player().action);
		player().posX = 168 << 8;
		player().posY = 150 << 8;
		frames(30);
		// Dropped above the row-14 platform, the player stands on its top at feet y 223 instead of
		// the floor.
		assertEquals(223, player().posY >> 8);
		assertEquals(0, player().action);
	}

	@Test
	public void eachAnimationStepLastsItsTicksThenTheAnimationIsDoneAndLoops() {
		play();
		Actor e = enemy();
		SpriteFrames anim = e.anim;
		e.setAction(2, true);
		// Each step must keep the same subAction and frame for exactly its tick count before
		// advancing.
		int steps = anim.stepCounts[2];
		for (int s = 0; s < steps; s++) {
			for (int t = 0; t < anim.getStepTicks(2, s); t++) {
				assertEquals(s, e.subAction);
				assertEquals(anim.getStepFrame(2, s), e.frame);
				assertFalse(e.isAnimDone());
				e.advance();
			}
		}
		// After the last step the animation reports done and subAction wraps to 0. Setting the
		// action again clears done.
		assertTrue(e.isAnimDone());
		assertEquals(0, e.subAction);
		e.setAction(2, true);
		assertFalse(e.isAnimDone());
		// A frozen actor holds on its last step instead of looping.
		e.frozen = true;
		for (int i = 0; i < 20; i++) {
			e.advance();
		}
		assertEquals(steps - 1, e.subAction);
	}

	@Test
	public void anIdlePlayerGetsBoredOnceTheActionTimerPassesFiveSeconds() {
		play();
		player().setAction(0, true);
		// 62 frames at 80 ms is 4960 ms, just under 5000. The 63rd frame crosses five seconds and
		// turns action 0 into 26.
		frames(62);
		assertEquals(0, player().action);
		assertTrue(player().hasLasted(62 * 80)); // one tick is 80 ms
		assertFalse(player().hasLasted(5000));
		frames(1);
		assertEquals(26, player().action);
	}

	@Test
	public void aDropFallsToTheFloorAndThePlayerPicksItUp() {
		play();
		int slot = player().spawnEffectEx(0, 7, 28, 0, false, 40, -30);
		Actor drop = Game.actors[slot];
		// Value 26 with amount 5 makes this drop pay 5 gold. flags[3] is expected set while it
		// lies on the floor and cleared once it is picked up.
		drop.value = 26;
		drop.amount = 5;
		frames(20);
		assertEquals(FLOOR, drop.posY >> 8);
		assertTrue(drop.flags[3]);
		hold(RIGHT, 10);
		assertFalse(drop.flags[3]);
		assertEquals(5, GameState.gold);
	}
}
