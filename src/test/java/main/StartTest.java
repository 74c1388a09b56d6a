/*
 * Starts the app and checks the music prompt (state 8): the right soft key answers it with sound
 * off and state 6. The run then reaches the title (state 5) with its animation image loaded.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestSupport {
	@Test
	public void startsAtTheMusicPromptAndTheSoftKeysAnswerIt() {
		startGame();
		assertEquals(8, Game.state);
		press(SOFT_RIGHT);
		assertEquals(6, Game.state);
		assertFalse(Game.soundOn);
		runUntilState(5, 200);
		assertTrue(Game.musterAnim.image != null);
	}
}
