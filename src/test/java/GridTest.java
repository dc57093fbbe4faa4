/*
 * Checks the grid of options that main menu entry 5 opens, built from the jad's Full-Access, Trial
 * and More-Games lines, and what follows when a link is opened or the platform refuses it. options
 * reads the private gridOptions of Panels by reflection, so each test depends on that field's
 * name. Emulator.platformRequest records the URL it is asked for, or throws when refuseRequests is
 * set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GridTest {

	private static int[][] options(Game g)
	{
		try
		{
			java.lang.reflect.Field f = Panels.class.getDeclaredField("gridOptions");
			f.setAccessible(true);
			return (int[][]) f.get(g.panels);
		}
		catch(Exception ex)
		{
			// Reflection failures become unchecked, so a missing or renamed field fails the test
			// with its cause.
			throw new RuntimeException(ex);
		}
	}

	@Test
	public void shippedTrialBuildOffersLinksAndInfoAndAnOpenedLinkEndsTheProgram() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		assertTrue(g.isTrial);
		assertTrue(g.hasFullAccess);
		assertEquals(3, g.itemCount);
		assertTrue(g.rows[0][0].startsWith("http://localhost"));
		assertNull(g.rows[1][1]);
		assertNull(g.rows[2][0]);
		assertEquals("SBBLOX", g.rows[2][2]);
		e.pick(5);
		assertEquals(3, g.panels.state);
		assertArrayEquals(new int[][] { { 1, 3 }, { 1, 2 }, { 3, 0 } }, options(g));
		e.press(Emulator.RIGHT);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals(22, g.panels.mode);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(3, g.panels.state);
		e.press(Emulator.LEFT);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals(23, g.panels.mode);
		e.press(Emulator.FIRE);
		// The URL was recorded by Emulator.platformRequest, which returned false; the test then
		// expects the loop to have ended, so no stop call follows.
		assertEquals("http://localhost:8080/blocks.html", e.requested);
		assertFalse(g.running);
	}

	@Test
	public void fullAccessWithoutTrialOffersOnlyTheLinksThereAre() throws Exception
	{
		Emulator e = Emulator.toMainMenu(new String[] { "Full-Access: true", "Trial: false", "More-Games: 4",
				"More-Games-1: http://localhost/a|http://localhost/b|TETRIS", "More-Games-2: http://localhost/c||MONYHN",
				"More-Games-3: |http://localhost/d|SBBLOX", "More-Games-4: ||OTHER" }, null);
		Game g = e.game;
		// Set only after start, so just the later link request throws; the test expects the game
		// to survive it, show mode 24 and keep running.
		e.refuseRequests = true;
		e.pick(5);
		// Four More-Games lines give four rows; the last, "||OTHER" with no links, is expected as
		// { 0, 0 }.
		assertArrayEquals(new int[][] { { 1, 3 }, { 1, 0 }, { 3, 0 }, { 0, 0 } }, options(g));
		e.press(Emulator.LEFT);
		assertEquals(-1, g.softLeft);
		e.press(Emulator.LEFT);
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		// the refused request shows page 125 and the program goes on
		assertEquals(24, g.panels.mode);
		assertTrue(g.running);
		e.stop();
	}

	@Test
	public void withoutFullAccessOnlyTheInfoPageIsOfferedAndWithoutRowsNoGrid() throws Exception
	{
		Emulator e = Emulator.toMainMenu(new String[] { "Full-Access: false", "Trial: false", "More-Games: 1",
				"More-Games-1: http://localhost/a|http://localhost/b|TETRIS" }, null);
		e.pick(5);
		// With Full-Access false the single More-Games line yields only the pair { 2, 0 }.
		assertArrayEquals(new int[][] { { 2, 0 } }, options(e.game));
		e.stop();

		// A jad with only Full-Access lacks More-Games lines, so hasFullSet is false and entry 5
		// leads to mode 11 instead of a grid.
		Emulator none = Emulator.toMainMenu(new String[] { "Full-Access: true" }, null);
		assertFalse(none.game.hasFullSet());
		none.pick(5);
		assertEquals(11, none.game.panels.mode);
		none.stop();
	}
}
