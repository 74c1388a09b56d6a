/*
 * Each test starts the game from scratch with startGame or newGame and then drives it only through
 * GameTestSupport's key taps, held keys and single frames. It checks results in three places:
 * Game's statics, Display2's private scroll fields read by reflection, and the RGB pixels of the
 * off-screen image that every frame is painted into. The story tests install a script with
 * StoryScript.setScript. They then count frames on GameScreen.lastSubState to check that fades and
 * wipes take several frames and end on black or on the map.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import unnamed.Display2;
import unnamed.ImageLoader;
import unnamed.UiMetrics;

/** The screens outside play (title, settings, help, about, quit, pause) and the text and transition rules. */
public class MenuTest extends GameTestSupport {
	/** Music prompt answered "no", loading done: the title menu with 开始游戏 selected. */
	void toTitle() {
		startGame();
		press(SOFT_RIGHT);
		runUntilState(5, 300);
	}

	/**
	 * Row-major copy of the whole 240x320 image, so pixel (x, y) sits at y * 240 + x; for example
	 * p[160 * 240 + 120] is the screen's centre.
	 */
	int[] pixels() {
		int[] p = new int[240 * 320];
		screen.getRGB(p, 0, 240, 0, 0, 240, 320);
		return p;
	}

	/**
	 * The alpha byte that getRGB returns is masked off. An empty array counts as black.
	 */
	static boolean black(int[] p) {
		for (int v : p) {
			if ((v & 0xFFFFFF) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Runs frames until the condition holds and returns how many it took; fails after max. */
	int framesUntil(BooleanSupplier done, int max) {
		// The condition is tested before each frame, so one that already holds returns 0 and no
		// more than max frames ever run.
		int n = 0;
		while (!done.getAsBoolean()) {
			assertTrue("took over " + max + " frames", ++n <= max);
			frames(1);
		}
		return n;
	}

	@Test
	public void theTitleCursorWrapsBothWaysAndConfirmOpensTheChosenItem() {
		toTitle();
		assertEquals(1, Game.selection);
		press(UP);
		// The title items are numbered 1 to 5, so up from 1 wraps to 5.
		assertEquals("up from the first item wraps to 退出游戏", 5, Game.selection);
		press(DOWN);
		assertEquals("down from the last item wraps to 开始游戏", 1, Game.selection);
		press(FIRE);
		assertEquals("开始游戏 opens the save slots", 18, Game.state);
	}

	@Test
	public void theSettingsScreenTogglesTheSoundAndBackReturnsToTheTitle() {
		toTitle();
		press(DOWN);
		press(FIRE);
		assertEquals(11, Game.state);
		press(FIRE);
		assertTrue(Game.soundOn);
		press(SOFT_LEFT);
		assertFalse(Game.soundOn);
		press(SOFT_RIGHT);
		assertEquals(5, Game.state);
		assertFalse(Game.soundOn);
	}

	/** A private static of Display2's scrolled text: scroll (first visible line), pagedLines or pagedText. */
	static Object paged(String field) throws Exception {
		Field f = Display2.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void helpScrollsWithinItsTextAboutFitsOnePageAndBackReturnsToTheTitle() throws Exception {
		toTitle();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(11, Game.state);
		assertEquals(GameText.helpText, paged("pagedText"));
		// Mirrors drawPagedText for top 30 and bottom 320: with a 12 px line height the pitch is
		// 14, so 286 / 14 gives 20 visible lines.
		int visible = (320 - 30 - 4) / (UiMetrics.lineHeight + 2);
		int last = Math.max(0, ((String[]) paged("pagedLines")).length - visible); // 0 where the machine's font fits it on one page
		press(DOWN);
		// Where the text fits, last is 0 and drawPagedText's clamp keeps scroll at 0 even after a
		// down press.
		assertEquals("down scrolls the help text", Math.min(1, last), paged("scroll"));
		press(UP);
		assertEquals("up scrolls back", 0, paged("scroll"));
		// Five presses past the end must not move further, because each frame clamps scroll to
		// pagedLines.length - visible.
		for (int i = 0; i < last + 5; i++) {
			press(DOWN);
		}
		assertEquals("scrolling stops at the last line", last, paged("scroll"));
		press(UP);
		assertEquals("one up moves back", Math.max(0, last - 1), paged("scroll"));

		// A text two lines longer than a page, whatever the font: the same stop, and leaving resets it.
		Graphics g = screen.getGraphics();
		// visible + 2 single-character lines never wrap in the 224 px column (2 * 120 - 16), so
		// the clamp stops at exactly 2.
		StringBuffer lines = new StringBuffer("0");
		for (int i = 1; i < visible + 2; i++) {
			lines.append('\n').append(i);
		}
		for (int i = 0; i < 5; i++) {
			Display2.scrollDown();
			// The clamp only runs inside drawPagedText, so each scroll is followed by a draw.
			Display2.drawPagedText(g, lines.toString(), 120, 30, 320, null, null);
		}
		assertEquals(2, paged("scroll"));
		Display2.scrollUp();
		Display2.drawPagedText(g, lines.toString(), 120, 30, 320, null, null);
		assertEquals(1, paged("scroll"));
		press(SOFT_RIGHT);
		assertEquals(5, Game.state);
		// The title cursor is still on help, so confirm reopens help after Display2.exit has reset
		// scroll.
		press(FIRE);
		assertEquals("help opens again at its first line", 0, paged("scroll"));
		assertEquals(GameText.helpText, paged("pagedText"));

		press(SOFT_RIGHT);
		// From help one down moves the cursor to about.
		press(DOWN);
		press(FIRE);
		assertEquals("about shows its own text", GameText.aboutText, paged("pagedText"));
		press(DOWN);
		assertEquals("a text that fits does not scroll", 0, paged("scroll"));
		press(SOFT_RIGHT);
		assertEquals(5, Game.state);
	}

	@Test
	public void quitOnTheTitleEndsTheGameLoop() {
		toTitle();
		press(UP);
		press(SOFT_LEFT);
		assertEquals(0, Game.state);
	}

	@Test
	public void hidingTheCanvasPausesAndTheFirstKeyOnlyDismissesTheOverlay() {
		newGame();
		closeDialogs();
		cMIDlet.canvas.hideNotify();
		// Two frames let the pause overlay be painted before the pixels are read.
		frames(2);
		assertTrue(Game.loopPaused);
		int[] p = pixels();
		assertEquals("black overlay", 0, p[0] & 0xFFFFFF);
		assertEquals("the line between 游戏暂停 and 按任意键继续", 0xFFFFFF, p[160 * 240 + 120] & 0xFFFFFF);
		int x = Game.actors[0].posX;
		cMIDlet.canvas.showNotify();
		assertFalse(Game.loopPaused);
		// The first key only closes the overlay, so five frames of RIGHT leave posX where it was.
		hold(RIGHT, 5);
		assertFalse(Game.pauseScreen);
		assertEquals("the dismissing key is swallowed", x, Game.actors[0].posX);
		hold(RIGHT, 10);
		assertTrue("play resumes", Game.actors[0].posX > x);
		Game.started = true; // as the game thread sets it
		cMIDlet.instance.pauseApp();
		assertTrue("the phone pauses the running game", Game.loopPaused && Game.pauseScreen);
		cMIDlet.instance.startApp();
		hold(RIGHT, 5);
		assertFalse("and resumes it", Game.loopPaused || Game.pauseScreen);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndTheWidthAndGivesNoLinesForNull() {
		toTitle();
		// A break comes only when w + cw > limit, so exactly three glyph widths hold three glyphs
		// and 七 starts a row of its own.
		assertArrayEquals(new String[] {"一二三", "四五六", "七"},
				Display2.wrapText("一二三\n四五六七", UiMetrics.font, 3 * UiMetrics.charWidth));
		// With no font each character counts 1; the leading '\n' gives an empty first row.
		assertArrayEquals(new String[] {"", "ab", "cd"}, Display2.wrapText("\nabcd", 2));
		assertEquals("story opcode 1 shows null", 0, Display2.wrapText(null, 19).length);
	}

	@Test
	public void aDialogConfirmFinishesTypingThenPagesThenMovesToTheNextLine() {
		newGame();
		closeDialogs();
		// 5 full rows of the dialog box (its width less 8) in the font the game measures: pages of rows 0-1, 2-3, 4
		int perRow = (ImageLoader.load("/UI/dalog.png").getWidth() - 8) / UiMetrics.charWidth;
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 5 * perRow; i++) {
			s.append('进');
		}
		// A five-row first line gives three pages of two rows each at most, then a short second
		// line.
		GameText.dialogs[3] = new String[] {s.toString(), "虎妹：好。"};
		GameScreen.startDialog(3, 0);
		frames(1);
		assertFalse("typing", Display2.isPageShown());
		// Each confirm either finishes typing the page (advance) or, once it is shown, turns to
		// the next one.
		press(FIRE);
		assertTrue("the first confirm shows the whole page", Display2.isPageShown());
		assertFalse(Display2.isLastPage());
		press(FIRE);
		assertFalse("the next page types again", Display2.isPageShown());
		assertFalse(Display2.isLastPage());
		press(FIRE);
		press(FIRE);
		assertTrue(Display2.isLastPage());
		// This press finishes typing the last page; the next makes isPageDone return true, which
		// moves on to line two.
		press(FIRE);
		press(FIRE);
		assertTrue(Game.dialogOpen);
		assertFalse("the next line types from its start", Display2.isPageShown());
		press(FIRE);
		press(FIRE);
		assertFalse(Game.dialogOpen);
	}

	@Test
	public void storyFadesRunSeveralFramesEndBlackAndFadeBackIntoPlay() {
		newGame();
		closeDialogs();
		// Two story rows of opcode 12, each a group of one row, with arguments 0 and then 1.
		StoryScript.setScript(new short[][] {{12, 0, 0, 0, 0, 0, 1, 0}, {12, 1, 0, 0, 0, 0, 1, 0}});
		frames(1);
		assertEquals(0, GameScreen.lastSubState);
		frames(2);
		// drawFade uses alpha 255 * step / 8, so the screen is opaque black only at the last step.
		assertFalse("half way the fade is not yet black", black(pixels()));
		int n = framesUntil(() -> GameScreen.lastSubState == 1, 12);
		// A fade runs STEPS + 1 frames, so it cannot end within a few frames.
		assertTrue(n >= 4);
		assertTrue("the fade out ends black", black(pixels()));
		framesUntil(() -> GameScreen.lastSubState == 2, 2);
		frames(1);
		assertTrue("the fade in starts from black", black(pixels()));
		assertTrue(framesUntil(() -> GameScreen.lastSubState == -1, 12) >= 5);
		assertFalse(Game.storyRunning);
		assertFalse("the map is back", black(pixels()));
	}

	@Test
	public void storyWipesCloseToBlackAndOpenOnTheMap() {
		newGame();
		closeDialogs();
		StoryScript.setScript(new short[][] {{12, 2, 0, 0, 0, 0, 1, 0}, {12, 3, 0, 0, 0, 0, 1, 0}});
		framesUntil(() -> GameScreen.lastSubState == 4, 3);
		// A few frames into the closing wipe the bars are about half-way to the centre: column 0
		// is black, while columns 100 to 139 of row 160 still show the map.
		frames(4);
		int[] p = pixels();
		assertEquals("bars close in from the edges", 0, p[160 * 240] & 0xFFFFFF);
		assertFalse("the middle still shows the map", black(Arrays.copyOfRange(p, 160 * 240 + 100, 160 * 240 + 140)));
		framesUntil(() -> GameScreen.lastSubState == 5, 8);
		assertTrue("closed: black", black(pixels()));
		// wipe reports done only once its step reaches STEPS (8).
		assertTrue("the opening wipe runs its frames too", framesUntil(() -> GameScreen.lastSubState == -1, 14) >= 8);
		assertFalse(Game.storyRunning);
		p = pixels();
		// The edge columns are the last that the bars uncover, so the map showing there means the
		// wipe has fully opened.
		assertFalse("opened: the map", black(Arrays.copyOfRange(p, 160 * 240, 160 * 240 + 20)));
	}
}
