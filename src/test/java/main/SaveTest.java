package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slot screen (state 18): saving from the character menu, loading and deleting from the title. */
public class SaveTest extends GameTestSupport {
	/** A fresh start: title, 开始游戏, the slot screen in load mode with the cursor on the slot. */
	void openSlotFromTitle(int slot) {
		startGame();
		press(SOFT_RIGHT);
		// SOFT_RIGHT answers the music prompt (state 8), then the title is state 5.
		runUntilState(5, 300);
		press(FIRE);
		assertEquals(18, Game.state);
		// The cursor starts on slot 0; each DOWN moves one slot.
		for (int i = 0; i < slot; i++) {
			press(DOWN);
		}
	}

	@Test
	public void key0InTheCharacterMenuSavesAndAFreshStartLoadsItBack() {
		newGame();
		closeDialogs();
		GameState.addGold(77);
		press(SOFT_LEFT);
		press('0');
		assertEquals(18, Game.state);
		press(DOWN);
		press(FIRE); // 保存游戏记录？
		press(FIRE); // 确定
		assertTrue(GameState.saveExists[1]);
		press(SOFT_RIGHT);
		assertEquals(17, Game.state);

		openSlotFromTitle(1);
		press(FIRE); // 读取 / 删除
		press(FIRE); // 读取此存档记录？
		press(FIRE); // 确定
		runUntilState(7, 300);
		assertEquals(101, Game.mapId);
		assertEquals(77, GameState.gold);
	}

	@Test
	public void deletingASlotEmptiesIt() {
		newGame();
		GameState.saveGame(2);
		openSlotFromTitle(2);
		assertTrue(GameState.saveExists[2]);
		press(FIRE);
		press(RIGHT); // 删除
		press(FIRE); // 删除此存档记录？
		press(FIRE); // 确定
		assertFalse(GameState.saveExists[2]);
		// Once a slot is deleted, its header can no longer be read.
		assertFalse(GameState.readSaveHeader(2));
		assertEquals(18, Game.state);
	}
}
