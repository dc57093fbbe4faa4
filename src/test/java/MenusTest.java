/*
 * Walks the main menu's help pages, about page, best-score page and exit confirmation with the
 * real game under the emulator. Each step asserts the panels mode and state or the soft key values
 * after Emulator.press, which returns only once the key has left the queue, the frame has ended
 * and two more frame times have passed, so a single press can be checked at once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenusTest {

	@Test
	public void helpPagesPageForwardAndBackAndReturnToTheirList() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		e.pick(2);
		assertEquals(5, g.panels.mode);
		// a how-to-play text three pages long
		String line = "The quick brown fox jumps over the lazy dog. ";
		// Forty copies of a 45-character line, 1800 characters in all, are set before FIRE opens
		// the page, so the text spans the three pages the next presses rely on.
		g.texts[130] = line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line + line;
		e.press(Emulator.FIRE);
		assertEquals(6, g.panels.mode);
		assertEquals(3, g.softLeft);
		e.press(Emulator.SOFT_LEFT);
		e.press(Emulator.SOFT_LEFT);
		// From the first page two SOFT_LEFT presses reach the third, where softLeft changes from 3
		// to 0; SOFT_RIGHT then steps back one page.
		assertEquals(0, g.softLeft);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(3, g.softLeft);
		assertEquals(1, g.panels.state);
		e.press(Emulator.SOFT_LEFT);
		e.press(Emulator.SOFT_LEFT);
		assertEquals(0, g.panels.state);
		assertEquals(5, g.panels.mode);

		e.pick(1);
		assertEquals(7, g.panels.mode);
		e.pick(4);
		assertEquals(10, g.panels.mode);
		assertEquals(-1, g.softLeft);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(7, g.panels.mode);
		e.stop();
	}

	@Test
	public void aboutPageAndBestScoresOfTheMiniGames() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		// the keypad: 8 moves down, 5 picks
		for(int i = 0; i < 3; i++)
			e.press(56);
		e.press(53);
		assertEquals(4, g.panels.mode);
		assertEquals(1, g.panels.state);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(0, g.panels.mode);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals(4, g.panels.state);
		assertEquals(27, g.panels.mode);
		e.press(Emulator.DOWN);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(0, g.panels.state);
		assertEquals(0, g.panels.mode);
		e.stop();
	}

	@Test
	public void exitAfterConfirmEndsTheProgram() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		// SOFT_RIGHT on the main menu opens mode 11 and a second SOFT_RIGHT leaves it with the
		// game running; entry 6 opens the same mode and FIRE there ends the loop, so this test has
		// no stop call.
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(11, g.panels.mode);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(0, g.panels.mode);
		assertTrue(g.running);
		e.pick(6);
		assertEquals(11, g.panels.mode);
		e.press(Emulator.FIRE);
		assertFalse(g.running);
	}
}
