/*
 * Drives an emulated game from the main menu into the options panel, changes music, vibration,
 * tips and language with DOWN and FIRE, and checks the prefs and texts after each change. It then
 * starts a new emulator from the first one's store to check that the settings are loaded back. A
 * second test seeds a best score and a tips value, confirms a reset and checks that both return to
 * zero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void optionsChangeMusicVibrationTipsAndLanguageAndAreKeptAfterARestart() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		assertEquals(0, g.prefs.music);
		assertNotEquals(264, g.currentSound);
		// pick(1) on the main menu opens the options panel, which is mode 3.
		e.pick(1);
		assertEquals(3, g.panels.mode);
		// The first FIRE turns music on and sets currentSound to 264; the second turns it off and
		// currentSound becomes -1.
		e.press(Emulator.FIRE);
		assertEquals(1, g.prefs.music);
		assertEquals(264, g.currentSound);
		e.press(Emulator.FIRE);
		assertEquals(0, g.prefs.music);
		assertEquals(-1, g.currentSound);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertFalse(g.prefs.vibration);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		assertEquals(2, g.prefs.tips);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		// Switching the language reloads texts, so indices 7 and 8 now hold the French menu
		// labels.
		assertEquals("fr", g.prefs.language);
		assertEquals("Options", g.texts[8]);
		assertEquals("Jouer", g.texts[7]);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(0, g.panels.mode);
		e.stop();

		// e.store() passes the saved record to a fresh emulator, so prefs.loaded is true and the
		// earlier choices come back.
		Emulator again = Emulator.start(null, e.store());
		Game h = again.game;
		assertTrue(h.prefs.loaded);
		assertEquals(0, h.prefs.music);
		assertFalse(h.prefs.vibration);
		assertEquals(2, h.prefs.tips);
		// the stored record reads back as a success
		assertTrue(h.prefs.load());
		again.stop();
	}

	@Test
	public void resetAfterConfirmRestoresTheDefaultsAndScores() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		// These values are set directly so that the reset has something to clear.
		g.prefs.bestScores[2] = 500;
		g.prefs.tips = 1;
		e.pick(1);
		// pick(4) asks for confirmation as state 1, mode 12; FIRE confirms and returns to state 0,
		// options mode 3.
		e.pick(4);
		assertEquals(1, g.panels.state);
		assertEquals(12, g.panels.mode);
		e.press(Emulator.FIRE);
		assertEquals(0, g.prefs.bestScores[2]);
		assertEquals(0, g.prefs.tips);
		assertEquals(0, g.panels.state);
		assertEquals(3, g.panels.mode);
		e.stop();
	}
}
