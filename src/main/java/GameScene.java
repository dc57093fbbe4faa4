/*
 * Runs one timed side-scrolling run: update moves a state machine from a start prompt through a
 * countdown to play, crash and result, and paint draws the scene from the same fields. Motion
 * positions are fixed point with 8 fractional bits, so pixels are value >> 8. During play, key
 * bits change speed and the player's vertical velocity, and distance and score add up. Bonus,
 * obstacle and effect sprites go into the shared sprites vector, where they are stepped,
 * hit-tested against the player and removed. Only game and direction are set by the constructor,
 * so the other fields must be assigned before update runs. direction mirrors every horizontal draw
 * around a 360-pixel width.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Drawable {

	public GameScene(Game game, int direction)
	{
		this.game = game;
		this.direction = direction;
	}

	/**
	 * Adds one obstacle that enters at x = -height and glides to height + 360. top and range pick
	 * the start row from six slots: with top 0 and range 480 the slots are 0, 80 up to 400. When
	 * aimRoll is 0..25 (26 of 100 values) the obstacle starts at the player's row instead. Start
	 * and target rows are both clamped to [60, screenHeight - 60].
	 */
	private void spawnObstacle(int top, int range)
	{
		int kind = 3;
		int duration = 750;
		int roll = Math.abs(random.nextInt() % 100);
		// special obstacles become more likely the longer the run lasts
		if(roll <= (5L * playTime) / 10000L)
		{
			// At playTime 60000 ms the threshold is 5*60000/10000 = 30, so 31 of the 100 rolls
			// pick kind 4; from 198000 ms on, every roll does.
			kind = 4;
			duration = 1080;
		}
		Image image = obstacleImage;
		if(kind == 4)
			image = specialObstacleImage;
		Sprite sprite = new Sprite(image, direction == 0 ? 212 : 280);
		sprite.duration = 300;
		sprite.kind = kind;
		int startX = -sprite.height;
		// The unsigned shift keeps the value non-negative, so % 6 gives 0..5.
		int slot = (random.nextInt() >>> 1) % 6;
		int startY = top + (range / 6) * slot;
		int aimRoll = Math.abs(random.nextInt() % 100);
		if(aimRoll <= 25)
		{
			startY = playerCar.motion.y >> 8;
		}
		startY = Math.max(Math.min(startY, screenHeight - 60), 60);
		int lane = (random.nextInt() >>> 1) % 5;
		int targetY = sprite.offsetY + (screenHeight / 5) * lane;
		targetY = Math.max(Math.min(targetY, screenHeight - 60), 60);
		// Motion is built from fixed-point coordinates, but moveTo receives pixel targets, as in
		// the other moveTo calls here.
		sprite.motion = new Motion(startX << 8, startY << 8);
		sprite.motion.moveTo(sprite.height + 360, targetY, 0, duration);
		sprites.addElement(sprite);
	}

	/**
	 * key is matched as a single code (8, 53) and keys as a bit mask (2, 4). From the second call
	 * on, frame deltas feed elapsedTime, and they feed playTime only when state >= 4, so the
	 * prompt and countdown don't speed up spawning or raise obstacle odds.
	 */
	public final void update(int key, int keys, long time)
	{
		if(lastFrameTime > 0L)
		{
			elapsedTime += time - lastFrameTime;
			if(state >= 4)
				playTime += time - lastFrameTime;
		}
		// States: 0 waits for key 8, 1 to 3 are timed countdown steps, 4 is play, 5 plays the
		// crash animation and 6 shows the result.
		switch(state)
		{
		case 0:
			if(key == 8)
			{
				state = 1;
				stateDeadline = elapsedTime + 1000L;
			}
			break;

		case 1:
			if(elapsedTime > stateDeadline)
			{
				stateDeadline = elapsedTime + 1000L;
				state = 2;
			}
			break;

		case 2:
			if(elapsedTime > stateDeadline)
			{
				// Control falls into case 3 in the same call, but stateDeadline was just moved 500
				// ms ahead, so state 4 comes on a later frame.
				stateDeadline = elapsedTime + 500L;
				state = 3;
			}
			// falls through

		case 3:
			if(elapsedTime > stateDeadline)
				state = 4;
			break;

		case 4:
			// Play physics runs at most once per 25 ms, on the same tick as the background step at
			// the end of update, which moves nextRefreshTime.
			if(elapsedTime > nextRefreshTime)
			{
				// A negative boostUntil means no boost; while a boost runs, input is ignored.
				if(boostUntil < 0L)
				{
					if((keys & 2) != 0)
					{
						// The step grows by a quarter (at least 1) each tick the bit is held: 1,
						// 2, 3, 4, 5, 6, 7, 8, 10, 12, 15 and so on up to 200. It drops back to 1
						// on release.
						brakeStep = Math.min(brakeStep + Math.max(brakeStep / 4, 1), 200);
						speed -= brakeStep;
						speed = Math.max(speed, 3000);
						playerCar.motion.dy -= 44;
						playerCar.motion.dy = Math.max(playerCar.motion.dy, -400);
					} else
					{
						brakeStep = 1;
					}
					if((keys & 4) != 0)
					{
						throttleStep = Math.min(throttleStep + Math.max(throttleStep / 4, 1), 200);
						speed += throttleStep;
						speed = Math.min(speed, 7000);
						playerCar.motion.dy += 184;
						playerCar.motion.dy = Math.min(playerCar.motion.dy, 800);
					} else
					{
						throttleStep = 1;
					}
				}
				if(lastFrameTime > 0L)
				{
					int delta = (int)(time - lastFrameTime);
					// 25 ms at speed 5000 adds 6400*2560/768000 = 21, so one whole unit (256)
					// takes about 3 s.
					distance += (delta << 8) * (10 << 8) / (3000 << 8) * speed / 5000;
				}
				// The distance in whole units is split for display: 137 units shows as 13.7, and
				// scoreBase adds 130 to the score.
				scoreHigh = (distance >> 8) / 10;
				scoreLow = (distance >> 8) % 10;
				scoreBase = scoreHigh * 10;
				playerCar.motion.y += playerCar.motion.dy;
				// Only the top is clamped here; the bottom is handled by the ground check below.
				playerCar.motion.y = Math.max(60 << 8, playerCar.motion.y);
				// Gravity adds 24 per tick, up to 400, unless bit 4 is held with no boost.
				if(boostUntil > 0L || (keys & 4) == 0)
				{
					playerCar.motion.dy += 24;
					playerCar.motion.dy = Math.min(playerCar.motion.dy, 400);
				}
				playerCar.motion.x += playerCar.motion.dx;
				playerCar.motion.x = Math.min(playerCar.motion.x, 300 << 8);
				playerCar.motion.x = Math.max(playerCar.motion.x, 60 << 8);
				// Speed relaxes toward 5000 by 20 per tick, and dx decays toward 0 by 24.
				if(speed > 5000)
					speed = Math.max(speed - 20, 5000);
				else
				if(speed < 5000)
					speed = Math.min(speed + 20, 5000);
				if(playerCar.motion.dx > 0)
					playerCar.motion.dx = Math.max(playerCar.motion.dx - 24, 0);
				else
				if(playerCar.motion.dx < 0)
					playerCar.motion.dx = Math.min(playerCar.motion.dx + 24, 0);
				// While turning, dy loses 44 and then gains 24, a net of -20 per tick. Reaching
				// the top clears turning and reaching the bottom sets it, each time rescheduling
				// the next flip 2 to 5 s ahead. The timer below flips it after 1 to 4 s.
				if(opponentTurning)
				{
					opponent.dy -= 44;
					opponent.dy = Math.max(opponent.dy, -400);
				}
				opponent.y += opponent.dy;
				opponent.y = Math.max(60 << 8, opponent.y);
				opponent.dy += 24;
				opponent.dy = Math.min(opponent.dy, 400);
				if((opponent.y <= 60 << 8))
				{
					nextTurnTime = elapsedTime + 2000L + Math.abs(random.nextInt() % 4) * 1000;
					opponentTurning = false;
				}
				if(opponent.y >= (screenHeight - 60) << 8)
				{
					nextTurnTime = elapsedTime + 2000L + Math.abs(random.nextInt() % 4) * 1000;
					opponentTurning = true;
				}
				if(elapsedTime > nextTurnTime)
				{
					nextTurnTime = elapsedTime + 1000L + Math.abs(random.nextInt() % 4) * 1000;
					opponentTurning = !opponentTurning;
				}
				if((playerCar.motion.y + ((playerCar.height >> 1) << 8) < (screenHeight - 30) << 8))
					alarm.animState = 0;
				else
				if((playerCar.motion.y + ((playerCar.height >> 1) << 8) >= (screenHeight - 30) << 8) && (spareLives > 0) && alarm.animState == 0)
				{
					spareLives--;
					alarm.animState = 2;
					alarm.loopCount = 3;
				}
				// Overlap with the region below the ground ends the run. State 5 plays one loop of
				// pose 3 and waits for it to finish.
				if(playerCar.collides(0, (screenHeight + (groundTile.getHeight() << 1)) << 8, 360 << 8, screenHeight, -1, 0))
				{
					playerCar.loopCount = 1;
					playerCar.animState = 1;
					playerCar.setPose(3);
					game.shake(200);
					state = 5;
				} else
				if(boostUntil < 0L)
					if(playerCar.motion.dy >= 0 && playerCar.pose != 0)
						playerCar.setPose(0);
					else
					if(playerCar.motion.dy < 0 && playerCar.pose != 1)
						playerCar.setPose(1);
				// Walking backward lets removeElementAt drop the current element without skipping
				// any that are still unvisited.
				for(int index = sprites.size() - 1; index >= 0; index--)
				{
					Sprite sprite = (Sprite)sprites.elementAt(index);
					sprite.update(elapsedTime);
					// Kind 4 obstacles home vertically toward the player by 1240 per tick.
					if(sprite.kind == 4)
					{
						if(sprite.motion.y < playerCar.motion.y)
						{
							sprite.motion.dy += 1240;
							sprite.motion.dy = Math.min(sprite.motion.dy, playerCar.motion.y);
						} else
						if(sprite.motion.y > playerCar.motion.y)
						{
							sprite.motion.dy -= 1240;
							sprite.motion.dy = Math.max(sprite.motion.dy, playerCar.motion.y);
						}
					}
					// baseSpeed is the rate at speed 5000, so at 7000 sprites move 1.4 times as
					// fast.
					sprite.motion.speed = speed * sprite.motion.baseSpeed / 5000;
					sprite.motion.step();
					boolean hit = playerCar.collides(sprite.motion.x + ((playerCar.width >> 1) << 8), sprite.motion.y + ((playerCar.height >> 1) << 8), 1, 1, -1, direction == 0 ? 0 : 1);
					// Collected pickups are stopped only later in this pass and removed at its
					// end, so a stopped pickup seen here is one that was missed, and it resets the
					// combo.
					if(sprite.kind <= 2 && !sprite.motion.moving)
						comboCount = 0;
					if(hit)
					{
						if(sprite.kind <= 2)
						{
							comboCount++;
							// Kind 0, 1 and 2 pay 200, 400 and 600.
							score += 200 * (sprite.kind + 1);
							sprite.motion.moving = false;
							Sprite effect = new Sprite(coinImage, 213);
							effect.kind = 5;
							effect.motion = new Motion(sprite.motion.x, sprite.motion.y);
							effect.motion.moveTo(360, effect.motion.y >> 8, 0, sprite.duration);
							effect.duration = 200;
							effect.animState = 1;
							effect.loopCount = 1;
							sprites.addElement(effect);
						} else
						if(sprite.kind == 3 || sprite.kind == 4)
							if(boostUntil < 0L)
							{
								boostCount++;
								boostUntil = elapsedTime + 500 * boostCount;
								playerCar.setPose(2);
								sprite.motion.moving = false;
								Image effectImage = hazardImage;
								if(sprite.kind == 4)
									effectImage = explosionImage;
								Sprite effect = new Sprite(effectImage, 265);
								effect.kind = 5;
								effect.motion = new Motion(sprite.motion.x, sprite.motion.y);
								effect.motion.moveTo(360, effect.motion.y >> 8, 0, sprite.duration);
								effect.duration = 150;
								effect.animState = 1;
								effect.loopCount = 1;
								sprites.addElement(effect);
							}
					}
					// Kind 5 effects stay until their animation ends, whatever their motion does.
					if(sprite.kind == 5)
					{
						if(sprite.animState == 0)
							sprites.removeElementAt(index);
						continue;
					}
					if(!sprite.motion.moving)
						sprites.removeElementAt(index);
				}

			}
			// bonusKind is 0 for combos 0 to 4, 1 for 5 to 9 and 2 from 10 on. The next bonus
			// comes 6 to 9 units further on.
			if((distance >> 8) > nextBonusDistance)
			{
				int bonusKind = Math.min(comboCount / 5, 2);
				Sprite bonus = new Sprite(bonusImages[bonusKind], 211);

				bonus.duration = 200;
				bonus.kind = bonusKind;
				int startX = -bonus.height;
				int roll = (random.nextInt() >>> 1) % 16;
				// Here startY is fixed point, unlike in spawnObstacle, so it is clamped with
				// shifted bounds.
				int startY = opponent.y;
				if(roll > 3)
				{
					int percent = Math.abs(random.nextInt() % 100);
					opponent.y += ((screenHeight - 60 << 8) - playerCar.motion.y >> 1) * percent / 100;
				}
				// Shift binds more loosely than minus, so this bound is (screenHeight - 60) << 8.
				startY = Math.min(startY, screenHeight - 60 << 8);
				startY = Math.max(startY, 60 << 8);
				bonus.motion = new Motion(startX << 8, startY);
				bonus.motion.moveTo(bonus.height + 360, startY >> 8, 0, 300);
				sprites.addElement(bonus);
				nextBonusDistance = (distance >> 8) + 6 + Math.abs(random.nextInt() % 4);
			}
			// Before 180 s one obstacle spans the full height; after that, one spawns in each
			// half. The delay drops 500 ms per full 20 s of play and stops at 1000 ms: at 60 s it
			// is 3500, and it reaches 1000 at 160 s.
			if(playTime > nextSpawnTime)
			{
				if(playTime < 180000L)
				{
					spawnObstacle(0, screenHeight);
				} else
				{
					spawnObstacle(0, screenHeight >> 1);
					spawnObstacle(screenHeight >> 1, screenHeight >> 1);
				}
				long delay = Math.max(5000L - (playTime / 20000L) * 500L, 1000L);
				nextSpawnTime = playTime + delay;
			}
			if(boostUntil > 0L && elapsedTime > boostUntil)
			{
				boostUntil = -1L;
				playerCar.setPose(0);
			}
			break;

		case 5:
			playerCar.update(elapsedTime);
			if(playerCar.loopCount == 0)
			{
				state = 6;
				// The total saved is score + scoreBase, the same value that paint shows.
				game.saveScore(3, score + scoreBase);
			}
			break;

		case 6:
			switch(key)
			{
			case 8:
			case 53:
				// Keys 8 and 53 both leave, to screen 4 or 2 depending on game.inGame.
				if(game.inGame)
					game.screen = 4;
				else
				game.screen = 2;
				break;
			}
			break;
		}
		// This is stored last, so the next call's delta covers exactly one frame.
		lastFrameTime = time;
		// The camera keeps the player's row at 180 of the 360-pixel view, within [0, screenHeight
		// - 360]. With screenHeight 720, y 500 gives -320, y 100 gives 0 and y 700 gives -360.
		cameraOffset = -Math.min(Math.max((playerCar.motion.y >> 8) - 180, 0), screenHeight - 360);
		if(state < 5 && elapsedTime > nextRefreshTime)
		{
			nextRefreshTime = elapsedTime + 25L;
			farBackground.speed = speed * farBackground.baseSpeed / 5000;
			farBackground.step();
			if(!farBackground.moving)
			{
				// The far layer restarts one tile step (four tile widths) to the left, matching
				// paint's tile spacing, so the loop looks seamless.
				farBackground.x = -groundTile.getWidth() << 2 << 8;
				farBackground.moveTo(0, 0, 0, 300);
			}
			nearBackground.speed = speed * nearBackground.baseSpeed / 5000;
			nearBackground.step();
			if(!nearBackground.moving)
			{
				nearBackground.x = -vehicleImage.getWidth() << 8;
				nearBackground.moveTo(360, 0, 0, 75);
			}
			for(int index = clouds.size() - 1; index >= 0; index--)
			{
				Motion cloud = (Motion)clouds.elementAt(index);
				cloud.speed = speed * cloud.baseSpeed / 5000;
				cloud.step();
				if(!cloud.moving)
				{
					// The row is 0..3, so y = screenHeight/5 plus up to half the height. The run
					// lasts 1020 ms for kind 0 and 570 ms for kind 2.
					int row = (random.nextInt() >>> 1) % 4;
					int cloudY = screenHeight / 5 + (screenHeight * row) / 6;
					cloud.y = cloudY << 8;
					cloud.x = -vehicleImages[cloud.kind].getWidth() << 8;
					cloud.moveTo(360, cloudY, 0, 120 + (4 - cloud.kind) * 225);
				}
			}

			playerCar.update(elapsedTime);
		}
	}

	/**
	 * Draws back to front: sky and ground gradients, clouds, near strip, ground tiles, non-effect
	 * sprites, shadow and player, kind 5 effects, then the HUD and state overlay. Mirrored
	 * branches draw at 360 - x with anchor 10 (RIGHT|VCENTER) in place of 6 (LEFT|VCENTER).
	 */
	public final void paint(Graphics g)
	{
		int stripHeight = vehicleImage.getHeight();
		int horizon = screenHeight - stripHeight + cameraOffset;
		g.clipRect(0, 0, 360, 360);
		g.setClip(0, 0, 360, 360);
		g.setColor(0x1192fa);
		g.fillRect(0, 0, 360, 360);
		Game.fillGradient(g, 0, horizon - 180, 360, 180 - stripHeight, 0x1192fa, 0xffffff);
		// This works out to screenHeight - 2*stripHeight + cameraOffset, the same row where the
		// near strip is drawn.
		int groundTop = horizon - 180 + (180 - stripHeight);
		Game.fillGradient(g, 0, groundTop, 360, 360 - groundTop, 0x9e6b29, 0xe6a24b);
		for(int k = 0; k < clouds.size(); k++)
		{
			Motion cloud = (Motion)clouds.elementAt(k);
			if(direction == 0)
				g.drawImage(vehicleImages[cloud.kind], cloud.x >> 8, (cloud.y >> 8) + cameraOffset, 6);
			else
				g.drawImage(vehicleImages[cloud.kind], 360 - (cloud.x >> 8), (cloud.y >> 8) + cameraOffset, 10);
		}

		if(direction == 0)
		{
			g.drawImage(vehicleImage, nearBackground.x >> 8, (screenHeight - (stripHeight << 1)) + cameraOffset, 6);
		} else
		{
			g.drawImage(vehicleImage, 360 - (nearBackground.x >> 8), (screenHeight - (stripHeight << 1)) + cameraOffset, 10);
		}

		// Tiles start at the far layer's x (0 or less) and repeat every four tile widths across
		// the view.
		for(int tileX = farBackground.x >> 8; tileX < 360; tileX += groundTile.getWidth() << 2)
			if(direction == 0)
				g.drawImage(groundTile, tileX, screenHeight - (stripHeight + groundTile.getHeight()) + cameraOffset, 6);
			else
				g.drawImage(groundTile, 360 - tileX, screenHeight - (stripHeight + groundTile.getHeight()) + cameraOffset, 10);

		for(int i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			if(sprite.kind != 5)
			{
				if(direction == 0)
					sprite.draw(g, sprite.motion.x >> 8, (sprite.motion.y >> 8) + cameraOffset, sprite.frame, 0, 3);
				else
					sprite.draw(g, 360 - (sprite.motion.x >> 8), (sprite.motion.y >> 8) + cameraOffset, sprite.frame, 0, 3);
			}
		}

		if(direction == 0)
		{
			if(state == 4)
			{
				// shadow shrinks as the car rises above the ground
				g.setColor(0x674111);
				int fullHeight = screenHeight + (groundTile.getHeight() << 1);
				// Shift binds after minus, so this is ((y >> 8) - height) * 2. With y 400, height
				// 40, width 64 and fullHeight 800, the radius is 720*8/800 = 7.
				int lift = (playerCar.motion.y >> 8) - playerCar.height << 1;
				int radius = lift * (playerCar.width >> 3) / fullHeight;
				g.drawArc((playerCar.motion.x >> 8) - radius, (screenHeight - groundTile.getHeight() + cameraOffset) - radius, radius << 1, radius << 1, 0, 360);
				g.fillArc((playerCar.motion.x >> 8) - radius, (screenHeight - groundTile.getHeight() + cameraOffset) - radius, radius << 1, radius << 1, 0, 360);
			}
			playerCar.draw(g, playerCar.motion.x >> 8, (playerCar.motion.y >> 8) + cameraOffset, playerCar.frame, playerCar.pose, 3);
		} else
		{
			if(state == 4)
			{
				g.setColor(0x674111);
				int fullHeight = screenHeight + (groundTile.getHeight() << 1);
				int lift = (playerCar.motion.y >> 8) - playerCar.height << 1;
				int radius = lift * (playerCar.width >> 3) / fullHeight;
				g.drawArc(360 - (playerCar.motion.x >> 8) - radius, (screenHeight - groundTile.getHeight() + cameraOffset) - radius, radius << 1, radius << 1, 0, 360);
				g.fillArc(360 - (playerCar.motion.x >> 8) - radius, (screenHeight - groundTile.getHeight() + cameraOffset) - radius, radius << 1, radius << 1, 0, 360);
			}
			playerCar.draw(g, 360 - (playerCar.motion.x >> 8), (playerCar.motion.y >> 8) + cameraOffset, playerCar.frame, playerCar.pose, 3);
		}
		for(int i = 0; i < sprites.size(); i++)
		{
			Sprite effect = (Sprite)sprites.elementAt(i);
			if(effect.kind == 5)
			{
				if(direction == 0)
					effect.draw(g, effect.motion.x >> 8, (effect.motion.y >> 8) + cameraOffset, effect.frame, 0, 3);
				else
					effect.draw(g, 360 - (effect.motion.x >> 8), (effect.motion.y >> 8) + cameraOffset, effect.frame, 0, 3);
			}
		}

		// Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
		g.drawImage(hudOverlay, 0, 0, 20);
		g.drawImage(hudFrame, 0, 0, 20);
		hudText.draw(g, scoreHigh + "." + scoreLow, 26, 2, 20);
		g.drawImage(scoreIcon, 360, 0, 24);
		hudText.draw(g, Game.scoreText(score + scoreBase), 356, 2, 24);
		if(state == 0)
		{
			game.text.setLabel(game.texts[97], 342);

			// The panel fits the image plus one text line, with 10 + 8 px of padding, and is
			// centred on (180, 180).
			int boxWidth = resultImage.getWidth() + 10 + 8;
			int boxHeight = resultImage.getHeight() + game.font.lineHeight + 10 + 8;
			int boxX = 180 - (boxWidth >> 1);
			int boxY = 180 - (boxHeight >> 1);
			Panels.drawPanel(g, boxX, boxY, boxWidth, boxHeight);

			g.drawImage(resultImage, boxX + (boxWidth >> 1), boxY + game.font.lineHeight + 5 + 4, 17);

			game.font.draw(g, game.texts[34], boxX + (boxWidth >> 1), boxY + 2 + 5, 17);

		} else
		if(state <= 3)
		{
			game.drawCountdown(g, state);
		} else
		if(state == 6)
			game.drawResult(g, 3, score + scoreBase);
	}

	public Game game;
	public Hero playerCar;
	public Sprite alarm;
	public Image resultImage;
	public Image coinImage;
	public Image hazardImage;
	public Image scoreIcon;
	public Image hudFrame;
	public Image hudOverlay;
	public Image groundTile;
	public Image vehicleImage;
	public Image obstacleImage;
	public Image specialObstacleImage;
	public Image explosionImage;
	public Image vehicleImages[];
	public Image bonusImages[];
	public TextRenderer hudText;
	public Vector sprites;
	public Vector clouds;
	public Random random;
	public Motion opponent;
	public Motion farBackground;
	public Motion nearBackground;
	/**
	 * World height in pixels; the view shows 360 of it, chosen by cameraOffset.
	 */
	public int screenHeight;
	private int cameraOffset;
	/**
	 * Fixed point with 8 fractional bits; whole units drive scoreHigh, scoreLow and bonus spacing.
	 */
	public int distance;
	private int scoreHigh;
	private int scoreLow;
	public int comboCount;
	public int score;
	public int scoreBase;
	public int state;
	public int spareLives;
	public int boostCount;
	/**
	 * Neutral value 5000; input keeps it within 3000..7000, and each tick eases it back toward
	 * 5000 by 20.
	 */
	public int speed;
	public int brakeStep;
	public int throttleStep;
	public int direction;
	/**
	 * A negative value means no boost; otherwise it is the elapsedTime at which the boost ends.
	 */
	public long boostUntil;
	private long stateDeadline;
	public long nextBonusDistance;
	private long nextTurnTime;
	private long nextRefreshTime;
	public long nextSpawnTime;
	public long elapsedTime;
	/**
	 * Counts time only in states 4 and up; it paces obstacle spawns and odds.
	 */
	public long playTime;
	public long lastFrameTime;
	private boolean opponentTurning;
}
