package main;

import javax.microedition.rms.RecordStore;

import unnamed.Display2;
import unnamed.Painter;

/**
 * Stand-in for the game mall, a real-money billing module that is not rebuilt. It shows each page
 * (title, what it gives, a price line, OK/back soft keys) and always answers "unpaid"; only a
 * test's own call may set {@link #paid}. Nothing opens a network connection.
 *
 * GameScreen.paint calls isLocked() once a frame, after Game.keysPressed is read and with
 * Game.graphics on its back buffer, and only blits that buffer while it answers true; so the open
 * page is drawn and answered there.
 */
final class PropShop {
	/** Set by tests only: true makes every page answer "paid". */
	static boolean paid;

	private static final String STORE = "PropShop";
	private static final String[] TITLES = {"原地复活", "兑换精华", "兑换元素", "关卡激活", "兑换水晶"};
	private static final String[] GOODS = {"生命和法力全部恢复", "火、水、土之精华各一个", "五阶火、水、土元素各一个", "激活后可继续后面的关卡",
		"10000水晶"};
	private static final String[] PRICES = {"价格：2元", "价格：2元", "价格：2元", "价格：4元", "价格：2元"};

	/** The open page, or -1. */
	private int page = -1;

	static void loadRecords() {
		GameState.activated = false;
		try {
			// Any failure, a missing store included, leaves activated false.
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			GameState.activated = rs.getRecord(1)[0] == 1;
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static void saveRecords() {
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			byte[] data = {(byte) (GameState.activated ? 1 : 0)};
			// A new store gets record 1 from addRecord, and later saves overwrite it. Failures are
			// ignored, so the activation then holds only for this run.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, 1);
			} else {
				rs.setRecord(1, data, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static String getSiteUrl() {
		return "http://127.0.0.1/";
	}

	/** Draws the open page into the frame and takes its keys; true while a page is open. */
	boolean isLocked() {
		if (page < 0) {
			return false;
		}
		Painter.fillGradient(Game.graphics, 0, 96, 240, 112, new int[]{1778207, 14416364});
		Painter.fillGradient(Game.graphics, 1, 97, 238, 110, new int[]{14416364, 7581604});
		Display2.drawText(Game.graphics, TITLES[page], -1, 102, 15597476, 6362880, 20);
		Display2.drawText(Game.graphics, page == 3 && GameState.activated ? "关卡已经激活" : GOODS[page], -1, 128, 15259487, 4600143, 20);
		Display2.drawText(Game.graphics, PRICES[page], -1, 154, 15259487, 4600143, 20);
		Display2.drawText(Game.graphics, "本版本无法付费", -1, 180, 16777215, 0, 20);
		Display2.drawSoftKeys(Game.graphics, "确定", "返回");
		// Either mask bit confirms. The back key closes the page unpaid.
		if ((Game.keysPressed & 49184) != 0) {
			close(paid);
		} else if ((Game.keysPressed & 65536) != 0) {
			close(false);
		}
		// The closing frame still answers true, so the key that closed the page is not seen again.
		return true;
	}

	/**
	 * page indexes TITLES, GOODS and PRICES, so it must be 0 to 4.
	 */
	void openPage(int page) {
		this.page = page;
	}

	private void close(boolean bought) {
		// Unpaid, nothing is granted.
		if (bought) {
			switch (page) {
				case 0:
					GameState.healHp(0, GameState.getMaxHp(0));
					GameState.addEnergy(0, GameState.getMaxEnergy(0));
					break;
				case 1:
					GameState.addOwned(21, 1);
					GameState.addOwned(22, 1);
					GameState.addOwned(23, 1);
					break;
				case 2:
					GameState.addOwned(4, 1);
					GameState.addOwned(9, 1);
					GameState.addOwned(14, 1);
					break;
				case 3:
					GameState.activated = true;
					saveRecords();
					break;
				// Page 4, the crystals.
				default:
					GameState.addGold(10000);
					break;
			}
		}
		// An unpaid activation at the dialog-53 gate (not from the mall menu, state 20) ends the
		// game at the title menu; every other page leaves the state as it was.
		if (page == 3 && !GameState.activated && Game.state != 20) {
			cMIDlet.screen.resetToTitle();
		}
		// Cleared last, since the check above reads the page.
		page = -1;
	}
}
