/*
 * Runs one match of a ball game. update advances a state machine through a start prompt (0), a
 * three-step countdown (1–3), serve (4–5), rally (6) and result (7), and render draws the court,
 * ball, the four stacked sprite layers, a landing indicator and the score or timer. Positions are
 * fixed-point with 8 fractional bits, so 27136 is the far line at 106 px and 6144 is 24 px. Ball
 * physics and sprite steps run only when elapsedTime passes nextTickTime, which update moves 30 ms
 * ahead. In mode 1 a vector of pieces is stepped, hit and refilled by spawnObstacles, and play
 * ends after 60 s.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView
  implements Drawable
{

  Game game;

  /**
   * Four layers drawn as one figure: render places all of them at leadSprite.motion, and setPose
   * gives backSprite a pose 11 lower than the others.
   */
  public Hero leadSprite, trailSprite, frontSprite, backSprite;

  public Vector obstacles;
  public Motion ball;
  public TextRenderer textRenderer;
  public Random random;
  public Sprite spriteSheet;
  public Image titleImage, backgroundImage, groundImage, trackTile, overlayImage, timerPanel;
  /**
   * state selects the branch of update. Mode 1 enables pieces and the 60-second clock, and mode 0
   * ends the match on the first miss. smoothedTilt and tiltTimer persist between render calls to
   * ease the indicator.
   */
  public int score, streak, level, mode, state, smoothedTilt, tiltTimer;
  public int spacing, pieceHeight;
  /**
   * Milliseconds summed from the now values passed to update. playedTime only grows in states 4 to
   * 6, so the countdown and result screens do not use up the clock.
   */
  public long elapsedTime, playedTime, nextTickTime;
  public long lastTime;
  /**
   * -1 means no pending deadline. States 1–3 use it as the end of a countdown step, and state 6
   * uses it as the end of a 250 ms swing window.
   */
  private long stateDeadline;
  /**
   * Fixed-point x the lead sprite walks toward. In states 4 and 5 it is -1 when no normal piece
   * exists, which stops walking there.
   */
  private int targetX;

  public GameView(Game game, int unused)
  {
    this.game = game;
    this.mode = 1;
  }

  /**
   * Restarts all four layers on one pose with animState 2 and the same loopCount. Callers pass 1
   * for one-shot moves and -1 for the idle pose 11.
   */
  public final void setPose(int pose, int offset)
  {
    this.leadSprite.animState = 2;
    this.trailSprite.animState = 2;
    this.frontSprite.animState = 2;
    this.backSprite.animState = 2;
    this.leadSprite.setPose(pose);
    this.trailSprite.setPose(pose);
    this.frontSprite.setPose(pose);
    this.backSprite.setPose(pose - 11);
    this.leadSprite.loopCount = offset;
    this.trailSprite.loopCount = offset;
    this.frontSprite.loopCount = offset;
    this.backSprite.loopCount = offset;
  }

  /**
   * Sends every current piece off toward y -1 and lays out a new row whose size and penalty share
   * grow with level. Example with level 5 and spacing 60: rows 2, maxSpawn 1, freeSpace 230 and
   * gap 76, so the first x is 81 plus 0 to 75.
   */
  public final void spawnObstacles()
  {
    int x;
    Motion obstacle;
    for (x = 0; x < this.obstacles.size(); x++)
    {
      obstacle = (Motion)this.obstacles.elementAt(x);
      // Pieces that have stopped moving at y <= 0 are removed in state 6.
      obstacle.moveTo(obstacle.x >> 8, -1, 0, 800);
    }
    int rows = Math.max(Math.min(level / 2, 4), 1);
    int colSlots = rows - 1;
    int maxSpawn = Math.min(colSlots, level / 4);
    int freeSpace = 350 - spacing * rows;
    int gap = freeSpace / (rows + 1);
    int nextX = 5 + gap;
    int spawnCol = 0;
    while (true) {
      if (spawnCol >= rows) return;

      // Each piece is jittered within its gap. The constructor gets the fixed-point value while
      // moveTo gets plain x, like the x >> 8 passed above.
      x = nextX + Math.abs(random.nextInt() % gap);
      obstacle = new Motion(x << 8, 0);
      obstacle.kind = 0;
      // some of the pieces become penalty pieces
      if (maxSpawn > 0 && Math.abs(random.nextInt() % 100) <= maxSpawn * 100 / rows) {
        obstacle.kind = 1;
        maxSpawn--;
      }
      obstacle.moveTo(x, pieceHeight, 0, 400);
      this.obstacles.addElement(obstacle);
      nextX = x + spacing;
      // The row also stops early when the next piece would pass x 355.
      if (nextX + spacing > 355) break;
      spawnCol++;
    }

  }

  /**
   * Called once per frame with the key code and the current time; the first call only records
   * lastTime.
   */
  public final void update(int key, long now)
  {
    if (this.lastTime > 0L)
    {
      this.elapsedTime += now - this.lastTime;
      if ((this.state >= 4) && (this.state < 7))
        this.playedTime += now - this.lastTime;
    }
    this.lastTime = now;
    // Vertical distance of the ball from the hit point 24 px above the lead sprite; within 4400
    // (about 17 px) it can be hit. spin divides this distance by 733, so 4400 gives 6, and offsets
    // under 100 give 0.
    int ballOffset = this.ball.y - (-6144 + this.leadSprite.motion.y);
    int spin;
    if (Math.abs(ballOffset) < 100)
        spin = 0;
    else
        spin = ballOffset / 733;
    this.targetX = this.ball.x;
    // predict where the ball comes down
    if (this.ball.dy != 0) {
      int distanceToLead = 0;
      // A ball moving down uses the straight remaining distance. A ball moving up adds its
      // distance to the far line and the way back, since it bounces there. Example: dx 200, dy
      // 2000 and distance 10240 shift targetX by 1024, which is 4 px.
      if (this.ball.dy > 0)
      {
        distanceToLead = leadSprite.motion.y - this.ball.y;
      } else {
         distanceToLead = leadSprite.motion.y - 27136 + (this.ball.y - 27136);
      }
      this.targetX += this.ball.dx * distanceToLead / Math.abs(this.ball.dy);
    }

    switch (this.state)
    {
    default:
      break;
    // Waits for key 8 to start the countdown.
    case 0:
      if (key == 8)
      {
        this.state = 1;
        this.stateDeadline = (1000L + this.elapsedTime);
      }
      break;
    // Countdown steps last 1000, 1000 and 500 ms. Each check sees the state set by the one before,
    // but the new deadline lies ahead, so only one step passes per call.
    case 1:
    case 2:
    case 3:
      if ((this.state == 1) && (this.elapsedTime > this.stateDeadline))
      {
        this.stateDeadline = (1000L + this.elapsedTime);
        this.state = 2;
      }
      if ((this.state == 2) && (this.elapsedTime > this.stateDeadline))
      {
        this.stateDeadline = (500L + this.elapsedTime);
        this.state = 3;
      }
      if ((this.state == 3) && (this.elapsedTime > this.stateDeadline))
      {
        this.state = 4;
        this.stateDeadline = -1L;
      }
      this.leadSprite.update(this.elapsedTime);
      this.trailSprite.update(this.elapsedTime);
      this.frontSprite.update(this.elapsedTime);
      this.backSprite.update(this.elapsedTime);
      break;
    case 4:
    case 5:
      if (key != 0)
        switch (key)
        {
        case 8:
        case 53:
          // First press tosses the ball from 20 px right of the lead sprite with upward speed 400.
          // This is only possible while the idle pose 11 shows and the ball rests.
          if ((this.state == 4) && (this.ball.z <= 0) && (this.leadSprite.pose == 11))
          {
            this.ball.x = (this.leadSprite.motion.x + (20 << 8));
            this.ball.y = (-6144 + this.leadSprite.motion.y);
            this.ball.z = (this.leadSprite.height >> 1 << 8);
            this.ball.dz = 400;
            setPose(12, 1);
            this.state = 5;
          }
          else if ((this.state == 5) && (this.ball.z >= 600))
          {
            this.ball.z = (this.leadSprite.height >> 1 << 8);
            this.ball.dx = 0;
            this.ball.dy = -2000;
            this.ball.dz = 0;
            setPose(13, 1);
            this.state = 6;
          }
          break;
        default:
          break;
        }
      // Serve positioning ignores the predicted landing. In mode 1 the target is the nearest
      // normal piece, aimed 7 px right of the point 32 px left of its centre.
      this.targetX = -1;
      Motion obstacle;
      int index;
      if (this.mode == 1) {
        for (index = this.obstacles.size() - 1; index >= 0; index--) {
          obstacle = (Motion)this.obstacles.elementAt(index);
          int pieceLeft = obstacle.x + (spacing >> 1 << 8) - 8192;
          int pieceTarget = pieceLeft + (7 << 8);
          int distance = Math.abs(pieceTarget - this.leadSprite.motion.x);
          if (((distance < Math.abs(this.leadSprite.motion.x - this.targetX)) || (this.targetX < 0)) && (obstacle.kind == 0))
            this.targetX = pieceTarget;
          obstacle.step();
        }
      }
      // Moves at most 800 (about 3 px) per tick without overshooting the target; poses 14 and 15
      // show the direction.
      if ((this.elapsedTime > this.nextTickTime) && (this.targetX > 0)) {
        if ((this.leadSprite.animState == 0) && (this.leadSprite.pose != 12)) {
          setPose(11, -1);
        }
        if (this.leadSprite.motion.x < this.targetX) {
          this.leadSprite.motion.x += Math.min(800, this.targetX - this.leadSprite.motion.x);
          if (this.leadSprite.pose != 14)
            setPose(14, 1);
        } else if (this.leadSprite.motion.x > this.targetX) {
          this.leadSprite.motion.x -= Math.min(800, this.leadSprite.motion.x - this.targetX);
          if (this.leadSprite.pose != 15)
            setPose(15, 1);
        }
      }
      if ((this.mode == 1) && (this.playedTime >= 60000L)) {
        this.state = 7;
        this.game.saveScore(2, this.score);
      }
      // Gravity is 34 per tick. A toss that falls back to z 0 returns to state 4 so it can be
      // tossed again.
      if (this.elapsedTime > this.nextTickTime) {
        this.ball.dz -= 34;
        this.ball.z += this.ball.dz;
        if (this.ball.z <= 0) {
          this.ball.z = 0;
          if (this.state == 5) {
            this.state = 4;
            setPose(11, -1);
          }
        }
      }
      this.leadSprite.update(this.elapsedTime);
      this.trailSprite.update(this.elapsedTime);
      this.frontSprite.update(this.elapsedTime);
      this.backSprite.update(this.elapsedTime);
      break;

    case 6:
      if (key != 0)
        switch (key)
        {
        case 8:
        case 53:
          // Pressing opens a 250 ms swing window unless a swing pose 16 or 17 is already playing.
          if ((this.leadSprite.pose != 17) && (this.leadSprite.pose != 16))
            this.stateDeadline = (250L + this.elapsedTime);
          break;
        default:
          break;
        }
      if (this.stateDeadline > 0L) {
        // Expiry is checked before the reach test, so the last frame of the window can still hit.
        if (this.elapsedTime >= this.stateDeadline)
          this.stateDeadline = -1L;
        // the ball is within reach: hit it back
        if (Math.abs(ballOffset) <= 4400) {
          this.stateDeadline = -1L;
          this.ball.dy = -2000;
          this.ball.dz = 300;
          // The side of the lead sprite picks the swing pose and the sign of dx; spin 6 with the
          // ball on the left gives dx -480.
          if (this.ball.x < this.leadSprite.motion.x) {
            setPose(17, 1);
            this.ball.dx = (-80 * spin);
          } else {
            setPose(16, 1);
            this.ball.dx = (80 * spin);
          }
        }
      }
      if (this.elapsedTime > this.nextTickTime) {
        this.ball.dz -= 34;
        this.ball.x += this.ball.dx;
        this.ball.z += this.ball.dz;
        // A descending ball within reach moves at half speed, which gives the swing window more
        // frames.
        if ((this.ball.dy > 0) && (Math.abs(ballOffset) <= 4400)) {
          this.ball.y += (this.ball.dy >> 1);
        } else {
          this.ball.y += this.ball.dy;
        }
        if (this.ball.z <= 0) {
          this.ball.z = 0;
          // Each bounce loses 68 of vertical speed but leaves with at least 600, and dy and dx are
          // eased 68 toward zero.
          this.ball.dz = (Math.abs(this.ball.dz) - 68);
          this.ball.dz = Math.max(this.ball.dz, 600);
          if (this.ball.dy != 0) {
            if (this.ball.dy > 0) {
              this.ball.dy -= 68;
            } else
              this.ball.dy += 68;
          }
          if (this.ball.dx != 0) {
            if (this.ball.dx > 0)
              this.ball.dx -= 68;
            else
              this.ball.dx += 68;
          }
        }
        // the ball reaches the far line inside the court
        if ((this.ball.y <= 27136) && (this.ball.x >= 5 << 8) && (this.ball.x <= 355 << 8)) {
          this.streak += 1;
          this.score += 10;
          this.ball.y = 27136;
          // dy is negative here, so min returns it and the ball comes back at the same speed:
          // -2000 becomes 2000.
          this.ball.dy = (-Math.min(this.ball.dy, 1000));
          if (Math.abs(this.ball.dx) >= 240)
            if (this.ball.dx > 0)
              this.ball.dx -= 68;
            else if (this.ball.dx < 0)
              this.ball.dx += 68;

          if (this.ball.dz > 0) {
            this.ball.dz -= 68;
          }
          for (int pieceIndex = 0; pieceIndex < this.obstacles.size(); pieceIndex++) {
            Motion piece = (Motion)this.obstacles.elementAt(pieceIndex);
            // Pieces under the ball's x when it reaches the line change the score. Normal ones add
            // 50 per streak, capped at 500 (streak 3 gives 150), and penalty ones subtract 200.
            // Each piece hit is sent off.
            if ((this.ball.x >= piece.x) && (this.ball.x <= piece.x + (spacing << 8))) {
              switch (piece.kind) {
              case 0:
                this.score += Math.min(50 * this.streak, 500);
                break;

              case 1:
                this.score -= 200;
                break;
              default:
                break;
              }
              piece.moveTo(piece.x >> 8, -1, 0, 800);
            }
          }
        }
        // the ball left the play area
        if ((this.ball.x <= 0) || (this.ball.x > 360 << 8) || ((this.ball.y > 360 << 8) && (Math.abs(ballOffset) > 4400)) || (this.ball.y <= 0)) {
          // A miss clears the streak and parks the ball below ground at the serve point. In mode 1
          // play returns to serving, and the return skips this frame's sprite and piece updates;
          // mode 0 ends the match.
          this.streak = 0;
          this.ball.z = -1;
          this.ball.dz = -1;
          this.ball.y = (-6144 + this.leadSprite.motion.y);
          if (this.mode != 0)
          {
            this.stateDeadline = -1L;
            this.state = 4;
            setPose(11, -1);
            return;
          }
          else
          {
            this.state = 7;
            this.game.saveScore(2, this.score);
          }
        }
        if ((this.mode == 1) && (this.playedTime >= 60000L))
        {
          this.state = 7;
          this.game.saveScore(2, this.score);
        }
        // Only while idle or walking. The lead sprite's edges sit 25 px each side of its x, and it
        // walks when either edge is more than 48 px from targetX.
        if ((this.leadSprite.pose == 11) || (this.leadSprite.pose == 15) || (this.leadSprite.pose == 14))
        {
          int rightEdge = this.leadSprite.motion.x + 8192 - (7 << 8);
          int leftEdge = this.leadSprite.motion.x - 8192 + (7 << 8);
          int rightDistance = Math.abs(this.targetX - rightEdge);
          int leftDistance = Math.abs(this.targetX - leftEdge);
          // motion.dx is used here as a destination, not a speed. It lines up the player's
          // nearer edge, 25 px from centre, with the predicted landing x.
          if ((rightDistance > 12288) || (leftDistance > 12288))
          {
            this.leadSprite.motion.dx = 0;
            if (rightDistance <= leftDistance)
              this.leadSprite.motion.dx = (this.targetX - 8192 + (7 << 8));
            else
              this.leadSprite.motion.dx = (this.targetX + 8192 - (7 << 8));
            Motion leadPosition;
            if (this.leadSprite.motion.dx != 0)
            {
              // Step clamped to ±800 toward motion.dx.
              int step = Math.max(Math.min(this.leadSprite.motion.dx - this.leadSprite.motion.x, 800), -800);
              leadPosition = this.leadSprite.motion;
              leadPosition.x += step;
              if ((step > 0) && (this.leadSprite.pose != 14))
                setPose(14, 1);
              else if ((step < 0) && (this.leadSprite.pose != 15))
                setPose(15, 1);
            }
            else if (this.leadSprite.pose != 11)
            {
              setPose(11, -1);
            }
          }
          else if (this.leadSprite.pose != 11)
          {
            setPose(11, -1);
          }
        }
      }
      this.leadSprite.update(this.elapsedTime);
      this.trailSprite.update(this.elapsedTime);
      this.frontSprite.update(this.elapsedTime);
      this.backSprite.update(this.elapsedTime);
      if (this.mode == 1)
      {
        int remainingPieces = 0;
        // Runs backward so removeElementAt does not skip elements. Pieces still moving away are
        // counted, so a level ends only when every non-penalty piece is gone; spawnObstacles then
        // also sends the penalty pieces off.
        for (index = this.obstacles.size() - 1; index >= 0; index--)
        {
          obstacle = (Motion)this.obstacles.elementAt(index);
          obstacle.step();
          if (obstacle.kind != 1)
            remainingPieces++;
          if ((!obstacle.moving) && (obstacle.y <= 0))
            this.obstacles.removeElementAt(index);
        }
        if (remainingPieces == 0)
        {
          this.level += 1;
          spawnObstacles();
        }
      }
      // Once a one-shot pose ends, animState reads 0 and the idle pose returns.
      if (this.leadSprite.animState == 0)
        setPose(11, -1);
      break;

    case 7:
      if (key != 0)
        switch (key) {
        case 8:
        case 53:
          // Goes to screen 4 when game.inGame is set, otherwise to screen 2.
          if (this.game.inGame)
          {
            this.game.screen = 4;
            break;
          }
          this.game.screen = 2;
          break;
        default:
          break;
        }
      break;
    }
    // The tick gate moves only after every branch has tested it, so all physics in one call agrees
    // on whether this is a tick.
    if (this.elapsedTime > this.nextTickTime)
      this.nextTickTime = (30L + this.elapsedTime);
  }

  public final void render(Graphics graphics)
  {
    // A 108 px band down to just past the far line; pieces are clipped to it.
    int courtHeight = (27136 >> 8) + 2;
    graphics.drawImage(this.backgroundImage, 0, 0, 20);
    graphics.clipRect(0, 0, 360, courtHeight);
    graphics.setClip(0, 0, 360, courtHeight);
    int index;
	if (this.mode == 1) {
		for (index = 0; index < this.obstacles.size(); index++) {
			Motion obstacle = (Motion)this.obstacles.elementAt(index);
			int halfSpacing = this.spacing >> 1;
			int halfHeight = this.pieceHeight >> 1;
			this.spriteSheet.draw(graphics, (obstacle.x >> 8) + halfSpacing, 2 + (27136 - obstacle.y >> 8) + halfHeight, obstacle.kind, 0, 3);
		}
	}


	    graphics.clipRect(0, 0, 360, 360);
	    graphics.setClip(0, 0, 360, 360);
	    // The ball shows during the rally and during a toss. The black circle is a shadow on the
	    // ground, and the coloured one is raised by z.
	    if ((this.state >= 6) || ((this.state >= 4) && (this.ball.z > 0)))
	    {
	      // shadow, then the ball above it
	      graphics.setColor(0);
	      graphics.drawArc((this.ball.x >> 8) - 3, (this.ball.y >> 8) - 3, 7, 7, 0, 360);
	      graphics.fillArc((this.ball.x >> 8) - 3, (this.ball.y >> 8) - 3, 7, 7, 0, 360);
	      graphics.setColor(1163454);
	      graphics.drawArc((this.ball.x >> 8) - 3, (this.ball.y >> 8) - 3 - (this.ball.z >> 8), 7, 7, 0, 360);
	      graphics.fillArc((this.ball.x >> 8) - 3, (this.ball.y >> 8) - 3 - (this.ball.z >> 8), 7, 7, 0, 360);
	    }
	    // All four layers share the lead sprite's position, each with its own frame and pose;
	    // anchor 33 is HCENTER|BOTTOM.
	    this.leadSprite.draw(graphics, this.leadSprite.motion.x >> 8, this.leadSprite.motion.y >> 8, this.leadSprite.frame, this.leadSprite.pose, 33);
	    this.trailSprite.draw(graphics, this.leadSprite.motion.x >> 8, this.leadSprite.motion.y >> 8, this.trailSprite.frame, this.trailSprite.pose, 33);
	    this.frontSprite.draw(graphics, this.leadSprite.motion.x >> 8, this.leadSprite.motion.y >> 8, this.frontSprite.frame, this.frontSprite.pose, 33);
	    this.backSprite.draw(graphics, this.leadSprite.motion.x >> 8, this.leadSprite.motion.y >> 8, this.backSprite.frame, this.backSprite.pose, 33);
	    int tileHeight = this.trackTile.getHeight();
	    int ballDistance = this.leadSprite.motion.y - 6144 - this.ball.y;
	    // Evaluates to 0: max gives 2, then min with 0 gives 0.
	    int tiltOffset = Math.min(Math.max(1, 2), 0);
	    int halfTile = this.trackTile.getWidth() >> 1;
	    // The track is laid in half-tile strips along the bottom edge (anchor 36 is BOTTOM|LEFT),
	    // each clipped to one half-tile width. The right end is the left half mirrored (transform
	    // 2) and anchored BOTTOM|RIGHT.
	    graphics.clipRect(0, 0, halfTile, 360);
	    graphics.setClip(0, 0, halfTile, 360);
	    graphics.drawImage(this.trackTile, 0, 360, 36);
	    int tileX = 0 + halfTile;
	    while (tileX < 360 - (halfTile << 1))
	    {
	      graphics.clipRect(tileX, 0, halfTile, 360);
	      graphics.setClip(tileX, 0, halfTile, 360);
	      graphics.drawImage(this.trackTile, tileX - halfTile, 360, 36);
	      tileX += halfTile;
	    }
	    graphics.clipRect(360 - (halfTile << 1), 0, halfTile, 360);
	    graphics.setClip(360 - (halfTile << 1), 0, halfTile, 360);
	    graphics.drawImage(this.trackTile, 360 - (halfTile << 1) - halfTile, 360, 36);
	    graphics.clipRect(0, 0, 360, 360);
	    graphics.setClip(0, 0, 360, 360);
	    graphics.drawRegion(this.trackTile, 0, 0, halfTile, this.trackTile.getHeight(), 2, 360, 360, 40);
	    // The ground image and its mirror meet at x 180 to form a symmetric floor.
	    graphics.drawImage(this.groundImage, 180, 360, 40);
	    graphics.drawRegion(this.groundImage, 0, 0, this.groundImage.getWidth(), this.groundImage.getHeight(), 2, 180, 360, 36);
	    // Beyond reach, the indicator offset scales from 32 at the reach edge to 179 at the far
	    // line across range. Within reach it is linear, so ballDistance 2200 gives 16. The sign
	    // follows ballDistance and flips when targetX lies right of the lead sprite.
	    int range = this.leadSprite.motion.y - 6144 - 27136;
	    int tilt = 32 + (Math.abs(ballDistance) - 4400) * 147 / (range - 4400);
	    if (ballDistance < 0)
	      tilt = -tilt;
	    if (Math.abs(ballDistance) < 4400)
	      tilt = (ballDistance << 5) / 4400;
	    if (this.targetX > this.leadSprite.motion.x)
	      tilt = -tilt;
	    int markerX;
	    // large jumps of the indicator are eased over several frames
	    if ((Math.abs(this.smoothedTilt - tilt) > 32) && (this.tiltTimer <= 0))
	      this.tiltTimer = 10;
	    else if (this.tiltTimer > 0)
	    {
	      // Starting the timer leaves the value unchanged for that frame. Each later frame closes
	      // 1/tiltTimer of the gap, spreading the move over 10 frames; then the value snaps and
	      // the timer goes to -1.
	      this.smoothedTilt += (tilt - this.smoothedTilt) / this.tiltTimer;
	      this.tiltTimer -= 1;
	      if (this.tiltTimer <= 0)
	      {
	        this.tiltTimer = -1;
	        this.smoothedTilt = tilt;
	      }
	    }
	    else {
	        this.smoothedTilt = tilt;
	    }
	    // Centred at 179 and kept 8 px inside each edge.
	    markerX = Math.max(Math.min(tiltOffset + 179 + this.smoothedTilt, 352), 8);
	    graphics.setColor(0);
	    graphics.drawArc(markerX - 4, 360 - (tileHeight >> 1) - 4, 9, 9, 0, 360);
	    graphics.fillArc(markerX - 4, 360 - (tileHeight >> 1) - 4, 9, 9, 0, 360);
	    graphics.setColor(1163454);
	    graphics.drawArc(markerX - 3, 360 - (tileHeight >> 1) - 3, 7, 7, 0, 360);
	    graphics.fillArc(markerX - 3, 360 - (tileHeight >> 1) - 3, 7, 7, 0, 360);
	    graphics.drawImage(this.overlayImage, 360, 0, 24);
	    this.textRenderer.draw(graphics, Game.scoreText(this.score), 356, 8, 10);
	    if (this.mode == 1)
	    {
	      // Seconds plus two-digit hundredths: 5040 ms left shows 5.04.
	      int remaining = Math.max((int)(60000L - this.playedTime), 0);
	      int seconds = remaining / 1000;
	      int hundredths = remaining % 1000 / 10;
	      graphics.drawImage(this.timerPanel, 0, 0, 20);
	      this.textRenderer.draw(graphics, Integer.toString(seconds) + (hundredths < 10 ? ".0" : ".") + Integer.toString(hundredths), 43, 8, 3);
	    }
	    if (this.state == 0)
	    {
	      this.game.text.setLabel(this.game.texts[96], 342);
	      // Title panel sized to the title image plus 18 px of padding and one text line, centred
	      // at (180, 180).
	      int panelWidth = this.titleImage.getWidth() + 10 + 8;
	      int panelHeight = this.titleImage.getHeight() + this.game.font.lineHeight + 10 + 8;
	      int panelX = 180 - (panelWidth >> 1);
	      int panelY = 180 - (panelHeight >> 1);
	      Panels.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
	      Panels.drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
	      graphics.drawImage(this.titleImage, panelX + (panelWidth >> 1), panelY + this.game.font.lineHeight + 5 + 4, 17);
	      this.game.font.draw(graphics, this.game.texts[33], panelX + (panelWidth >> 1), panelY + 2 + 5, 17);
	      return;
	    }
	    // States 1 to 3 show the countdown instead of any other overlay.
	    if (this.state <= 3)
	    {
	      this.game.drawCountdown(graphics, this.state);
	      return;
	    }
	    if (this.state == 7)
	      this.game.drawResult(graphics, 2, this.score);
	  }

}
