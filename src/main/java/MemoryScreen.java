import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MemoryScreen implements Drawable {
    Game game;
    Image dialogImage;       // Image shown in the intro dialog
    Image baseImage;         // Background image
    Image[] bottomImages;    // Bottom bar images
    Image highlightImage;    // Highlight drawn over the current cell
    Image[] selectedTiles;   // Cell images used when the cell state is 1
    Image[] rowImages;       // Slot images on the bottom row
    Image[] tiles;           // Cell images used otherwise
    // Each entry: [0]=image index, [1]=state
    int[][] slots;           // 4 slots on the bottom row
    // 16 cells on the ring; cells[i][0]=image index, cells[i][1]=state
    int[][] cells;
    int revealed;            // Index of the current cell (16 = none)
    int remaining;
    int usedCount;
    int pendingValue;
    long deadline;           // Deadline shown as a countdown in phase 4
    long threshold;          // Until this time the slots show random images
    long endTime;            // Until this time the focused slot and highlight are shown
    int focusIndex;          // Highlighted slot index
    Motion scroll;           // Rotation of the lower ring
    Motion cellScroll;       // Horizontal offset of the upper ring
    boolean paused;
    boolean allRevealed;
    int phase;               // Current phase
    Sprite counter;          // Its frame shows remaining - usedCount
    Sprite marker;           // Marker sprite
    Sprite selector;         // Selection cursor sprite
    Sprite[] effects;        // Effect sprites drawn above the slots
    long currentTime;       // Current time
    long elapsed;
    long lastFrameTime;      // Time of the last update; 0 restarts the clock

    MemoryScreen(Game game) {
        this.game = game;
        bottomImages = new Image[3];
        selectedTiles = new Image[4];
        rowImages = new Image[4];
        tiles = new Image[4];
        slots = new int[4][2];
        cells = new int[16][2];
        effects = new Sprite[3];
    }

    final void paint(Graphics g) {
        int tileX;
        int tileY;
        g.drawImage(baseImage, 0, 0, 20);
        // While threshold is running, the second bar image is drawn one pixel lower.
        if (currentTime > threshold) {
            g.drawImage(bottomImages[0], 180, 360, 33);
        } else {
            g.drawImage(bottomImages[1], 180, 361, 33);
        }
        // Slots rest on the top edge of the bar, measured from the first bar image.
        int cellY = 360 - bottomImages[0].getHeight();
        // Centres four slots with 3 px gaps on x 180; the total width is 4*w + 9, so with w = 40
        // the first slot starts at 180 - 84 = 96.
        int cellX = (180 - ((rowImages[0].getWidth() << 2) + 9 >> 1));

        for (int slot = 0; slot < 4; slot++) {
            // Until threshold, every slot picks a fresh random image on each frame.
            if (currentTime < threshold) {
                g.drawImage(rowImages[Math.abs(game.random.nextInt()) % 4], cellX, cellY, 36);
            } else if (slot == focusIndex && endTime > currentTime) {
                effects[2].draw(g, cellX + (rowImages[0].getWidth() >> 1), cellY - rowImages[0].getHeight(), slot, 0, 33);
                // When the focused slot is in state 1, its image shows only once all cells are
                // revealed.
                if (allRevealed || slots[slot][1] != 1) {
                    g.drawImage(rowImages[slots[slot][0]], cellX, cellY, 36);
                }
            } else if (slots[slot][1] == 1) {
                effects[1].draw(g, cellX + (rowImages[0].getWidth() >> 1), cellY - rowImages[0].getHeight(), slot, 0, 33);
            } else {
                g.drawImage(rowImages[slots[slot][0]], cellX, cellY, 36);
                effects[0].draw(g, cellX + (rowImages[0].getWidth() >> 1), cellY - rowImages[0].getHeight(), slot, 0, 33);
            }
            cellX += rowImages[0].getWidth() + 3;
        }

        // Upper ring: cells 9..15, then cells 8 down to 0
        int next = 9;
        // Later draws cover earlier ones, so this order (9..15, then 8 down to 0) decides which
        // tiles overlap; 12032 below is 47 << 8.
        while (next < 16) {
            // Angle is (63 - 16*next) & 255, so the 16 cells sit 16 units apart on a 256-unit
            // circle; cell 0 gets 63, and cell 4 wraps from -1 to 255.
            int sinVal = PlayScene.sin(255 & 15 - (next << 4) + 48);
            int cosVal = PlayScene.cos(255 & 15 - (next << 4) + 48);
            tileX = (cellScroll.x >> 8) + ((12032 * sinVal >> 8 >> 8) + 0);
            tileY = 76 + ((12032 * cosVal >> 8 >> 8) + 0);
            if (cells[next][1] == 1) {
                g.drawImage(selectedTiles[cells[next][0]], tileX, tileY, 3);
            } else {
                g.drawImage(tiles[cells[next][0]], tileX, tileY, 3);
            }
            next += 1;
        }

        int prev = 8;
        while (prev >= 0) {
            int sinVal = PlayScene.sin(255 & 15 - (prev << 4) + 48);
            int cosVal = PlayScene.cos(255 & 15 - (prev << 4) + 48);
            tileX = (cellScroll.x >> 8) + ((12032 * sinVal >> 8 >> 8) + 0);
            tileY = 76 + ((12032 * cosVal >> 8 >> 8) + 0);
            if (cells[prev][1] == 1) {
                g.drawImage(selectedTiles[cells[prev][0]], tileX, tileY, 3);
            } else {
                g.drawImage(tiles[cells[prev][0]], tileX, tileY, 3);
            }
            prev -= 1;
        }

        // setClip replaces the clip left by clipRect, so the lower ring is cut to x 4..360, y
        // 123..195.
        g.clipRect(4, 123, 356, 72);
        g.setClip(4, 123, 356, 72);
        int cellIndex = 0;
        while (cellIndex < 16) {
            // Same spacing as the upper ring, turned by scroll.x >> 8; 26112 is 102 << 8.
            int sinVal = PlayScene.sin(255 & 15 - (cellIndex << 4) + 48 + (scroll.x >> 8));
            int cosVal = PlayScene.cos(255 & 15 - (cellIndex << 4) + 48 + (scroll.x >> 8));
            tileX = 180 + ((26112 * sinVal >> 8 >> 8) + 0);
            tileY = 93 + ((26112 * cosVal >> 8 >> 8) + 0);
            if (cells[cellIndex][1] == 1) {
                // Selected cells show only when cellIndex > revealed - 8, others only when
                // cellIndex < revealed + 8; with revealed at 16 the selected ones show only for
                // cells 9..15.
                if (revealed < cellIndex + 8) {
                    g.drawImage(selectedTiles[cells[cellIndex][0]], tileX, tileY, 3);
                }
            } else if (revealed + 8 > cellIndex) {
                g.drawImage(tiles[cells[cellIndex][0]], tileX, tileY, 3);
            }
            cellIndex += 1;
        }
        // The current cell is drawn again after the loop so that it, the highlight and the cursor
        // sit on top of its neighbours.
        if (revealed < 16) {
            int sinVal = PlayScene.sin(255 & 15 - (revealed << 4) + 48 + (scroll.x >> 8));
            int cosVal = PlayScene.cos(255 & 15 - (revealed << 4) + 48 + (scroll.x >> 8));
            tileX = 180 + ((26112 * sinVal >> 8 >> 8) + 0);
            tileY = 93 + ((26112 * cosVal >> 8 >> 8) + 0);
            if (cells[revealed][1] == 1) {
                g.drawImage(selectedTiles[cells[revealed][0]], tileX, tileY, 3);
            } else {
                g.drawImage(tiles[cells[revealed][0]], tileX, tileY, 3);
            }
            if (!allRevealed && endTime > currentTime) {
                g.drawImage(highlightImage, tileX, tileY, 3); // highlight cell
            }
            selector.draw(g, tileX, tileY, selector.frame, 0, 3); // selection cursor
            // The full-screen clip is restored before the marker, which is placed relative to the
            // tile and may reach outside the ring band.
            g.clipRect(0, 0, 360, 360);
            g.setClip(0, 0, 360, 360);
            marker.draw(g, tileX, (tileY - (tiles[0].getHeight() >> 1)) + 24, marker.frame, 0, 33);
        }

        int remainingCount = remaining - usedCount;
        g.clipRect(0, 0, 360, 360);
        g.setClip(0, 0, 360, 360);
        // remaining counter on the right side
        counter.draw(g, 310, 108, remainingCount, 0, 3);
        game.text.draw(g, game.texts[142], 46, 108, 6);
        // Status overlay only for phases 0..3; phases 4 and 5 add their own below.
        if (phase <= 3) {
            game.drawCountdown(g, phase);
        }

        switch (phase) {
            case 0:
                game.text.setLabel(game.texts[94], 342);
                // Panel is the dialog image plus 18 px across and plus the font height and 18 px
                // down, centred on (180, 180).
                Panels.drawPanel(g, 180 - ((10 + dialogImage.getWidth() + 8) >> 1),
                        180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1),
                        10 + dialogImage.getWidth() + 8,
                        10 + dialogImage.getHeight() + game.font.lineHeight + 8);
                Panels.drawPanel(g, 180 - ((10 + dialogImage.getWidth() + 8) >> 1),
                        180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1),
                        10 + dialogImage.getWidth() + 8,
                        10 + dialogImage.getHeight() + game.font.lineHeight + 8);
                // Left edge plus half the panel width is exactly 180 with the TOP|HCENTER anchor
                // (17); the image sits below the text line, which starts 7 px below the panel top.
                g.drawImage(dialogImage, 180 - ((10 + dialogImage.getWidth() + 8) >> 1) + ((10 + dialogImage.getWidth() + 8) >> 1), 180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1) + game.font.lineHeight + 5 + 4, 17);
                game.font.draw(g, game.texts[31], 180 - ((10 + dialogImage.getWidth() + 8) >> 1) + ((10 + dialogImage.getWidth() + 8) >> 1), 180 - ((10 + dialogImage.getHeight() + game.font.lineHeight + 8) >> 1) + 2 + 5, 17);
                break;
            case 4:
                // Math.abs keeps the number non-negative once the deadline passes, so it counts
                // back up; division truncates, so 2500 ms left or 2500 ms over both show 2.
                int timerRef = Math.abs((int) ((deadline - currentTime) / 1000L));
                String timeStr = Integer.toString(timerRef);
                game.text.draw(g, timeStr, 314, 108, 10); // timer countdown
                break;
            case 5:
                game.drawResult(g, 0, pendingValue);
                break;
        }
    }

    /**
     * Phase 0 waits for fire, 1 to 3 count down 1000, 1000 and 500 ms, 4 is play until the
     * deadline, 5 the result. In play, left, up, right and down name the slot whose picture is
     * the current cell's; slots show their pictures after each spin, then hide them.
     */
    final void update(int key, long now) {
        if (lastFrameTime > 0L) {
            currentTime += now - lastFrameTime;
        }
        lastFrameTime = now;
        marker.update(currentTime);
        selector.update(currentTime);
        scroll.step();
        switch (phase) {
            case 0:
                if (key == 8) {
                    phase = 1;
                    deadline = currentTime + 1000L;
                }
                break;
            case 1:
            case 2:
            case 3:
                if (currentTime >= deadline) {
                    phase++;
                    deadline = currentTime + (phase == 3 ? 500L : 1000L);
                    if (phase == 4) {
                        deadline = currentTime + 60000L;
                        pendingValue = 0;
                        startRound();
                    }
                }
                break;
            case 4:
                if (currentTime >= deadline) {
                    phase = 5;
                    game.saveScore(0, pendingValue);
                    break;
                }
                // the pictures hide three seconds after the spin
                if (currentTime >= threshold + 3000L) {
                    for (int s = 0; s < 4; s++) {
                        slots[s][1] = 1;
                    }
                }
                // a finished round shows its answers a moment, then the next one starts
                if (allRevealed && currentTime >= endTime) {
                    startRound();
                }
                int s = key == 2 ? 0 : key == 1 ? 1 : key == 5 ? 2 : key == 6 ? 3 : -1;
                if (s < 0 || currentTime < threshold || allRevealed) {
                    break;
                }
                focusIndex = s;
                endTime = currentTime + 500L;
                if (slots[s][0] == cells[revealed][0]) {
                    cells[revealed][1] = 1;
                    revealed++;
                    pendingValue += 10;
                    scroll.moveTo(16 * (revealed - 4), 0, 0, 512);
                } else {
                    usedCount++;
                }
                if (revealed == 16) {
                    pendingValue += 50;
                }
                if (revealed == 16 || usedCount == remaining) {
                    allRevealed = true;
                    endTime = currentTime + 1500L;
                }
                break;
            case 5:
                if (key == 8 || key == 53) {
                    game.screen = game.inGame ? 4 : 2;
                }
                break;
        }
    }

    /** New pictures on the ring, the four kinds on the slots in a new order, and a spin. */
    private void startRound() {
        for (int i = 0; i < 16; i++) {
            cells[i][0] = Math.abs(game.random.nextInt()) % 4;
            cells[i][1] = 0;
        }
        for (int s = 0; s < 4; s++) {
            slots[s][0] = s;
            slots[s][1] = 0;
        }
        for (int s = 3; s > 0; s--) {
            int t = Math.abs(game.random.nextInt()) % (s + 1);
            int kind = slots[s][0];
            slots[s][0] = slots[t][0];
            slots[t][0] = kind;
        }
        revealed = 0;
        usedCount = 0;
        remaining = 5;
        allRevealed = false;
        threshold = currentTime + 1000L;
        scroll = new Motion(-64 << 8, 0);
    }
}

