/*
 * Drives the real game under the emulator to create, edit, cancel and delete saved characters and
 * to turn the character board's pages, checking the SaveSlot fields each key sequence leaves
 * behind. toSlotMenu is the shared path from the main menu to panels state 7. The first test hands
 * its in-memory record store to a second start, so the restarted game must read the slot back from
 * what the first run saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CharactersTest {

	/** From the main menu: Play, New game, then the action menu over the board. */
	static void toSlotMenu(Emulator e) throws Exception
	{
		e.pick(0);
		assertEquals(1, e.game.panels.mode);
		e.press(Emulator.FIRE);
		// FIRE can land in state 1 first; a second FIRE is sent only then, so the helper reaches
		// state 7 by either path.
		if(e.game.panels.state == 1)
			e.press(Emulator.FIRE);
		assertEquals(7, e.game.panels.state);
	}

	@Test
	public void createAndNameACharacterThatIsStillThereAfterARestart() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		toSlotMenu(e);
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		// State 6 may take longer than the two frames press waits for, so this polls for up to 5 s
		// and fails with an AssertionError on timeout.
		Emulator.waitFor(() -> g.panels.state == 6, 5000);
		SaveSlot slot = g.prefs.slots[0];
		assertSame(slot, g.panels.cursorMenu);
		// tab 0: the build, then body colour 2; the other tabs as they are, then the name "BC"
		e.press(Emulator.FIRE);
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		for(int i = 0; i < 10; i++)
			e.press(Emulator.FIRE);
		assertEquals("A", g.panels.inputText);
		// By the asserted result, one UP turns A into B, RIGHT opens a second letter at A, and two
		// UPs bring it to C.
		e.press(Emulator.UP);
		e.press(Emulator.RIGHT);
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		assertEquals("BC", g.panels.inputText);
		e.press(Emulator.FIRE);
		assertEquals(7, g.panels.state);
		assertTrue(slot.locked);
		assertEquals(2, slot.bodyColor);
		assertEquals("BC", slot.label);
		e.stop();

		// e.stop() has ended the first loop; the kept store makes this start find slot 0 as saved.
		Emulator again = Emulator.toMainMenu(e.store());
		SaveSlot kept = again.game.prefs.slots[0];
		assertTrue(kept.locked);
		assertEquals(2, kept.bodyColor);
		assertEquals("BC", kept.label);
		again.stop();
	}

	@Test
	public void editThenCancelKeepsTheOldLookAndDeleteFreesTheSlot() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		SaveSlot slot = g.prefs.slots[1];
		// The slot is set up by hand before the menus are entered, so the edit starts from a
		// locked slot with colour 5 and label OLD.
		slot.locked = true;
		slot.bodyColor = 5;
		slot.label = "OLD";
		// Play, Characters: 111 and 112 over the board
		e.pick(0);
		e.pick(1);
		assertEquals(7, g.panels.state);
		e.press(Emulator.FIRE);
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> g.panels.state == 6, 5000);
		e.press(Emulator.FIRE);
		e.press(Emulator.LEFT);
		e.press(Emulator.FIRE);
		// LEFT lowered the colour from 5 to 4 during the edit; after the three SOFT_RIGHT presses
		// the old values must be back, so cancelling discards the change.
		assertEquals(4, slot.bodyColor);
		e.press(Emulator.SOFT_RIGHT);
		e.press(Emulator.SOFT_RIGHT);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(7, g.panels.state);
		assertEquals(5, slot.bodyColor);
		assertEquals("OLD", slot.label);
		assertTrue(slot.locked);

		// DOWN, FIRE, RIGHT, FIRE on the same slot unlocks it and resets bodyColor to 0.
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE);
		assertFalse(slot.locked);
		assertEquals(0, slot.bodyColor);
		e.stop();
	}

	@Test
	public void boardPagesTurnWithTheCharactersWalkingOffAndOn() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		Game g = e.game;
		g.prefs.slots[6].locked = true;
		e.pick(0);
		e.pick(1);
		e.press(Emulator.FIRE);
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		// Both flags are needed: ready alone can come while the character is still walking in, and
		// motion.moving stays true until Motion.step reaches the target.
		Emulator.waitFor(() -> g.prefs.slots[6].ready && !g.prefs.slots[6].motion.moving, 10000);
		e.frames(3);
		// the page's first slot has the focus
		assertEquals(19, g.prefs.slots[6].body.pose);
		assertEquals(2, g.softRight);
		e.press(Emulator.SOFT_RIGHT);
		// The wait checks that slot 6 stops being ready after the page turn, up to 10 s.
		Emulator.waitFor(() -> !g.prefs.slots[6].ready, 10000);
		e.stop();
	}
}
