/*
 * Plays each mini-game from the Play menu's mini-game list to its end and checks that its final
 * score lands in the matching prefs.bestScores entry, and that FIRE then returns to screen 4.
 * fromList brings a game up; scene reads Game's private scene field, and field, setField and
 * fieldUnchecked read and write private fields of a scene by reflection. Tests cut a game short by
 * writing its timer fields instead of waiting out the clock. Keys that must stay down across
 * frames go through game.keyPressed and keyReleased directly, since Emulator.press releases at
 * once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MiniGamesTest {

	/** Main menu, Play, Mini-games, then entry index of the list. */
	static Emulator fromList(int index) throws Exception
	{
		Emulator e = Emulator.toMainMenu(null);
		e.pick(0);
		e.pick(2);
		assertEquals(14, e.game.panels.mode);
		e.pick(index);
		// List entries do not map to screens in order: entry 2 gives screen 6, 0 gives 7, 3 gives
		// 8, 1 gives 9, 4 gives 10 and 5 gives 11, so the wait accepts any screen of 6 or more and
		// each test checks its own.
		Emulator.waitFor(() -> e.game.screen >= 6, 5000);
		e.frames(3);
		return e;
	}

	static void setField(Object o, String name, Object value) throws Exception
	{
		// getDeclaredField on the runtime class finds only fields declared in that very class, not
		// inherited ones.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object scene(Game g) throws Exception
	{
		// Read from Game.class, where scene is declared, rather than from g.getClass().
		java.lang.reflect.Field f = Game.class.getDeclaredField("scene");
		f.setAccessible(true);
		return f.get(g);
	}

	@Test
	public void rallyIsPlayedToItsResultAndKeepsTheBestScore() throws Exception
	{
		Emulator e = fromList(2);
		Game g = e.game;
		assertEquals(6, g.screen);
		GameView view = (GameView) scene(g);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> view.state == 4, 5000);
		// toss and hit: the ball reaching the far line scores
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> view.score > 0, 5000);
		// Jumping playedTime to 59500 lets the result state 7 come within the 5 s wait instead of
		// playing out the clock.
		view.playedTime = 59500;
		Emulator.waitFor(() -> view.state == 7, 5000);
		assertEquals(view.score, g.prefs.bestScores[2]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		assertEquals(14, g.panels.mode);
		// the list's own soft keys: select and back
		assertEquals(0, g.softLeft);
		assertEquals(2, g.softRight);
		e.stop();
	}

	@Test
	public void flightIsPlayedToItsResultAndKeepsTheBestScore() throws Exception
	{
		Emulator e = fromList(3);
		Game g = e.game;
		assertEquals(8, g.screen);
		GameScene run = (GameScene) scene(g);
		e.press(Emulator.FIRE);
		// climbing stops 60 px from the top
		Emulator.waitFor(() -> run.state == 4, 5000);
		// UP is held without a release so the climb goes on over many frames.
		g.keyPressed(Emulator.UP);
		Emulator.waitFor(() -> run.playerCar.motion.y < 61 << 8, 10000);
		e.frames(5);
		// 60 << 8 is 15360, 60 px in 1/256 units; after the car passed 61 px and five more frames
		// it sits exactly there, so the climb is clamped rather than slowed.
		assertEquals(60 << 8, run.playerCar.motion.y);
		g.keyReleased(Emulator.UP);
		// This run is not shortened, so the wait allows up to 60 s; the kept best is score plus
		// scoreBase.
		Emulator.waitFor(() -> run.state == 6, 60000);
		assertEquals(run.score + run.scoreBase, g.prefs.bestScores[3]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		e.stop();
	}

	@Test
	public void skydiveIsPlayedToItsResultAndKeepsTheBestScore() throws Exception
	{
		Emulator e = fromList(4);
		Game g = e.game;
		assertEquals(10, g.screen);
		WheelGame wheel = (WheelGame) scene(g);
		e.press(Emulator.FIRE);
		// state is private and a BooleanSupplier cannot throw checked exceptions, so the lambda
		// reads it through fieldUnchecked.
		Emulator.waitFor(() -> ((Integer) MiniGamesTest.fieldUnchecked(wheel, "state")) == 4, 5000);
		// steer under the first rising ball until one is caught
		Hero hero = (Hero) field(wheel, "hero");
		java.util.Vector actors = (java.util.Vector) field(wheel, "actors");
		int held = 0;
		long end = System.currentTimeMillis() + 40000;
		while(wheel.score == 0 && System.currentTimeMillis() < end)
		{
			int key = 0;
			// Holding the Vector's lock across the scan keeps size() and elementAt(i) consistent
			// against other code that locks the same Vector.
			synchronized(actors)
			{
				for(int i = 0; i < actors.size(); i++)
				{
					Sprite ball = (Sprite) actors.elementAt(i);
					int off = ball.motion.x - hero.motion.x;
					if(ball.kind <= 2)
					{
						// 1024 units is a 4 px dead zone: a ball 3000 units right of the hero
						// gives RIGHT, one 500 units away gives no key.
						key = off > 1024 ? Emulator.RIGHT : off < -1024 ? Emulator.LEFT : 0;
						break;
					}
				}
			}
			// Only a change of key is sent, so at most one key is held and the old one is released
			// before the new one is pressed.
			if(key != held)
			{
				if(held != 0)
					g.keyReleased(held);
				if(key != 0)
					g.keyPressed(key);
				held = key;
			}
			Thread.sleep(20);
		}
		if(held != 0)
			g.keyReleased(held);
		assertTrue(wheel.score > 0);
		// fire in the last 5% of the time lands
		setField(wheel, "timeLeft", new Integer(1000));
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> ((Integer) MiniGamesTest.fieldUnchecked(wheel, "state")) == 9, 30000);
		assertEquals(wheel.score, g.prefs.bestScores[4]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		e.stop();
	}

	@Test
	public void memoryRingIsPlayedToItsResultAndKeepsTheBestScore() throws Exception
	{
		Emulator e = fromList(0);
		Game g = e.game;
		assertEquals(7, g.screen);
		MemoryScreen m = (MemoryScreen) scene(g);
		e.press(Emulator.FIRE);
		// Keys are sent only once phase 4 has been reached and currentTime has passed threshold.
		Emulator.waitFor(() -> m.phase == 4 && m.currentTime > m.threshold, 6000);
		// the slot with the current cell's picture, by its key: left, up, right, down
		int[] keys = { Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN };
		for(int turn = 0; turn < 3; turn++)
		{
			int slot = 0;
			// The matching slot's index is also the index of its key in keys; three right answers
			// must give revealed 3 and pendingValue 30.
			while(m.slots[slot][0] != m.cells[m.revealed][0])
				slot++;
			e.press(keys[slot]);
		}
		assertEquals(3, m.revealed);
		assertEquals(30, m.pendingValue);
		assertEquals(1, m.cells[2][1]);
		// Slot 0 is taken as the wrong answer unless it matches cell 3, in which case slot 1 is
		// pressed; the miss raises usedCount without moving revealed.
		int wrong = (m.cells[3][0] == m.slots[0][0]) ? 1 : 0;
		e.press(keys[wrong]);
		assertEquals(1, m.usedCount);
		assertEquals(3, m.revealed);
		// Setting deadline to currentTime ends the round at once, and the 30 from the right
		// answers becomes the best score.
		m.deadline = m.currentTime;
		Emulator.waitFor(() -> m.phase == 5, 3000);
		assertEquals(30, g.prefs.bestScores[0]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		e.stop();
	}

	@Test
	public void conveyorIsPlayedToItsResultAndKeepsTheBestScore() throws Exception
	{
		Emulator e = fromList(1);
		Game g = e.game;
		assertEquals(9, g.screen);
		RoundScreen r = (RoundScreen) scene(g);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> r.phase == 5, 6000);
		int[] keys = { Emulator.LEFT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN };
		// take every piece of level 1 as it reaches the cursor
		while(r.level == 0)
		{
			for(int i = 0; i < r.slots.length; i++)
			{
				// A free slot's key is pressed when its left edge lies in (cursor + 10 - width,
				// cursor]; with width 30 and cursor 100, left from 81 to 100.
				int left = r.slots[i][2] + (r.dropMotion.x >> 8);
				int cursor = r.playerMotion.x - (r.pieceSprite.height >> 1);
				if(r.slots[i][1] == 0 && left + r.pieceSprite.width > cursor + 10 && left <= cursor)
					e.press(keys[r.slots[i][0]]);
			}
			Thread.sleep(20);
		}
		assertEquals(4, r.phase);
		int score = r.score;
		// Level 1 taken this way scores 40.
		assertEquals(40, score);
		// level 2 is lost: no key at all
		Emulator.waitFor(() -> r.phase == 6, 30000);
		assertEquals(score, g.prefs.bestScores[1]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		e.stop();
	}

	@Test
	public void fishingCastsHooksLandsACatchAndEndsWithItsResult() throws Exception
	{
		Emulator e = fromList(5);
		Game g = e.game;
		assertEquals(11, g.screen);
		PlayScene p = (PlayScene) scene(g);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> p.phase == 5, 6000);
		// charge while fire is held, cast on letting go
		g.keyPressed(Emulator.FIRE);
		// Fire is held until chargeValue reaches at least 600, then released to cast.
		Emulator.waitFor(() -> p.chargeValue >= 600, 3000);
		g.keyReleased(Emulator.FIRE);
		Emulator.waitFor(() -> p.phase == 7 && p.playerSprite.motion.z == 0, 3000);
		// The hook must have landed more than 100 px above cannonPos.
		assertTrue(p.playerSprite.motion.y < p.cannonPos.y - (100 << 8));
		// a creature comes by and bites
		Sprite fish = (Sprite) p.sprites.elementAt(0);
		// The first sprite is forced to kind 3, set on the hook in state 2, and the game is
		// expected to move it to state 3.
		fish.kind = 3;
		fish.motion.x = p.playerSprite.motion.x;
		fish.motion.y = p.playerSprite.motion.y;
		fish.state = 2;
		Emulator.waitFor(() -> fish.state == 3, 3000);
		e.press(Emulator.DOWN);
		assertEquals(9, p.phase);
		while(p.phase == 9)
		{
			// Each round waits for flashing, or for the phase to leave 9, before pressing DOWN;
			// the loop ends once the phase changes.
			Emulator.waitFor(() -> p.flashing || p.phase != 9, 4000);
			e.press(Emulator.DOWN);
		}
		Emulator.waitFor(() -> p.phase == 12, 2000);
		assertEquals(g.texts[82], p.message);
		assertEquals(1, g.prefs.stars[3][1]);
		assertEquals(p.shotCount, g.prefs.stars[3][0]);
		assertTrue(p.score > 0);
		e.press(Emulator.FIRE);
		Emulator.waitFor(() -> p.phase == 5, 2000);
		// elapsedMs is set close to its end so phase 13 comes within the 2 s wait.
		p.elapsedMs = 299900;
		Emulator.waitFor(() -> p.phase == 13, 2000);
		assertEquals(p.score, g.prefs.bestScores[5]);
		e.press(Emulator.FIRE);
		assertEquals(4, g.screen);
		e.stop();
	}

	@Test
	public void thePauseResumesWithoutATimeJumpShowsHelpAndQuitsToTheList() throws Exception
	{
		Emulator e = fromList(2);
		Game g = e.game;
		GameView view = (GameView) scene(g);
		e.press(Emulator.FIRE);
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(4, g.screen);
		assertEquals(9, g.panels.mode);
		// After 1.5 s in the pause, elapsedTime must have grown by under 1000, so the paused time
		// is not counted.
		long before = view.elapsedTime;
		Thread.sleep(1500);
		e.press(Emulator.FIRE);
		assertEquals(6, g.screen);
		assertSame(view, scene(g));
		assertTrue(view.elapsedTime - before < 1000);

		e.press(Emulator.SOFT_RIGHT);
		e.pick(2);
		assertEquals(10, g.panels.mode);
		assertEquals(g.texts[96].substring(0, 10), ((String) field(g.panels, "pageText")).substring(0, 10));
		e.press(Emulator.SOFT_RIGHT);
		assertEquals(9, g.panels.mode);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		assertEquals(25, g.panels.mode);
		e.press(Emulator.FIRE);
		assertEquals(14, g.panels.mode);
		// After quitting, the scene is gone and inGame is false.
		assertNull(scene(g));
		assertFalse(g.inGame);
		e.stop();
	}

	/**
	 * Wraps field so lambdas, which cannot throw checked exceptions, can read private fields.
	 */
	static Object fieldUnchecked(Object o, String name)
	{
		try
		{
			return field(o, name);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
