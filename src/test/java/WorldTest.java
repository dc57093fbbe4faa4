/*
 * Plays through the world screen. newWorld reaches screen 2 through the slot menu's quick start.
 * walk presses a key and waits until the player has stopped with pose 21. dismissNewPlace closes
 * the name overlay that screen 4 shows for a new place and returns to screen 2. The tests count
 * the places, markers and secrets found, travel with the map, page through the journal tabs, quit
 * and continue, change clothes, and play a memory game twice to raise a place's progress. Game
 * fields are read straight after key presses, and some are set directly to skip play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

	/** Main menu, Play, New game, Quick start: a new world with a default character. */
	static Emulator newWorld() throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		// toSlotMenu leaves the emulator on the slot menu; FIRE there starts quickly, and two
		// frames let screen 2 take over.
		CharactersTest.toSlotMenu(e);
		e.press(Emulator.FIRE);
		e.frames(2);
		assertEquals(2, e.game.screen);
		return e;
	}

	/** A newly found place shows its name on the map; FIRE closes it, FIRE again returns. */
	static void dismissNewPlace(Emulator e, int place) throws Exception
	{
		assertEquals(4, e.game.screen);
		// While the name is shown, overlayIndex equals the place's nameId; the first FIRE clears
		// it to -1 and the second returns to screen 2.
		assertEquals(e.game.places[place].nameId, e.game.panels.overlayIndex);
		e.press(Emulator.FIRE);
		assertEquals(-1, e.game.panels.overlayIndex);
		e.press(Emulator.FIRE);
		e.frames(2);
		assertEquals(2, e.game.screen);
	}

	static void walk(Emulator e, int key) throws Exception
	{
		e.press(key);
		// Checking both !moving and pose 21 waits for the whole step to finish, not only for
		// motion to stop.
		Emulator.waitFor(() -> !e.game.player.motion.moving && e.game.player.body.pose == 21, 5000);
		e.frames(2);
	}

	@Test
	public void walkingDiscoversPlacesCollectsMarkersAndTheMapTravelsBack() throws Exception
	{
		Emulator e = newWorld();
		Game g = e.game;
		assertEquals(g.texts[45], g.prefs.lastName);
		assertTrue(g.prefs.slots[0].locked);
		assertEquals(1, g.areasFound);
		walk(e, Emulator.RIGHT);
		assertEquals(1, g.itemsFound);
		// The first step right picks up a marker, counted in inventory slot 12.
		assertEquals(1, g.inventory[12]);
		walk(e, Emulator.RIGHT);
		assertEquals(2, g.areasFound);
		assertTrue(g.places[1].discovered);
		dismissNewPlace(e, 1);
		// x is stored scaled by 256, so 270 << 8 is 69120.
		assertEquals(270 << 8, g.player.motion.x);
		// back over the collected marker: it counts once
		walk(e, Emulator.LEFT);
		assertEquals(1, g.itemsFound);
		walk(e, Emulator.RIGHT);

		// SOFT_LEFT opens state 10 at list index 0; FIRE there moves the player to (90, 90),
		// scaled by 256.
		e.press(Emulator.SOFT_LEFT);
		assertEquals(10, g.panels.state);
		assertEquals(0, g.panels.listIndex);
		e.press(Emulator.FIRE);
		e.frames(3);
		assertEquals(2, g.screen);
		assertEquals(90 << 8, g.player.motion.x);
		assertEquals(90 << 8, g.player.motion.y);

		// the journal tabs: inventory, places, results, quests
		e.press(Emulator.SOFT_LEFT);
		e.press(Emulator.RIGHT);
		// The first RIGHT sets countA to 1; three more reach page kind 4 and set bonusUnlocked.
		assertEquals(1, g.panels.countA);
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		assertTrue(g.bonusUnlocked);
		assertEquals(4, g.panels.pageKind);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(2, g.screen);
		e.stop();
	}

	@Test
	public void pauseQuitsToTheMainMenuAndContinueBringsTheWorldBack() throws Exception
	{
		Emulator e = newWorld();
		Game g = e.game;
		walk(e, Emulator.RIGHT);
		walk(e, Emulator.RIGHT);
		dismissNewPlace(e, 1);
		// SOFT_RIGHT opens pause mode 8 and FIRE closes it; pausing again, pick(1) gives mode 25,
		// and FIRE there quits to screen 4 with playing false.
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(8, g.panels.mode);
		e.press(Emulator.FIRE);
		assertEquals(2, g.screen);
		e.press(Emulator.SOFT_RIGHT);
		e.pick(1);
		assertEquals(25, g.panels.mode);
		e.press(Emulator.FIRE);
		assertEquals(0, g.panels.mode);
		assertFalse(g.playing);
		assertEquals(4, g.screen);

		// Play: Continue, 110, the character's slot
		e.pick(0);
		// After pick(0), three FIRE presses go through Continue and the slot, restoring the counts
		// and x saved before quitting.
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		e.frames(2);
		assertEquals(2, g.screen);
		assertEquals(2, g.areasFound);
		assertEquals(1, g.itemsFound);
		assertEquals(270 << 8, g.player.motion.x);
		e.stop();
	}

	@Test
	public void theWardrobeChangesClothesWhilePlaying() throws Exception
	{
		Emulator e = newWorld();
		Game g = e.game;
		for(int i = 0; i < 5; i++)
		{
			walk(e, Emulator.DOWN);
			// A place is found on every second step: i = 1 gives 4 * 2 / 2 = place 4, and i = 3
			// gives 4 * 4 / 2 = place 8.
			if(i % 2 == 1)
				dismissNewPlace(e, 4 * (i + 1) / 2);
		}
		assertEquals(2, g.secretsFound);
		e.press(Emulator.FIRE);
		// FIRE here opens state 6 while playing stays true; the presses that follow leave
		// bodyColor at 1 with the player ready.
		Emulator.waitFor(() -> g.panels.state == 6, 5000);
		assertTrue(g.playing);
		e.press(Emulator.FIRE);
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE);
		for(int i = 0; i < 8; i++)
			e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		e.frames(2);
		assertEquals(2, g.screen);
		assertEquals(1, g.player.bodyColor);
		assertTrue(g.player.ready);
		e.stop();
	}

	@Test
	public void aGamePlayedAtAPlaceRaisesItsProgressAndTheLastOneOpensTheStatistics() throws Exception
	{
		Emulator e = newWorld();
		Game g = e.game;
		// Marking places 1 to 15 as done with progress 3 leaves only place 0 open, so areasFound
		// reads 16.
		for(int k = 1; k < 16; k++)
		{
			g.places[k].discovered = true;
			g.places[k].progress = 3;
			g.places[k].done = true;
		}
		g.places[0].progress = 1;
		// a game left through its pause changes nothing
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> g.screen == 7, 3000);
		e.press(Emulator.SOFT_RIGHT);
		e.pick(1);
		e.press(Emulator.FIRE);
		e.frames(2);
		assertEquals(2, g.screen);
		assertEquals(1, g.places[0].progress);
		assertEquals(16, g.areasFound);
		for(int round = 0; round < 2; round++)
		{
			e.press(Emulator.FIRE);
			Emulator.waitFor(() -> g.screen == 7, 3000);
			assertFalse(g.inGame);
			MemoryScreen m = (MemoryScreen) MiniGamesTest.scene(g);
			e.press(Emulator.FIRE);
			Emulator.waitFor(() -> m.phase == 4, 6000);
			// Setting deadline to currentTime ends phase 4 at once, so phase 5 follows without
			// playing.
			m.deadline = m.currentTime;
			Emulator.waitFor(() -> m.phase == 5, 3000);
			e.press(Emulator.FIRE);
			e.frames(2);
			// Each round adds one, giving 2 and then 3; after the second round place 0 is done and
			// screen 4 shows state 5.
			assertEquals(2 + round, g.places[0].progress);
		}
		assertEquals(1, g.gamesFound);
		assertTrue(g.places[0].done);
		assertEquals(4, g.screen);
		assertEquals(5, g.panels.state);
		assertEquals(16, g.areasFound);
		assertEquals(10, g.itemsTotal);
		// FIRE leaves state 5 for the main menu, state 0, mode 0.
		e.press(Emulator.FIRE);
		assertEquals(0, g.panels.state);
		assertEquals(0, g.panels.mode);
		e.stop();
	}
}
