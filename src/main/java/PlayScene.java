/*
 * Runs one gameplay session of a casting-and-reeling game on a 360-pixel-wide screen. Each frame,
 * play advances a phase machine from the time its caller passes in, calls update for the
 * creatures' state AI, and then removes sprites that have left the field. paint draws the
 * scrolling background, creatures, bait, launcher, gauges and HUD from the same fields.
 * loadResources must run before resetGame, because resetGame and spawnSprite read the sprites,
 * templates and images it creates. Positions are 8-bit fixed point (256 units per pixel), and the
 * 408-px field is shown through a vertical offset yOffset between -48 and 0.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay scene.
 *
 * <p>Manages:
 * <ul>
 *   <li>Enemy spawning and state-based movement</li>
 *   <li>Background scrolling per play mode</li>
 *   <li>Rendering of the play field, HUD and overlay messages</li>
 * </ul>
 *
 * @see Game
 * @see Sprite
 */
public final class PlayScene implements Drawable {

    /**
     * Builds a kind 2 scene. In it, spawnSprite tops harmless aliens up toward difficulty, and
     * each one landed lowers difficulty. initialCount keeps the starting target so paint can show
     * landed / target, e.g. 2 / 5 after two of five.
     */
    public PlayScene(Game gameCanvas, int IsGame, int stageTypeIndex, int userFullMax)
    {
        this.game = gameCanvas;
        kind = 2;
        mode = stageTypeIndex;
        difficulty = userFullMax;		//賊의 맥스
        initialCount = userFullMax;
    }

    /**
     * Builds a scene whose kind is the given revision. difficulty stays 0, so resetGame places
     * three creatures and harmless aliens are never forced, since that needs kind 2.
     */
    public PlayScene(Game gameCanvas, int revision, int stageTypeIndex)
    {
        this.game = gameCanvas;
        kind = revision;
        mode = stageTypeIndex;
    }

    /**
     * Resets all game state for a new play session within the current stage type.
     */
    public final void resetGame()
    {
        // Reseeding from the clock makes each session's spawns differ; everything below assumes
        // loadResources already created playerSprite, the templates and the images.
        sprites = new Vector();
        random = new Random(System.currentTimeMillis());		//難数 발생기.

        paused = false;
        gameTime = 0;
        elapsedMs = 0L;

        // Reset timestamps and counters
        lastShotTime = cooldownTime = lastHitTime = -1L;
        elapsed = 0L;
        nextSpawnTime = -1L;
        score = 0;
        phase = 0;
        stepInterval = 500L;

        // Clear spawn counters
        spawnCounts = new int [ 12 ];
        for (int i = 0; i < 12; i++)
        {
            spawnCounts[ i ] = 0;
        }

        // 408 is the 360-pixel screen plus the 48 px yOffset can scroll, so the launcher base
        // drawn at playHeight + yOffset reaches the bottom edge when yOffset is -48.
        playHeight = 408;	// 적 스커롤 높이

        // Set background scroll speed based on play mode
        yOffset = 0;
        spinX = 0;
        spinY = 0;
        // spinX and spinY are background scroll periods in milliseconds, and 0 means still.
        // spawnSprite also refuses the left edge when spinX is positive and the top edge when
        // spinY is positive.
        switch (mode)
        {
        case 0: spinY = 20000; break;
        case 1: spinX = 20000; break;
        case 2:
        case 3: spinX = 20000;
        break;
        }

        // Milliseconds the phase 9 alert may flash before the hooked creature escapes.
        warningDuration = 800;
        // The launcher anchor: horizontal centre of the 360-pixel field, on its bottom line.
        cannonPos = new Motion(180 << 8, playHeight << 8);

        // z 1 keeps wandering creatures from reacting, because update's state 1 ignores the bait
        // while z is positive.
        playerSprite.direction = 0;
        playerSprite.motion.y = 0 << 8;
        playerSprite.motion.z = 1;

        // Initial wave of 3 plus difficulty creatures anywhere in the field, e.g. 8 when the first
        // constructor is given 5.
        for (int i = 0; i < 3 + difficulty; i++)
        {
            spawnSprite(true);
        }

        game.onSceneReset();
    }

