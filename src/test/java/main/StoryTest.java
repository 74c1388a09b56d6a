/*
 * Checks map loading from shipped data files, story loading and execution, and the portrait shown
 * with dialogs. A story is an array of eight-short rows. Tests load one by number with loadStory
 * or set it directly with setScript, then step frames. They watch row element 7, which reads 99
 * once a row is done, alongside GameState.flags and actor positions.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.ImageLoader;
import unnamed.TileMap;

public class StoryTest extends GameTestSupport {
	@Test
	public void aShippedMapLoadsAndCellsOutsideItAreSolidColumnsOrEmptyRows() {
		// Tile 3 is solid and 0 is empty. Columns before 0 or past 29 read as solid, and rows
		// above 0 or below 19 read as empty.
		TileMap.loadMap("/m_date/p101.DAT");
		assertEquals(480, TileMap.width());
		assertEquals(320, TileMap.height());
		assertEquals(3, TileMap.getTile(5, 18)); // floor
		assertEquals(3, TileMap.getTile(29, 5)); // right wall
		assertEquals(3, TileMap.getTile(8, 14)); // platform
		assertEquals(0, TileMap.getTile(5, 10));
		assertEquals(3, TileMap.getTile(-1, 5));
		assertEquals(3, TileMap.getTile(30, 5));
		assertEquals(0, TileMap.getTile(5, -4));
		assertEquals(0, TileMap.getTile(5, 20));
		// A missing map gives width 0, and cell (0,0), now outside the map, reads as solid.
		TileMap.loadMap("/m_date/p999.DAT");
		assertEquals(0, TileMap.width());
		assertEquals(3, TileMap.getTile(0, 0));
	}

	@Test
	public void aStoryLoadsAsAFreshCopyAndAMissingFileKeepsTheRunningStory() {
		newGame();
		closeDialogs();
		short[][] running = Game.storyCommands;
		int index = Game.storyIndex;
		// Story 999 has no file, so the running commands, index and running flag are left as they
		// were.
		StoryScript.loadStory(999);
		assertSame(running, Game.storyCommands);
		assertEquals(index, Game.storyIndex);
		assertTrue(Game.storyRunning);

		StoryScript.loadStory(32);
		short[][] first = Game.storyCommands;
		assertEquals(3, first.length);
		// Row 0 sets flag 25 to 2. After one frame its element 7 reads 99, marking it done.
		assertArrayEquals(new short[] {27, 25, 2, 0, 0, 0, 1, 0}, first[0]);
		assertArrayEquals(new short[] {2, 201, 1, 0, 0, 0, 1, 0}, first[2]);
		frames(1);
		assertEquals(99, first[0][7]);
		assertEquals(2, GameState.flags[25]);
		GameState.flags[25] = 1;
		// Reloading yields a new array at index 0, so row 0 runs again although the earlier copy
		// was marked 99.
		StoryScript.loadStory(32);
		assertNotSame(first, Game.storyCommands);
		assertEquals(0, Game.storyIndex);
		frames(1);
		assertEquals(2, GameState.flags[25]);
	}

	@Test
	public void map101sStoryLeadsThroughItsTriggerAndTheFightToMap201AndTheCrystalShop() {
		newGame();
		frames(5);
		assertTrue(Game.dialogOpen);
		// Compares the top-left pixel of the portrait image with the screen pixel at (200, 230),
		// where the speaker's head is drawn.
		assertEquals(pixel(ImageLoader.load("/h_image/head2.png"), 0, 0), pixel(screen, 200, 230)); // 虎妹 speaks first
		for (int i = 0; i < 20 && Game.dialogOpen; i++) {
			press(FIRE);
		}
		assertEquals("任务提示：" + GameText.questLabels[1], nextMessage());
		assertEquals(GameText.hintTexts[0], nextMessage());

		// Walks right in steps of three frames until the trigger sets flag 25 away from 1.
		for (int i = 0; i < 60 && GameState.flags[25] == 1; i++) {
			hold(RIGHT, 3);
		}
		short[][] s32 = Game.storyCommands;
		assertEquals(3, s32.length);
		// Walking back and forth over the trigger keeps the same story array, so the trigger does
		// not reload it.
		hold(LEFT, 3);
		hold(RIGHT, 6);
		assertSame(s32, Game.storyCommands);
		assertEquals(1, Game.storyIndex); // op 24 waits for the enemy

		Actor enemy = Game.actors[22];
		// With hp 1, one hit kills. The loop closes to within 30 pixels, then attacks.
		enemy.hp = 1;
		for (int i = 0; i < 60 && Game.state == 7; i++) {
			int dx = (enemy.posX - Game.actors[0].posX) >> 8;
			if (Math.abs(dx) > 30) {
				hold(dx < 0 ? LEFT : RIGHT, 2);
			} else {
				press(FIRE);
			}
		}
		assertTrue(enemy.dead);
		assertEquals(201, Game.mapId);
		runUntilState(7, 300);
		frames(5);
		assertTrue(Game.dialogOpen);
		assertEquals(pixel(ImageLoader.load("/h_image/head3.png"), 0, 0), pixel(screen, 200, 230)); // 树灵
		closeDialogs();
		assertEquals(14, Game.state);
	}

	@Test
	public void aGroupRunsItsRowsTogetherAndMovesOnWhenAllAreDone() {
		newGame();
		closeDialogs();
		byte kept = GameState.flags[27];
		// Row 0's element 6 of 2 makes it run together with row 1. Flag 25 changes at once, but
		// the index stays 0 while row 1 (op 35) is unfinished. Row 3 starts already marked 99.
		StoryScript.setScript(new short[][] {
				{27, 25, 2, 0, 0, 0, 2, 0}, {35, 3, 0, 0, 0, 0, 0, 0},
				{27, 26, 2, 0, 0, 0, 1, 0},
				{27, 27, 2, 0, 0, 0, 1, 99}});
		GameState.flags[26] = 1;
		frames(3);
		assertEquals(2, GameState.flags[25]);
		assertEquals(1, GameState.flags[26]);
		assertEquals(0, Game.storyIndex);
		for (int i = 0; i < 20 && Game.storyRunning; i++) {
			frames(1);
		}
		assertEquals(2, GameState.flags[26]);
		assertEquals(kept, GameState.flags[27]); // a row already at 99 is not run
		// Finishing the last row clears the commands and stops the story.
		assertNull(Game.storyCommands);
		assertFalse(Game.storyRunning);
	}

	@Test
	public void walkMoveAndActionRowsEndWhenTheirActorFinishes() {
		newGame();
		closeDialogs();
		Actor player = Game.actors[0];
		Actor enemy = Game.actors[22];
		int x = (player.posX >> 8) + 48;
		// Row 0 walks the player 48 pixels right, row 1 sets enemy 22 to action 3, and row 2 moves
		// that enemy to y 250.
		short[][] rows = {{7, 0, (short) x, 0, 0, 0, 1, 0}, {6, 22, 3, 0, -1, 0, 1, 0}, {8, 22, 250, 0, 0, 0, 1, 0}};
		StoryScript.setScript(rows);
		runUntilDone(rows[0]);
		assertTrue(player.posX >> 8 >= x);
		runUntilDone(rows[1]);
		assertTrue(enemy.action == 3 && enemy.isAnimDone());
		runUntilDone(rows[2]);
		assertEquals(250, enemy.posY >> 8);
	}

	/** Runs frames until the row is done; it must have waited on its actor for some frames. */
	private void runUntilDone(short[] row) {
		int waited = 0;
		for (; waited < 100 && row[7] != 99; waited++) {
			frames(1);
		}
		assertEquals(99, row[7]);
		// More than two frames shows the row waited on its actor rather than finishing at once.
		assertTrue(waited > 2);
	}

	/** Runs frames until a message shows, returns it and confirms it. */
	private String nextMessage() {
		for (int i = 0; i < 20 && !GameScreen.hud.messageQueued; i++) {
			frames(1);
		}
		// Reads the first queued message before fire confirms it.
		String message = GameScreen.hud.messageQueue[0];
		press(FIRE);
		return message;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
