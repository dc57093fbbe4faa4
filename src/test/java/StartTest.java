/*
 * Starts a game with no store and checks that it opens on the language list (mode 26), picks the
 * second language, waits through the intro and answers the sound prompt to reach the main menu. A
 * restart from the saved store must skip the list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunGoesFromLanguageListThroughIntroAndTitleToMainMenu() throws Exception
	{
		Emulator e = Emulator.start(null, null);
		Game g = e.game;
		assertEquals(26, g.panels.mode);
		e.frames(3);
		// The language list shows no right soft key, so SOFT_RIGHT leaves mode at 26.
		assertEquals(-1, g.softRight);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(26, g.panels.mode);
		e.press(Emulator.DOWN);
		// DOWN then FIRE picks the second entry, which sets French and starts intro state 8.
		e.press(Emulator.FIRE);
		assertEquals("fr", g.prefs.language);
		assertEquals(8, g.panels.state);
		// waitFor polls until state 2 shows the sound prompt, giving up after 15000 ms.
		Emulator.waitFor(() -> g.panels.state == 2, 15000);
		assertEquals("Activer le son ?", g.texts[54]);
		// SOFT_LEFT answers the prompt, which sets music to 1 before the main menu appears.
		e.press(Emulator.SOFT_LEFT);
		Emulator.waitFor(() -> g.panels.state == 0 && g.panels.mode == 0, 5000);
		assertEquals(1, g.prefs.music);
		assertEquals("Jouer", g.texts[7]);
		assertEquals(0, g.softLeft);
		assertEquals(4, g.softRight);
		e.stop();

		// a later run skips the language list and starts with the intro
		Emulator again = Emulator.start(null, e.store());
		assertEquals(8, again.game.panels.state);
		again.frames(3);
		assertEquals(-1, again.game.softLeft);
		assertEquals(-1, again.game.softRight);
		assertEquals("fr", again.game.prefs.language);
		again.stop();
	}
}