    /**
     * Spawns an enemy sprite.
     *
     * <p>The type is determined by weighted random selection from
     * {@code Drawable.spawnTable[mode]}. Harmless alien types (10, 11)
     * are forced when kind is 2 and too few of them exist.
     *
     * @param isInitialSpawn true for initial wave placement (random position
     *                       within play area), false for gameplay spawns
     *                       (from screen edges)
     */
    private void spawnSprite(boolean isInitialSpawn)
    {
        // Weighted random selection of enemy type from spawn table
        int roll = Math.abs(random.nextInt()) % 1000;
        // Reads spawnTable[mode] as (type, weight) pairs and takes the first pair whose running
        // weight reaches the roll in 0..999. With pairs (a, 600), (b, 400), a roll of 600 still
        // gives a and 601 gives b; a roll above the total keeps type 0.
        int cumulativeWeight = 0;
        int sprType = 0;
        for (int i = 0; i < Drawable.spawnTable[mode].length >> 1; i++)
        {
            cumulativeWeight += Drawable.spawnTable[mode][(i << 1) + 1];
            if (roll <= cumulativeWeight)
            {
                sprType = Drawable.spawnTable[mode][i << 1];
                break;
            }
        }
        // Type 9 stays only when every type 0 to 8 has a best size in stars[i][0] and type 9 has
        // no recorded catch in stars[9][1]; otherwise it becomes type 4. play's phase 10 fills
        // both columns.
        if (sprType == 9)
        {
            boolean isCenterFull = true;
            for (int i = 0; i < 10; i++)
            {
                if ((i != 9) && (game.prefs.stars[i][0] <= 0))
                {
                    isCenterFull = false;
                    break;
                }
            }
            if ((!isCenterFull) || (game.prefs.stars[9][1] > 0))
            {
                sprType = 4;
            }
        }

        // When kind is 2, force a harmless alien while fewer than the target exist
        if (kind == 2)
        {
            // Counts the harmless aliens on the field. The reused roll gives type 11 for 31 of its
            // 1000 values (0 to 30), and 10 otherwise.
            int harmlessCount = 0;
            for (int i = 0; i < sprites.size(); i++)
            {
                Sprite sprite = (Sprite)sprites.elementAt(i);
                if (isHarmless(sprite.kind))
                {
                    harmlessCount++;
                }
            }

            if (harmlessCount < difficulty)
            {
                sprType = 10;
                if (roll <= 30)
                {
                    sprType = 11;
                }
            }
        }

        // typeTemplate maps the type to one of the three enemy templates; that template's size
        // bounds the spawn area even when the harmless template is copied below.
        int sprTemplate = Drawable.typeTemplate[sprType][0];
        int hw = enemyTemplates[sprTemplate].width;
        int hh = enemyTemplates[sprTemplate].height;

        // h is the vertical room left for spawning after the sprite's doubled height, the player,
        // the top margin (with the HUD bar when kind is 0) and the base image. topMargin + h must stay
        // positive, because a zero divisor at the sy roll throws ArithmeticException.
        int h = playHeight - (hh << 1) - playerSprite.height;
        int topMargin = 2;
        if (kind == 0)
        {
            topMargin = 2 + hudBar.getHeight();
        }
        if ((sprTemplate == 2) && (kind != 2))
        {
            h >>= 1;
        }
        // Example: playHeight 408, a 20-px-high template and a 30-px player give h = 338. Template
        // 2 outside kind 2 halves it to 169, then a 2-px margin and a 40-px base leave 127, so sy
        // falls in 0..128.
        h -= topMargin;
        h -= baseImage.getHeight();
        int x = 0;
        int y = 0;
        Sprite spr = null;
        if (isHarmless(sprType))
        {
            spr = spriteTemplate.copy();
        }
        else
        {
            spr = enemyTemplates[sprTemplate].copy();
        }

        spr.duration = 200;
        if (isHarmless(sprType))
        {
            spr.duration = 1000;
        }
        spr.kind = sprType;

        // Directions match update's movement: 0 is +x, 1 is +y, 2 is -x and 3 is -y.
        spr.direction = Math.abs(random.nextInt()) % 4;

        if (isHarmless(sprType))
        {
            spr.direction = 0;
        }

        // Keeps the whole sprite inside 360 px: x lies in [hw, 360 - hw), e.g. 20..339 for hw 20.
        int sx = hw + Math.abs(random.nextInt()) % (360 - (hw << 1));
        int sy = Math.abs(random.nextInt()) % (topMargin + h);
        if (isInitialSpawn)
        {
            x = sx;
            y = sy;
        }
        else
        {
            // Later spawns enter from an edge, trying edges in turn from a random start: 0 left, 1
            // top, 2 right, while 3 is never accepted. With spinX at 0 or 20000 as resetGame sets
            // it, edge 2 is never refused, so the loop ends within four tries.
            int edge = Math.abs(random.nextInt()) % 4;
            boolean refused = true;
            while (refused)
            {
                switch (edge)
                {
                case 0:
                    refused = spinX > 0;
                    x = -hw;
                    y = sy;
                    break;

                case 1:
                    refused = spinY > 0;
                    y = -hh;
                    x = sx;
                    break;

                case 2:
                    refused = spinX < 0;
                    x = 360 + hw;
                    y = sy;
                    break;

                case 3:
                    refused = true;
                    break;
                }
                if (!refused)
                {
                    // The entry edge is also the heading, so a creature entering from the left
                    // moves +x, from the top +y and from the right -x.
                    spr.direction = edge;
                    break;
                }
                if (++edge >= 4)
                {
                    edge = 0;
                }
            }

        }
        spr.state = 0;
        spr.motion = new Motion(x << 8, y << 8);
        // The first AI decision comes 2.5 to 6.5 s after spawning, in whole seconds.
        spr.nextTime = gameTime + 2500L + 1000 * Math.abs(random.nextInt() % 5);

        if (isHarmless(sprType))
        {
            // Push the new alien away from aliens already on the same row or column
            boolean horizontal = isInitialSpawn || (spr.direction == 1 || spr.direction == 3);
            boolean vertical   = isInitialSpawn || (spr.direction == 2 || spr.direction == 0);

            int newX = spr.motion.x >> 8;
            int newY = spr.motion.y >> 8;
            int attempts = 10;

            // Each shift restarts the scan at the first sprite so the new spot is checked against
            // all of them again. attempts caps this at 10 shifts, after which the last spot is
            // kept. Example: newX 100 beside eX 103 with shift 8 moves to 92 if 92 exceeds 2 +
            // width, else jumps to 118.
            int i = 0;
            while (i < sprites.size() && attempts > 0)
            {
                Sprite existing = (Sprite)sprites.elementAt(i);
                int eX = existing.motion.x >> 8;
                int eY = existing.motion.y >> 8;

                if (horizontal && newX >= eX - 5 && newX <= eX + 5)
                {
                    int shift = Math.abs(random.nextInt() % 10) + 5;
                    if (newX <= eX)
                    {
                        if (newX - shift > 2 + spr.width)
                            newX -= shift;
                        else
                            newX += shift + 10;
                    }
                    else
                    {
                        if (newX + shift < 358 - spr.width)
                            newX += shift;
                        else
                            newX -= shift + 10;
                    }
                    i = 0;
                    attempts--;
                    continue;
                }

                if (vertical && newY >= eY - 5 && newY <= eY + 5)
                {
                    int shift = Math.abs(random.nextInt() % 10) + 5;
                    if (newY <= eY)
                    {
                        if (newY - shift > 2 + spr.height)
                            newY -= shift;
                        else
                            newY += shift + 10;
                    }
                    else
                    {
                        // The lower bound reuses h from the spawn-area computation above.
                        if (newY + shift < h + 2 + spr.height)
                            newY += shift;
                        else
                            newY -= shift + 10;
                    }
                    i = 0;
                    attempts--;
                    continue;
                }
                i++;
            }
            spr.motion = new Motion(newX << 8, newY << 8);
        }
        sprites.addElement(spr);
    }

