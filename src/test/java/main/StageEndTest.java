package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of a stage: results (state 50), reward reel (51) and world map (19). */
public class StageEndTest extends GameTestSupport {
	/** Walks to the nearest enemy and attacks until none is left; confirms dialogs and messages on the way. */
	void beatTheEnemies() {
		// The loop ends once play (state 7) gives way to the results. It is capped at 3000 steps.
		for (int f = 0; f < 3000 && Game.state == 7; f++) {
			if (Game.dialogOpen || GameScreen.hud.messageQueued) {
				press(FIRE);
				continue;
			}
			Actor player = Game.actors[0], target = null;
			// The enemies are the actors from firstBlockEnd up to secondBlockEnd.
			for (int i = GameScreen.story.firstBlockEnd; i < GameScreen.story.secondBlockEnd; i++) {
				Actor a = Game.actors[i];
				// Pick the nearest living enemy by horizontal distance.
				if (!a.dead && (target == null || Math.abs(a.posX - player.posX) < Math.abs(target.posX - player.posX))) {
					target = a;
				}
			}
			if (target == null) {
				frames(1);
			} else if (Math.abs(target.posX - player.posX) > 30 << 8) {
				hold(target.posX > player.posX ? RIGHT : LEFT, 2);
			} else {
				press(FIRE);
			}
		}
	}

	/** A new game, map 201 as the story gate loads it, the paid activation, then its enemies beaten. */
	void endMap201() {
		newGame();
		closeDialogs();
		StoryScript.openGate(201, 1);
		// Paid, so dialog 53 after the shop lets play go on instead of sending the player to the
		// title.
		PropShop.paid = true;
		for (int i = 0; i < 300 && Game.state != 14; i++) {
			if (Game.dialogOpen) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		press(SOFT_RIGHT); // leave the shop
		beatTheEnemies();
		runUntilState(50, 100);
	}

	/** Confirms the results, spins the reel and stops it; returns once the reel has paid. */
	void spinTheReel() {
		press(FIRE);
		press(FIRE); // 开始
		frames(10);
		press(FIRE); // 停止
		for (int i = 0; i < 1000 && !Game.dialogOpen; i++) {
			frames(1); // it slows down to a row in 22 frames and stops on one row in three
		}
		assertTrue("the reel stopped", Game.dialogOpen);
	}

	@Test
	public void clearingMap201ShowsItsResultsAndConfirmRecordsTheRank() {
		endMap201();
		assertTrue("play time", GameState.playTime > 0);
		assertTrue("best combo", GameState.bestCombo > 0);
		assertTrue("damage taken", GameState.damageTaken >= 0);
		int rank = GameState.getOverallRank();
		press(FIRE);
		assertEquals(51, Game.state);
		assertEquals(1, GameState.region);
		// Confirming stores the rank in records[1][0] and sets progress[1] to 1.
		assertEquals(rank, GameState.records[1][0]);
		assertEquals(1, GameState.progress[1]);
	}

	@Test
	public void theReelStopsAndPaysWhatIsUnderThePointerThenOpensTheWorldMap() {
		endMap201();
		int gold = GameState.gold, gems = GameState.getOwned(0);
		spinTheReel();
		String text = GameScreen.noticeText;
		assertTrue(text, text.startsWith("恭喜获得："));
		if (text.endsWith("水晶")) {
			// The text is 恭喜获得： (5 chars), the amount, then 水晶 (2 chars); the substring keeps only
			// the amount.
			assertEquals(text, gold + Integer.parseInt(text.substring(5, text.length() - 2)), GameState.gold);
		} else {
			assertEquals(text, gems + 1, GameState.getOwned(0)); // area 1's reel holds crystals and item 0
		}
		for (int i = 0; i < 5 && Game.dialogOpen; i++) {
			press(FIRE);
		}
		frames(2);
		assertEquals(19, Game.state);
	}

	@Test
	public void enteringTheClearedAreaAgainOffersTheDifficulty() {
		endMap201();
		spinTheReel();
		for (int i = 0; i < 10 && (Game.state != 19 || GameScreen.hud.messageQueued); i++) {
			press(FIRE); // the prize, then the hint about difficulties
		}
		assertEquals(1, GameState.region); // the cursor on the area just cleared
		frames(10); // area 1, opened by map 201's story, stops blinking
		press(FIRE);
		press(RIGHT);
		press(FIRE); // 普通
		assertEquals(2, Game.state);
		assertEquals(1, GameState.difficulty);
		assertEquals(201, Game.mapId);
		runUntilState(7, 200);
	}

	@Test
	public void anAreaZeroEndOpensTheWorldMapWhereOnlyAnOpenAreaCanBeEntered() {
		newGame();
		closeDialogs();
		GameState.regionStates[1] = 9; // newly opened, as story op 38 leaves it
		StoryScript.openGate(0, 0); // map 101 ends: area 0 has no reel
		assertEquals(19, Game.state);
		press(RIGHT);
		press(FIRE); // area 1 still blinks
		press(RIGHT);
		press(FIRE); // area 2 is hidden
		assertEquals(19, Game.state);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		// From area 2, three LEFT presses pass 1 and 0, then wrap to 6.
		assertEquals(6, GameState.region); // the cursor wraps
		press(RIGHT);
		press(RIGHT);
		press(FIRE); // area 1, open now, never cleared: no difficulty choice
		assertEquals(2, Game.state);
		assertEquals(201, Game.mapId);
		assertEquals(0, GameState.difficulty);
	}

	@Test
	public void eachDifficultyClearedInTurnWidensTheChoiceAndRightSoftCancelsIt() {
		newGame();
		closeDialogs();
		StoryScript.openGate(0, 0);
		GameState.recordProgress(2); // area 0 cleared at easy, twice
		GameState.recordProgress(0);
		// After both calls, progress[0] is 1, so the choice offers 简单 and 普通 only.
		assertEquals(1, GameState.progress[0]);
		assertEquals(0, GameState.records[0][0]);
		closeDialogs(); // the hint about difficulties
		press(FIRE);
		press(RIGHT);
		press(RIGHT); // only 简单 and 普通
		press(SOFT_RIGHT);
		press(FIRE); // cancelled: confirm opens the choice again
		assertEquals(19, Game.state);
		press(FIRE); // 普通
		assertEquals(1, GameState.difficulty);
		runUntilState(7, 200);
		closeDialogs(); // map 101's arrival
		GameState.recordProgress(1);
		assertEquals(2, GameState.progress[0]);
		StoryScript.openGate(0, 0);
		press(FIRE);
		press(RIGHT);
		press(RIGHT);
		press(FIRE); // 疯狂
		assertEquals(2, GameState.difficulty);
		assertEquals(2, Game.state);
	}
}
