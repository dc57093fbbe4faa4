/*
 * Runs a timed sorting game in which pieces of up to four kinds ride a belt from the left edge
 * toward a fixed cursor and are taken by pressing the key for their kind. init builds each level's
 * pieces from Levels.table and restarts the belt, paint draws the scene from the shared fields,
 * and update advances time, steps the belt and scores keys. The phase field is shared state:
 * update moves it from 0 to 6, init resets it to 4 for every level, and paint picks its overlay
 * from it. Each slot row holds kind, state and start x; states 0 to 4 mean waiting, taken,
 * mistaken, taken and passed, and lost or mistaken and passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoundScreen implements Drawable {
    public Game game;
    public int spacing;
    public int[][] slots;
    /**
     * Shuffled map from piece kind to the sprite pose drawn for it, rebuilt by every init.
     */
    public int[] order;
    public Image dialogImage;
    public Image header;
    public Image bottomBand;
    public Image ground;
    public Image progressBg;
    public Image marker;
    public Image centerImage;
    public Image panel;
    public Image levelIcon;
    public Image progressFill;
    public Sprite warning;
    public Sprite pieceSprite;
    public Sprite cursorSprite;
    public Hero backLayer;
    public Hero midLayer;
    public Hero frontLayer;
    public Hero shadowLayer;
    public Motion bottomMotion;
    public Motion playerMotion;
    public Motion dropMotion;
    public Motion groundMotion;
    public Motion progressMotion;
    public TextRenderer label;
    public long timeLimit;
    public long tickDuration;
    public long nextTick;
    public long elapsed;
    public long lastFrameTime;
    public int movesUsed;
    public int roundCount;
    public int totalPieces;
    public int level;
    public int progress;
    public int pieceCount;
    public int score;
    public int timeAllowance;
    public int phase;
    public boolean finished;

    public RoundScreen(Game game) {
        this.game = game;
    }

    /**
     * Reads level, spacing, pieceSprite and game.random, so these must be set before the first
     * call.
     */
    public final void init() {
        // Shuffle the order of the four piece images
        order = new int[4];
        for (int i = 0; i < 4; i++) {
            order[i] = i;
        }
        // Each position swaps with a random one of the four; taking Math.abs of the remainder
        // keeps swap in 0..3 even when nextInt is negative.
        for (int i = 0; i < 4; i++) {
            int tmp = order[i];
            int swap = Math.abs(game.random.nextInt() % 4);
            order[i] = order[swap];
            order[swap] = tmp;
        }
        progress = 0;
        // Levels above 4 reuse row 4 of the table for piece count, target and kinds.
        pieceCount = Levels.table[Math.min(level, 4)][0];
        totalPieces = Levels.table[Math.min(level, 4)][1];
        // From level 5 on, the allowance compounds from the previous level's value in integer
        // math, so 800 at level 4 becomes 1000 at level 5 and 1250 at level 6. It is the last
        // argument of every belt moveTo.
        if (level >= 5) {
            timeAllowance = timeAllowance * 125 / 100;
        } else {
            timeAllowance = Levels.table[level][2];
        }
        slots = new int[pieceCount][];
        for (int slotIdx = 0; slotIdx < slots.length; slotIdx++) {
            slots[slotIdx] = new int[3];
            slots[slotIdx][0] =
                    Math.abs(game.random.nextInt() % Levels.table[Math.min(level, 4)][3]);
            slots[slotIdx][1] = 0;
            // Every piece starts left of the screen, one spacing apart, so slot 0 arrives first
            // and the last slot arrives last; the level-end test in update relies on that order.
            slots[slotIdx][2] = -pieceSprite.height - slotIdx * spacing;
        }

        // 61440 is 240 << 8, matching the >> 8 applied to bottomMotion.x in paint.
        bottomMotion = new Motion(61440, 0);
        dropMotion = new Motion(0, 0);
        // The belt advances one spacing per move, and update queues the next move whenever one
        // stops.
        dropMotion.moveTo(spacing, 0, 0, timeAllowance);
        movesUsed = 0;
        finished = false;
        // Phase 4 shows the level banner until update switches to play.
        phase = 4;
        return;
    }

    public final void paint(Graphics g) {
        int index2;
        int index;

        for (index = 0; index < 360; index += header.getWidth()) {
            g.drawImage(header, index, 0, 20);
        }

        backLayer.draw(g, playerMotion.x - (pieceSprite.height >> 2), header.getHeight() - 7 * backLayer.height / 10, backLayer.frame, backLayer.pose, 17);
        midLayer.draw(g, playerMotion.x - (pieceSprite.height >> 2), header.getHeight() - 7 * backLayer.height / 10, 0, 1, 17);
        frontLayer.draw(g, playerMotion.x - (pieceSprite.height >> 2), header.getHeight() - 7 * backLayer.height / 10, 0, 1, 17);
        shadowLayer.draw(g, playerMotion.x - (pieceSprite.height >> 2), header.getHeight() - 7 * backLayer.height / 10, backLayer.frame, 0, 17);
        g.drawImage(bottomBand, 0, 360, 36);
        // elapsed only passes timeLimit while a piece stays under the cursor without a key,
        // because update clears it otherwise.
        if (elapsed > timeLimit) {
            warning.draw(g, playerMotion.x - (pieceSprite.height >> 2), progressMotion.y >> 8, warning.frame, 0, 3);
        }
        g.drawImage(levelIcon, 0, 5, 20);
        label.draw(g, game.texts[48] + Integer.toString(level + 1), levelIcon.getWidth() >> 1, 5 + (levelIcon.getHeight() >> 1), 3);
        g.drawImage(levelIcon, 360, 5, 24);
        label.draw(g, game.texts[49] + Game.scoreText(score), 360 - (levelIcon.getWidth() >> 1), 5 + (levelIcon.getHeight() >> 1), 3);
        g.drawImage(progressBg, 0, 360, 36);
        // The fill width grows with progress; with 8 pieces and a 160-pixel fill, 2 handled pieces
        // show 40 pixels. setClip after clipRect replaces the clip outright.
        g.clipRect(0, 360 - progressBg.getHeight(), progress * progressFill.getWidth() / pieceCount, progressBg.getHeight());
        g.setClip(0, 360 - progressBg.getHeight(), progress * progressFill.getWidth() / pieceCount, progressBg.getHeight());
        g.drawImage(progressFill, 0, 360, 36);
        g.clipRect(0, 0, 360, 360);
        g.setClip(0, 0, 360, 360);
        // Shows pieces taken against the number needed to clear the level.
        label.draw(g, Integer.toString(movesUsed) + "/" + Integer.toString(totalPieces), progressFill.getWidth() + 2, 360 - (progressBg.getHeight() >> 1), 6);
        index2 = (header.getHeight() >> 1) - (centerImage.getHeight() >> 1);
        g.drawImage(centerImage, 0, index2, 20);
        index = Levels.table[Math.min(level, 4)][3];
        // The panel behind the legend is half width for three kinds and full width for four.
        if (Levels.table[Math.min(level, 4)][3] >= 3) {
            g.drawRegion(panel, 0, 0, index > 3 ? panel.getWidth() : panel.getWidth() >> 1, panel.getHeight(), 0, 0, index2 + centerImage.getHeight(), 36);
        }
        // Legend with one sprite per kind in play, each in its shuffled pose.
        for (int i = 0; i < index; i++) {
            pieceSprite.draw(g, 0 + Positions.coords[i << 1], index2 + Positions.coords[1 + (i << 1)], 0, order[i], 33);
        }

        // Tiling starts one tile to the left because groundMotion.x >> 8 lies between 0 and the
        // tile width, so the shifted tiles still cover x = 0.
        for (index2 = -ground.getWidth(); index2 < 360; index2 += ground.getWidth()) {
            g.drawImage(ground, index2 + (groundMotion.x >> 8), header.getHeight(), 20);
        }

        // Slot states: 0 uses frame 0, 1 the sprite's current frame, 3 frame 5; 2 and 4 pass 4
        // instead of the shuffled kind; any other state draws nothing. X is the start position
        // plus dropMotion.x >> 8.
        for (index2 = 0; index2 < slots.length; index2++) {
            if (slots[index2][1] == 0) {
                pieceSprite.draw(g, slots[index2][2] + (dropMotion.x >> 8), header.getHeight() + ground.getHeight(), 0, order[slots[index2][0]], 36);
            } else if (slots[index2][1] == 1) {
                pieceSprite.draw(g, slots[index2][2] + (dropMotion.x >> 8), header.getHeight() + ground.getHeight(), pieceSprite.frame, order[slots[index2][0]], 36);
            } else if (slots[index2][1] == 2) {
                pieceSprite.draw(g, slots[index2][2] + (dropMotion.x >> 8), header.getHeight() + ground.getHeight(), pieceSprite.frame, 4, 36);
            } else if (slots[index2][1] == 3) {
                pieceSprite.draw(g, slots[index2][2] + (dropMotion.x >> 8), header.getHeight() + ground.getHeight(), 5, order[slots[index2][0]], 36);
            } else if (slots[index2][1] == 4) {
                pieceSprite.draw(g, slots[index2][2] + (dropMotion.x >> 8), header.getHeight() + ground.getHeight(), 5, 4, 36);
            }
        }

        // Same x as cursorX in update, which decides which piece is under the cursor.
        cursorSprite.draw(g, playerMotion.x - (pieceSprite.height >> 1), header.getHeight(), cursorSprite.frame, 0, 3);
        g.drawImage(marker, bottomMotion.x >> 8, header.getHeight(), 17);
        g.drawImage(marker, playerMotion.x, header.getHeight(), 17);
        if (phase <= 3) {
            game.drawCountdown(g, phase);
        }

        switch (phase) {
            case 4:
                g.setColor(0);
                // Banner made of a black box and a filled box one pixel inside it, two label lines
                // tall and centred on the screen.
                g.fillRect(90, 180 - label.lineHeight, 180, label.lineHeight << 1);
                g.setColor(9069416);
                g.fillRect(91, 180 - label.lineHeight + 1, 178, (label.lineHeight << 1) - 2);
                label.draw(g, game.texts[48] + Integer.toString(level + 1), 180, 180, 3);
                return;
            case 6:
                game.drawResult(g, 1, score);
                return;
            case 0:
                // The intro dialog is centred on (180, 180); its width is the image width plus 18,
                // and the image and text are anchored at its horizontal middle.
                game.text.setLabel(game.texts[95], 342);
                Panels.drawPanel(g, 180 - ((10 + dialogImage.getWidth() + 8) >> 1),
                        180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1),
                        10 + dialogImage.getWidth() + 8,
                        10 + dialogImage.getHeight() + game.font.lineHeight + 8);
                Panels.drawPanel(g, 180 - ((10 + dialogImage.getWidth() + 8) >> 1),
                        180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1),
                        10 + dialogImage.getWidth() + 8,
                        10 + dialogImage.getHeight() + game.font.lineHeight + 8);
                g.drawImage(dialogImage, 180 - ((10 + dialogImage.getWidth() + 8) >> 1) + ((10 + dialogImage.getWidth() + 8) >> 1), 180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1) + game.font.lineHeight + 5 + 4, 17);
                game.font.draw(g, game.texts[32], 180 - ((10 + dialogImage.getWidth() + 8) >> 1) + ((10 + dialogImage.getWidth() + 8) >> 1), 180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1) + 2 + 5, 17);
                return;
        }
    }

    /**
     * Phase 0 waits for fire, 1 to 3 count down, 4 shows the level until nextTick, 5 is play and
     * 6 the result. In play the belt carries the pieces right past the cursor; the key of the
     * piece's kind (left, up, right, down for kinds 0 to 3) takes it, a wrong key or none loses
     * it. A level is cleared with at least totalPieces taken.
     */
    public final void update(int key, long now) {
        // The first frame after lastFrameTime is 0 advances nothing.
        long delta = lastFrameTime > 0L ? now - lastFrameTime : 0L;
        lastFrameTime = now;
        // elapsed only grows during play, and every other phase clears it.
        elapsed = phase == 5 ? elapsed + delta : 0L;
        // nextTick counts down in every phase; each phase that uses it sets it on entry.
        nextTick -= delta;
        backLayer.update(now);
        pieceSprite.update(now);
        cursorSprite.update(now);
        warning.update(now);
        switch (phase) {
            case 0:
                if (key == 8) {
                    phase = 1;
                    nextTick = 1000L;
                }
                return;
            case 1:
            case 2:
            case 3:
                if (nextTick <= 0L) {
                    phase++;
                    // The steps from 1 to 2 and from 2 to 3 wait 1000 ms and the step from 3 to 4
                    // waits 500 ms; entering 4 builds the level and holds the banner for 1500 ms.
                    nextTick = phase == 3 ? 500L : 1000L;
                    if (phase == 4) {
                        init();
                        nextTick = 1500L;
                    }
                }
                return;
            case 4:
                // Fire skips the rest of the banner.
                if (nextTick <= 0L || key == 8) {
                    phase = 5;
                }
                return;
            case 6:
                if (key == 8 || key == 53) {
                    game.screen = game.inGame ? 4 : 2;
                }
                return;
        }
        // the belt moves one pitch after another
        dropMotion.step();
        // Phase 5 has no case, so only play reaches this code. Each finished move is followed by
        // one more spacing from the current position, so the belt keeps moving in whole pitches.
        if (!dropMotion.moving) {
            dropMotion.moveTo((dropMotion.x >> 8) + spacing, 0, 0, timeAllowance);
        }
        // Wraps the ground offset to one tile width in the 1/256-pixel units that paint shifts
        // down by 8.
        groundMotion.x = dropMotion.x % (ground.getWidth() << 8);
        int cursorX = playerMotion.x - (pieceSprite.height >> 1);
        boolean under = false;
        for (int i = 0; i < slots.length; i++) {
            int left = slots[i][2] + (dropMotion.x >> 8);
            // A piece whose left edge has passed the cursor after a key moves from taken or
            // mistaken to the passed states 3 and 4.
            if (left > cursorX && (slots[i][1] == 1 || slots[i][1] == 2)) {
                slots[i][1] += 2;
            } else if (left > cursorX && slots[i][1] == 0) {
                slots[i][1] = 4;
                progress++;
            } else if (slots[i][1] == 0 && left + pieceSprite.width > cursorX) {
                under = true;
                // The left, up, right and down keys map to kinds 0 to 3; any other key leaves the
                // piece waiting.
                int pick = key == 2 ? 0 : key == 1 ? 1 : key == 5 ? 2 : key == 6 ? 3 : -1;
                if (pick >= 0) {
                    slots[i][1] = pick == slots[i][0] ? 1 : 2;
                    progress++;
                    // A right key scores 10 times the one-based level, so it is worth 30 at level
                    // 2.
                    if (pick == slots[i][0]) {
                        movesUsed++;
                        score += 10 * (level + 1);
                    }
                    // A handled piece no longer keeps the warning timer running.
                    under = false;
                }
            }
        }
        // With no waiting piece under the cursor, the warning timer starts again from zero.
        if (!under) {
            elapsed = 0L;
        }
        // The level ends once every piece is handled and the last slot, which started furthest
        // left, has passed the cursor.
        if (progress == pieceCount && slots[pieceCount - 1][1] >= 3) {
            // Enough taken pieces start the next level, with init setting phase 4 for its banner;
            // otherwise the result phase shows and saveScore gets the same first argument that
            // drawResult gets in paint.
            if (movesUsed >= totalPieces) {
                level++;
                init();
                nextTick = 1500L;
            } else {
                phase = 6;
                game.saveScore(1, score);
            }
        }
    }
}

