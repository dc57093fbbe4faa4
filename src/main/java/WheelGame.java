/*
 * Runs a timed catching minigame on a 360-pixel screen: balls rise from the bottom along columns,
 * the player steers the hero sideways to catch them, and scenery wheels drift upward behind.
 * loadResources must run before reset, because reset reads hero, wheelImages and groundTile. Each
 * frame, update advances a state machine (0 intro, 1 to 3 countdown, 4 play, 5 to 7 the hero
 * leaving, 9 result), spawns balls and moves them through updateActors; render draws the same
 * shared state. Positions are fixed point with 8 fraction bits, and timeLeft falls faster as speed
 * rises.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WheelGame implements Drawable
{
	private static final int WHEEL_COUNT = 8;
	private static final int WHEEL_STEP = 360 / WHEEL_COUNT;

	private static final int SPAWN_INTERVAL = 750;
	/**
	 * With spawnCount cycling 0 to 3, three balls spawn and the fourth interval is skipped.
	 */
	private static final int BURST_SIZE = 3;

	private static final int STATE_INTRO = 0;
	private static final int STATE_COUNTDOWN = 4;
	private static final int STATE_RETURN_HERO = 5;
	private static final int STATE_PAUSE = 7;

	private Game game;
	private Hero hero;

	private Vector actors;
	private Vector wheelSlots;
	private Random rng;

	private Sprite effects;

	private Image[] ballImages;
	private Image[] wheelImages;
	private TextRenderer textRenderer;

	private Image titleImage;
	private Image bubbleImage;
	private Image topBar;
	private Image meterKnob;
	private Image meterFill;
	private Image meterEnd;
	private Image groundTile;
	private Image markerImage;

	private Motion groundPos;
	private Motion cloudPos;

	private int pendingX;
	private int state;
	private int spawnCount;
	private int wheelIndex;
	private int timeLeft;
	private int totalTime;
	private int streak;
	private int speed;

	private long spawnThreshold;
	private long playTime;
	private long elapsedTime;
	public long lastFrameTime;
	private long lastBonusTime;
	private long stateDeadline;
	private int difficultyBonus;
	public int score;

	private boolean leftward;

	public WheelGame(Game g) { game = g; }

	public final void reset()
	{
		actors     = new Vector();
		wheelSlots = new Vector();

		rng = new Random(System.currentTimeMillis());

		wheelSlots.removeAllElements();

		for (int row = 3; row >= 0; row--)
		{
			// Rows 3 down to 0 give 3, 2, 2 and 2 motions, nine in all, and each row's type equals
			// its row number.
			int n = Math.max(row, 2);
			for (int i = 0; i < n; i++)
			{
				int type = row % 4;
				int angle = (i * 360) / n;
				// The unsigned shift keeps the value non-negative so the modulo gives 0 to 3; for
				// 3 the column is 72 + 180 = 252.
				int col = 72 + ((rng.nextInt()>>>1) % 4) * 360 / 6;
				Motion m = new Motion(col << 8, angle << 8);
				m.kind = type;
				m.moveTo(col, -wheelImages[type].getHeight(), 0, 50 + (4 - type) * 100);
				wheelSlots.addElement(m);
			}
		}

		hero.expireTime = -1L;
		hero.motion = new Motion(180 << 8, 90 << 8);
		hero.animState = 2;
		hero.setPose(6);

		state = STATE_INTRO;
		elapsedTime = 0L;
		lastFrameTime = -1L;
		lastBonusTime = 0L;
		difficultyBonus = 0;
		speed = 500;
		// With speed 500 this is 30000; timeLeft loses d*speed/1000 per frame, so at that speed
		// the clock lasts 60 real seconds.
		totalTime = 60 * 1000 * speed / 1000;
		timeLeft = totalTime;
		spawnCount = 0;
		streak = 0;
		score = 0;
		spawnThreshold = timeLeft;
		groundPos = new Motion(0, groundTile.getHeight() << 8);
		cloudPos = new Motion(180 << 8, 0);
		pendingX = 180 << 8;
	}

	public final void loadResources()
	{
		hero = new Hero(231, 210);
		hero.duration = 250;

		textRenderer = new TextRenderer(217, 198,
		          "abcdefghijklmnopqrstuvwxyz1234567890/=:.", 1);

		ballImages = new Image[3];
		ballImages[0] = Game.loadImage(232);
		for (int i = 0; i < 2; i++)
			ballImages[i + 1] = Game.loadImage(232, game.getFrame(i + 106));

		wheelImages = new Image[4];
		for (int i = 0; i < 4; i++)
			wheelImages[i] = Game.loadImage(233 + i);

		effects = new Sprite(274, 250);
		effects.duration = 100;

		bubbleImage = Game.loadImage(240);
		game.cursor = new Sprite(275, 251);
		groundTile = Game.loadImage(237);
		markerImage = Game.loadImage(238);
		topBar = Game.loadImage(248);
		meterKnob = Game.loadImage(249);
		meterFill = Game.loadImage(251);
		meterEnd = Game.loadImage(250);
		titleImage = Game.loadImage(308);
	}

	public final void update(int keyCode, int keys, long time)
	{
		// lastFrameTime is -1 after reset, so the first frame only records the time and no large
		// delta is applied.
		if (lastFrameTime > 0L)
		{
			int d = (int)(time - lastFrameTime);
			elapsedTime += d;
			// The clock and playTime run only in states 4 to 8; a 40 ms frame at speed 500 takes
			// 20 units off timeLeft.
			if (state >= STATE_COUNTDOWN && state < 9)
			{
				timeLeft -= d * speed / 1000;
				timeLeft = Math.max(timeLeft, 0);
				playTime += d;
			}
		}
		lastFrameTime = time;

		boolean steering = false;

		switch (state)
		{
			case STATE_INTRO:
			{
				// keyCode 8 leaves the intro; states 1, 2 and 3 then last 1 s, 1 s and 0.5 s of
				// elapsedTime before play begins.
				if (keyCode == 8)
				{
					state = 1;
					stateDeadline = elapsedTime + 1000L;
				}
			}
			break;

			case 1:
			{
				if (elapsedTime > stateDeadline)
				{
					stateDeadline = elapsedTime + 1000L;
					state = 2;
				}
			}
			break;

			case 2:
			{
				if (elapsedTime > stateDeadline)
				{
					stateDeadline = elapsedTime + 500L;
					state = 3;
				}
			}
			break;

			case 3:
			{
				if (elapsedTime > stateDeadline) state = STATE_COUNTDOWN;
			}
			break;

			case STATE_COUNTDOWN:
			{
				if (keys != 0)
				{
					if ((keys & 0x20) != 0 || (keys & 0x1000) != 0)
					{
						// fire within the last 5% of the time sends the hero off
						if (timeLeft <= totalTime * 5 / 100
									&& timeLeft >= 0)
						{
							speed = 500;
							// The hero is sent to y 360 plus half its height, just below the
							// screen, and state 5 waits for that move to finish.
							hero.motion.moveTo(hero.motion.x>>8, 360 + (hero.height>>1), 0, 2000);
							state = STATE_RETURN_HERO;
							stateDeadline = -1L;
							return;
						}

						// otherwise fire starts a dash in the current direction
						if (hero.motion.dx != 0
								&& hero.pose != 8
								&& hero.pose != 7)
						{
							// A dash sets dx to 800 or -800, twice the steering limit, and lowers
							// speed to 333 so the clock drains more slowly; the pose checks stop a
							// dash from restarting itself.
							hero.loopCount = 1;
							hero.animState = 1;
							if (hero.motion.dx > 0)
							{
								speed = 333;
								hero.setPose(8);
								hero.motion.dx = 800;
							}
							else
							{
								speed = 333;
								hero.setPose(7);
								hero.motion.dx = -800;
							}
						}
					}
					else if ((keys & 0x800) != 0 || (keys & 8) != 0)
					{
						steering = true;
						// The compound assignment changes dx before the clamp, so each steering
						// frame moves dx 40 further, down to -400, while speed climbs 20 up to
						// 2000.
						hero.motion.dx = Math.max(hero.motion.dx -= 40, -400);
						speed = Math.min(speed + 20, 2000);
					}
					else if ((keys & 0x2000) != 0 || (keys & 0x10) != 0)
					{
						steering = true;
						hero.motion.dx = Math.min(hero.motion.dx += 40, 400);
						speed = Math.min(speed + 20, 2000);
					}
				}

				if (time - lastBonusTime >= 4L * 1000L)
				{
					lastBonusTime = time;
					difficultyBonus += 100;
				}

				// Without steering, speed falls 20 per frame toward 500 + difficultyBonus, which
				// rises by 100 every 4 s; once that floor passes speed, Math.max jumps speed
				// straight to it.
				if (!steering) speed = Math.max(speed - 20, 500 + difficultyBonus);

				effects.update(time);
				int absV = Math.abs(hero.motion.dx);
				if (absV > 0)
				{
					// Friction takes 10 from the magnitude each frame and stops at 0, so a dash of
					// 800 is 790 after one frame.
					int damp = Math.max(absV - 10, 0);
					if (hero.motion.dx > 0) hero.motion.dx = damp;
					else if (hero.motion.dx < 0) hero.motion.dx = -damp;
				}

				hero.motion.x += hero.motion.dx;
				hero.motion.x = Math.max(0, hero.motion.x);
				hero.motion.x = Math.min(360<<8, hero.motion.x);
				// animState 1 marks a dash, and the dash keeps its pose. Otherwise the pose follows
				// the sign of dx.
				if (hero.animState != 1)
				{
					hero.animState = 2;
					if (hero.motion.dx == 0 && hero.pose != 6)
					{
						hero.setPose(6);
					}
					else if (hero.motion.dx > 0 && hero.pose != 5)
					{
						hero.setPose(5);
					}
					else if (hero.motion.dx < 0 && hero.pose != 4)
					{
						hero.setPose(4);
					}
				}

				// Integer division means spawning stops once under 11 percent remains; with
				// totalTime 30000 a spawn needs timeLeft of at least 3300.
				if (timeLeft <= spawnThreshold && (100 * timeLeft) / totalTime > 10)
				{
					// Ball type rises with the catch streak: 0 to 4 gives type 0, 5 to 9 type 1,
					// 10 or more type 2.
					int type = Math.min(streak / 5, 2);
					if (spawnCount < BURST_SIZE)
					{
						Sprite s = new Sprite(ballImages[type], 211);
						s.duration = 200;
						s.kind = type;
						int startY = 360 + s.offsetY;
						int col;
						if (spawnCount == 0)
						{
							// abs of nextInt() % 8 gives 0 to 7; starting indices below 3 step
							// upward through the burst, others step downward, wrapping at both
							// ends.
							wheelIndex = Math.abs(rng.nextInt() % WHEEL_COUNT);
							col = WHEEL_STEP * wheelIndex;
							leftward = false;
							if (wheelIndex < 3) leftward = true;
						}
						else
						{
							if (leftward)
							{
								wheelIndex++;
								wheelIndex %= WHEEL_COUNT;
							}
							else
							{
								wheelIndex--;
								if (wheelIndex < 0) wheelIndex = 7;
							}
							col = WHEEL_STEP * wheelIndex;
						}
						// Columns are clamped to 60..300 pixels, so index 0 spawns at 60 and index
						// 7 (315) at 300.
						col = Math.min(col<<8, 300 << 8);
						col = Math.max(col, 60 << 8);
						s.motion = new Motion(col, startY<<8);
						s.motion.moveTo(col>>8, -s.height, 0, speed);
						actors.addElement(s);
						if (spawnCount == 0) pendingX = col;
					}
					spawnCount++;
					if (spawnCount > BURST_SIZE) spawnCount = 0;
					// The next spawn waits until the clock falls another SPAWN_INTERVAL units,
					// including on the skipped fourth step.
					spawnThreshold = timeLeft - SPAWN_INTERVAL;
				}

				updateActors();
				if (timeLeft <= 0 && actors.size() == 0)
				{
					speed = 500;
					hero.motion.moveTo(180, 2 * 180, 0, 2000);
					state = STATE_PAUSE;
					score = 0;
					stateDeadline = -1L;
				}
			}
			break;

			case STATE_RETURN_HERO:
			{
				hero.motion.step();
				hero.update(elapsedTime);
				updateActors();
				// Once the hero stops, the first pass sets a 1 s deadline; a later pass past it
				// switches to state 6 and moves the hero to the center, where state 6 repeats this
				// with a 2 s wait.
				if (!hero.motion.moving)
				{
					if (stateDeadline > 0L && elapsedTime > stateDeadline)
					{
						hero.setPose(2);
						hero.frame = 1;
						hero.animState = 0;
						state = 6;
						stateDeadline = -1L;
						hero.motion.moveTo(180, 180, 0, 400);
					}
					else if (stateDeadline < 0L)
					{
						stateDeadline = elapsedTime + 1000L;
					}
				}
			}
			break;

			case 6:
			{
				hero.motion.step();
				updateActors();
				if (!hero.motion.moving)
				{
					if (stateDeadline > 0L && elapsedTime > stateDeadline)
					{
						hero.motion.moveTo(180, 2 * 180, 0, 400);
						state = STATE_PAUSE;
					}
					else if (stateDeadline < 0L)
					{
						stateDeadline = elapsedTime + 2000L;
					}
				}
			}
			break;

			case STATE_PAUSE:
			{
				hero.motion.step();
				updateActors();
				if (hero.collides(0, 2 * 180 + (hero.height>>1)<<8, (2 * 180)<<8, 1, -1, 0))
				{
					state = 9;
					game.saveScore(4, score);
				}
			}
			break;

			case 9:
			{
				if ((keys & 0x20) != 0
						|| (keys & 0x1000) != 0)
				{
					if (game.inGame)
					{
						game.screen = 4;
					}
					else
					{
						game.screen = 2;
					}
				}
			}
			break;
		}

		if (state != 9)
		{
			// visible is how far the hero's bottom edge is above y 360; wheels keep moving while
			// it is positive or before state 7.
			int visible = Math.max(360 - ((hero.motion.y>>8) + (hero.height>>1)), 0);
			if (visible > 0 || state < STATE_PAUSE)
			{
				for (int i = wheelSlots.size() - 1; i >= 0; i--)
				{
					int ws = speed / 6;
					Motion m = (Motion)wheelSlots.elementAt(i);
					// Each kind gets (5 - kind) * speed / 6; at speed 500 that is 415 for kind 0
					// and 166 for kind 3.
					m.speed = ws + (4 - m.kind) * ws;
					m.step();
					// A stopped wheel restarts below the screen at x 0, 72, 144, 216 or 288, but
					// only up to state 6.
					if (!m.moving && state <= 6)
					{
						int col = ((rng.nextInt()>>>1) % 5) * 360 / 5;
						m.x = col << 8;
						m.y = (360 + wheelImages[m.kind].getHeight()) << 8;
						m.moveTo(col, -wheelImages[m.kind].getHeight(), 0, ws + (4 - m.kind) * ws);
					}
				}
			}
			hero.update(elapsedTime);
		}
	}

	private void updateActors()
	{
		// Walking backward lets removeElementAt drop the current entry, and bursts appended at the
		// end are not visited in the pass that adds them.
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			boolean caught = false;
			Sprite s = (Sprite)actors.elementAt(i);
			s.update(elapsedTime);
			s.motion.speed = speed;
			s.motion.step();
			if (s.kind <= 2)
				caught = hero.collides(s.motion.x + ((hero.width>>1)<<8), s.motion.y + ((hero.height>>1)<<8), 1, 1, -1, 0);
			if (s.kind <= 2 && !s.motion.moving) streak = 0;
			if (caught)
			{
				streak++;
				// Catches score 200, 400 or 600 for types 0, 1 and 2; kind 3 bursts are never
				// tested and are removed once animState returns to 0.
				score += 200 * (s.kind + 1);
				// Setting moving to false makes the removal test below drop the caught ball in
				// this same pass.
				s.motion.moving = false;
				Sprite burst = new Sprite(bubbleImage, 213);
				burst.kind = 3;
				burst.motion = new Motion(s.motion.x, s.motion.y);
				burst.motion.moveTo(burst.motion.x>>8, -s.height, 0, speed);
				burst.duration = 200;
				burst.expireTime = elapsedTime + burst.duration;
				burst.animState = 1;
				burst.loopCount = 1;
				actors.addElement(burst);
			}
			if ((s.kind <= 2 && !s.motion.moving)
					|| (s.kind == 3 && s.animState == 0))
			{
				actors.removeElementAt(i);
			}
		}
	}

	public final void render(Graphics g)
	{
		int gh = groundTile.getHeight();
		g.setColor(0x1192fa);
		g.fillRect(0, 0, 360, 360);

		Game.fillGradient(g, 0, 90, 360, 270, 0x1192fa, 0xffffff);

		for (int i = 0; i < wheelSlots.size(); i++)
		{
			Motion m = (Motion)wheelSlots.elementAt(i);
			g.drawImage(wheelImages[m.kind], m.x>>8, m.y>>8, 6);
		}

		if (state >= STATE_PAUSE)
		{
			// groundY is 360 - gh plus the hero's height above the bottom, so the ground rises
			// into view as the hero descends and settles at 360 - gh.
			int groundY = 360 - gh + Math.max(360 - ((hero.motion.y>>8) + (hero.height>>1)), 0);
			int y = groundY - 180 + (180 - gh);
			Game.fillGradient(g, 0, y, 360, 360 - y, 0x9e6b29, 0xe6a24b);
			g.drawImage(markerImage, cloudPos.x>>8, groundY, 36);
			for (int x = groundPos.x>>8; x < 360; x += groundTile.getWidth() * 3)
				g.drawImage(groundTile, x, groundY, 6);
		}

		for (int i = 0; i < actors.size(); i++)
		{
			Sprite s = (Sprite)actors.elementAt(i);
			s.draw(g, s.motion.x>>8, s.motion.y>>8, s.frame, 0, 3);
		}

		hero.draw(g, hero.motion.x>>8, hero.motion.y>>8, hero.frame, hero.pose, 3);

		g.drawImage(topBar, 0, 0, 20);

		int mh = (180 - topBar.getHeight());
		// ml scales the remaining clock onto the meter height; with mh 150 and half the time left
		// the knob sits 75 pixels above the meter end.
		int ml = mh * timeLeft / totalTime;

		g.setColor(0x00ff00);
		// The green band covers the last 5 percent of the meter, the window in which fire sends
		// the hero off.
		g.fillRect(0, topBar.getHeight() + (meterKnob.getHeight() >> 1)
									+ (mh * 95 / 100), meterFill.getWidth(), mh * 5 / 100);
		g.setColor(0);
		int lineY = topBar.getHeight() + (meterKnob.getHeight() >> 1)
						+ (mh * 95 / 100) + ((mh * 5 / 100) >> 1);
		g.drawRect(-1, topBar.getHeight() + (meterKnob.getHeight() >> 1)
			            + (mh * 95 / 100), meterFill.getWidth(), mh * 5 / 100);
		g.drawLine(0, lineY, meterFill.getWidth() - 1, lineY);

		// The clip keeps the tiled fill inside the meter, and the full 360 by 360 clip is restored
		// before the end and knob are drawn.
		g.clipRect(0, topBar.getHeight(), meterFill.getWidth(), mh);
		g.setClip(0, topBar.getHeight(), meterFill.getWidth(), mh);
		for (int i = 0; i <= mh; i += meterFill.getHeight())
			g.drawImage(meterFill, 0, topBar.getHeight() + i, 20);
		g.clipRect(0, 0, 360, 360);
		g.setClip(0, 0, 360, 360);
		g.drawImage(meterEnd, 0, topBar.getHeight() + mh, 20);
		g.drawImage(meterKnob, 0, topBar.getHeight() + mh - ml, 6);

		textRenderer.draw(g, Game.scoreText(score), 360, 2, 24);

		if (state == STATE_COUNTDOWN)
		{
			if (timeLeft <= totalTime * 5 / 100
					&& timeLeft >= 0)
			{
				int ey = 360 - game.softKeys.height;
				for (int i = effects.count - 1; i >= 0; i--)
					effects.draw(g, 180, ey, effects.frame, i, 3);
			}
		}

		if (state == STATE_INTRO)
		{
			game.text.setLabel(game.texts[98], 342);

			int pbw = (titleImage.getWidth() + 10) + 8;
			int pbh = (titleImage.getHeight() + game.font.lineHeight + 10) + 8;
			int px = 180 - (pbw >> 1);
			int py = 180 - (pbh >> 1);
			Panels.drawPanel(g, px, py, pbw, pbh);
			Panels.drawPanel(g, px, py, pbw, pbh);
			g.drawImage(titleImage, px + (pbw>>1), py + game.font.lineHeight + 5 + 4, 17);
			game.font.draw(g, game.texts[35], px + (pbw>>1),
			               py + 2 + 5, 17);
		}
		else if (state <= 3)
		{
			game.drawCountdown(g, state);
		}
		else if (state == 9)
		{
			game.drawResult(g, 4, score);
		}
	}
}
