package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The system menu, the game mall (PropShop's unpaid stand-in), the dialog-53 gate and the crystal shop. */
public class ShopTest extends GameTestSupport {
	@Before
	public void unpaidAndNeverActivated() {
		// Each test starts unpaid with no kept purchase. The record store outlives a cMIDlet, and
		// the restart test reads it back.
		PropShop.paid = false;
		try {
			// There is nothing to delete when no purchase has been kept, and that exception is
			// ignored.
			RecordStore.deleteRecordStore("PropShop");
		} catch (Exception e) {
			// no purchase kept yet
		}
	}

	/** A new game, then map 201 loaded as the story gate loads it: its arrival story opens the crystal shop. */
	void toCrystalShop() {
		newGame();
		closeDialogs();
		StoryScript.openGate(201, 1);
		// Open dialogs are confirmed and frames run between them. After 300 steps the assertion
		// fails instead of hanging.
		for (int i = 0; i < 300 && Game.state != 14; i++) {
			if (Game.dialogOpen) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
		assertEquals(14, Game.state);
	}

	/** Leaves the shop with the right soft key and reads dialog 53, which follows it, to its end. */
	void toDialog53End() {
		toCrystalShop();
		press(SOFT_RIGHT);
		// Give dialog 53 up to 20 frames to open after the shop closes.
		for (int i = 0; i < 20 && !Game.dialogOpen; i++) {
			frames(1);
		}
		for (int i = 0; i < 40 && Game.dialogOpen; i++) {
			press(FIRE);
		}
	}

	/** Confirms the shop's answer box (typed out first). */
	void closeAnswer() {
		for (int i = 0; i < 10 && Game.dialogOpen; i++) {
			press(FIRE);
		}
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void theSystemMenuOpensInPlayContinuesTogglesSettingsAndReturnsToTheTitle() {
		newGame();
		closeDialogs();
		press(SOFT_RIGHT);
		assertEquals(9, Game.state);
		press(DOWN);
		press(FIRE); // 继续游戏
		assertEquals(7, Game.state);
		press(SOFT_RIGHT);
		press(DOWN);
		press(DOWN);
		press(FIRE); // 游戏设置
		boolean minimap = GameScreen.hud.minimapEnabled, sound = Game.soundOn;
		press(FIRE); // 地图
		press(DOWN);
		press(FIRE); // 声音
		assertEquals(!minimap, GameScreen.hud.minimapEnabled);
		assertEquals(!sound, Game.soundOn);
		press(SOFT_RIGHT); // back to the list, on its first item
		press(UP);
		press(FIRE); // 返回主菜单
		press(SOFT_RIGHT); // 否
		assertEquals(9, Game.state);
		press(FIRE);
		press(SOFT_LEFT); // 是
		assertEquals(5, Game.state);
	}

	@Test
	public void eachMallPageShowsAndAnswersUnpaidBackToTheMallMenu() {
		newGame();
		closeDialogs();
		int gold = GameState.gold;
		press(SOFT_RIGHT);
		press(FIRE); // 游戏商城
		for (int item = 0; item < 4; item++) {
			assertEquals(20, Game.state);
			for (int i = 0; i < item; i++) {
				press(DOWN);
			}
			// The pixel at (2, 150) tells the page apart from the menu behind it.
			int menu = pixel(2, 150);
			press(FIRE);
			assertNotEquals("page over the menu", menu, pixel(2, 150));
			press(SOFT_LEFT); // buy: the stand-in answers unpaid
			assertEquals(20, Game.state);
			press(SOFT_RIGHT); // the page is closed: the mall menu takes the key
			assertEquals(9, Game.state);
			press(FIRE);
		}
		assertEquals(gold, GameState.gold);
		assertFalse(GameState.activated);
		for (int id : new int[] {4, 9, 14, 21, 22, 23}) {
			assertEquals(0, GameState.getOwned(id));
		}
	}

	@Test
	public void dialog53WithoutActivationSendsAnUnpaidPlayerToTheTitle() {
		toDialog53End();
		assertEquals(7, Game.state);
		press(SOFT_LEFT); // buy the activation: unpaid
		assertEquals(5, Game.state);
		assertFalse(GameState.activated);
	}

	@Test
	public void aPaidActivationGetsPastDialog53AndIsKeptAcrossARestart() {
		toDialog53End();
		// Paid only for this one key press. Any later gate would answer unpaid unless the purchase
		// was kept.
		PropShop.paid = true;
		press(SOFT_LEFT);
		PropShop.paid = false;
		press(FIRE); // the mall tip
		frames(5);
		assertEquals(7, Game.state);
		assertTrue(GameState.activated);
		// Clearing the flag in memory means only the kept record can set it again.
		GameState.activated = false;
		toDialog53End(); // a new cMIDlet reads the purchase back
		press(FIRE); // only the tip: no gate that would answer unpaid
		frames(5);
		assertEquals(7, Game.state);
		assertTrue(GameState.activated);
	}

	@Test
	public void craftingTurnsMaterialsAndCrystalsIntoAGem() {
		toCrystalShop();
		GameState.addOwned(0, 2); // recipe 0: two of item 0 and 50 crystals make item 1
		GameState.addGold(50);
		press(FIRE); // 元素合成
		press(FIRE); // the recipe's materials
		frames(30);
		press(FIRE);
		press(FIRE); // 是否合成装备？ 是
		assertEquals("合成成功。", GameScreen.noticeText);
		assertEquals(1, GameState.getOwned(1));
		assertEquals(0, GameState.getOwned(0));
		// The 50 crystals are spent; gold holds the crystals.
		assertEquals(0, GameState.gold);
	}

	@Test
	public void buyingRefusesTooFewCrystalsAndSpendsExactlyTheTotal() {
		toCrystalShop();
		press(DOWN);
		press(FIRE); // 炼化物品: item 0 first, 500 crystals
		press(FIRE);
		// RIGHT raises the count to 2: 1000 crystals when none are owned.
		press(RIGHT); // 2
		press(FIRE);
		press(FIRE); // 是否购买？ 是
		assertEquals("购买失败，水晶不足。", GameScreen.noticeText);
		assertEquals(0, GameState.getOwned(0));
		closeAnswer();
		GameState.addGold(1000);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertEquals(2, GameState.getOwned(0));
		// Exactly the 1000 crystals of two items are spent.
		assertEquals(0, GameState.gold);
	}

	@Test
	public void sellingPaysAThirdOfThePriceForAtMostWhatIsOwned() {
		toCrystalShop();
		GameState.addOwned(24, 3); // HP potions, 100 crystals each
		press(DOWN);
		press(DOWN);
		press(FIRE); // 还原水晶
		press(FIRE);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT); // stays at 3
		press(FIRE);
		press(FIRE); // 是否卖出？ 是
		// 100 / 3 rounds down to 33 per potion; three potions give 99, not 100.
		assertEquals("出售成功，获得99水晶。", GameScreen.noticeText);
		assertEquals(99, GameState.gold);
		assertEquals(0, GameState.getOwned(24));
	}

	@Test
	public void leavingTheShopReturnsToPlay() {
		toCrystalShop();
		press(UP);
		press(FIRE); // 退出商店
		assertEquals(7, Game.state);
	}

	@Test
	public void theBuyListOffersTheFirstGemOfEachFamilyAndBothPotionsAtTheirPrices() {
		toCrystalShop();
		// Three gems at 500 and two potions at 100 make 1700 crystals.
		GameState.addGold(3 * 500 + 2 * 100);
		press(DOWN);
		press(FIRE); // 炼化物品
		for (int i = 0; i < 5; i++) {
			press(FIRE);
			press(FIRE);
			press(FIRE); // one, 是
			closeAnswer();
			press(DOWN);
		}
		assertEquals(0, GameState.gold);
		for (int id : new int[] {0, 5, 10, 24, 25}) {
			assertEquals(1, GameState.getOwned(id));
		}
	}

	@Test
	public void craftingNeedsEveryMaterialAndTheCrystalsAndTakesNothingOtherwise() {
		newGame();
		GameState.addOwned(0, 2);
		GameState.addGold(49);
		// 49 is one crystal short of the 50 needed.
		assertFalse(GameState.craftRecipe(0)); // a crystal short
		GameState.removeOwned(0, 1, -1);
		GameState.addGold(1);
		assertFalse(GameState.craftRecipe(0)); // a gem short
		assertEquals(1, GameState.getOwned(0));
		assertEquals(50, GameState.gold);
		GameState.addOwned(4, 1);
		// With the 50 already held, this makes exactly 12800.
		GameState.addGold(12800 - 50);
		assertFalse(GameState.craftRecipe(12)); // the fire essence is missing
		GameState.addOwned(21, 1);
		assertTrue(GameState.craftRecipe(12));
		// The materials and all 12800 crystals are spent; the gem is item 15 or 16.
		assertEquals(0, GameState.getOwned(4) + GameState.getOwned(21) + GameState.gold);
		assertEquals(1, GameState.getOwned(15) + GameState.getOwned(16));
	}
}