    /** Loads all sprite images and creates sprite instances from resources. */
    public final void loadResources()
    {
        // Select background image based on play mode
        int bgImageId = 139;
        if (mode == 2)
        {
            bgImageId = 140;
        }

        int pixels[] = game.getFrame(bgImageId);
        background = Game.loadImage(286, pixels);

        font = new TextRenderer(217, 198, "abcdefghijklmnopqrstuvwxyz1234567890/=:.", 1);

        playerSprite = new Sprite(285, 256, pixels);
        playerSprite.duration = 400;
        playerSprite.motion = new Motion(180 << 8, playHeight << 8);

        markSprite = new Sprite(298, 264, pixels);
        markSprite.duration = 200;
        progressBar = new Sprite(296, 262);

        gaugeTop = Game.loadImage(294);
        gaugeMarker = Game.loadImage(292);
        alertImage = Game.loadImage(297);

        baseImage = Game.loadImage(293);
        cursorSprite = new Sprite(295, 263);
        cursorSprite.duration = 200;
        alarmSprite = new Sprite(291, 261, pixels);
        alarmSprite.duration = 200;
        // paint draws the alarm in place of the bait whenever animState is non-zero, so it starts
        // at 0.
        alarmSprite.animState = 0;
        headerSprite = new Sprite(290, 260);
        // Three templates indexed through typeTemplate in spawnSprite; spawned enemies are copies
        // of them.
        enemyTemplates = new Sprite [ 3 ];
        for (int i = 0; i < 3; i++)
        {
            enemyTemplates[ i ] = new Sprite(287 + i, 257 + i, pixels);
        }

        spriteTemplate = new Sprite(324, 282, pixels);

        // The HUD images exist only for kind 0, and spawnSprite and paint read hudBar only under
        // the same check.
        if (kind == 0)
        {
            hudBar = Game.loadImage(247);
            timerImage = Game.loadImage(246);
        }

        game.cursor = new Sprite(275, 251);
        dialogImage = Game.loadImage(301);
    }

    /**
     * Main game logic update, called once per frame.
     *
     * <p>For each sprite, applies state-based AI:
     * <ul>
     *   <li>State 0 (Entering): moves toward the visible area</li>
     *   <li>State 1 (Wandering): random movement, may start chasing the player</li>
     *   <li>State 2 (Chasing): hunts the player, grabs it on contact</li>
     *   <li>State 3 (Holding): sticks to the player</li>
     *   <li>State 4 (Fleeing): moves away from the player</li>
     *   <li>State 5 (Rising): moves upward</li>
     * </ul>
     *
     * @param keyState current input state as bit flags
     */
    public final void update(int keyState)
    {
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            // distance is a Manhattan sum in fixed point, so 2560 is 10 px, 10240 is 40 px and
            // 20480 is 80 px.
            int distX = Math.abs(sprite.motion.x - playerSprite.motion.x);
            int distY = Math.abs(sprite.motion.y - playerSprite.motion.y);
            int distance = distX + distY;
            // Velocities are cleared every frame. Only what the state sets below is added to the
            // position after the switch.
            sprite.motion.dx = 0;
            sprite.motion.dy = 0;

            switch (sprite.state)
            {
            case 0: // Enemy is entering the visible play area
                // The margins use the full width and height. An entrant moves 60 units (under a
                // quarter pixel) per frame until it is that far inside every edge, then starts
                // wandering.
                int halfW = sprite.width;
                int halfH = sprite.height;

                if (sprite.motion.x < halfW << 8)
                {
                    sprite.motion.dx = 60;
                    sprite.direction = 0;
                }
                else if (sprite.motion.x > (360 - halfW) << 8)
                {
                    sprite.motion.dx = -60;
                    sprite.direction = 2;
                }
                
                if (sprite.motion.y < halfH << 8)
                {
                    sprite.motion.dy = 60;
                    sprite.direction = 1;
                }
                else
                {
                    if (sprite.motion.y > (playHeight - halfH) << 8)
                    {
                        sprite.motion.dy = -60;
                        sprite.direction = 3;
                    }
                }
                if ((sprite.motion.x >= halfW << 8) && (sprite.motion.x <= (360 - halfW) << 8) && (sprite.motion.y >= halfH << 8) && (sprite.motion.y <= (playHeight - halfH) << 8))
                {
                    sprite.state = 1;
                }
                break;
                
            case 1: // Enemy is wandering around the play area with random movement
                // Wanderers do nothing while the bait's z is positive or during phases 9 and 10.
                // In the shown phases, z drops to 0 only after a cast lands in phase 7.
                if ((playerSprite.motion.z > 0) || (phase == 9) || (phase == 10))
                {}
                else if ((distance < 10240) && (keyState & 4) != 0 && !isHarmless(sprite.kind))
                {
                    sprite.state = 4;
                }
                else if (gameTime > sprite.nextTime)
                {
                    // Each decision schedules the next one 2.5 to 6.5 s later. Within 80 px any
                    // creature starts chasing; farther away, an enemy picks a random heading on 26
                    // of 100 rolls and a harmless alien faces 0.
                    sprite.nextTime = gameTime + 2500L + 1000 * Math.abs(random.nextInt() % 5);
                    if (distance < 20480)
                    {
                        sprite.state = 2;
                    }
                    else if (!isHarmless(sprite.kind))
                    {
                        int chance = Math.abs(random.nextInt() % 100);
                        if (chance <= 25)
                        {
                            sprite.direction = Math.abs(random.nextInt() % 4);
                        }
                    }
                    else
                    {
                        sprite.direction = 0;
                    }
                }
                break;
                
            case 2: // Enemy is chasing the player
                // A chase is dropped while the bait is up, during phases 9 and 10, or while a
                // bite's cooldownTime is pending.
                if ((playerSprite.motion.z > 0) || (phase == 9) || (phase == 10)
                        || (cooldownTime > 0L))
                {
                    sprite.state = 1;
                }
                else
                {
                    // A bite needs 10 px, no pending cooldown and no reeling in (phase 8). It
                    // shakes the game, gives one second for the hook, and attaches the creature as
                    // state 3.
                    if ((distance < 2560) && (cooldownTime < 0L) && (phase != 8))
                    {
                        game.shake(100);
                        cooldownTime = gameTime + 1000L;
                        playerSprite.duration = 100;
                        sprite.state = 3;
                        sprite.direction = 1;
                    }
                    else if ((distance < 10240) && ((keyState & 4) != 0)
                            && !isHarmless(sprite.kind))
                    {
                        sprite.state = 4;
                    }
                    else
                    {
                        // Harmless chasers keep still but can still bite. Enemies close up to 60
                        // units per axis per frame, never past the bait. They move vertically only
                        // when the y gap is at least twice the x gap; distX 1000 with distY 2000
                        // moves on both axes.
                        if (!isHarmless(sprite.kind))
                        {
                            if (sprite.motion.x > playerSprite.motion.x)
                            {
                                sprite.direction = 2;
                                sprite.motion.dx = -Math.min(60, distX);
                            }
                            else if (sprite.motion.x < playerSprite.motion.x)
                            {
                                sprite.direction = 0;
                                sprite.motion.dx = Math.min(60, distX);
                            }
                            if (distY >= distX << 1)
                            {
                                if (sprite.motion.y > playerSprite.motion.y)
                                {
                                    sprite.direction = 3;
                                    sprite.motion.dy = -Math.min(60, distY);
                                }
                                else if (sprite.motion.y < playerSprite.motion.y)
                                {
                                    sprite.direction = 1;
                                    sprite.motion.dy = Math.min(60, distY);
                                }
                            }
                        }
                    }
                }
                break;
                
            case 3: // Enemy is holding onto the player
                // While aiming (5) or reeling in (8), a held creature only waits for its second to
                // end, then lets go and flees.
                if ((phase == 5) || (phase == 8))
                {
                    if (gameTime > cooldownTime)
                    {
                        playerSprite.duration = 400;
                        cooldownTime = -1L;
                        sprite.state = 4;
                    }
                }
                else
                {
                    // Otherwise it rides the bait, half the bait's height above it.
                    sprite.motion.x = playerSprite.motion.x;
                    sprite.motion.y = playerSprite.motion.y - ((playerSprite.height >> 1) << 8);
                    sprite.direction = 1;
                    // Bit 4 while held hooks it. It becomes targetSprite in state 6, which this
                    // switch leaves unmoved, and phase 9 starts with the first alert 1 to 2.5 s
                    // away. Enemies within 40 px of the bait flee.
                    if ((keyState & 4) != 0)
                    {
                        targetSprite = sprite;
                        cooldownTime = -1L;
                        targetTime = gameTime + 1000L + 500 * Math.abs(random.nextInt() % 4);
                        flashing = false;
                        elapsed = 0L;
                        sprite.state = 6;
                        phase = 9;
                        scareNear(playerSprite.motion.x, playerSprite.motion.y);
                    }
                    else if (gameTime > cooldownTime)
                    {
                        playerSprite.duration = 400;
                        cooldownTime = -1L;
                        sprite.state = 4;
                    }
                }
                break;
                
            case 4: // Enemy is fleeing from the player
                // Within 80 px, a fleeing creature runs straight away at 120 units per frame along
                // x, or along y when the x values are equal. Beyond 80 px it wanders again.
                if (distance < 20480)
                {
                    if (sprite.motion.x > playerSprite.motion.x)
                    {
                        sprite.motion.dx = 120;
                        sprite.direction = 0;
                    }
                    else if (sprite.motion.x < playerSprite.motion.x)
                    {
                        sprite.direction = 2;
                        sprite.motion.dx = -120;
                    }
                    else if (sprite.motion.y > playerSprite.motion.y)
                    {
                        sprite.direction = 1;
                        sprite.motion.dy = 120;
                    }
                    else if (sprite.motion.y < playerSprite.motion.y)
                    {
                        sprite.direction = 3;
                        sprite.motion.dy = -120;
                    }
                    break;
                }
                sprite.state = 1;
                break;
                
            case 5: // Enemy moves upward
                // An escaped creature rises off the top carrying the bait; play removes it once it
                // is outside the field, as it does any sprite in state 4 or higher.
                sprite.direction = 3;
                sprite.motion.dy = -120;
                break;
            }

            sprite.motion.x += sprite.motion.dx;
            sprite.motion.y += sprite.motion.dy;
        }

        // Refills toward 6 creatures, at most one per 10 s. nextSpawnTime -1 after a reset lets
        // the first refill happen at once.
        if ((sprites.size() < 6) && (gameTime > nextSpawnTime))
        {
            nextSpawnTime = gameTime + 10000L;
            spawnSprite(false);
        }
    }

    /**
     * Makes all non-harmless enemies in states 0-2 near the given position flee (state 4).
     *
     * @param px X position in fixed-point
     * @param py Y position in fixed-point
     */
    public final void scareNear(int px, int py)
    {
        // Held, hooked and escaping creatures (states 3 and up) are left alone; 10240 is 40 px of
        // Manhattan fixed-point distance.
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            if (sprite.state <= 2 && !isHarmless(sprite.kind))
            {
                int distance = Math.abs(sprite.motion.x - px) + Math.abs(sprite.motion.y - py);
                if (distance < 10240)
                    sprite.state = 4;
            }
        }
    }

    /**
     * Renders the play scene: scrolling background, enemies, player,
     * effects, HUD elements, and overlay messages.
     */
    public final void paint(Graphics graphics)
    {
        // Confines drawing to the 360 by 360 screen; the same pair of calls restores it after each
        // clipped gauge below.
        graphics.clipRect(0, 0, 360, 360);
        graphics.setClip(0, 0, 360, 360);
        int df = 0;
        int dy = 0;

        // dy is the elapsed share of the spinY period scaled to the tile height. Period 20000,
        // gameTime 25000 and a 100-px tile give 5000 * 100 / 20000 = 25, which a positive period
        // turns into 75.
        int absSpinY = Math.abs(spinY);
        if (absSpinY > 0)
        {
            dy = (int)((gameTime % absSpinY * background.getHeight()) / absSpinY);
            if (spinY > 0)
            {
                dy = background.getHeight() - dy;
            }
        }

        int absSpinX = Math.abs(spinX);
        if (absSpinX > 0)
        {
            // The expression gives the height minus the elapsed share, and a positive spinX turns
            // it back into the share. df therefore grows from 0 to the tile size each period, and
            // the tiles drift left.
            df = (int)(background.getHeight() - gameTime % absSpinX * background.getHeight() / absSpinX);
            if (spinX > 0)
            {
                df = background.getHeight() - df;
            }
        }
        // Tiles rows from tileY down to the bottom edge, skipping rows wholly above the screen;
        // the horizontal step also uses the image height.
        int tileY = yOffset - dy;
        while (tileY < 360)
        {
            if (tileY >= -background.getHeight())
            {
                int x = -df;
                while (x < 360)
                {
                    graphics.drawImage(background, x, tileY, 20);
                    x += background.getHeight();
                }
            }
            tileY += background.getHeight();
        }
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite sprite = (Sprite)sprites.elementAt(i);
            // Harmless aliens are always drawn facing 0, with flag 16 instead of 2 while held (3)
            // or hooked (6).
            int dir = 2;
            if (isHarmless(sprite.kind))
            {
                sprite.direction = 0;
                if (sprite.state == 6 || sprite.state == 3)
                {
                    dir = 16;
                }
            }
            sprite.draw(graphics, sprite.motion.x >> 8, (sprite.motion.y >> 8) + yOffset, sprite.frame,
                    sprite.direction, 1 | dir);
            // An escaping creature (state 5) is drawn with the mark and the bait above it.
            if (sprite.state == 5)
            {
                markSprite.draw(graphics, sprite.motion.x >> 8, (sprite.motion.y >> 8) - (sprite.height >> 1) + yOffset,
                        markSprite.frame, markSprite.direction, 16 + 1);
                playerSprite.draw(graphics, sprite.motion.x >> 8, (sprite.motion.y >> 8) - (sprite.height >> 1) + yOffset,
                        playerSprite.frame, 2, 2 | 1);
            }
        }

        // While the alarm animates it replaces the bait. Otherwise the bait shows only in phases 7
        // to 9, raised by its height z.
        if (alarmSprite.animState != 0)
        {
            alarmSprite.draw(graphics, playerSprite.motion.x >> 8, (playerSprite.motion.y >> 8) - (playerSprite.motion.z >> 8) + yOffset,
                    alarmSprite.frame, 0, 2 | 1);
        }
        else
        {
            if ((phase > 6) && (phase <= 9))
            {
                // z above 1 means the cast is in flight. A black disc half the bait's width marks
                // its ground spot, with a line back to the launcher.
                if (playerSprite.motion.z > 1)
                {
                    graphics.setColor(0);
                    int size = playerSprite.width >> 1;
                    graphics.drawArc((playerSprite.motion.x >> 8) - (size >> 1), (playerSprite.motion.y >> 8) - (size >> 1) + yOffset, size, size, 0, 360);
                    graphics.drawArc((playerSprite.motion.x >> 8) - (size >> 1), (playerSprite.motion.y >> 8) - (size >> 1) + yOffset, size, size, 0, 360);
                    graphics.fillArc((playerSprite.motion.x >> 8) - (size >> 1), (playerSprite.motion.y >> 8) - (size >> 1) + yOffset, size, size, 0, 360);
                    graphics.drawLine(playerSprite.motion.x >> 8, (playerSprite.motion.y >> 8) + yOffset, cannonPos.x >> 8, playHeight - playerSprite.height + yOffset);
                }
                playerSprite.draw(graphics, playerSprite.motion.x >> 8, (playerSprite.motion.y >> 8) - (playerSprite.motion.z >> 8) + yOffset,
                        playerSprite.frame, playerSprite.direction, 2 | 1);
            }
        }
        if ((phase <= 9) && (phase >= 5))
        {
            // Fades the line from white to red: elapsed 400 of 800 gives shade 127, colour
            // 0xff7f7f. elapsed grows only while the phase 9 alert flashes, so the line is
            // otherwise white.
            int shade = (int)(255L - (255L * elapsed) / warningDuration);
            graphics.setColor(shade << 8 | shade | 0xff0000);
            graphics.drawLine(playerSprite.motion.x >> 8, (playerSprite.motion.y >> 8) - (playerSprite.motion.z >> 8) + yOffset, cannonPos.x >> 8,
                    (playHeight - baseImage.getHeight()) + yOffset);
            graphics.drawLine(cannonPos.x >> 8, (playHeight - baseImage.getHeight()) + yOffset, cannonPos.x >> 8,
                    (playHeight) + yOffset);
        }
        // Anchor 32 + 1 puts the base's bottom centre on the field's bottom line.
        graphics.drawImage(baseImage, cannonPos.x >> 8, playHeight + yOffset, 32 + 1);
        cursorSprite.draw(graphics, (cannonPos.x >> 8) - 5, (playHeight) + yOffset, cursorSprite.frame, 0, 32 + 1);

        // Blinks in 250 ms halves while a bite is pending or the phase 9 alert flashes. It is
        // drawn left of the bait, or to its right when it would start within 4 px of the left
        // edge.
        if (((cooldownTime > 0L) || ((phase == 9) && (flashing))) && (gameTime / 250L) % 2L == 0L)
        {
            int drawX = (playerSprite.motion.x >> 8) - (playerSprite.width >> 1) - 2 - alertImage.getWidth();
            if (drawX <= 4)
            {
                drawX = (playerSprite.motion.x >> 8) + (playerSprite.width >> 1) + 2;
            }
            graphics.drawImage(alertImage, drawX, (playerSprite.motion.y >> 8) + yOffset, 2 | 1);
        }

        if (phase == 9)
        {
            // Frame 1 fills the bar, then frame 0 is shown from the right through a clip as wide
            // as the elapsed share. For example, 200 of 800 ms on a 120-px bar shows its last 30
            // px.
            progressBar.draw(graphics, 0, 360, 1, 0, 32 + 4);
            int width = (int)((elapsed * progressBar.width) / warningDuration);
            graphics.clipRect(progressBar.width - width, 360 - progressBar.height, width, progressBar.height);
            graphics.setClip(progressBar.width - width, 360 - progressBar.height, width, progressBar.height);
            progressBar.draw(graphics, 0, 360, 0, 0, 32 + 4);
            graphics.clipRect(0, 0, 360, 360);
            graphics.setClip(0, 0, 360, 360);
            int my = 2;
            if (kind == 0)
            {
                my = 2 + hudBar.getHeight();
            }
            // Maps the hooked creature's y over the depth above the base onto the gauge height.
            int markY = (gaugeTop.getHeight() * (targetSprite.motion.y >> 8)) / (playHeight - baseImage.getHeight());
            graphics.drawImage(gaugeTop, 360 - 2, my + 2, 8 + 16);
            graphics.drawImage(gaugeMarker, 360 - 2 - (gaugeTop.getWidth() >> 1), my + 2 + markY, 2 | 1);
        }

        if ((phase == 6) || ((phase == 7) && (playerSprite.motion.z > 0)))
        {
            // Charge meter: five nested rounded frames, then a yellow fill clipped to chargeValue
            // * 170 / 1500 px above y 353. A charge of 750 shows 85 px from y 268.
            for (int i = 0; i < 5; i++)
            {
                graphics.setColor(Drawable.frameColors[ i ]);
                graphics.fillRoundRect(2 + i, 178 + i, 18 - (i << 1), 180 - (i << 1), 12, 12);
            }

            int height = (chargeValue * 170) / 1500;
            int y = 353 - height;
            graphics.clipRect(2, y, 18, height);
            graphics.setClip(2, y, 18, height);
            graphics.setColor(0xffff00);
            graphics.fillRoundRect(7, 183, 8, 170, 4, 4);
            graphics.clipRect(0, 0, 360, 360);
            graphics.setClip(0, 0, 360, 360);
        }

        if (phase == 12)
        {
            // The catch panel is the header height plus two text line heights and 14 px;
            // targetSprite.kind selects the header frame.
            int baseHeight = headerSprite.height;
            int boxHeight = baseHeight + (extraHeight << 1) + 4;
            boxHeight += 10;

            int y = 180 - (boxHeight >> 1);
            Panels.drawPanel(graphics, 180 - (190 >> 1), y, 190, boxHeight);
            int ty = 0;
            // Outside kind 2, a harmless catch has no status line, so its text and picture move
            // down half a line.
            if (kind != 2)
            {
                if (isHarmless(targetSprite.kind))
                    ty = extraHeight >> 1;
            }
            game.text.draw(graphics, message, 180, y + 5 + 2 + ty, 1 | 16);

            headerSprite.draw(graphics, 180, y + (boxHeight >> 1) + ty, targetSprite.kind, 0, 2 | 1);
            // Kind 2 shows landed over target for harmless aliens. Enemies show their size and,
            // under kind 0, also their points, each followed by a text from game.texts.
            if ((kind == 2) && isHarmless(targetSprite.kind))
            {
                game.text.draw(graphics, (initialCount - difficulty) + " / " + initialCount, 180, y + (boxHeight >> 1) + (baseHeight >> 1) + 2, 1 | 16);
            }
            else if (!isHarmless(targetSprite.kind))
            {
                String status = shotCount + game.texts[93];
                if (kind == 0)
                {
                    status += "  " + remainingCount + game.texts[92];
                }

                game.text.draw(graphics, status, 180, y + (boxHeight >> 1) + (baseHeight >> 1) + 2, 1 | 16);
            }
        }
        else if (phase == 13)
        {
            game.drawResult(graphics, 5, score);
        }
        if (kind == 0)
        {
            graphics.drawImage(hudBar, 360, 0, 8 + 16);

            this.font.draw(graphics, Game.scoreText(score), 360 - 4, 2, 8 + 16);

            // Counts down from five minutes: ms 123456 shows 123.4. It stops at 0.0 once play caps
            // elapsedMs.
            int ms = (int)(300000L - elapsedMs);
            int tenths = (ms % 1000) / 100;
            int seconds = ms / 1000;
            graphics.drawImage(timerImage, 0, 0, 4 + 16);

            this.font.draw(graphics, seconds + "." + tenths, 22 + 4, 2, 4 + 16);
        }

        // Phases 0 to 3 draw the countdown, and phase 0 also draws the start dialog.
        if (phase <= 3)
        {
            game.drawCountdown(graphics, phase);
        }
        if (phase == 0)
        {
            this.game.text.setLabel(this.game.texts[99], 342);
            int width = this.dialogImage.getWidth() + 10;
            width += 8;
            int height = this.dialogImage.getHeight() + this.game.font.lineHeight + 10 + 8;
            int x = 180 - (width >> 1);

            int y = 180 - (height >> 1);
            Panels.drawPanel(graphics, x, y, width, height);
            Panels.drawPanel(graphics, x, y, width, height);
            graphics.drawImage(this.dialogImage, x + (width >> 1), y + this.game.font.lineHeight + 5 + 4, 1 | 16);
            this.game.font.draw(graphics, this.game.texts[36], x + (width >> 1), y + 2 + 5, 1 | 16);
        }
    }

    /** Returns true if the given sprite type is one of the two harmless alien types. */
    static boolean isHarmless(int spriteType)
    {
        return spriteType == 10 || spriteType == 11;
    }

    /** Calculates the angle (256 units per turn) between two motion points using tangent table lookup. */
    static int angleBetween(Motion from, Motion to)
    {
        int fromX = from.x;
        int fromY = from.y;
        int toX = to.x;
        int toY = to.y;

        // A vertical line is handled first to avoid dividing by zero. 64 is a quarter turn
        // downward (y grows down) and 192 is upward; equal points give 0.
        int dx = Math.abs(fromX - toX);
        if (dx == 0) {
            if (toY > fromY) return 64;
            if (toY < fromY) return 192;
            return 0;
        }
        int dy = Math.abs(fromY - toY);
        // ratio is the slope dy/dx in 8-bit fixed point. The scan keeps the nearest tanTable index
        // and stops at the first entry no nearer than the best so far.
        int ratio = (dy << 8) / dx;
        int angle = 0;
        int minDiff = Integer.MAX_VALUE;
        ratio = Math.abs(ratio);

        for (int i = 0; i < 64; i++)
        {
            int diff = Math.abs(ratio - Drawable.tanTable[ i ]);
            if (diff < minDiff) {
                angle = i;
                minDiff = diff;
            } else {
                break;
            }
        }

        // The index is the angle for a target right and below; the other quadrants mirror it.
        // Right and above gives 256 - a, left and above 128 + a, and left and below 128 - a. If
        // index 0 is chosen for a level target to the right, 256 is folded back to 0 by the mask.
        if ((toX >= fromX) && (toY <= fromY)) {
            angle = 256 - angle;
        }
        else if ((toX < fromX) && (toY <= fromY)) {
            angle += 128;
        }
        else if ((toX < fromX) && (toY > fromY)) {
            angle = 128 - angle;
        }
        return angle & 0xFF;
    }

    /** Returns the table sine for the given angle (256 units per turn). */
    static int sin(int angle)
    {
        // The mask wraps any angle, negative ones too, into 0..255. play treats results as 8-bit
        // fixed point, shifting products right by 8.
        return Drawable.sinTable[ angle & 0xFF ];
    }

    /** Returns the table cosine for the given angle (256 units per turn). */
    static int cos(int angle)
    {
        // Cosine is read as the sine of a quarter turn (64) minus the angle.
        return Drawable.sinTable[ (64 - angle) & 0xFF ];
    }

    Game game;

    /**
     * Live creatures. update, paint and play walk it by index, and play removes entries from the
     * end.
     */
    Vector sprites;

    private Image dialogImage;

    Image background;

    private Image hudBar;

    private Image timerImage;

    Image baseImage;

    private Image gaugeTop;

    private Image gaugeMarker;

    private Image alertImage;

    private TextRenderer font;

    Sprite alarmSprite;

    Sprite markSprite;

    private Sprite headerSprite;

    /**
     * The bait. Its motion.z is its height, which drives both the drawn lift and whether creatures
     * react.
     */
    Sprite playerSprite;

    /**
     * The creature hooked in phase 9, read again in phases 10 and 12.
     */
    Sprite targetSprite;

    private Sprite progressBar;

    Sprite cursorSprite;

    private Sprite spriteTemplate;

    private Sprite enemyTemplates[];

    /**
     * Target count of harmless aliens under kind 2; it also enlarges the initial wave.
     */
    int difficulty;

    private int initialCount;

    int spawnCounts[];

    int warningDuration;

    /**
     * Index into spawnTable that also picks the background and the scroll axis.
     */
    int mode;

    int spinX;

    int spinY;

    int playHeight;

    /**
     * View offset in pixels, -48 to 0, added to every y drawn in the field.
     */
    int yOffset;

    /**
     * 0 adds the HUD bar, score and five-minute timer; 2 is the harmless-alien target mode.
     */
    int kind;

    /**
     * State of play's phase machine, which update and paint also branch on.
     */
    int phase;

    /**
     * Cast charge from 0 to 1500, rising 50 per frame while the 0x20 bit is held in phase 6.
     */
    int chargeValue;

    int score;

    /**
     * Size of the last catch: 10 to 29 plus 3 per type number.
     */
    int shotCount;

    /**
     * Points of the last catch: size times (type + 1), added to score.
     */
    int remainingCount;

    int extraHeight;

    /**
     * True while the phase 9 alert runs; only a pull in that window counts.
     */
    boolean flashing;

    boolean finished;

    long lastHitTime;

    private long nextSpawnTime;

    long targetTime;

    /**
     * Milliseconds the current alert has flashed; reaching warningDuration ends the fight.
     */
    long elapsed;

    /**
     * -1 when no bite is pending. Otherwise it is the time until which a bitten bait can be
     * hooked, and it blocks new bites and reeling in.
     */
    long cooldownTime;

    long stepInterval;

    /**
     * Start of the current cast's flight, for the arc in phase 7.
     */
    long lastShotTime;

    /**
     * Milliseconds accumulated from play's frame deltas, used for all scheduling.
     */
    long gameTime;

    /**
     * Kind 0 game clock, capped at 300000 ms.
     */
    long elapsedMs;

    String message;

    Random random;

    Motion cannonPos;

    boolean paused;

    /**
     * Time passed to the previous play call; 0 makes the next delta 0.
     */
    long lastFrameTime;

    long phaseEnd;

    /**
     * One frame: the clocks, the phases, the creatures' AI and the animations. Phase 0 waits for
     * fire, 1 to 3 count down, 4 readies the cast, 5 aims (left and right), 6 charges while fire
     * is held, 7 flies and waits for a bite, 8 reels an empty line in, 9 is the fight (down
     * pulls while the alert flashes), 10 lands the catch, 12 shows it and 13 ends the
     * five-minute game.
     */
    final void play(int key, long now)
    {
        // The first call adds no time, so gameTime starts from the first real frame.
        long delta = lastFrameTime > 0L ? now - lastFrameTime : 0L;
        lastFrameTime = now;
        gameTime += delta;
        int keys = game.keysDown;
        // The five-minute clock runs only in phases 4 to 12 under kind 0. At the cap the score is
        // saved once and phase 13 ends the game.
        if ((phase >= 4) && (phase < 13) && (kind == 0))
        {
            elapsedMs = Math.min(elapsedMs + delta, 300000L);
            if (elapsedMs == 300000L)
            {
                phase = 13;
                game.saveScore(5, score);
            }
        }
        switch (phase)
        {
        case 0:
            if (key == 8)
            {
                phase = 1;
                phaseEnd = gameTime + 1000L;
            }
            break;
        case 1:
        case 2:
        // Steps take 1 s, 1 s and 0.5 s. phaseEnd is set after the increment, so entering phase 3
        // gets 500 ms.
        case 3:
            if (gameTime >= phaseEnd)
            {
                phase++;
                phaseEnd = gameTime + (phase == 3 ? 500L : 1000L);
            }
            break;
        case 4:
            // Parks the bait at y 0 above the aimed column, so the angle from the launcher points
            // upward when the cast is released.
            playerSprite.motion = new Motion(playerSprite.motion.x, 0);
            playerSprite.motion.z = 1;
            chargeValue = 0;
            phase = 5;
            break;
        case 5:
        case 6:
            // Aiming moves the bait 512 units (2 px) per frame, kept within 0..360 px.
            if ((keys & 0x08) != 0)
                playerSprite.motion.x = Math.max(playerSprite.motion.x - 512, 0);
            if ((keys & 0x10) != 0)
                playerSprite.motion.x = Math.min(playerSprite.motion.x + 512, 360 << 8);
            if (key == 8)
                phase = 6;
            // Holding the bit adds 50 per frame, so 30 frames fill the charge.
            if (phase == 6 && (keys & 0x20) != 0)
                chargeValue = Math.min(chargeValue + 50, 1500);
            else if (phase == 6)
            {
                // let go: the bait flies toward the aim, as far as the charge reaches
                int angle = angleBetween(cannonPos, playerSprite.motion);
                // Reach runs from 40 px at no charge to 40 + 328 = 368 px at full, and 750 gives
                // 204 px. The landing point is kept at least 10 px from the sides and the top.
                int reach = 40 + chargeValue * (playHeight - 80) / 1500;
                int top = (playHeight - baseImage.getHeight()) << 8;
                playerSprite.motion = new Motion(cannonPos.x, top);
                playerSprite.motion.z = 1;
                playerSprite.motion.moveTo(Math.min(Math.max((cannonPos.x >> 8) + (cos(angle) * reach >> 8), 10), 350),
                        Math.max((top >> 8) + (sin(angle) * reach >> 8), 10), 2, 20);
                lastShotTime = gameTime;
                phase = 7;
            }
            break;
        case 7:
            if (playerSprite.motion.moving)
            {
                playerSprite.motion.step();
                // the arc of the flight, 40 px at its top
                long t = Math.min(gameTime - lastShotTime, 800L);
                // t(800 - t) peaks at 400 ms: 40 * 4 * 400 * 400 / 640000 = 40 px, and 200 ms
                // gives 30 px. Keeping z at least 1 in flight stops creatures reacting mid-air.
                playerSprite.motion.z = Math.max(1, (int) (40L * 4L * t * (800L - t) / 640000L) << 8);
            }
            else
            {
                // A landed bait lets creatures notice it, and reeling in is refused while a bite
                // is pending.
                playerSprite.motion.z = 0;
                if (key == 8 && cooldownTime < 0L)
                    phase = 8;
            }
            break;
        case 8:
            // Whenever the motion is idle it is aimed back at the launcher top; it is stepped each
            // frame, and phase 4 follows once it stops.
            playerSprite.motion.z = 1;
            if (!playerSprite.motion.moving)
                playerSprite.motion.moveTo(cannonPos.x >> 8, playHeight - baseImage.getHeight(), 2, 20);
            playerSprite.motion.step();
            if (!playerSprite.motion.moving)
                phase = 4;
            break;
        case 9:
            // The alert starts at targetTime, and elapsed counts only while it flashes.
            if (gameTime >= targetTime)
                flashing = true;
            if (flashing)
                elapsed += delta;
            if (elapsed >= warningDuration)
            {
                // too late: it gets away with the bait
                targetSprite.state = 5;
                elapsed = 0L;
                flashing = false;
                phase = 8;
            }
            else if (key == 6 && flashing)
            {
                // a pull: both come 40 px nearer the launcher
                int angle = angleBetween(targetSprite.motion, cannonPos);
                // The bait moves 40 px along the angle from the creature to the launcher, dragging
                // the creature with it. The next alert is set 1 to 2.5 s ahead, and within 80 px
                // (Manhattan) of the launcher the catch is landed.
                playerSprite.motion.x += cos(angle) * 40;
                playerSprite.motion.y += sin(angle) * 40;
                targetSprite.motion.x = playerSprite.motion.x;
                targetSprite.motion.y = playerSprite.motion.y;
                flashing = false;
                elapsed = 0L;
                targetTime = gameTime + 1000L + 500 * Math.abs(random.nextInt() % 4);
                if (Math.abs(playerSprite.motion.x - cannonPos.x) + Math.abs(playerSprite.motion.y - cannonPos.y) < 80 << 8)
                    phase = 10;
            }
            break;
        case 10:
        {
            // landed: its size and points, and the record of its type
            int t = targetSprite.kind;
            // Example: type 2 with a roll of 5 gives size 21 and 63 points. stars[t][0] keeps the
            // best size and stars[t][1] counts catches up to 127.
            shotCount = 10 + Math.abs(random.nextInt() % 20) + 3 * t;
            remainingCount = shotCount * (t + 1);
            score += remainingCount;
            game.prefs.stars[t][0] = Math.max(game.prefs.stars[t][0], shotCount);
            game.prefs.stars[t][1] = Math.min(game.prefs.stars[t][1] + 1, 127);
            game.prefs.save();
            // Landing a harmless alien under kind 2 lowers the target that spawnSprite tops up to.
            if (kind == 2 && isHarmless(t))
                difficulty--;
            message = game.texts[79 + t];
            extraHeight = game.text.lineHeight;
            sprites.removeElement(targetSprite);
            playerSprite.motion.z = 1;
            phase = 12;
            break;
        }
        case 12:
            if (key == 8)
                phase = 4;
            break;
        case 13:
            if (key == 8 || key == 53)
                game.screen = game.inGame ? 4 : 2;
            // Returns before update, so nothing moves on the result screen. Key 8 or 53 goes to
            // screen 4 from a game, otherwise to screen 2.
            return;
        }
        update(keys);
        // Walks backward so removeElementAt does not skip the next sprite. Only states 4 and up
        // are removed, and only once wholly outside the field.
        for (int i = sprites.size() - 1; i >= 0; i--)
        {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            sprite.update(gameTime);
            int x = sprite.motion.x >> 8;
            int y = sprite.motion.y >> 8;
            if (sprite.state >= 4 && (x < -sprite.width || x > 360 + sprite.width || y < -sprite.height || y > playHeight + sprite.height))
                sprites.removeElementAt(i);
        }
        playerSprite.update(gameTime);
        markSprite.update(gameTime);
        cursorSprite.update(gameTime);
        // the launcher stays in view while aiming; otherwise the view follows the bait
        yOffset = phase >= 4 && phase <= 6 ? -48 : -Math.min(Math.max((playerSprite.motion.y >> 8) - 180, 0), 48);
    }
}

