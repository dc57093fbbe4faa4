/*
 * Drives the game's menu screens. The state field picks which screen handleKey reacts to and which
 * branch paint draws: list menus, paged text, best scores, a grid of entries with link options,
 * the intro and title, a statistics panel, a character editor, a four-page board of 24 save slots,
 * and a tabbed map and list view. Moving forward through menus pushes a nine-int frame onto a
 * stack. popHistory later rebuilds the earlier screen from that frame through enterMode,
 * startLevel, openGridScreen or the board branch. The class steers the rest of the game mainly by
 * writing game.screen, game.transition, softLeft and softRight, and by reading and saving
 * game.prefs.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Panels implements Drawable {

    /**
     * Holds the letters A to Z followed by the digits 0 to 9. editInput steps through it and wraps
     * at both ends when a name letter is changed.
     */
    private char[] codeAlphabet;
    /**
     * Passed as the count when the title screen opens the root menu. The mode 0 branch of
     * enterMode rebuilds itemIds itself, so this value only sizes the array that is then replaced.
     */
    public static int defaultSlot = 7;
    private Game game;
    /**
     * Selects the screen for handleKey and paint. Values: 0 list menu, 1 text page, 2 title, 3
     * grid, 4 best scores, 5 statistics, 6 editor, 7 slot board, 8 intro, 10 map and lists. paint
     * draws nothing of its own for 9.
     */
    int state;
    /**
     * On a text page, 0 means passing the last page runs the action of the current mode, and 1
     * means it only pops back. The list and grid screens set it to -1.
     */
    int selection;
    /**
     * Identifies the menu or page within a state. It picks the item list in enterMode, the action
     * in handleKey and the values appended to rows in paint.
     */
    int mode;
    /**
     * Width in pixels of the widest row or text line. drawFrame makes the panel this width plus
     * 20, with a minimum of 200.
     */
    private int textWidth;
    /**
     * The highlighted row of a list, the shown entry on the grid screen, the first visible row of
     * the score list, or the page 0 to 3 on the slot board.
     */
    private int index;
    /**
     * Board page focused in the header row, or the page being turned to. It is copied into index
     * once the walk-off ends.
     */
    private int pageFocus;
    /**
     * Height of one text page, always a whole number of text lines.
     */
    private int pageHeight;
    private int textHeight;
    /**
     * Set from the last argument of enterMode. paint uses it only as the text id of the list
     * heading, so it must be a valid index into game.texts.
     */
    private int returnMode;
    /**
     * Holds -1 until the first startLevel call, which stores its mode here for good.
     */
    private int startMode;
    /**
     * Number of pages in pageText, rounded up.
     */
    private int pageCount;
    /**
     * Page of a text screen currently shown, counted from 0.
     */
    private int pageScroll;
    int pendingMode;

    /**
     * The stage of the panel opening animation (see timings)
     */
    private int animStage;

    /**
     * Width of the menu panel at the end of the previous animation stage
     */
    private int animX;

    /**
     * Height of the menu panel at the end of the previous animation stage
     */
    private int animY;
    /**
     * enterMode and paint measure and draw with this renderer, so it must be set before any list
     * menu opens.
     */
    TextRenderer font;

    /**
     * Highlighted font to replace font on certain menus
     */
    private TextRenderer highlightFont;
    private String pageText;
    /**
     * Stack of nine-int frames written by pushHistory and read back by popHistory. java.util.Stack
     * throws EmptyStackException on an empty pop, so every pop needs an earlier push.
     */
    private Stack history;
    /**
     * Text ids of the rows of the current list. On the grid screen each entry is instead 0, 1 or
     * 2, or -1 for an unrecognised row code.
     */
    private int[] itemIds;

    /**
     * Set by popHistory so the method that rebuilds the screen does not push a frame for it again.
     * enterMode, startLevel and openGridScreen clear it afterwards.
     */
    private boolean historyLocked;
    /**
     * True while the editor was opened from the slot board. Back and confirm then return to the
     * board menu instead of leaving to screen 2.
     */
    private boolean confirming;

    /**
     * Background image for each menu
     */
    private Image backdrop;

    /**
     * Drift of the tiled backdrop in 8.8 fixed point: paint shifts it right by 8 to get pixels and
     * restarts it whenever it stops.
     */
    private Motion backdropScroll;

    /**
     * Image containing the title logo for the current menu
     */
    private Image titleImage;

    private Sprite arrowIcon;
    private Sprite arrowIconSelected;
    /**
     * Game screen that the pause menus (modes 8 and 9) return to. It is only updated when the
     * current screen is not 4.
     */
    private int savedChoice;

    /**
     * Copies of softLeft and softRight taken at the end of enterMode and loadAllSprites. openInfo
     * sets both to -1.
     */
    int savedState;
    int savedSubState;

    /**
     * The current tab we are displaying on the creation menu
     */
    private int tabIndex;

    /**
     * Cursor row on the editor grid or the slot board. -1 means the tab or page header row has
     * focus.
     */
    private int rowIndex;
    private int colIndex;
    /**
     * Code table of the current editor tab, chosen by setCursorPosition from tabIndex.
     * handleGridKey reads the code under the cursor from it.
     */
    private int[][] gridCodes;
    /**
     * Last direction key, together with arrowDeadline, the time until which paint draws the
     * matching arrow pressed. Each key sets the deadline 300 ms ahead.
     */
    private int arrowDirection;
    private long arrowDeadline;
    /**
     * End time of the current timed step: a panel animation stage, the 3000 ms intro hold, or the
     * 500 ms title slide. -1 means none.
     */
    private long transitionDeadline;
    /**
     * Layers of the character preview drawn by paintMode. loadAllSprites fills them and
     * releaseBoardSprites empties them.
     */
    private Sprite[] headerSprites;
    private Sprite[] digitSprites;
    private Sprite[] tileSprites;
    private Sprite[] iconSprites;
    private Sprite[] cellSprites;
    /**
     * Intro banner. Its animState reaching 0 starts the cloud move, and the reference is dropped
     * when the title screen opens.
     */
    Sprite banner;

    private Sprite boardSprite;
    private Sprite slotSprite;
    private Sprite keySprite;
    private Sprite arrowSprite;
    private Sprite okSprite;
    private Sprite chipSprite;
    private Sprite panelSprite;
    private Sprite panelSpriteAlt;
    private Image checkImage;
    private Image checkImageAlt;
    /**
     * Editor step. 0 to 9 are grid steps, 10 is the closing screen and 11 is name entry.
     */
    private int currentScreen;
    /**
     * Despite the names, minCol and maxCol bound rowIndex within the current editor step.
     * handleGridKey leaves the step when the cursor moves past them.
     */
    private int minCol;
    private int maxCol;
    private int cellHeight;
    private int cellWidth;

    /**
     * The stage we are at in the intro sequence (see state 8)
     */
    int introStage;
    /**
     * Slot board phase: 3 is the menu over the board, 0 is browsing slots, 2 means the current
     * page is walking off, and 1 means the new page is walking in.
     */
    private int phase;
    /**
     * Page turn direction on the board: 1 turns forward and 0 turns backward.
     */
    private int dir;

    /**
     * Values picked on the creation menu, kept so we can move between tabs and retain our selection
     */
    private int pickedA;
    private int pickedB;
    private int pickedC;
    private int pickedD;
    private int pickedE;
    private int pickedF;
    private int pickedG;

    /**
     * The name currently being entered
     */
    String inputText;

    /**
     * Positions of the board menu entries within menuItems, each -1 when the entry is absent.
     * handleBoardKey compares menuSelection with them to pick the action.
     */
    private int clearIndex;
    private int backIndex;
    private int closeIndex;
    private int cancelIndex;

    /**
     * Integer text ids of the board menu entries, built by showMenu.
     */
    private Vector menuItems;

    private int menuSelection;
    /**
     * Row index in the mode 1 menu that opened the board. showMenu and handleBoardKey compare it
     * with languageIndex and soundIndex.
     */
    private int lastChoice;
    /**
     * Three looks of a page marker in the board header: index 0 normal, 1 current page, 2 focused
     * in the header row.
     */
    private Image[] levelImages;
    private Image glowImage;
    private Image highlightImage;
    private Image pointerImage;
    private Image menuBackground;
    private Sprite headerSprite;
    private Sprite headerSpriteAlt;
    private Sprite cloudSprite;
    Sprite listSprite;
    int listIndex;

    boolean exitPending;
    /**
     * Row positions in the mode 1 menu, set by enterMode. They shift by one depending on whether a
     * name is stored.
     */
    private int languageIndex;
    private int soundIndex;
    private int languageChangeIndex;
    /**
     * Save slot being edited or shown. The editor writes its colours, shapes and label directly.
     */
    SaveSlot cursorMenu;
    /**
     * Tab of the state 10 screen, 0 to 4. Tab 0 draws the map and tabs 1 to 4 draw lists.
     */
    int pageKind;

    int countB;
    int countA;
    /**
     * Row counts for the scrolling views: total rows, rows that fit, and the first visible row of
     * the state 10 lists.
     */
    private int itemCount;
    private int visibleCount;
    private int scrollIndex;
    /**
     * Text id of a message box drawn over the state 10 screen, or -1 for none.
     */
    int overlayIndex;
    private int panelHeight;
    private Sprite levelBar;
    private Sprite lineIcon;
    private Sprite tabSprite;
    private Sprite scrollThumb;
    private Image helpImage;
    /**
     * Earliest time a held direction key may scroll the state 10 list again, kept 500 ms apart.
     */
    private long nextScrollTime;
    /**
     * Snapshot taken by saveCursor and written back by restoreCursor when an edit is abandoned.
     */
    private int savedCursorA;
    private int savedCursorB;
    private int savedCursorC;
    private int savedCursorD;
    private int savedCursorE;
    private int savedCursorF;
    private int savedCursorG;
    private int savedCursorH;
    private int savedCursorI;
    private boolean savedHelpFlag;
    private String savedTitle;
    /**
     * Image, title and option codes for each grid entry. Option codes are 0 none, 1 link in column
     * 0, 3 link in column 1, and 2 a page of text.
     */
    private Image[] gridImages;
    private String[] gridTitles;
    private int subIndex;
    private int[][] gridOptions;
    /**
     * Link handed to platformRequest once the mode 23 confirm page is passed.
     */
    private String pendingUrl;
    /**
     * Ten-letter name buffer. inputLength is the index of the letter being edited and inputCursor
     * is that letter's position in codeAlphabet.
     */
    char[] inputBuffer;
    private int inputLength;
    private int inputCursor;

    /**
     * Only links to the game and sets defaults. Assets come later from initMenuSprites, and font
     * is not set here.
     */
    public Panels(Game game) {
        inputLength = 0;
        inputCursor = 0;
        codeAlphabet = new char[]{ 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        this.game = game;
        highlightFont = game.highlightFont;
        history = new Stack();
        // -1 marks both values unset: startLevel records the first mode in startMode, and
        // overlayIndex -1 means no overlay.
        startMode = -1;
        overlayIndex = -1;
    }

    /**
     * Loads the assets shared by the menu screens. It must run before enterMode, which reads the
     * heights of titleImage and scrollThumb, and before the intro, which animates cloudSprite and
     * banner.
     */
    final void initMenuSprites() {
        int img = 164;
        loadBackdrop(img, null);
        initHeaderImages();
        cloudSprite = new Sprite(229, 207);
        // The cloud starts at the screen centre: 180 pixels shifted into 8.8 fixed point.
        cloudSprite.motion = new Motion(180 << 8, 180 << 8);
        cloudSprite.duration = 100;
        titleImage = Game.loadImage(165);
        transitionDeadline = -1L;
        banner = new Sprite(255, 242);
        banner.animState = 1;
        banner.duration = 100;
        scrollThumb = new Sprite(333, 285);
    }

    /**
     * Loads the images of the state 10 screen. releaseHeaderImages drops the same six references.
     */
    final void initHeaderImages() {
        menuBackground = Game.loadImage(205);
        helpImage = Game.loadImage(309);
        levelBar = new Sprite(311, 269);
        lineIcon = new Sprite(312, 270);
        listSprite = new Sprite(304, 267);
        tabSprite = new Sprite(310, 268);
    }

    final void releaseHeaderImages() {
        menuBackground = null;
        helpImage = null;
        levelBar = null;
        lineIcon = null;
        listSprite = null;
        tabSprite = null;
    }

    final void setBackdrop(int img) {
        loadBackdrop(img, null);
    }

    /**
     * Starts the backdrop drifting by one full tile up and to the left. paint resets it to 0,0
     * when it stops, so the tiling looks endless. Example: a 40 by 40 tile drifts from 0,0 to
     * -40,-40, then jumps back and repeats.
     */
    private void loadBackdrop(int img, int[] frames) {
        backdrop = Game.loadImage(img, frames);
        backdropScroll = new Motion(0, 0);
        backdropScroll.moveTo(-backdrop.getWidth(), -backdrop.getHeight(), 0, 600);
    }

    /**
     * Opens a text page (state 1). The text is wrapped to 324 pixels, split into pages of whole
     * lines, and the left soft key is set to 3 while more pages follow. A frame is pushed only
     * when coming from a list (state 0) or the grid (state 3), and never while popHistory is
     * rebuilding.
     */
    private void startLevel(int mode, int textId, int selection) {
        game.softRight = 2;
        if ((state == 0 || state == 3) && !historyLocked) {
            pushHistory();
        }
        index = 0;
        this.mode = mode;
        if (startMode == -1) {
            startMode = mode;
        }
        state = 1;
        this.selection = selection;
        // Both entries hold the text id. pushHistory stores itemIds[0] as frame[5], which
        // popHistory passes back to this method as textId.
        itemIds = new int[2];
        itemIds[0] = textId;
        itemIds[1] = textId;
        pageScroll = 0;
        String text = "";
        // Example: a soft key bar 30 high and a line height of 20 give (360 - 30 - 10) / 20 * 20 =
        // 320, so one page shows 16 lines.
        pageHeight = (360 - game.softKeys.height - 10) / game.text.lineHeight * game.text.lineHeight;
        char[] wrapped = game.text.wrap(game.texts[itemIds[1]] + text, 324);
        pageText = new String(wrapped);
        textHeight = game.text.measure(wrapped);
        textWidth = game.text.lineWidth(wrapped, 0);
        // Ceiling division. Example: 700 pixels of text on 320 pixel pages gives 2 full pages plus
        // a remainder, so pageCount is 3.
        pageCount = textHeight / pageHeight;
        if (textHeight % pageHeight != 0) {
            pageCount++;
        }
        if (pageCount > 1) {
            game.softLeft = 3;
        } else {
            // A single page shows left key 0 only when its end runs an action (selection 0);
            // otherwise the key is set to -1.
            game.softLeft = selection == 0 ? 0 : -1;
        }
        historyLocked = false;
    }

    /**
     * Builds the grid screen from game.rows. Column 2 of each row picks one of three image and
     * text sets, and the presence of columns 0 and 1 decides the options offered. No frame is
     * pushed from state 1, which is the state popHistory returns from, so the grid frame is not
     * pushed twice.
     */
    private void openGridScreen() {
        int x;
        if (state != 1) {
            pushHistory();
        }
        historyLocked = false;
        arrowSprite = new Sprite(184, 208);
        state = 3;
        selection = -1;
        itemIds = new int[game.itemCount];
        gridImages = new Image[game.itemCount];
        gridTitles = new String[game.itemCount];
        gridOptions = new int[game.itemCount][];
        for (x = 0; x < game.itemCount; x++) {
            int gameidx = -1;
            // Any other code leaves gameidx at -1. The row then loads image 320 and text 113 and
            // stores -1 in itemIds.
            if (game.rows[x][2].equals("TETRIS")) {
                gameidx = 0;
            } else if (game.rows[x][2].equals("MONYHN")) {
                gameidx = 1;
            } else if (game.rows[x][2].equals("SBBLOX")) {
                gameidx = 2;
            }
            gridImages[x] = Game.loadImage(gameidx + 321);
            gridTitles[x] = game.texts[gameidx + 114];
            itemIds[x] = gameidx;
            gridOptions[x] = new int[2];
            gridOptions[x][0] = 0;
            gridOptions[x][1] = 0;
            // Full access, no trial: column 0 gives option 1 first, and column 1 adds option 3 (or
            // comes first when column 0 is absent). Full access with trial also offers option 2
            // where a link is missing. Without full access the only option is 2. Example: trial
            // with just column 0 gives {1, 2}; trial with both links gives {1, 3}.
            if (game.hasFullAccess && !game.isTrial) {
                if (game.rows[x][0] != null) {
                    gridOptions[x][0] = 1;
                    if (game.rows[x][1] != null) {
                        gridOptions[x][1] = 3;
                    }
                } else if (game.rows[x][1] != null) {
                    gridOptions[x][0] = 3;
                }
            } else if (game.hasFullAccess && game.isTrial) {
                if (game.rows[x][0] != null) {
                    gridOptions[x][0] = 1;
                    gridOptions[x][1] = 2;
                    if (game.rows[x][1] != null) {
                        gridOptions[x][1] = 3;
                    }
                } else if (game.rows[x][1] != null) {
                    gridOptions[x][0] = 3;
                } else {
                    gridOptions[x][0] = 2;
                }
            } else {
                gridOptions[x][0] = 2;
            }
        }
        // The first option and the first entry are shown, and the soft keys are set to match that
        // entry.
        subIndex = 0;
        index = 0;
        updateGridSelection();
    }

    /**
     * The left soft key is set to -1 when both options of the shown entry are 0, and to 0
     * otherwise. The right key is always 2.
     */
    private void updateGridSelection() {
        if (gridOptions[index][0] == 0 && gridOptions[index][1] == 0) {
            game.softLeft = -1;
        } else {
            game.softLeft = 0;
        }
        game.softRight = 2;
    }

    /**
     * Records enough to rebuild the screen. popHistory picks the rebuild path from frame[2]
     * (state), passes frame[0], [4], [5] and [6] to enterMode or startLevel, and uses frame[3] as
     * the page selection. frame[7] and [8] restore the board cursor, and frame[1] restores the
     * highlighted row. itemIds must not be null here.
     */
    private void pushHistory() {
        int[] frame = new int[9];
        frame[0] = mode;
        frame[3] = selection;
        frame[1] = index;
        frame[2] = state;
        frame[4] = itemIds.length;
        frame[5] = itemIds[0];
        frame[6] = returnMode;
        frame[7] = rowIndex;
        frame[8] = colIndex;
        history.push(frame);
    }

    /**
     * Opens list menu mod (state 0). Item ids come from fixed lists for modes 0, 1, 5, 8 and 9,
     * from the unlocked games for modes 7 and 14, or as count consecutive ids starting at first
     * for any other mode. It then measures the widest row, works out how many rows fit under the
     * title image, and restarts the panel opening animation.
     */
    final void enterMode(int mod, int count, int first, int ret) {
        game.softLeft = 0;
        game.softRight = 2;
        // Nothing is pushed when coming from a text page, before any list exists, while popHistory
        // is rebuilding, or when leaving the mode 8 pause menu.
        if (state != 1 && itemIds != null && !historyLocked && mode != 8) {
            pushHistory();
        }
        returnMode = ret;
        mode = mod;
        state = 0;
        selection = -1;
        itemIds = new int[count];
        historyLocked = false;
        index = 0;
        if (mod == 0) {
            // Mode 0 lists ids 7 to 11, then 12 only when the full set is present, then 13 last: 6
            // or 7 rows in all.
            itemIds = new int[game.hasFullSet() ? 7 : 6];
            int next = 0;
            itemIds[next++] = 7;
            itemIds[next++] = 8;
            itemIds[next++] = 9;
            itemIds[next++] = 10;
            itemIds[next++] = 11;
            if (game.hasFullSet()) {
                itemIds[next++] = 12;
            }
            itemIds[next] = 13;
        } else if (mod == 8) {
            // Screen 4 is never stored, so leaving this menu returns to the last game screen other
            // than 4.
            if (game.screen != 4) {
                savedChoice = game.screen;
            }
            // These fixed lists write 6 and 5 entries into the array of count ids, so callers must
            // pass a count at least that large.
            itemIds[0] = 19;
            itemIds[1] = 6;
            itemIds[2] = 9;
            itemIds[3] = 14;
            itemIds[4] = 15;
            itemIds[5] = 16;
        } else if (mod == 9) {
            if (game.screen != 4) {
                savedChoice = game.screen;
            }
            itemIds[0] = 19;
            itemIds[1] = 100;
            itemIds[2] = 9;
            itemIds[3] = 14;
            itemIds[4] = 15;
        } else if (mod == 5) {
            itemIds[0] = 7;
            itemIds[1] = 40;
        } else if (mod == 1) {
            int lky = 0;
            // Row 38 appears only when a name is stored, followed by 37, 39 and 40. The last three
            // positions are kept because the optional row shifts them. Example: with no name,
            // languageIndex is 0, soundIndex 1 and languageChangeIndex 2.
            itemIds = new int[game.prefs.lastName.compareTo("") != 0 ? 4 : 3];
            if (game.prefs.lastName.compareTo("") != 0) {
                itemIds[lky++] = 38;
            }
            itemIds[languageIndex = lky++] = 37;
            itemIds[soundIndex = lky++] = 39;
            itemIds[languageChangeIndex = lky] = 40;
        } else if (mod == 14 || mod == 7) {
            // Only the unlocked games are listed
            int lch = 0;
            // slotIds[k] supplies the row text id of game k. lch counts the unlocked games, so two
            // unlocked games give a two-row list.
            int dff[] = new int[6];
            for (int k = 0; k < 6; k++) {
                if (game.prefs.unlocked[k]) {
                    dff[lch++] = slotIds[k];
                }
            }
            itemIds = new int[lch];
            System.arraycopy(dff, 0, itemIds, 0, lch);
        } else {
            for (int k = 0; k < count; k++) {
                itemIds[k] = (first + k);
            }
        }
        textWidth = 0;
        // Widest row in font pixels, which drawFrame uses to size the panel.
        for (int k = 0; k < itemIds.length; k++) {
            textWidth = Math.max(
                    font.lineWidth(game.texts[itemIds[k]].toCharArray(), 0),
                    textWidth);
        }
        itemCount = itemIds.length;
        visibleCount = itemCount;
        int thumbHeight;
        // Space left under the title image, after margins of 8 and 10.
        int maxHeight = 360 - titleImage.getHeight() - 8 - 10;

        // Every menu except the root draws a heading line plus half a line for the divider: 1.5
        // lines in all.
        int headerHeight = this.mode != 0 ? ((font.lineHeight * 3) >> 1) : 0;
        // Example: line height 20, 9 rows and a 30 pixel heading need 9 * 20 + 30 + 10 = 220. If
        // maxHeight is 200 and the thumb is 10 high, visibleCount = (200 - 28 - 30) / 20 = 7 rows.
        if ((thumbHeight = (itemCount * font.lineHeight) + headerHeight + 10) > maxHeight) {
            visibleCount = (maxHeight - ((scrollThumb.height << 1) + 8) - headerHeight) / font.lineHeight;
        }
        animStage = 0;
        animX = 0;
        animY = 0;
        // Stage 0 of the timings table starts now. drawFrame advances through the later stages
        // while painting.
        transitionDeadline = System.currentTimeMillis() + timings[animStage][1];
        if (mod == 0) {
            game.softLeft = 0;
            game.softRight = 4;
            // The call is skipped while currentSound is already 264.
            if (game.currentSound != 264) {
                game.playMusic(264, true);
            }
        }
        // The soft keys chosen here are kept so other code can restore them.
        savedState = game.softLeft;
        savedSubState = game.softRight;
    }

    /**
     * Builds the board menu (state 7, mode 20) over the save slot board. Entry 110 is added when
     * any slot is locked and the menu was not opened from the soundIndex row. Entry 109 is added
     * only when opened from the languageIndex row, which also clears the stored name. Entry 111 is
     * always added, and 112 when any slot is locked. Example: two locked slots, opened from the
     * languageIndex row, give 110, 109, 111 and 112 at positions 0 to 3.
     */
    private void showMenu(boolean resuming) {
        // Counts slots whose locked flag is set.
        int lockedCount = 0;
        for (int k = 0; k < game.prefs.slots.length; k++) {
            if (game.prefs.slots[k].locked) {
                lockedCount++;
            }
        }
        cancelIndex = -1;
        clearIndex = -1;
        backIndex = -1;
        closeIndex = -1;
        menuItems = new Vector();
        int nextId = 0;
        if (lockedCount > 0 && lastChoice != soundIndex) {
            menuItems.addElement(new Integer(110));
            closeIndex = 0;
            nextId++;
        }
        if (lastChoice == languageIndex) {
            game.prefs.lastName = "";
            menuItems.addElement(new Integer(109));
            clearIndex = nextId;
            nextId++;
        }
        backIndex = nextId;
        menuItems.addElement(new Integer(111));
        nextId++;
        if (lockedCount > 0) {
            cancelIndex = nextId;
            menuItems.addElement(new Integer(112));
        }
        textWidth = 0;
        for (int k = 0; k < menuItems.size(); k++) {
            final int c = ((Integer) menuItems.elementAt(k)).intValue();
            textWidth = Math.max(
                    font.lineWidth(game.texts[c].toCharArray(), 0),
                    textWidth);
        }
        // No frame is pushed when returning from the editor (state 6) or when resuming from the
        // board itself.
        if (state != 6 && !resuming) {
            pushHistory();
        }
        state = 7;
        selection = -1;
        mode = 20;
        index = 0;
        rowIndex = 0;
        colIndex = 0;
        // A new board loads its assets and lays out the slots. Resuming keeps the loaded board and
        // only returns to the menu phase with the first entry selected, the same values loadBoard
        // sets.
        if (!resuming) {
            loadBoard();
            return;
        }
        phase = 3;
        menuSelection = 0;
    }

    /**
     * Opens the statistics panel (state 5, mode 28) on the slot in cursorMenu, posed in pose 19,
     * and restarts the panel animation. cursorMenu must already be set, and no history frame is
     * pushed here.
     */
    final void openInfo(int name) {
        loadBackdrop(286, game.getFrame(139));
        mode = 28;
        state = 5;
        selection = -1;
        historyLocked = false;
        index = 0;
        savedState = -1;
        savedSubState = -1;
        cursorMenu.createSprites(game);
        cursorMenu.setPose(19, -1);
        animStage = 0;
        animX = 0;
        animY = 0;
        transitionDeadline = System.currentTimeMillis() + timings[animStage][1];
    }

    /**
     * Handles one key for the current state, with -7 acting as back in every state. States 2, 5
     * and 8 also advance their animations here, so those animations move only while this method is
     * being called. Most paths return true; a few exits from state 0 return false.
     */
    final boolean handleKey(int key, long keyLongValue) {
        if (state == 0) {
            switch (key) {
                // Back in a list does nothing when the right soft key is -1. Otherwise: mode 21
                // goes to screen 2, modes 8 and 9 return to savedChoice, mode 0 opens page 22 in
                // mode 11 (whose last page clears game.running), and every other mode pops
                // history.
                case -7: {
                    if (game.softRight != -1) {
                        if (mode != 8 && mode != 9) {
                            if (mode == 21) {
                                game.screen = 2;
                                game.transition = 2;
                                break;
                            }
                            if (mode != 0) {
                                popHistory();
                                return false;
                            }
                            startLevel(11, 22, 0);
                            return false;
                        }
                        // Only mode 9 pops a frame here, and only while game.inGame is set.
                        if (mode == 9 && game.inGame) {
                            popHistory();
                        }
                        game.screen = savedChoice;
                        game.transition = 3;
                        // During the tutorial the soft keys are forced to -1 and 6 on return.
                        if (game.tutorial == 1) {
                            game.softLeft = -1;
                            game.softRight = 6;
                        }
                        return false;
                    }
                    break;
                }
                case 8:
                case -6: {
                    switch (mode) {
                        case 0: {
                            switch (index) {
                                case 0: {
                                    // Rows for mode 1: 4 with a stored name, 3 without, minus one
                                    // when a name exists but no game is unlocked. enterMode
                                    // rebuilds the mode 1 array on its own, so this count only
                                    // sizes the array it replaces.
                                    int lky = game.prefs.lastName.compareTo("") != 0 ? 4 : 3;
                                    int unlocked = 0;
                                    for (int k = 0; k < 6; k++) {
                                        if (game.prefs.unlocked[k]) {
                                            unlocked++;
                                        }
                                    }
                                    if (unlocked == 0 && game.prefs.lastName.compareTo("") != 0) {
                                        lky--;
                                    }
                                    enterMode(1, lky, 37, 7);
                                    break;
                                }
                                case 1: {
                                    // Settings list: five consecutive ids starting at 14, with
                                    // text 8 as the heading.
                                    enterMode(3, 5, 14, 8);
                                    break;
                                }
                                case 2: {
                                    enterMode(5, 2, 7, 9);
                                    break;
                                }
                                case 3: {
                                    // Page 47 in mode 4 with selection 1, so passing its last page
                                    // just pops back.
                                    startLevel(4, 47, 1);
                                    break;
                                }
                                case 4: {
                                    // Best score list of the unlocked games
                                    game.softLeft = -1;
                                    game.softRight = 2;
                                    pushHistory();
                                    returnMode = 11;
                                    mode = 27;
                                    state = 4;
                                    selection = -1;
                                    historyLocked = false;
                                    index = 0;
                                    int lch = 0;
                                    int[] dff = new int[6];
                                    for (int k = 0; k < 6; k++) {
                                        if (game.prefs.unlocked[k]) {
                                            dff[lch] = slotIds[k];
                                            lch++;
                                        }
                                    }
                                    itemIds = new int[lch];
                                    System.arraycopy(dff, 0, itemIds, 0, lch);
                                    itemCount = itemIds.length;
                                    visibleCount = itemCount;
                                    // mode was just set to 27, so the heading always takes 1.5
                                    // lines here. 342 is 360 minus the margins 8 and 10, with no
                                    // title image on this screen.
                                    int headerHeight = mode != 0 ? ((font.lineHeight * 3) >> 1) : 0;
                                    if (itemCount * font.lineHeight + headerHeight + 10 > 342) {
                                        visibleCount = (342 - ((scrollThumb.height << 1) + 8) - headerHeight) / font.lineHeight;
                                    }
                                    animStage = 0;
                                    animX = 0;
                                    animY = 0;
                                    transitionDeadline = System.currentTimeMillis() + timings[animStage][1];
                                    break;
                                }
                                case 5: {
                                    // Row 5 is the grid entry only when the full set is present.
                                    // Without it, row 5 holds id 13 and opens the same exit page
                                    // as row 6.
                                    if (game.hasFullSet()) {
                                        openGridScreen();
                                        break;
                                    }
                                    startLevel(11, 22, 0);
                                    break;
                                }
                                case 6: {
                                    startLevel(11, 22, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 1: {
                            // With a stored name, the languageIndex row opens confirm page 41 in
                            // mode 2. Otherwise every row except languageChangeIndex records
                            // itself in lastChoice and opens the board menu.
                            if (index == languageIndex && game.prefs.lastName.compareTo("") != 0) {
                                startLevel(2, 41, 0);
                                break;
                            }
                            if (index == languageChangeIndex) {
                                // Game list of the unlocked games in mode 14, with text 40 as the
                                // heading.
                                enterMode(14, 6, -1, 40);
                                break;
                            }
                            lastChoice = index;
                            showMenu(false);
                            break;
                        }
                        case 3: {
                            switch (index) {
                                case 0: {
                                    // music flips between 0 and 1, which paint shows as text 23
                                    // or 24.
                                    game.prefs.music++;
                                    game.prefs.music %= 2;
                                    // The track is stopped and started again after the setting
                                    // changes, then the setting is saved.
                                    game.stopSound();
                                    game.playMusic(264, true);
                                    game.prefs.save();
                                    break;
                                }
                                case 1: {
                                    game.prefs.vibration = !game.prefs.vibration;
                                    if (game.prefs.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.prefs.save();
                                    break;
                                }
                                case 2: {
                                    // tips cycles 0, 1, 2, which paint shows as text 23, 24 and
                                    // 42.
                                    game.prefs.tips++;
                                    game.prefs.tips %= 3;
                                    game.prefs.save();
                                    break;
                                }
                                // language
                                case 3: {
                                    // Cycles through five language codes in the order en, fr, it,
                                    // de, es and back to en. Any other value is left unchanged and
                                    // only applied again.
                                    if (game.prefs.language.compareTo("en") == 0) {
                                        game.prefs.language = "fr";
                                    } else if (game.prefs.language.compareTo("fr") == 0) {
                                        game.prefs.language = "it";
                                    } else if (game.prefs.language.compareTo("it") == 0) {
                                        game.prefs.language = "de";
                                    } else if (game.prefs.language.compareTo("de") == 0) {
                                        game.prefs.language = "es";
                                    } else if (game.prefs.language.compareTo("es") == 0) {
                                        game.prefs.language = "en";
                                    }
                                    game.setLanguage(game.prefs.language);
                                    game.prefs.save();
                                    break;
                                }
                                case 4: {
                                    // Confirm page 21 in mode 12. Its last page calls
                                    // prefs.resetAll.
                                    startLevel(12, 21, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            switch (index) {
                                case 0: {
                                    // Page 130 in mode 6 with selection 1, so its end only pops
                                    // back.
                                    startLevel(6, 130, 1);
                                    break;
                                }
                                case 1: {
                                    // Game list of the unlocked games in mode 7, with text 9 as
                                    // the heading.
                                    enterMode(7, 6, -1, 9);
                                    break;
                                }
                            }
                            break;
                        }
                        case 7: {
                            // Mode 7 rows 31 to 36 each open the page of the same game, texts 94
                            // to 99.
                            switch (itemIds[index]) {
                                case 31: {
                                    startLevel(10, 94, 1);
                                    break;
                                }
                                case 32: {
                                    startLevel(10, 95, 1);
                                    break;
                                }
                                case 33: {
                                    startLevel(10, 96, 1);
                                    break;
                                }
                                case 34: {
                                    startLevel(10, 97, 1);
                                    break;
                                }
                                case 35: {
                                    startLevel(10, 98, 1);
                                    break;
                                }
                                case 36: {
                                    startLevel(10, 99, 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            switch (index) {
                                case 0: {
                                    // Row 0 returns to the saved game screen. The transition and
                                    // the tutorial keys are skipped for screen 13.
                                    game.screen = savedChoice;
                                    if (savedChoice != 13) {
                                        game.transition = 3;
                                        if (game.tutorial == 1) {
                                            game.softLeft = -1;
                                            game.softRight = 6;
                                        }
                                    }
                                    return false;
                                }
                                case 1: {
                                    // Page 22 in mode 25. Its last page runs the mode 25 branch
                                    // below, which leaves the current game.
                                    startLevel(25, 22, 0);
                                    break;
                                }
                                case 2: {
                                    startLevel(5, 130, 1);
                                    break;
                                }
                                case 3: {
                                    // Same toggle as the settings menu, but track 261 is started
                                    // with false where the settings menu passes true.
                                    game.prefs.music++;
                                    game.prefs.music %= 2;
                                    game.stopSound();
                                    game.playMusic(261, false);
                                    game.prefs.save();
                                    break;
                                }
                                case 4: {
                                    game.prefs.vibration = !game.prefs.vibration;
                                    if (game.prefs.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.prefs.save();
                                    break;
                                }
                                case 5: {
                                    game.prefs.tips++;
                                    game.prefs.tips %= 3;
                                    game.prefs.save();
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            switch (index) {
                                case 0: {
                                    if (game.inGame) {
                                        popHistory();
                                    }
                                    // Screen 11 has its sound stopped before it is shown again.
                                    if (savedChoice == 11) {
                                        game.stopSound();
                                    }
                                    game.screen = savedChoice;
                                    return true;
                                }
                                case 1: {
                                    startLevel(25, 22, 0);
                                    return true;
                                }
                                case 2: {
                                    // Maps the saved screen back to the page of the same game,
                                    // following the screen numbers set in mode 14. Example: screen
                                    // 7 comes from row 31 and shows page 94; screen 6 comes from
                                    // row 33 and shows page 96.
                                    switch (savedChoice) {
                                        case 6: {
                                            startLevel(10, 96, 1);
                                            break;
                                        }
                                        case 7: {
                                            startLevel(10, 94, 1);
                                            break;
                                        }
                                        case 8: {
                                            startLevel(10, 97, 1);
                                            break;
                                        }
                                        case 9: {
                                            startLevel(10, 95, 1);
                                            break;
                                        }
                                        case 10: {
                                            startLevel(10, 98, 1);
                                            break;
                                        }
                                        case 11: {
                                            startLevel(10, 99, 1);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    game.prefs.music++;
                                    game.prefs.music %= 2;
                                    game.stopSound();
                                    // The music toggle here restarts the track belonging to the
                                    // saved screen.
                                    game.restartMusic(savedChoice);
                                    game.prefs.save();
                                    break;
                                }
                                case 4: {
                                    game.prefs.vibration = !game.prefs.vibration;
                                    if (game.prefs.vibration) {
                                        game.vibrate(200);
                                    }
                                    game.prefs.save();
                                    break;
                                }
                            }
                            break;
                        }
                        case 14: {
                            // Rows 31 to 36 start screens 7, 9, 6, 8, 10 and 11. Only screen 8
                            // also resets nextLevel to 0.
                            switch (itemIds[index]) {
                                case 31: {
                                    game.inGame = true;
                                    game.screen = 7;
                                    break;
                                }
                                case 32: {
                                    game.inGame = true;
                                    game.screen = 9;
                                    break;
                                }
                                case 33: {
                                    game.inGame = true;
                                    game.screen = 6;
                                    break;
                                }
                                case 34: {
                                    game.inGame = true;
                                    game.screen = 8;
                                    game.nextLevel = 0;
                                    break;
                                }
                                case 35: {
                                    game.inGame = true;
                                    game.screen = 10;
                                    break;
                                }
                                case 36: {
                                    game.inGame = true;
                                    game.screen = 11;
                                    break;
                                }
                            }
                            break;
                        }
                        // Slot selection after starting a game
                        case 26: {
                            // The highlighted row is passed to selectLanguage and saved. The intro
                            // (state 8) then starts from stage 0 with both soft keys at -1.
                            game.selectLanguage((short) index);
                            game.prefs.save();
                            game.softLeft = -1;
                            game.softRight = -1;
                            state = 8;
                            selection = -1;
                            introStage = 0;
                            banner.animState = 1;
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    // Up wraps from the first row to the last.
                    index--;
                    if (index < 0) {
                        index = itemCount - 1;
                    }
                    arrowDirection = 2;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
                case 6: {
                    index++;
                    // Down wraps with modulo. Example: row 5 of 6 goes to row 0.
                    index %= itemCount;
                    arrowDirection = 4;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
            }
        } else if (state == 1) {
            switch (selection) {
                case 0: {
                    switch (key) {
                        case -7: {
                            // Back pages up. From the first page it pops to the previous screen
                            // and resets the page to 0.
                            pageScroll--;
                            if (pageScroll <= pageCount - 1 && pageScroll >= 0) {
                                game.softLeft = 3;
                            }
                            if (pageScroll < 0) {
                                popHistory();
                                pageScroll = 0;
                            }
                            break;
                        }
                        case 8:
                        case -6: {
                            // Each press pages down, and the left key becomes 0 on the last page.
                            // Example: with 3 pages, page 2 sets key 0 and the next press reaches
                            // 3, which runs the mode's action.
                            pageScroll++;
                            if (pageScroll >= pageCount - 1) {
                                game.softLeft = 0;
                            }
                            if (pageScroll >= pageCount) {
                                switch (mode) {
                                    // Clears the stored name and session, resets world and
                                    // statistics, and saves. It then rebuilds the previous list
                                    // and opens the board menu as if the languageIndex row had
                                    // been chosen.
                                    case 2: {
                                        game.resetWorld();
                                        game.prefs.lastName = "";
                                        game.prefs.resetSession();
                                        game.resetWorld();
                                        game.resetStatistics();
                                        game.stepCount = 0;
                                        game.prefs.save();
                                        popHistory();
                                        lastChoice = languageIndex;
                                        showMenu(false);
                                        break;
                                    }
                                    case 11: {
                                        // Leaving the root menu ends here: clearing game.running
                                        // is the only effect.
                                        game.running = false;
                                        break;
                                    }
                                    case 12: {
                                        game.prefs.resetAll();
                                        game.resetWorld();
                                        game.resetStatistics();
                                        game.prefs.save();
                                        popHistory();
                                        break;
                                    }
                                    // Open the link
                                    case 23: {
                                        // If platformRequest throws, this page is popped and page
                                        // 125 in mode 24 is shown instead. If it returns normally,
                                        // game.running is cleared.
                                        boolean opened = true;
                                        try {
                                            game.platform.platformRequest(pendingUrl);
                                        } catch (Exception e) {
                                            opened = false;
                                            popHistory();
                                            startLevel(24, 125, 1);
                                        }
                                        if (opened) {
                                            game.running = false;
                                        }
                                        break;
                                    }
                                    case 25: {
                                        // For game screens 6 to 11, the stack unwinds to the mode
                                        // 14 list while in game, or the screen switches to 2
                                        // otherwise; either way that game's scene is dropped.
                                        // Other screens unwind to the root menu (mode 0) and
                                        // reload backdrop 164. These loops need a matching frame
                                        // on the stack, or pop throws.
                                        if (savedChoice >= 6 && savedChoice <= 11) {
                                            if (game.inGame) {
                                                while (mode != 14) {
                                                    popHistory();
                                                }
                                            } else {
                                                game.stopSound();
                                                game.screen = 2;
                                            }
                                            game.reloadFlag = true;
                                            game.dropScene(savedChoice);
                                            game.inGame = false;
                                            break;
                                        }
                                        if (game.playing) {
                                            game.stopSound();
                                        }
                                        if (savedChoice == 13) {
                                            game.dropScene(13);
                                        }
                                        game.playing = false;
                                        while (mode != 0) {
                                            popHistory();
                                        }
                                        int img = 164;
                                        loadBackdrop(img, null);
                                        break;
                                    }
                                    default: {
                                        popHistory();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    switch (key) {
                        case -7: {
                            pageScroll--;
                            if (pageScroll <= pageCount - 1 && pageScroll >= 0) {
                                game.softLeft = 3;
                            }
                            if (pageScroll < 0) {
                                popHistory();
                                pageScroll = 0;
                            }
                            break;
                        }
                        case -6:
                        case 8: {
                            // A single page ignores fire, so a one-page screen with selection 1 is
                            // left only with back.
                            if (pageCount > 1) {
                                pageScroll++;
                                if (pageScroll >= pageCount - 1) {
                                    game.softLeft = 0;
                                }
                                if (pageScroll >= pageCount) {
                                    popHistory();
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (state == 4) {
            switch (key) {
                case -7: {
                    popHistory();
                    break;
                }
                // Here index is the first visible row, not a highlight, and it wraps between 0 and
                // itemCount - visibleCount. Example: 8 games with 6 visible step through 0, 1, 2
                // and back to 0.
                case 1: {
                    index--;
                    if (index < 0) {
                        index = itemCount - visibleCount;
                    }
                    arrowDirection = 2;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
                case 6: {
                    index++;
                    index %= itemCount - visibleCount + 1;
                    arrowDirection = 4;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    break;
                }
            }
        } else if (state == 3) {
            switch (key) {
                case -7: {
                    // The grid images and titles are dropped before the previous screen is
                    // rebuilt.
                    gridImages = null;
                    gridTitles = null;
                    arrowSprite = null;
                    popHistory();
                    break;
                }
                case -6:
                case 8: {
                    // Options 1 and 3 keep the link from column 0 or 1 and open confirm page 129
                    // in mode 23. Option 2 opens page 124 in mode 22. Option 0 does nothing.
                    if (gridOptions[index][subIndex] == 1) {
                        pendingUrl = game.rows[index][0];
                        startLevel(23, 129, 0);
                        break;
                    }
                    if (gridOptions[index][subIndex] == 3) {
                        pendingUrl = game.rows[index][1];
                        startLevel(23, 129, 0);
                        break;
                    }
                    if (gridOptions[index][subIndex] == 2) {
                        startLevel(22, 124, 1);
                    }
                    break;
                }
                case 1: {
                    // Up and down move between the options of the shown entry, skipping empty
                    // ones. The loop stops after one full turn. Example: with options {1, 0} and
                    // subIndex 0, up tries 1 (empty) and then lands back on 0.
                    for (int x = 0; x < gridOptions[index].length; x++) {
                        subIndex--;
                        if (subIndex < 0) {
                            subIndex = gridOptions[index].length - 1;
                        }
                        if (gridOptions[index][subIndex] != 0) {
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    index--;
                    if (index < 0) {
                        index = game.itemCount - 1;
                    }
                    // arrowDirection takes the key itself (2 or 5), which paint compares to draw
                    // the pressed side arrow.
                    arrowDirection = key;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    // If the option under subIndex is empty for the new entry, subIndex advances
                    // to a non-empty one, trying each slot at most once.
                    for (int x = 0; x < gridOptions[index].length
                            && gridOptions[index][subIndex] == 0; x++) {
                        subIndex++;
                        subIndex %= gridOptions[index].length;
                    }
                    updateGridSelection();
                    break;
                }
                case 5: {
                    index++;
                    index %= game.itemCount;
                    arrowDirection = key;
                    arrowDeadline = System.currentTimeMillis() + 300L;
                    for (int x = 0; x < gridOptions[index].length
                            && gridOptions[index][subIndex] == 0; x++) {
                        subIndex++;
                        subIndex %= gridOptions[index].length;
                    }
                    updateGridSelection();
                    break;
                }
                case 6: {
                    for (int x = 0; x < gridOptions[index].length; x++) {
                        subIndex++;
                        subIndex %= gridOptions[index].length;
                        if (gridOptions[index][subIndex] != 0) {
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (state == 2) {
            // The hero is updated on every call. After the first accepted key both soft keys
            // become -1, so later keys are ignored until the menu opens.
            game.hero.update(System.currentTimeMillis());
            if (game.softLeft != -1 && game.softRight != -1) {
                switch (key) {
                    case -7:
                    case -6:
                    case 8: {
                        // The back key picks music 0 and the other two keys pick music 1. The
                        // main menu opens once the hero is in pose 1 with animState at 0.
                        if (key == -7) {
                            game.prefs.music = 0;
                        } else {
                            game.prefs.music = 1;
                        }
                        SoundCanvas.soundOn = true;
                        // paint uses the time left until this deadline to slide the title image up
                        // to the top over 500 ms.
                        transitionDeadline = System.currentTimeMillis() + 500L;
                        game.softLeft = -1;
                        game.softRight = -1;
                        game.hero.animState = 1;
                        game.hero.setPose(1);
                        break;
                    }
                }
            }
            if (game.hero.pose == 1 && game.hero.animState == 0) {
                // The root menu opens with ret 6 as its heading id, though paint draws no heading
                // in mode 0.
                enterMode(0, defaultSlot, 7, 6);
            }
        } else if (state == 8) {
            long tick = System.currentTimeMillis();
            banner.update(tick);
            cloudSprite.update(tick);
            cloudSprite.motion.step();
            // Intro steps: 0 waits for the banner animState to reach 0, 1 and 2 move the cloud in two
            // legs, and 3 holds text 55 for 3000 ms before opening the title screen.
            switch (introStage) {
                case 0: {
                    if (banner.animState == 0) {
                        introStage = 1;
                        cloudSprite.motion = new Motion(180 << 8, 180 << 8);
                        // The first leg moves the cloud from the centre up to a y equal to its own
                        // height. The second leg brings it down to half the banner height above
                        // the centre.
                        cloudSprite.motion.moveTo(180, cloudSprite.height, 2, 24);
                    }
                    break;
                }
                case 1: {
                    if (!cloudSprite.motion.moving) {
                        cloudSprite.motion.moveTo(180, 180 - (banner.height >> 1), 2, 24);
                        introStage = 2;
                    }
                    break;
                }
                case 2: {
                    if (!cloudSprite.motion.moving) {
                        introStage = 3;
                        transitionDeadline = tick + 3000L;
                        // Text 55 is wrapped to the screen width once, in place, so paint can draw
                        // it as it is.
                        game.texts[55] = new String(game.text.wrap(game.texts[55], 360));
                    }
                    break;
                }
                case 3: {
                    if (System.currentTimeMillis() > transitionDeadline) {
                        banner = null;
                        state = 2;
                        selection = -1;
                        game.softLeft = 0;
                        game.softRight = 1;
                        transitionDeadline = -1L;
                        // The title screen gets a new hero in pose 2, and the soft keys 0 and 1
                        // appear only at this point.
                        game.hero = new Hero(50, 50);
                        game.hero.duration = 200;
                        game.hero.setPose(2);
                    }
                    break;
                }
            }
        } else if (state == 5) {
            // keyLongValue is used as the time for the body animation. Fire unwinds the history to
            // the root menu, which needs a mode 0 frame on the stack, and reloads its backdrop.
            cursorMenu.body.update(keyLongValue);
            switch (key) {
                case 8: {
                    while (mode != 0) {
                        popHistory();
                    }
                    int img = 164;
                    loadBackdrop(img, null);
                    break;
                }
            }
        } else if (state == 6) {
            handleGridKey(key);
        } else if (state == 7) {
            handleBoardKey(key);
        } else if (state == 10) {
            long now = System.currentTimeMillis();
            game.softLeft = -1;
            game.softRight = 2;
            // Example: a 90 pixel help image gives 360 - 30 + 7 = 337.
            panelHeight = 360 - helpImage.getHeight() / 3 + 7;
            // Tabs change only when no overlay is shown and not while exitPending is set on the
            // map tab. Left stops at 0. Right is blocked past tab 3 unless bonusUnlocked, and
            // otherwise stops at 4. Each change resets the list scroll.
            if ((pageKind != 0 || !exitPending) && overlayIndex == -1) {
                switch (key) {
                    case 2: {
                        pageKind = Math.max(0, pageKind - 1);
                        itemCount = 0;
                        scrollIndex = 0;
                        break;
                    }
                    case 5: {
                        if (!game.bonusUnlocked && pageKind == 3) {
                            return true;
                        }
                        pageKind = Math.min(4, pageKind + 1);
                        itemCount = 0;
                        scrollIndex = 0;
                        break;
                    }
                }
            }
            if (pageKind == 0) {
                handleScrollKey(key);
            } else {
                // Lists scroll while a key is held, read from bits 2 (up) and 4 (down) of
                // game.keysDown, at most once every 500 ms.
                if ((game.keysDown & 2) != 0 && scrollIndex > 0 && now > nextScrollTime) {
                    scrollIndex--;
                    nextScrollTime = now + 500L;
                    arrowDirection = 2;
                    arrowDeadline = now + 300L;
                }
                // Rows are 42 pixels high, and one row's worth is kept for the tab strip. Example:
                // 337 / 42 = 8, so 7 rows are visible.
                visibleCount = panelHeight / 42 - 1;
                if ((game.keysDown & 4) != 0 && scrollIndex < itemCount - visibleCount
                        && now > nextScrollTime) {
                    scrollIndex++;
                    nextScrollTime = now + 500L;
                    arrowDirection = 4;
                    arrowDeadline = now + 300L;
                }
                // Back, or fire while an overlay is shown, clears the overlay and returns to
                // screen 2.
                if (key == -7 || overlayIndex >= 0 && game.lastKey == 8) {
                    overlayIndex = -1;
                    game.softLeft = 5;
                    game.softRight = 6;
                    game.screen = 2;
                    game.transition = 3;
                }
            }
        }
        return true;
    }

    /**
     * Draws the current state. States below 7 share the drifting tiled backdrop, and each branch
     * then draws its own screen. The clip is reset to the full 360 by 360 screen at the end.
     */
    final void paint(Graphics g) {
        if (state < 7) {
            backdropScroll.step();
            if (!backdropScroll.moving) {
                backdropScroll.x = 0;
                backdropScroll.y = 0;
                backdropScroll.moveTo(-backdrop.getWidth(), -backdrop.getHeight(), 0, 600);
            }
            // Tiles start at the drift offset, a negative pixel value after the 8 bit shift, and
            // repeat to one tile past the edge so no gap shows.
            for (int y = backdropScroll.y >> 8; y < 360 + backdrop.getHeight(); y += backdrop.getHeight()) {
                for (int x = backdropScroll.x >> 8; x < 360 + backdrop.getWidth(); x += backdrop.getWidth()) {
                    g.drawImage(backdrop, x, y, 0x14);
                }
            }
        }
        // Menus
        if (state == 0) {
            g.drawImage(titleImage, 180, 0, 0x11);
            int extra = mode != 0 ? (font.lineHeight >> 1) * 3 : 0;
            if (visibleCount < itemCount) {
                extra += (scrollThumb.height << 1) + 8;
            }
            TextRenderer normal = font;
            TextRenderer highlighted = highlightFont;
            int boxHeight = visibleCount * normal.lineHeight + extra + 10 + 4;
            // Centres the box in the space below the title. Example: a title 100 high and a box
            // 200 high give (460 >> 1) + 2 - 100 = 132.
            int cy = ((360 + titleImage.getHeight() >> 1) + 2) - (boxHeight >> 1);
            drawFrame(g, cy, boxHeight);
            if (mode != 0) {
                font.draw(g, game.texts[returnMode], 180, cy, 0x11);
                cy += font.lineHeight;
                drawDivider(g, 180, cy);
                cy += font.lineHeight >> 1;
            }
            int startIndex = 0;
            int endIndex = visibleCount;
            if (visibleCount < itemCount) {
                // The visible window centres on the highlighted row and is clamped to the ends of
                // the list. Example: 10 rows, 6 visible and index 8 give 8 - 3 = 5, clamped to 4,
                // so rows 4 to 9 show.
                if ((startIndex = Math.max(index - (visibleCount >> 1), 0)) > itemCount - visibleCount) {
                    startIndex = itemCount - visibleCount;
                }
                endIndex = Math.min(startIndex + visibleCount, itemCount);
            }
            // The up arrow shows only when rows are hidden above, and is drawn pressed for 300 ms
            // after an up key.
            if (visibleCount < itemCount) {
                if (startIndex > 0) {
                    if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 2) {
                        scrollThumb.draw(g, 180, cy, 0, 1, 0x11);
                    } else {
                        scrollThumb.draw(g, 180, cy, 0, 0, 0x11);
                    }
                }
                cy += 2 + scrollThumb.height;
            }
            for (int x = startIndex; x < endIndex; x++) {
                String label = game.texts[itemIds[x]];
                String value = "";
                switch (mode) {
                    // Settings rows get the current value appended: text 23 or 24 for music and
                    // vibration, 23, 24 or 42 for tips, and texts 1 to 5 for the language.
                    case 3: {
                        switch (x) {
                            case 0: {
                                value += game.texts[23 + game.prefs.music];
                                break;
                            }
                            case 1: {
                                int vibrationText = game.prefs.vibration ? 24 : 23;
                                value += game.texts[vibrationText];
                                break;
                            }
                            case 2: {
                                int tipsText = 23;
                                if (game.prefs.tips == 1) {
                                    tipsText = 24;
                                } else if (game.prefs.tips == 2) {
                                    tipsText = 42;
                                }
                                value += game.texts[tipsText];
                                break;
                            }
                            case 3: {
                                if (game.prefs.language.equals("en")) {
                                    value += game.texts[1];
                                } else if (game.prefs.language.equals("fr")) {
                                    value += game.texts[2];
                                } else if (game.prefs.language.equals("it")) {
                                    value += game.texts[3];
                                } else if (game.prefs.language.equals("de")) {
                                    value += game.texts[4];
                                } else if (game.prefs.language.equals("es")) {
                                    value += game.texts[5];
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 8:
                    // The pause menus show the same values on rows 3 to 5.
                    case 9: {
                        switch (x) {
                            case 3: {
                                value += game.texts[23 + game.prefs.music];
                                break;
                            }
                            case 4: {
                                int vibrationText = game.prefs.vibration ? 24 : 23;
                                value += game.texts[vibrationText];
                                break;
                            }
                            case 5: {
                                int tipsText = 23;
                                if (game.prefs.tips == 1) {
                                    tipsText = 24;
                                } else if (game.prefs.tips == 2) {
                                    tipsText = 42;
                                }
                                value += game.texts[tipsText];
                                break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                String line = label + value;
                TextRenderer f = normal;
                if (x == index) {
                    f = highlighted;
                }
                f.draw(g, line, 180, cy, 0x11);
                cy += f.lineHeight;
            }
            // The down arrow shows only when rows remain below the window.
            if (startIndex + visibleCount < itemCount) {
                if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 4) {
                    scrollThumb.draw(g, 180, cy + 2, 1, 1, 0x11);
                } else {
                    scrollThumb.draw(g, 180, cy + 2, 1, 0, 0x11);
                }
            }
        } // Best scores
        else if (state == 4) {
            int extra = (font.lineHeight >> 1) * 3;
            if (visibleCount < itemCount) {
                extra += (scrollThumb.height << 1) + 8;
            }
            int h = visibleCount * font.lineHeight + extra + 10 + 4;
            // Centred on the screen middle, because this screen has no title image.
            int cy = 180 - (h >> 1);
            drawFrame(g, cy, h);
            font.draw(g, game.texts[returnMode], 180, cy, 0x11);
            cy += font.lineHeight;
            drawDivider(g, 180, cy);
            cy += font.lineHeight >> 1;
            // Unlike state 0, the window starts at index itself, clamped so that the last window
            // is full.
            int startIndex = Math.min(index, itemCount - visibleCount);
            int endIndex = Math.min(startIndex + visibleCount, itemCount);
            if (visibleCount < itemCount) {
                if (startIndex > 0) {
                    if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 2) {
                        scrollThumb.draw(g, 180, cy, 0, 1, 0x11);
                    } else {
                        scrollThumb.draw(g, 180, cy, 0, 0, 0x11);
                    }
                }
                cy += 2 + scrollThumb.height;
            }
            for (int x = startIndex; x < endIndex; x++) {
                game.text.draw(g, game.texts[itemIds[x]], 36, cy, 0x14);
                game.text.draw(g, Game.scoreText(game.prefs.bestScores[x]), 324, cy, 0x18);
                cy += font.lineHeight;
            }
            if (startIndex + visibleCount < itemCount) {
                if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 4) {
                    scrollThumb.draw(g, 180, cy + 2, 1, 1, 0x11);
                } else {
                    scrollThumb.draw(g, 180, cy + 2, 1, 0, 0x11);
                }
            }
        } // Text pages
        else if (state == 1) {
            // Multi-page text is clipped to a 324 pixel window and shifted up by whole pages.
            // Example: page 2 with pageHeight 320 draws from y = 6 - 640 = -634.
            if (pageCount > 1) {
                drawPanel(g, 13, 1, 334, pageHeight + 10);
                g.clipRect(18, 6, 324, pageHeight);
                g.setClip(18, 6, 324, pageHeight);
                game.text.draw(g, pageText, 180, 6 - pageScroll * pageHeight, 0x11);
                g.clipRect(0, 0, 360, 360);
                g.setClip(0, 0, 360, 360);
            } else {
                // A single page is centred in a full-width panel above the soft key bar.
                int th = game.text.measure(pageText.toCharArray());
                drawPanel(g, 0, (360 - game.softKeys.height >> 1) - (th >> 1) - 5, 360, th + 10);
                game.text.draw(g, pageText, 180, 360 - game.softKeys.height >> 1, 0x03);
            }
        } // Grid screen
        else if (state == 3) {
            // The description is text 117 plus the game index. Each non-empty option adds text 123
            // (option 1) or text 120 plus the game index (options 2 and 3). Image, description and
            // options are stacked and centred vertically.
            char[] lineBufferOptions = game.smallText.wrap(game.texts[117 + itemIds[index]], 356);
            int lines = game.smallText.measure(lineBufferOptions);
            font.wrap(gridTitles[index], 352 - (arrowSprite.width << 1));
            char[][] infoLines = new char[gridOptions[index].length][];
            int linesB = 0;
            for (int k = 0; k < gridOptions[index].length; k++) {
                if (gridOptions[index][k] == 1) {
                    infoLines[k] = font.wrap(game.texts[123], 356);
                    linesB += font.measure(infoLines[k]);
                } else if (gridOptions[index][k] == 2 || gridOptions[index][k] == 3) {
                    infoLines[k] = font.wrap(game.texts[120 + itemIds[index]], 356);
                    linesB += font.measure(infoLines[k]);
                }
            }
            int imh = gridImages[index].getHeight();
            int imw = gridImages[index].getWidth();
            int total = imh + lines + linesB + 4;
            font.draw(g, game.texts[113], 180, 2, 0x11);
            int cy = 180 - (total >> 1);
            g.drawImage(gridImages[index], 180, cy, 0x11);
            // Side arrows are drawn only with more than one entry. The left arrow is drawn pressed
            // for 300 ms after key 2, the right one after key 5.
            if (game.itemCount > 1) {
                int imx = 180 - (imw >> 1) - 2;
                int idx = 180 + (imw >> 1) + 2;
                int arrowY = cy + (imh >> 1);
                if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 2) {
                    arrowSprite.draw(g, imx, arrowY, 1, 0, 10);
                } else {
                    arrowSprite.draw(g, imx, arrowY, 0, 0, 10);
                }
                if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 5) {
                    arrowSprite.draw(g, idx, arrowY, 3, 0, 6);
                } else {
                    arrowSprite.draw(g, idx, arrowY, 2, 0, 6);
                }
            }
            int y = cy + (imh + 2);
            game.smallText.draw(g, lineBufferOptions, 180, y, 0x11);
            y += lines + 2;
            for (int k = 0; k < gridOptions[index].length; k++) {
                TextRenderer f = font;
                // The option at subIndex is drawn with the highlight font.
                if (subIndex == k) {
                    f = highlightFont;
                }
                if (infoLines[k] != null) {
                    f.draw(g, infoLines[k], 180, y, 0x11);
                    y += font.measure(infoLines[k]);
                }
            }
        } // Title screen
        else if (state == 2) {
            // Stacks the title image, the hero and one text line, centred above the soft keys.
            // During the slide the title's y shrinks linearly to 0. Example: cy 60 with 250 ms
            // left gives 60 * 250 / 500 = 30.
            int total = titleImage.getHeight() + game.hero.height + font.lineHeight;
            int cy = (360 - game.softKeys.height >> 1) - (total >> 1);
            int y = cy;
            if (transitionDeadline > 0L) {
                y = Math.max(cy * (int) (transitionDeadline - System.currentTimeMillis()) / 500, 0);
            }
            g.drawImage(titleImage, 180, y, 0x11);
            cy += titleImage.getHeight();
            game.hero.draw(g, 180, cy, game.hero.frame, game.hero.pose, 0x11);
            cy += game.hero.height;
            // Prompt text 54 shows until the hero reaches pose 1.
            if (game.hero.pose != 1) {
                drawPanel(g, 0, cy - 5, 360, font.measure(game.texts[54].toCharArray()) + 10);
                font.draw(g, game.texts[54], 180, cy, 0x11);
            }
        } // Intro sequence
        else if (state == 8) {
            g.setColor(0);
            g.fillRect(0, 0, 360, 360);
            // The cloud appears from stage 1 on, the banner stays centred, and text 55 is added at
            // the bottom in stage 3.
            if (introStage >= 1) {
                cloudSprite.draw(g, cloudSprite.motion.x >> 8, cloudSprite.motion.y >> 8, cloudSprite.frame, 0, 0x21);
            }
            banner.draw(g, 180, 180, banner.frame, 0, 0x03);
            if (introStage == 3) {
                game.text.draw(g, game.texts[55], 180, 360 - game.softKeys.height, 0x21);
            }
        } // Character creation
        else if (state == 6) {
            paintMode(g);
        } // Statistics
        else if (state == 5) {
            g.clipRect(0, 0, 360, 360);
            g.setClip(0, 0, 360, 360);
            // A name box one line plus 10 high sits above a panel of six lines; the two are
            // centred together above the soft keys.
            int nameBoxH = font.lineHeight + 10;
            int boxH = font.lineHeight * 6 + 12 + 4 + 10;
            int boxTop = (360 - game.softKeys.height >> 1) - (boxH + 2 + nameBoxH >> 1);
            int rowH = font.lineHeight;
            drawPanel(g, 4, boxTop, 352, nameBoxH);
            // Name row, scrolled when it is wider than the box
            String name = game.prefs.lastName;
            int titleWidth = 338;
            // The scroll state lives in the font and is reset only when the name or the box width
            // changes, so it carries over between frames.
            if (!name.equals(font.lastText) || titleWidth != font.lastWidth) {
                font.scrollTime = -1L;
                font.scrolling = false;
                font.scrollOffset = 0;
                font.scrollBack = true;
                font.scrollPos = 0;
                int titleFullWidth;
                if ((titleFullWidth = font.stringWidth(name)) > titleWidth) {
                    font.scrolling = true;
                    font.scrollOffset = titleFullWidth - titleWidth;
                }
                font.lastWidth = titleWidth;
                font.lastText = name;
            }
            g.setClip(11, boxTop + 5, titleWidth, nameBoxH - 10);
            // The name moves one pixel per frame between -ceil(offset/2) and +ceil(offset/2), and
            // font.reset is called at each bound. Example: an overflow of 7 pixels gives bounds of
            // -4 and 4.
            if (font.scrolling) {
                int odd = (font.scrollOffset & 1) != 0 ? 1 : 0;
                int nameMax = (font.scrollOffset >> 1) + odd;
                int nameMin = -((font.scrollOffset >> 1) + odd);
                if (!font.scrollBack) {
                    if (font.scrollPos < nameMax) {
                        font.scrollPos++;
                    } else {
                        font.reset();
                    }
                } else if (font.scrollPos > nameMin) {
                    font.scrollPos--;
                } else {
                    font.reset();
                }
            }
            font.draw(g, name, 180 + font.scrollPos, boxTop + 5, 0x11);
            g.clipRect(0, 0, 360, 360);
            g.setClip(0, 0, 360, 360);
            int nameY = boxTop + (nameBoxH + 2);
            drawPanel(g, 4, nameY, 352, boxH);
            nameY += 7;
            font.draw(g, game.texts[139], 180, nameY, 0x11);
            nameY += rowH + 4;
            font.draw(g, game.texts[138], 13, nameY, 0x14);
            font.draw(g, game.itemsFound + "/" + game.itemsTotal, 347, nameY, 0x18);
            nameY += rowH;
            font.draw(g, game.texts[141], 13, nameY, 0x14);
            font.draw(g, game.areasFound + "/16", 347, nameY, 0x18);
            nameY += rowH;
            font.draw(g, game.texts[136], 13, nameY, 0x14);
            font.draw(g, game.secretsFound + "/10", 347, nameY, 0x18);
            nameY += rowH;
            cursorMenu.draw(g, 180, nameY, 0x21);
            font.draw(g, game.texts[137], 13, nameY, 0x14);
            font.draw(g, game.gamesFound + "/6", 347, nameY, 0x18);
            nameY += rowH + 4;
            // Completion counts items, the 16 areas, 10 secrets and 6 games together. Example: 20
            // of 40 items, 8 areas, 5 secrets and 3 games give 36 * 100 / 72 = 50.
            int percent = (game.itemsFound + game.areasFound + game.secretsFound + game.gamesFound) * 100
                    / (game.itemsTotal + 16 + 10 + 6);
            font.draw(g, game.texts[140] + percent + "/100%", 180, nameY, 0x11);
        } else if (state != 9) {
            if (state == 7) {
                paintBoard(g);
            } else if (state == 10) {
                paintScores(g);
            }
        }
        g.clipRect(0, 0, 360, 360);
        g.setClip(0, 0, 360, 360);
    }

    /**
     * Draws a rounded frame; a non-negative width also draws the rotating rays inside it.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The caller's clip is saved so it can be restored at the end; the rays are clipped to the
        // inside of the border.
        int rx = g.getClipX();
        int ry = g.getClipY();
        int rw = g.getClipWidth();
        int rh = g.getClipHeight();
        boolean spinning = w >= 0;
        w = w < 0 ? -w : w;
        // Five nested round rectangles, each one pixel inside the last, build a 5 pixel border
        // from frameColors.
        for (int k = 0; k < 5; k++) {
            g.setColor(frameColors[k]);
            g.fillRoundRect(x + k, y + k, w - (k << 1), h - (k << 1), 12, 12);
        }
        g.clipRect(x + 5, y + 5, w - 10, h - 10);
        g.setColor(0x44A8DD);
        if (spinning) {
            // Ten wedges of 18 degrees, 36 apart, turn once per second, with the start angle
            // falling from 36 toward 1. A wedge that crosses 360 is split at 0. Example: at 167 ms
            // the start is 36 - 6 = 30, and the last wedge at 354 is drawn as 0 to 12 plus 354 to
            // 360.
            int arc = 36 - (int) (System.currentTimeMillis() % 1000L) * 36 / 1000;
            for (int sx = 0; sx < 10; sx++) {
                if (arc % 360 + 18 > 360) {
                    int spill = arc % 360 + 18 - 360;
                    // The arcs use a box twice the panel size, centred on the panel, so the wedges
                    // reach its corners.
                    g.drawArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, 0, spill);
                    g.fillArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, 0, spill);
                    g.drawArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, arc % 360, 18 - spill);
                    g.fillArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, arc % 360, 18 - spill);
                } else {
                    g.drawArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, arc % 360, 18);
                    g.fillArc(x - (w >> 1), y - (h >> 1), w << 1, h << 1, arc % 360, 18);
                }
                arc += 36;
            }
        }
        g.clipRect(rx, ry, rw, rh);
        g.setClip(rx, ry, rw, rh);
    }

    /**
     * Draws the menu panel, growing it through the stages of the opening animation.
     */
    private void drawFrame(Graphics g, int cy, int h) {
        // Grows the panel through up to four stages. Each stage has a size percentage and a
        // duration in timings, and the size interpolates from where the previous stage ended. It
        // leaves the clip on the inside of the panel, so the rows drawn next are cut to the
        // growing box.
        int top = cy + 5 - (font.lineHeight >> 1);
        int y = h - 2;
        // Width is the widest row plus 20, at least 200. The settings, pause and score lists use a
        // fixed 324.
        int w = Math.max(textWidth, 180) + 20;
        if (mode == 3 || mode == 8 || mode == 9 || mode == 27) {
            w = 324;
        }
        if (animStage <= 3) {
            w = timings[animStage][0] * w / 100;
            h = timings[animStage][0] * h / 100;
            if (transitionDeadline > System.currentTimeMillis()) {
                // Example: a 200 ms stage with 50 ms gone, starting width 100 and target 300,
                // gives 100 + 50 * 200 / 200 = 150.
                int elapsedTime = timings[animStage][1] - (int) (transitionDeadline - System.currentTimeMillis());
                w = Math.max(0, animX + elapsedTime * (w - animX) / timings[animStage][1]);
                h = Math.max(0, animY + elapsedTime * (h - animY) / timings[animStage][1]);
            } else {
                // At the end of a stage the size reached is stored and the next stage's timer
                // starts. After stage 3, animStage becomes 4 and the panel is drawn at full size.
                animX = w;
                animY = h;
                animStage++;
                if (animStage <= 3) {
                    transitionDeadline = System.currentTimeMillis() + timings[animStage][1];
                }
            }
        }
        // The vertical centre uses the unscaled height (y), so the box grows out from its middle.
        g.clipRect(180 - (w >> 1), top + (y >> 1) - (h >> 1), w, h);
        g.setClip(180 - (w >> 1), top + (y >> 1) - (h >> 1), w, h);
        drawPanel(g, 180 - (w >> 1), top + (y >> 1) - (h >> 1), w, h);
        g.clipRect(180 - (w >> 1) + 5, top + (y >> 1) - (h >> 1) + 5, w - 10, h - 10);
        g.setClip(180 - (w >> 1) + 5, top + (y >> 1) - (h >> 1) + 5, w - 10, h - 10);
    }

    /**
     * Draws a three-line bar about 180 pixels wide, centred on the screen horizontally at height
     * y.
     */
    private static void drawDivider(Graphics g, int x, int y) {
        g.setColor(0x6B9CE7);
        g.drawRect((360 >> 1) - (180 >> 1), y, 180 + 1, 4);
        g.setColor(0xFFFFFF);
        g.drawLine((360 >> 1) - (180 >> 1), y + (4 >> 1), (360 >> 1) + (180 >> 1), y + (4 >> 1));
        g.setColor(0x4A84CE);
        g.drawRect((360 >> 1) - (180 >> 1), y + 1, 180 + 1, 4 - 2);
    }

    /**
     * Rebuilds the screen saved in the top frame: state 0 through enterMode, state 7 by reloading
     * the board, state 3 through openGridScreen, and anything else as a text page through
     * startLevel. historyLocked stops these calls from pushing again. The saved index is written
     * last because the rebuilding calls reset it to 0.
     */
    private void popHistory() {
        historyLocked = true;
        int[] frame = (int[]) history.pop();
        if (frame[2] == 0) {
            enterMode(frame[0], frame[4], frame[5], frame[6]);
        } else if (frame[2] == 7) {
            state = 7;
            selection = -1;
            mode = 20;
            // index is set before loadBoard because it picks the page of slots to lay out. The
            // cursor is restored afterwards.
            index = frame[1];
            loadBoard();
            rowIndex = frame[7];
            colIndex = frame[8];
        } else if (frame[2] == 3) {
            openGridScreen();
        } else {
            startLevel(frame[0], frame[5], frame[3]);
        }
        index = frame[1];
    }

    /**
     * Fills iconSprites for the current body shape: two rows of four when not compact, four rows
     * when compact. extraStyle is clamped to the row count so that paintMode's index (extraStyle
     * << 2) + pickedD stays in range. Example: a switch to wide with extraStyle 3 clamps it to 1.
     */
    private void buildCellSprites() {
        game.pump();
        int rows = cursorMenu.compact ? 4 : 2;
        int count = rows * 4;
        cursorMenu.extraStyle = Math.min(rows - 1, cursorMenu.extraStyle);
        iconSprites = new Sprite[count];
        int k = 0;
        for (int x = 0; x < 4; x++) {
            iconSprites[k] = new Sprite(170, 173, game.getFrame(x + 56));
            k++;
            game.pump();
        }
        if (!cursorMenu.compact) {
            for (int x = 0; x < 4; x++) {
                iconSprites[k] = new Sprite(178, 181, game.getFrame(x + 60));
                k++;
                game.pump();
            }
        } else {
            for (int x = 0; x < 4; x++) {
                iconSprites[k] = new Sprite(180, 183, game.getFrame(x + 64));
                k++;
                game.pump();
            }
            for (int x = 0; x < 4; x++) {
                iconSprites[k] = new Sprite(180, 183, game.getFrame(x + 116));
                k++;
                game.pump();
            }
            for (int x = 0; x < 4; x++) {
                iconSprites[k] = new Sprite(180, 183, game.getFrame(x + 101));
                k++;
                game.pump();
            }
        }
    }

    /**
     * Loads every sprite the editor draws, with game.pump called between loads: 8 header, 48 tile
     * (six groups of 8, indexed by hairStyle << 3), 8 digit, the icon rows, 8 cell sprites, plus
     * buttons and check images. It must run before setCursorPosition and paintMode.
     */
    final void loadAllSprites() {
        game.pump();
        int imgId = 197;
        loadBackdrop(imgId, null);
        game.pump();
        headerSprites = new Sprite[8];
        for (int x = 0; x < 8; x++) {
            headerSprites[x] = new Sprite(166, 169, game.getFrame(x + 68));
            game.pump();
        }
        tileSprites = new Sprite[48];
        int k = 0;
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(174, 177, game.getFrame(x + 0));
            game.pump();
            k++;
        }
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(174, 177, game.getFrame(x + 108));
            game.pump();
            k++;
        }
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(173, 176, game.getFrame(x + 8));
            game.pump();
            k++;
        }
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(175, 178, game.getFrame(x + 16));
            game.pump();
            k++;
        }
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(173, 176, game.getFrame(x + 24));
            game.pump();
            k++;
        }
        for (int x = 0; x < 8; x++) {
            tileSprites[k] = new Sprite(173, 176, game.getFrame(x + 32));
            game.pump();
            k++;
        }
        digitSprites = new Sprite[8];
        for (int x = 0; x < 8; x++) {
            digitSprites[x] = new Sprite(167, 170, game.getFrame(x + 40));
            game.pump();
        }
        buildCellSprites();
        cellSprites = new Sprite[8];
        for (int x = 0; x < 8; x++) {
            cellSprites[x] = new Sprite(169, 172, game.getFrame(x + 48));
            game.pump();
        }
        game.pump();
        boardSprite = new Sprite(171, 174);
        panelSprite = new Sprite(182, 244);
        // The tab and button sprites start in pose 2 on their last frame and update every 250 ms.
        // handleGridKey updates them, and the focused tab and button draw their current frame.
        panelSprite.setPose(2, panelSprite.frameCount - 1);
        panelSprite.duration = 250;
        game.pump();
        checkImage = Game.loadImage(183);
        checkImageAlt = Game.loadImage(242);
        panelSpriteAlt = new Sprite(268, 245);
        panelSpriteAlt.setPose(2, panelSpriteAlt.frameCount - 1);
        panelSpriteAlt.duration = 250;
        slotSprite = new Sprite(181, 184);
        arrowSprite = new Sprite(184, 208);
        game.pump();
        okSprite = new Sprite(228, 206);
        chipSprite = new Sprite(227, 205);
        keySprite = new Sprite(226, 204);
        game.pump();
        arrowIcon = new Sprite(224, 202);
        arrowIconSelected = new Sprite(225, 203);
        game.pump();
        // Cells are 53 wide and 42 high, so four columns from x 135 span 212 of the 225 pixel
        // panel.
        cellHeight = 42;
        cellWidth = 53;
        backdropScroll = new Motion(0, 0);
        game.softLeft = 0;
        game.softRight = 2;
        savedState = game.softLeft;
        savedSubState = game.softRight;
    }

    /**
     * Editor keys. First the code under the cursor is copied into the matching picked value, so
     * the preview follows the cursor before anything is confirmed. The key then moves the cursor,
     * steps between editor screens through setCursorPosition, or leaves the editor.
     */
    private void handleGridKey(int key) {
        panelSprite.update(System.currentTimeMillis());
        panelSpriteAlt.update(System.currentTimeMillis());
        // A cursor in the tab row (-1) still reads row 0 of the grid, but nothing is picked from
        // it.
        int row = rowIndex;
        if (rowIndex < 0) {
            row = 0;
        }
        int raw = gridCodes[row][colIndex];
        if (rowIndex >= 0) {
            // Code ranges: 0-7 body colour, 8-15 top colour, 16-23 bottom colour, 24-31 hair
            // colour, 32-35 extra colour. Shape buttons 37-40 and 41-44 span two columns, so the
            // shape is column / 2 + row * 2. Example: row 1, column 2 gives shape 3.
            if (raw >= 0 && raw <= 7) {
                pickedA = raw;
            } else if (raw >= 8 && raw <= 15) {
                pickedB = raw - 8;
            } else if (raw >= 16 && raw <= 23) {
                pickedE = raw - 16;
            } else if (raw >= 24 && raw <= 31) {
                pickedC = raw - 24;
            } else if (raw >= 32 && raw <= 35) {
                pickedD = raw - 32;
            } else if (raw >= 37 && raw <= 40) {
                pickedF = (colIndex >> 1) + (rowIndex << 1);
            } else if (raw >= 41 && raw <= 44) {
                pickedG = (colIndex >> 1) + (rowIndex << 1);
            }
        }
        // Name letters are edited on every key. Raw digit keys (48 to 57) and key -8 stop here.
        if (currentScreen == 11) {
            editInput(key, 10);
            if (game.rawKey >= 48 && game.rawKey <= 57 || key == -8) {
                return;
            }
        }
        switch (key) {
            case -7:
                // While game.playing, back on any step except 10 restores the snapshot, saves,
                // drops the sprites and goes to screen 2.
                if (game.playing && currentScreen != 10) {
                    restoreCursor();
                    game.prefs.save();
                    releaseBoardSprites();
                    System.gc();
                    game.screen = 2;
                    game.transition = 2;
                    return;
                }
                if (currentScreen - 1 >= 0) {
                    setCursorPosition(currentScreen - 1, false);
                    return;
                }
                // At step 0 after opening from the board: an unlocked slot is reset, and a locked
                // one gets its snapshot back. popHistory rebuilds the list the board came from,
                // and showMenu then reopens the board, pushing that list again.
                if (confirming) {
                    if (!cursorMenu.locked) {
                        cursorMenu.reset();
                        game.prefs.save();
                    } else {
                        restoreCursor();
                    }
                    popHistory();
                    releaseBoardSprites();
                    showMenu(false);
                    confirming = false;
                    return;
                }
                break;
            case -6:
            case 8:
                // Confirm on the name step (except raw key 53), or on step 10 while playing,
                // finishes the edit. If the text contains an underscore its last character is
                // dropped, and an empty name falls back to text 45.
                if (currentScreen == 11 && game.rawKey != 53 || currentScreen == 10 && game.playing) {
                    if (currentScreen == 11) {
                        if (inputText.indexOf('_', 0) >= 0) {
                            inputText = inputText.substring(0, Math.max(inputText.length() - 1, 0));
                        }
                        if (inputText.compareTo("") == 0) {
                            cursorMenu.label = game.texts[45];
                        } else {
                            cursorMenu.label = inputText;
                        }
                    }
                    // From the board, the slot is locked, reposed and saved, and the board menu
                    // reopens. Otherwise the edited slot becomes game.player.
                    if (confirming) {
                        cursorMenu.locked = true;
                        releaseBoardSprites();
                        cursorMenu.createSprites(game);
                        cursorMenu.setPose(19, -1);
                        game.prefs.save();
                        showMenu(false);
                        confirming = false;
                        return;
                    }
                    game.prefs.save();
                    releaseBoardSprites();
                    game.player = cursorMenu;
                    game.screen = 2;
                    game.transition = 2;
                    return;
                }
                // Any other confirm moves on to the next step and writes the picked values into
                // the slot.
                setCursorPosition(currentScreen + 1, true);
                break;
            case 1:
                // Moving above the step's first row goes to the previous step. On the first step
                // of a tab (0, 2, 4, 6) it enters the tab row (-1) instead, or row 0 while
                // playing, since paintMode does not draw the tabs then.
                if (currentScreen < 10) {
                    rowIndex--;
                    if (rowIndex < minCol) {
                        if (currentScreen != 0 && currentScreen != 2 && currentScreen != 4 && currentScreen != 6) {
                            setCursorPosition(currentScreen - 1, false);
                            return;
                        }
                        if (game.playing) {
                            rowIndex = 0;
                            return;
                        }
                        rowIndex = -1;
                        return;
                    }
                }
                break;
            case 2:
                if (currentScreen <= 10) {
                    if (rowIndex >= 0) {
                        arrowDirection = key;
                        arrowDeadline = System.currentTimeMillis() + 300L;
                        // Colour rows wrap over four columns.
                        if (raw < 36) {
                            colIndex--;
                            if (colIndex < 0) {
                                colIndex = 3;
                                return;
                            }
                            break;
                        }
                        // Codes 45-46 switch the body shape: column 0 is wide and column 2 is
                        // compact. The icon sprites are rebuilt, and a wide body raises hairStyle
                        // to at least 2.
                        if (raw >= 45 && raw <= 46) {
                            colIndex -= 2;
                            if (colIndex < 0) {
                                colIndex = 2;
                            }
                            cursorMenu.compact = colIndex != 0;
                            buildCellSprites();
                            if (!cursorMenu.compact && cursorMenu.hairStyle < 2) {
                                cursorMenu.hairStyle = 2;
                                return;
                            }
                            break;
                        }
                        // Shape rows step two columns, over columns 0 and 2.
                        if (raw >= 37 && raw <= 40) {
                            colIndex -= 2;
                            if (colIndex < 0) {
                                colIndex = 2;
                                return;
                            }
                            break;
                        }
                        if (raw >= 41 && raw <= 44) {
                            colIndex -= 2;
                            if (colIndex < 0) {
                                colIndex = 2;
                                return;
                            }
                            break;
                        }
                        // hairStyle ranges 0-5 when compact and 2-5 when wide. Going below the
                        // bottom wraps to 5.
                        if (raw == 47) {
                            cursorMenu.hairStyle--;
                            if (cursorMenu.compact && cursorMenu.hairStyle < 0
                                    || !cursorMenu.compact && cursorMenu.hairStyle < 2) {
                                cursorMenu.hairStyle = 5;
                                return;
                            }
                            break;
                        }
                        // extraStyle wraps over 0-3 when compact and 0-1 when wide.
                        if (raw == 48) {
                            cursorMenu.extraStyle--;
                            if (cursorMenu.extraStyle < 0) {
                                if (cursorMenu.compact) {
                                    cursorMenu.extraStyle = 3;
                                    return;
                                }
                                cursorMenu.extraStyle = 1;
                                return;
                            }
                        }
                        break;
                    }
                    // In the tab row, left moves back one tab and opens that tab's first step (0,
                    // 2, 4, 6), stopping at tab 0. From step 10 it returns to tab 3.
                    tabIndex--;
                    if (currentScreen == 10) {
                        tabIndex = 3;
                    }
                    if (tabIndex < 0) {
                        tabIndex = 0;
                    }
                    switch (tabIndex) {
                        case 0:
                            setCursorPosition(0, false);
                            break;
                        case 1:
                            setCursorPosition(2, false);
                            break;
                        case 2:
                            setCursorPosition(4, false);
                            break;
                        case 3:
                            setCursorPosition(6, false);
                            break;
                        default:
                            break;
                    }
                    rowIndex = -1;
                    return;
                }
                break;
            case 5:
                if (currentScreen <= 10) {
                    if (rowIndex >= 0) {
                        arrowDirection = key;
                        arrowDeadline = System.currentTimeMillis() + 300L;
                        if (raw < 36) {
                            colIndex++;
                            colIndex %= 4;
                            return;
                        }
                        if (raw >= 45 && raw <= 46) {
                            colIndex += 2;
                            colIndex %= 4;
                            cursorMenu.compact = colIndex != 0;
                            buildCellSprites();
                            if (!cursorMenu.compact && cursorMenu.hairStyle < 2) {
                                cursorMenu.hairStyle = 2;
                                return;
                            }
                            break;
                        }
                        if (raw >= 37 && raw <= 40) {
                            colIndex += 2;
                            colIndex %= 4;
                            return;
                        }
                        if (raw >= 41 && raw <= 44) {
                            colIndex += 2;
                            colIndex %= 4;
                            return;
                        }
                        if (raw == 47) {
                            cursorMenu.hairStyle++;
                            if (cursorMenu.compact) {
                                cursorMenu.hairStyle %= 6;
                                return;
                            }
                            if (cursorMenu.hairStyle >= 6) {
                                cursorMenu.hairStyle = 2;
                                return;
                            }
                            break;
                        }
                        if (raw == 48) {
                            if (cursorMenu.compact) {
                                cursorMenu.extraStyle++;
                                cursorMenu.extraStyle %= 4;
                                return;
                            }
                            cursorMenu.extraStyle++;
                            cursorMenu.extraStyle %= 2;
                            return;
                        }
                        break;
                    }
                    // Right past tab 3 opens step 10.
                    tabIndex++;
                    switch (tabIndex) {
                        case 0:
                            setCursorPosition(0, false);
                            break;
                        case 1:
                            setCursorPosition(2, false);
                            break;
                        case 2:
                            setCursorPosition(4, false);
                            break;
                        case 3:
                            setCursorPosition(6, false);
                            break;
                        default:
                            tabIndex = 3;
                            setCursorPosition(10, false);
                            break;
                    }
                    rowIndex = -1;
                    return;
                }
                break;
            case 6:
                // Down lifts the cursor from the tab row to the step's first row. Past the last
                // row it goes to the next step, except at the last step of a tab (1, 3, 5, 9),
                // where it stays.
                if (currentScreen < 10) {
                    rowIndex++;
                    while (rowIndex < minCol) {
                        rowIndex++;
                    }
                    if (rowIndex > maxCol) {
                        if (currentScreen != 1 && currentScreen != 3 && currentScreen != 5 && currentScreen != 9) {
                            setCursorPosition(currentScreen + 1, false);
                            return;
                        }
                        rowIndex--;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Edits the entered name letter by letter: up and down change the letter, left and right move between letters.
     */
    public final void editInput(int key, int maxLength) {
        // inputLength is the index of the letter being edited, so the text always has inputLength
        // + 1 letters. inputCursor restarts at 0 on every move to another letter, whatever that
        // letter holds. Example: on B (cursor 1), key 1 gives C; on B, key 6 gives A and key 6
        // again gives 9.
        inputText = "";
        if (key == 1) {
            if (inputLength >= 0) {
                if (codeAlphabet[inputCursor] == codeAlphabet[codeAlphabet.length - 1]) {
                    inputBuffer[inputLength] = codeAlphabet[0];
                    inputCursor = 0;
                } else {
                    inputBuffer[inputLength] = codeAlphabet[inputCursor + 1];
                    inputCursor++;
                }
            }
        } else if (key == 6) {
            if (inputLength >= 0) {
                if (codeAlphabet[inputCursor] == codeAlphabet[0]) {
                    inputBuffer[inputLength] = codeAlphabet[codeAlphabet.length - 1];
                    inputCursor = codeAlphabet.length - 1;
                } else {
                    inputBuffer[inputLength] = codeAlphabet[inputCursor - 1];
                    inputCursor--;
                }
            }
        } else if (key == 5) {
            // With maxLength 10 the index reaches at most 9, so the name has at most ten letters.
            if (inputLength < maxLength - 1) {
                inputLength++;
                inputCursor = 0;
            }
        } else if (key == 2) {
            if (inputLength >= 0) {
                inputLength--;
                inputCursor = 0;
            }
        }
        for (int k = 0; k < inputLength + 1; k++) {
            inputText += inputBuffer[k];
        }
    }

    /**
     * Draws the character preview by layering the board, body, extra, hair, top and bottom sprites
     * at 4,308, then the option panel. iconSprites are indexed by (extraStyle << 2) + extra colour
     * and tileSprites by (hairStyle << 3) + hair colour. A compact body uses the second half of
     * the digit and cell frames. Example: hairStyle 2 with hair colour 5 picks tile 21.
     */
    private void paintMode(Graphics g) {
        boardSprite.draw(g, 4, 308, 0, 0, 36);
        headerSprites[pickedA].draw(g, 4, 308, 0, 0, 36);
        iconSprites[(cursorMenu.extraStyle << 2) + pickedD].draw(g, 4, 308, 0, 0, 36);
        tileSprites[(cursorMenu.hairStyle << 3) + pickedC].draw(g, 4, 308, 0, 0, 36);
        digitSprites[pickedB].draw(g, 4, 308,
                cursorMenu.compact ? pickedF + (digitSprites[0].frameCount >> 1) : pickedF, 0, 36);
        cellSprites[pickedE].draw(g, 4, 308,
                cursorMenu.compact ? pickedG + (cellSprites[0].frameCount >> 1) : pickedG, 0, 36);
        drawPanel(g, 130, 85, 225, 223);
        if (currentScreen < 10) {
            // One tab per slotSprite frame, centred as a strip. The selected tab uses frame 1
            // while the cursor is in the grid and its animated frame while the tab row has focus.
            int tabX = 180 - (slotSprite.frameCount * panelSprite.width >> 1);
            if (!game.playing) {
                for (int tab = 0; tab < slotSprite.frameCount; tab++) {
                    if (tabIndex == tab && rowIndex >= 0) {
                        panelSprite.draw(g, tabX, 0, 1, 0, 20);
                    } else if (tabIndex == tab && rowIndex < 0) {
                        panelSprite.draw(g, tabX, 0, panelSprite.frame, 0, 20);
                    } else {
                        panelSprite.draw(g, tabX, 0, 0, 0, 20);
                    }
                    slotSprite.draw(g, tabX + (panelSprite.width >> 1), 0, tab + 0, 0, 17);
                    tabX += panelSprite.width;
                }
            }
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 4; c++) {
                    int code = -1;
                    // The current tab's table gives the code of each cell, and -1 leaves the cell
                    // empty.
                    switch (tabIndex) {
                        case 0:
                            code = gridA[r][c];
                            break;
                        case 1:
                            code = gridB[r][c];
                            break;
                        case 2:
                            code = gridC[r][c];
                            break;
                        case 3:
                            code = gridD[r][c];
                            break;
                        default:
                            break;
                    }
                    if (code != -1) {
                        int cx = 135 + c * cellWidth + (cellWidth >> 1);
                        int cy = 90 + r * cellHeight + (cellHeight >> 1);
                        boolean focused = r == rowIndex && c == colIndex;
                        // Code 49 draws a yellow band four cells wide with blue edges along the
                        // top and bottom of its row.
                        if (code == 49) {
                            int left = cx - (cellWidth >> 1);
                            int top = cy - (cellHeight >> 1);
                            g.setColor(0x2A8EC3);
                            g.fillRect(left + 1, top + 1, (cellWidth << 2) - 2, 5);
                            g.setColor(0xFFE100);
                            g.fillRect(left + 2, top + 2, (cellWidth << 2) - 4, 3);
                            g.setColor(0x2A8EC3);
                            g.fillRect(left + 1, top + cellHeight - 5 - 2, (cellWidth << 2) - 2, 5);
                            g.setColor(0xFFE100);
                            g.fillRect(left + 2, top + cellHeight - 5 - 1, (cellWidth << 2) - 4, 3);
                        }
                        if (code >= 0 && code <= 7) {
                            // Colour swatch: the focused cell gets checkImage, and otherwise the
                            // slot's current value gets checkImageAlt.
                            drawCell(g, cx, cy, bodyColors[code], focused, cursorMenu.bodyColor == code);
                        } else if (code >= 16 && code <= 23) {
                            drawCell(g, cx, cy, bottomColors[code - 16], focused, cursorMenu.bottomColor == code - 16);
                        } else if (code >= 8 && code <= 15) {
                            drawCell(g, cx, cy, topColors[code - 8], focused, cursorMenu.topColor == code - 8);
                        } else if (code >= 24 && code <= 31) {
                            // The hair palette depends on hairStyle: styles 0, 1 and 4 use
                            // hairColors, all others hairColorsAlt.
                            switch (cursorMenu.hairStyle) {
                                case 0:
                                case 1:
                                case 4:
                                    drawCell(g, cx, cy, hairColors[code - 24], focused, cursorMenu.hairColor == code - 24);
                                    break;
                                default:
                                    drawCell(g, cx, cy, hairColorsAlt[code - 24], focused, cursorMenu.hairColor == code - 24);
                                    break;
                            }
                        } else if (code >= 32 && code <= 35) {
                            switch (cursorMenu.extraStyle) {
                                case 0:
                                    drawCell(g, cx, cy, extraColors[code - 32], focused, cursorMenu.extraColor == code - 32);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (cursorMenu.compact) {
                                        drawCell(g, cx, cy, extraColorsCompact[code - 32], focused, cursorMenu.extraColor == code - 32);
                                        break;
                                    }
                                    drawCell(g, cx, cy, extraColorsWide[code - 32], focused, cursorMenu.extraColor == code - 32);
                                    break;
                                default:
                                    drawCell(g, cx, cy, hairColors[code - 32], focused, cursorMenu.extraColor == code - 32);
                                    break;
                            }
                        } else {
                            switch (code) {
                                case 36:
                                    // Code 36 draws a left and right arrow pair. Each arrow is
                                    // drawn pressed for 300 ms after key 2 or 5 on its row.
                                    if (rowIndex == r && arrowDeadline > System.currentTimeMillis() && arrowDirection == 2) {
                                        arrowSprite.draw(g, cx, cy, 1, 0, 3);
                                    } else {
                                        arrowSprite.draw(g, cx, cy, 0, 0, 3);
                                    }
                                    if (rowIndex == r && arrowDeadline > System.currentTimeMillis() && arrowDirection == 5) {
                                        arrowSprite.draw(g, cx + arrowSprite.width, cy, 3, 0, 3);
                                        break;
                                    }
                                    arrowSprite.draw(g, cx + arrowSprite.width, cy, 2, 0, 3);
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                case 40:
                                    // The focused shape button is drawn animated; otherwise the
                                    // slot's current shape is highlighted.
                                    if (!focused) {
                                        if (cursorMenu.topShape == code - 37) {
                                            drawKeyButton(g, cx + (cellWidth >> 1), cy, true, false);
                                        } else {
                                            drawKeyButton(g, cx + (cellWidth >> 1), cy, false, false);
                                        }
                                    } else {
                                        drawKeyButton(g, cx + (cellWidth >> 1), cy, true, true);
                                    }
                                    chipSprite.draw(g, cx + (cellWidth >> 1), cy, code - 37, 0, 3);
                                    break;
                                case 41:
                                case 42:
                                case 43:
                                case 44: {
                                    // Compact bodies use the second half of the okSprite frames.
                                    int offset = cursorMenu.compact ? okSprite.frameCount >> 1 : 0;
                                    if (!focused) {
                                        if (cursorMenu.bottomShape == code - 41) {
                                            drawKeyButton(g, cx + (cellWidth >> 1), cy, true, false);
                                        } else {
                                            drawKeyButton(g, cx + (cellWidth >> 1), cy, false, false);
                                        }
                                    } else {
                                        drawKeyButton(g, cx + (cellWidth >> 1), cy, true, true);
                                    }
                                    okSprite.draw(g, cx + (cellWidth >> 1), cy, code - 41 + offset, 0, 3);
                                    break;
                                }
                                case 45:
                                case 46:
                                    if (focused) {
                                        arrowIconSelected.draw(g, cx + (cellWidth >> 1), cy + (cellHeight >> 1), code - 45, 0, 3);
                                        break;
                                    }
                                    arrowIcon.draw(g, cx + (cellWidth >> 1), cy + (cellHeight >> 1), code - 45, 0, 3);
                                    break;
                                case 47:
                                case 48:
                                    if (rowIndex != r) {
                                        drawKeyButton(g, cx + (cellWidth >> 1), cy, false, false);
                                    } else {
                                        drawKeyButton(g, cx + (cellWidth >> 1), cy, true, true);
                                    }
                                    keySprite.draw(g, cx + (cellWidth >> 1), cy, code - 47, 0, 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } else {
            // Steps 10 and 11 replace the grid with text. Step 11 shows prompt 44 and the name
            // being typed; step 10 shows text 50.
            if (currentScreen == 11) {
                font.draw(g, font.wrap(game.texts[44], 215), 242, 140, 3);
                game.text.draw(g, game.text.wrap(inputText, 211), 242, 233, 3);
                return;
            }
            font.draw(g, font.wrap(game.texts[50], 211), 242, 196, 3);
        }
    }

    /**
     * Draws a 16 by 18 swatch with a one pixel border. highlighted takes priority over selected.
     */
    private void drawCell(Graphics g, int x, int y, int color, boolean highlighted, boolean selected) {
        g.setColor(0xFFCE4A);
        g.fillRoundRect(x - 8, y - 9, 16, 18, 5, 5);
        g.setColor(color);
        g.fillRoundRect(x - 8 + 1, y - 9 + 1, 14, 16, 5, 5);
        if (highlighted) {
            g.drawImage(checkImage, x, y, 3);
            return;
        }
        if (selected) {
            g.drawImage(checkImageAlt, x, y, 3);
        }
    }

    /**
     * Moves the editor to step screen and puts the cursor on the slot's current value. A colour
     * value v sits at column v % 4, row minCol + v / 4; a shape value at column (v % 2) * 2, row v
     * / 2. Example: topColor 6 on step 3 lands at column 2, row 4.
     */
    final void setCursorPosition(int screen, boolean preserveSelections) {
        switch (screen) {
            case 0: {
                minCol = 0;
                maxCol = 0;
                if (cursorMenu.compact) {
                    colIndex = 2;
                } else {
                    colIndex = 0;
                }
                rowIndex = minCol;
                tabIndex = 0;
                break;
            }
            case 1: {
                minCol = 3;
                maxCol = 4;
                colIndex = 0 + cursorMenu.bodyColor % 4;
                rowIndex = minCol + cursorMenu.bodyColor / 4;
                tabIndex = 0;
                break;
            }
            case 2: {
                minCol = 0;
                maxCol = 1;
                colIndex = 0 + (pickedF % 2 << 1);
                rowIndex = 0 + pickedF / 2;
                tabIndex = 1;
                break;
            }
            case 3: {
                minCol = 3;
                maxCol = 4;
                colIndex = 0 + cursorMenu.topColor % 4;
                rowIndex = minCol + cursorMenu.topColor / 4;
                tabIndex = 1;
                break;
            }
            case 4: {
                minCol = 0;
                maxCol = 1;
                colIndex = 0 + (pickedG % 2 << 1);
                rowIndex = 0 + pickedG / 2;
                tabIndex = 2;
                break;
            }
            case 5: {
                minCol = 3;
                maxCol = 4;
                colIndex = 0 + cursorMenu.bottomColor % 4;
                rowIndex = minCol + cursorMenu.bottomColor / 4;
                tabIndex = 2;
                break;
            }
            case 6: {
                minCol = 0;
                maxCol = 0;
                colIndex = 0;
                rowIndex = minCol;
                tabIndex = 3;
                break;
            }
            case 7: {
                minCol = 1;
                maxCol = 2;
                colIndex = 0 + cursorMenu.hairColor % 4;
                rowIndex = minCol + cursorMenu.hairColor / 4;
                tabIndex = 3;
                break;
            }
            case 8: {
                minCol = 3;
                maxCol = 3;
                colIndex = 0;
                rowIndex = minCol;
                tabIndex = 3;
                break;
            }
            case 9: {
                minCol = 4;
                maxCol = 4;
                colIndex = 0 + cursorMenu.extraColor % 4;
                rowIndex = minCol + cursorMenu.extraColor / 4;
                tabIndex = 3;
                break;
            }
            // Name entry
            case 11: {
                // Name entry starts as a single A, with all ten buffer letters set to A. Case 11
                // falls through to case 10, so the cursor also leaves the grid.
                inputBuffer = new char[10];
                inputText = "";
                inputLength = 0;
                inputCursor = 0;
                inputBuffer[0] = 'A';
                inputText += 'A';
                for (int k = 1; k < 10; k++) {
                    inputBuffer[k] = 'A';
                }
            }
            case 10: {
                rowIndex = -1;
                break;
            }
            default:
                break;
        }
        currentScreen = screen;
        // With preserveSelections the picked values are written into the slot. Without it they are
        // reloaded from the slot, which drops values that were only previewed.
        if (preserveSelections) {
            cursorMenu.bodyColor = pickedA;
            cursorMenu.topColor = pickedB;
            cursorMenu.bottomColor = pickedE;
            cursorMenu.hairColor = pickedC;
            cursorMenu.extraColor = pickedD;
            cursorMenu.topShape = pickedF;
            cursorMenu.bottomShape = pickedG;
        } else {
            pickedA = cursorMenu.bodyColor;
            pickedB = cursorMenu.topColor;
            pickedE = cursorMenu.bottomColor;
            pickedC = cursorMenu.hairColor;
            pickedD = cursorMenu.extraColor;
            pickedF = cursorMenu.topShape;
            pickedG = cursorMenu.bottomShape;
        }
        // gridCodes follows tabIndex. Steps 10 and 11 leave tabIndex unchanged, so they keep the
        // previous grid.
        switch (tabIndex) {
            case 0: {
                gridCodes = gridA;
                return;
            }
            case 1: {
                gridCodes = gridB;
                return;
            }
            case 2: {
                gridCodes = gridC;
                return;
            }
            case 3: {
                gridCodes = gridD;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Saves prefs and then empties every sprite array and reference filled by loadAllSprites.
     * paintMode must not run again until loadAllSprites fills them.
     */
    private void releaseBoardSprites() {
        game.prefs.save();
        for (int k = 0; k < headerSprites.length; k++) {
            headerSprites[k] = null;
        }
        for (int k = 0; k < digitSprites.length; k++) {
            digitSprites[k] = null;
        }
        for (int k = 0; k < tileSprites.length; k++) {
            tileSprites[k] = null;
        }
        for (int k = 0; k < iconSprites.length; k++) {
            iconSprites[k] = null;
        }
        for (int k = 0; k < cellSprites.length; k++) {
            cellSprites[k] = null;
        }
        boardSprite = null;
        slotSprite = null;
        arrowSprite = null;
        panelSprite = null;
        checkImageAlt = null;
        checkImage = null;
        panelSpriteAlt = null;
        arrowIcon = null;
        arrowIconSelected = null;
        okSprite = null;
        chipSprite = null;
        keySprite = null;
    }

    /**
     * Map tab keys. With exitPending, fire or back either closes the overlay or leaves through
     * restoreScreen; otherwise back returns to screen 2. Up and down move listIndex over the
     * places, skipping any that are done or undiscovered. Fire travels to the selected place.
     */
    private void handleScrollKey(int key) {
        cloudSprite.update(System.currentTimeMillis());
        if (exitPending) {
            if (key == 8 || key == -7) {
                if (overlayIndex == -1) {
                    game.screen = 2;
                    game.transition = 3;
                    game.softLeft = -1;
                    game.softRight = -1;
                    game.restoreScreen(game.previousScreen);
                    return;
                }
                overlayIndex = -1;
                return;
            }
        } else {
            game.softLeft = -1;
            if (key == -7) {
                game.softLeft = 5;
                game.softRight = 6;
                game.screen = 2;
                game.transition = 3;
            }
        }
        switch (key) {
            case 1: {
                listIndex--;
                if (listIndex < 0) {
                    listIndex = listSprite.frameCount - 1;
                }
                int tries;
                // tries limits the search to one full turn of listSprite.frameCount places. If
                // none qualifies, listIndex becomes -1.
                for (tries = 0; (game.places[Places.ids[listIndex] - 1].done
                        || !game.places[Places.ids[listIndex] - 1].discovered) && tries < listSprite.frameCount; tries++) {
                    listIndex--;
                    if (listIndex < 0) {
                        listIndex = listSprite.frameCount - 1;
                    }
                }
                if (tries == listSprite.frameCount) {
                    listIndex = -1;
                    return;
                }
                break;
            }
            case 6: {
                listIndex++;
                listIndex %= listSprite.frameCount;
                int tries;
                for (tries = 0; (game.places[Places.ids[listIndex] - 1].done
                        || !game.places[Places.ids[listIndex] - 1].discovered) && tries < listSprite.frameCount; tries++) {
                    listIndex++;
                    listIndex %= listSprite.frameCount;
                }
                if (tries == listSprite.frameCount) {
                    listIndex = -1;
                    return;
                }
                break;
            }
            case 8:
                if (listIndex >= 0) {
                    game.screen = 2;
                    game.transition = 3;
                    int placeId = Places.ids[listIndex];
                    // Switches to map 130 first, clearing pending events, unless it is already
                    // loaded.
                    if (game.mapId != 130) {
                        game.pendingEvents.removeAllElements();
                        game.loadMap(130, 130, 133, 132, null, 2, 0);
                    }
                    MapNode node = game.findNode(placeId);
                    game.autoMove = false;
                    // If the place's node has links, the player heads to the node named by the
                    // first link's third value, which is taken without its sign and counted from
                    // 1.
                    if (0 < node.links.size()) {
                        short[] link = (short[]) node.links.elementAt(0);
                        node = (MapNode) game.nodes.elementAt(Math.abs(link[2]) - 1);
                    }
                    game.player.motion.moveTo(node.x, node.y, 2, 0);
                    game.travelling = true;
                    game.targetNode = node;
                    game.refreshMap();
                    // The camera puts the player 180 pixels from the left and 240 from the top,
                    // clamped between 0 and the map's maximum.
                    game.cameraX = Math.min(Math.max((game.player.motion.x >> 8) - 180, 0), game.maxCameraX);
                    game.cameraY = Math.min(Math.max((game.player.motion.y >> 8) - 240, 0), game.maxCameraY);
                    game.cameraMotion.x = game.cameraX << 8;
                    game.cameraMotion.y = game.cameraY << 8;
                    game.lastKey = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the board images and lays out the six slots of page index in two rows of three. ready
     * is cleared on all 24 slots first, and locked slots of the page then get sprites and pose 21.
     */
    private void loadBoard() {
        phase = 3;
        menuSelection = 0;
        game.pump();
        backdrop = Game.loadImage(278);
        headerSprite = new Sprite(283, 255);
        levelImages = new Image[3];
        levelImages[0] = Game.loadImage(279, game.getFrame(138));
        levelImages[1] = Game.loadImage(279, game.getFrame(137));
        levelImages[2] = Game.loadImage(279, game.getFrame(136));
        glowImage = Game.loadImage(284);
        headerSpriteAlt = new Sprite(280, 254);
        pointerImage = Game.loadImage(282);
        highlightImage = Game.loadImage(281);
        for (int k = 0; k < 24; k++) {
            game.prefs.slots[k].ready = false;
        }
        for (int k = 0; k < 6; k++) {
            // The 24 slots form four pages of six; page index uses slots index * 6 to index * 6 +
            // 5.
            int slotIndex = index * 6 + k;
            SaveSlot slot = game.prefs.slots[slotIndex];
            // Columns sit at 1/4, 2/4 and 3/4 of the width, and rows at half and all of the free
            // height. Example: header 40, soft keys 30 and highlight 30 leave 260 free, giving
            // rows at 200 and 330 and columns at 90, 180 and 270.
            int free = 360 - headerSprite.height - game.softKeys.height - highlightImage.getHeight();
            int row = k / 3;
            int x = 360 * (k % 3 + 1) / 4;
            int y = headerSprite.height + highlightImage.getHeight() + free * (row + 1) / 2;
            game.pump();
            slot.motion.x = x << 8;
            slot.motion.y = y << 8;
            slot.motion.startX = slot.motion.x;
            slot.motion.startY = slot.motion.y;
            if (slot.locked && !slot.ready) {
                slot.createSprites(game);
                slot.setPose(21, -1);
            }
        }
    }

    /**
     * Runs the board in four phases: 3 menu, 0 browsing, 2 walk-off, 1 walk-in. Confirm in the
     * menu either makes a new character (clearIndex) or starts browsing. While browsing, the menu
     * entry chosen earlier decides what confirm does to the focused slot. The soft keys are set
     * for the phase at the end.
     */
    private void handleBoardKey(int key) {
        long now = System.currentTimeMillis();
        if (phase == 3) {
            switch (key) {
                case -7: {
                    releaseBoardAssets();
                    int img = 164;
                    loadBackdrop(img, null);
                    popHistory();
                    break;
                }
                case -6:
                case 8:
                case 53:
                    // A new character takes the first unlocked slot, is locked and named text 45,
                    // and the game moves to screen 2. With every slot locked, no slot is taken but
                    // the screen still changes.
                    if (menuSelection == clearIndex) {
                        releaseBoardAssets();
                        game.prefs.lastName = "";
                        game.player = game.newCharacter();
                        if (game.sessionState == 0) {
                            game.player.createSprites(game);
                            game.player.release();
                        }
                        int k = 0;
                        while (k < game.prefs.slots.length) {
                            if (game.prefs.slots[k].locked) {
                                k++;
                                continue;
                            }
                            game.prefs.slots[k] = game.player;
                            game.prefs.slots[k].locked = true;
                            game.player.label = game.texts[45];
                            game.prefs.save();
                            break;
                        }
                        game.screen = 2;
                        game.transition = 0;
                        return;
                    }
                    phase = 0;
                    // key is cleared so the same press does not also act in the browsing code
                    // below.
                    key = 0;
                    break;
                case 1:
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuItems.size() - 1;
                    }
                    break;
                case 6:
                    menuSelection++;
                    menuSelection %= menuItems.size();
                    break;
                default:
                    break;
            }
        }
        if (phase != 1 && phase != 2) {
            if (phase == 0) {
                // All 24 slots tick. The focused ready slot is put in pose 19, and a slot that
                // lost focus goes back to pose 21 once its pose 19 animation is done.
                for (int k = 0; k < 24; k++) {
                    SaveSlot slot = game.prefs.slots[k];
                    slot.tick(now);
                    if (slot.ready) {
                        int focus = index * 6 + rowIndex * 3 + colIndex;
                        if (k == focus && slot.body.pose != 19) {
                            slot.setPose(19, -1);
                        }
                        if (k != focus && slot.body.pose == 19 && slot.body.done) {
                            slot.setPose(21, -1);
                        }
                    }
                }
                boolean turning = false;
                switch (key) {
                    case -7:
                        // Back turns to the previous page, or returns to the menu phase on page 0.
                        if (index > 0) {
                            pageFocus = index - 1;
                            turning = true;
                            dir = 0;
                            break;
                        }
                        showMenu(true);
                        break;
                    case -6:
                    case 8:
                    case 53:
                        if (rowIndex >= 0) {
                            int slotIndex = index * 6 + colIndex + rowIndex * 3;
                            cursorMenu = game.prefs.slots[slotIndex];
                            // closeIndex plays a locked slot, cancelIndex resets it in place, and
                            // backIndex opens the editor on it after taking a snapshot so back can
                            // restore it.
                            if (menuSelection == closeIndex && cursorMenu.locked) {
                                releaseBoardAssets();
                                game.player = cursorMenu;
                                game.screen = 2;
                                if (lastChoice == languageIndex) {
                                    game.transition = 0;
                                    break;
                                }
                                game.transition = 1;
                                break;
                            }
                            if (menuSelection == cancelIndex && cursorMenu.locked) {
                                // The slot keeps its Motion object, and with it its place on the
                                // page, across reset().
                                Motion motion = game.prefs.slots[slotIndex].motion;
                                game.prefs.slots[slotIndex].reset();
                                game.prefs.slots[slotIndex].motion = motion;
                                game.prefs.save();
                                break;
                            }
                            if (menuSelection == backIndex) {
                                state = 6;
                                selection = -1;
                                mode = 16;
                                saveCursor();
                                confirming = true;
                                releaseBoardAssets();
                                loadAllSprites();
                                setCursorPosition(0, false);
                            }
                            break;
                        }
                        // With the header row focused, confirm turns to the focused page.
                        if (pageFocus > index) {
                            turning = true;
                            dir = 1;
                            break;
                        }
                        if (pageFocus < index) {
                            turning = true;
                            dir = 0;
                        }
                        break;
                    case 1:
                    case 50:
                        if (rowIndex > -1) {
                            pageFocus = index;
                            rowIndex--;
                        }
                        break;
                    case 2:
                    case 52:
                        // Left past column 0 turns to the previous page and lands on its column 2;
                        // on page 0 the cursor stays at column 0. Right works the same way up to
                        // page 3.
                        if (rowIndex >= 0 && --colIndex < 0) {
                            colIndex = index > 0 ? 2 : 0;
                            if (index > 0) {
                                pageFocus = index - 1;
                                turning = true;
                                dir = 0;
                            }
                            break;
                        }
                        if (rowIndex < 0 && pageFocus > 0) {
                            pageFocus--;
                        }
                        break;
                    case 5:
                    case 54:
                        if (rowIndex >= 0 && ++colIndex >= 3) {
                            colIndex = index < 3 ? 0 : 2;
                            if (index < 3) {
                                pageFocus = index + 1;
                                turning = true;
                                dir = 1;
                            }
                            break;
                        }
                        if (rowIndex < 0 && pageFocus < 3) {
                            pageFocus++;
                        }
                        break;
                    case 6:
                    case 56:
                        if (rowIndex < 1) {
                            rowIndex++;
                        }
                        break;
                    default:
                        break;
                }
                if (turning) {
                    // Characters of the current page walk off the screen
                    phase = 2;
                    for (int k = 0; k < 6; k++) {
                        SaveSlot slot = game.prefs.slots[index * 6 + k];
                        if (slot.locked && slot.ready) {
                            if (dir == 1) {
                                // Forward turns walk the slots off to the left in pose 7; backward
                                // turns walk them off to the right in pose 5.
                                slot.motion.moveTo(-slot.body.width, slot.motion.y >> 8, 0, 1000);
                                slot.setPose(7, -1);
                            } else {
                                slot.motion.moveTo(360 + slot.body.width, slot.motion.y >> 8, 0, 1000);
                                slot.setPose(5, -1);
                            }
                        }
                    }
                }
            }
        } else {
            boolean moving = false;
            // While any slot moves, the phase waits. A stopped ready slot falls back to pose 21.
            // Once all stop, a walk-in returns to browsing and a walk-off swaps the page.
            for (int k = 0; k < 24; k++) {
                SaveSlot slot = game.prefs.slots[k];
                slot.tick(now);
                if (slot.ready) {
                    if (slot.motion.moving) {
                        moving = true;
                    } else if (slot.body.pose != 21) {
                        slot.setPose(21, -1);
                    }
                }
            }
            if (!moving) {
                if (phase == 1) {
                    phase = 0;
                } else if (phase == 2) {
                    // Characters of the new page walk in
                    index = pageFocus;
                    // All slot sprites are released, then System.gc runs, before the new page is
                    // built.
                    for (int k = 0; k < 24; k++) {
                        game.prefs.slots[k].release();
                    }
                    System.gc();
                    for (int k = 0; k < 6; k++) {
                        SaveSlot slot = game.prefs.slots[index * 6 + k];
                        int free = 360 - headerSprite.height - game.softKeys.height - highlightImage.getHeight();
                        int row = k / 3;
                        int x = 360 * (k % 3 + 1) / 4;
                        int y = headerSprite.height + highlightImage.getHeight() + free * (row + 1) / 2;
                        slot.motion.x = x << 8;
                        slot.motion.y = y << 8;
                        if (slot.locked && !slot.ready) {
                            game.pump();
                            slot.createSprites(game);
                            if (dir == 1) {
                                // New slots start one screen width beyond their place, on the side
                                // they enter from: the right for forward turns and the left for
                                // backward turns. Example: x 90 starts at 450 or at -270.
                                slot.motion.x = x + 360 << 8;
                                slot.setPose(7, -1);
                            } else {
                                slot.motion.x = -(360 - x << 8);
                                slot.setPose(5, -1);
                            }
                            slot.motion.moveTo(x, y, 0, 1000);
                        }
                    }
                    phase = 1;
                }
            }
        }
        game.softLeft = -1;
        game.softRight = -1;
        // During the walk phases both soft keys stay -1 and the method returns early.
        switch (phase) {
            case 0: {
                // In the header row, left key 0 shows only when the focused page differs from the
                // current one.
                if (rowIndex < 0) {
                    if (index != pageFocus) {
                        game.softLeft = 0;
                    }
                    break;
                }
                if (menuSelection == backIndex) {
                    game.softLeft = 0;
                    break;
                }
                int slotIndex = index * 6 + colIndex + rowIndex * 3;
                if (game.prefs.slots[slotIndex].locked) {
                    game.softLeft = 0;
                }
                break;
            }
            case 3:
                game.softLeft = 0;
                break;
            default:
                return;
        }
        game.softRight = 2;
    }

    /**
     * Draws the backdrop, the six slots of the current page with a pointer and name bubble on the
     * focused one, the header with its four page markers, and the menu entries during phase 3.
     */
    private void paintBoard(Graphics g) {
        g.drawImage(backdrop, 0, 0, 0x14);
        int focus = rowIndex * 3 + colIndex;
        for (int k = 0; k < 6; k++) {
            SaveSlot slot = game.prefs.slots[index * 6 + k];
            if (k == focus && rowIndex >= 0 && phase == 0) {
                g.drawImage(pointerImage, slot.motion.x >> 8, slot.motion.y >> 8, 0x21);
            }
            slot.draw(g, slot.motion.x >> 8, slot.motion.y >> 8, 0x21);
            if (slot.ready && k == focus) {
                // Name bubble built from slices of the highlight image
                int piece = highlightImage.getWidth() >> 2;
                int labelWidth = game.text.lineWidth(slot.label.toCharArray(), 0);
                int left = (slot.motion.x >> 8) - (labelWidth >> 1) - piece;
                int top = (slot.motion.y >> 8) - slot.body.height;
                g.clipRect(left, 0, piece, 360);
                g.setClip(left, 0, piece, 360);
                g.drawImage(highlightImage, left, top, 6);
                for (int px = left + piece; px <= (slot.motion.x >> 8) + (labelWidth >> 1); px += piece) {
                    g.clipRect(px, 0, piece, 360);
                    g.setClip(px, 0, piece, 360);
                    g.drawImage(highlightImage, px - piece, top, 6);
                }
                int right = (slot.motion.x >> 8) + (labelWidth >> 1);
                g.clipRect(right, 0, piece, 360);
                g.setClip(right, 0, piece, 360);
                g.drawImage(highlightImage, right - piece * 3, top, 6);
                int middle = (slot.motion.x >> 8) - (piece >> 1);
                g.clipRect(middle, 0, piece, 360);
                g.setClip(middle, 0, piece, 360);
                g.drawImage(highlightImage, middle - (piece << 1), top, 6);
                g.clipRect(0, 0, 360, 360);
                g.setClip(0, 0, 360, 360);
                int shift = 0;
                // Fonts shorter than 20 pixels are moved down 2 to sit inside the bubble.
                if (game.text.lineHeight < 20) {
                    shift = 2;
                }
                game.text.draw(g, slot.label, slot.motion.x >> 8, top - (highlightImage.getHeight() >> 1) + shift, 0x11);
            }
        }
        headerSprite.draw(g, 0, 0, 0, 0, 0x14);
        for (int px = 0 + headerSprite.width; px < 360 - headerSprite.width; px += headerSprite.width) {
            headerSprite.draw(g, px, 0, 1, 0, 0x14);
        }
        headerSprite.draw(g, 360, 0, 2, 0, 0x18);
        // Four page markers sit at 1/5 to 4/5 of the width. Look 2 (focused in the header)
        // overrides look 1 (current page), and each locked slot of the page adds its mark using
        // frame k.
        for (int page = 0; page < 4; page++) {
            int px = 360 * (page + 1) / 5;
            g.drawImage(glowImage, px, headerSprite.height >> 1, 3);
            int look = 0;
            if (index == page) {
                look = 1;
            }
            if (pageFocus == page && rowIndex < 0) {
                look = 2;
            }
            g.drawImage(levelImages[look], px, headerSprite.height >> 1, 3);
            for (int k = 0; k < 6; k++) {
                if (game.prefs.slots[page * 6 + k].locked) {
                    headerSpriteAlt.draw(g, px, headerSprite.height >> 1, 0, k, 3);
                }
            }
        }
        if (phase == 3) {
            // Entries are centred vertically on the screen, with the selected one in the highlight
            // font.
            int y = 180 - (menuItems.size() * font.lineHeight >> 1);
            for (int k = 0; k < menuItems.size(); k++) {
                TextRenderer f = font;
                if (k == menuSelection) {
                    f = highlightFont;
                }
                f.draw(g, game.texts[((Integer) menuItems.elementAt(k)).intValue()], 180, y, 0x11);
                y += font.lineHeight;
            }
        }
    }

    /**
     * Drops the board images and every slot's sprites, then calls System.gc. backdrop is null
     * afterwards, so paths that return to a menu reload it with loadBackdrop.
     */
    private void releaseBoardAssets() {
        backdrop = null;
        headerSprite = null;
        levelImages = null;
        glowImage = null;
        headerSpriteAlt = null;
        highlightImage = null;
        pointerImage = null;
        for (int k = 0; k < 24; k++) {
            game.prefs.slots[k].release();
        }
        System.gc();
    }

    /**
     * Draws the five-tab screen: a background stretched from the three bands of helpImage, the tab
     * strip, then the map (tab 0) or a list (tabs 1 to 4), and an optional message box.
     */
    private void paintScores(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 360);
        // Background built from the three bands of the help image
        int band = helpImage.getHeight() / 3;
        g.clipRect(0, 0, 360, band + 0);
        g.setClip(0, 0, 360, band + 0);
        g.drawImage(helpImage, 0, 0, 0x14);
        for (int y = band + 0; y < 360 - band; y += band) {
            g.clipRect(0, y, 360, y + band);
            g.setClip(0, y, 360, y + band);
            g.drawImage(helpImage, 0, y - band, 0x14);
        }
        int bottom = 360 - band;
        g.clipRect(0, bottom, 360, bottom + band);
        g.setClip(0, bottom, 360, bottom + band);
        g.drawImage(helpImage, 0, bottom - (band << 1), 0x14);
        g.clipRect(0, 0, 360, 360);
        g.setClip(0, 0, 360, 360);
        int tabX = 180 - (5 * tabSprite.width >> 1);
        for (int tab = 0; tab < 5; tab++) {
            // Tab 4 is drawn only when bonusUnlocked. The strip keeps the starting x of five tabs
            // either way.
            if (tab != 4 || game.bonusUnlocked) {
                int look = 1;
                if (tab == pageKind) {
                    look = 0;
                }
                tabSprite.draw(g, tabX, 0, tab, look, 0x14);
                tabX += tabSprite.width;
            }
        }
        g.clipRect(0, 0, 360, 360);
        g.setClip(0, 0, 360, 360);
        switch (pageKind) {
            case 0: {
                g.drawImage(menuBackground, 180, 180, 3);
                int nameWidth = game.text.stringWidth(game.prefs.lastName);
                int nameX = 180 - (nameWidth >> 1);
                int anchor = 6;
                // The name is centred at the bottom. If it would reach the soft key area, its
                // anchor switches to right alignment at that edge.
                if (nameX + nameWidth > 360 - game.softKeys.width) {
                    nameX = 360 - game.softKeys.width;
                    anchor = 10;
                }
                game.text.draw(g, game.prefs.lastName, nameX, 360 - (game.softKeys.height >> 1), anchor);
                for (int k = 0; k < listSprite.frameCount; k++) {
                    // Each listSprite frame is the overlay for one place. Places already done are
                    // not drawn, and the selected one uses look 1.
                    if (!game.places[Places.ids[k] - 1].done) {
                        int look = 0;
                        if (k == listIndex) {
                            look = 1;
                        }
                        listSprite.draw(g, 180 - (menuBackground.getWidth() >> 1), 180 - (menuBackground.getHeight() >> 1), k,
                                look, 0x14);
                    }
                }
                if (game.showMarkers) {
                    for (int k = 0; k < game.markers.size(); k++) {
                        MapNode node = (MapNode) game.markers.elementAt(k);
                        boolean visited = false;
                        for (int v = 0; v < game.visited.size(); v++) {
                            int[] entry = (int[]) game.visited.elementAt(v);
                            // A marker counts as visited when a visited entry on map 130 has the
                            // same coordinates.
                            if (130 == entry[0] && node.x == entry[1] && node.y == entry[2]) {
                                visited = true;
                            }
                        }
                        if (node.kind != 68 && !visited) {
                            // Red cross on the map
                            g.setColor(0xFF0000);
                            // Node positions scale from map size to image size, and each diagonal
                            // is drawn at three x offsets to make the cross three pixels thick.
                            // Example: x 500 on a 1000 wide map with a 200 wide image lands 100
                            // pixels in.
                            int size = listSprite.frameInfo[2][0] >> 1;
                            int mx = 180 - (menuBackground.getWidth() >> 1) - (size >> 1)
                                    + node.x * menuBackground.getWidth() / game.mapWidth;
                            int my = 180 - (menuBackground.getHeight() >> 1) - (size >> 1)
                                    + node.y * menuBackground.getHeight() / game.mapHeight;
                            g.drawLine(mx - (size >> 1), my - (size >> 1), mx + (size >> 1), my + (size >> 1));
                            g.drawLine(mx - (size >> 1) - 1, my - (size >> 1), mx + (size >> 1) - 1, my + (size >> 1));
                            g.drawLine(mx - (size >> 1) - 2, my - (size >> 1), mx + (size >> 1) - 2, my + (size >> 1));
                            g.drawLine(mx + (size >> 1), my - (size >> 1), mx - (size >> 1), my + (size >> 1));
                            g.drawLine(mx + (size >> 1) - 1, my - (size >> 1), mx - (size >> 1) - 1, my + (size >> 1));
                            g.drawLine(mx + (size >> 1) - 2, my - (size >> 1), mx - (size >> 1) - 2, my + (size >> 1));
                        }
                    }
                }
                int px = 0;
                int py = 0;
                boolean show = false;
                // The marker shows the marked node if one is set, otherwise the player's position
                // when on map 130, and nothing else.
                if (game.markedNode != null) {
                    show = true;
                    px = game.markedNode.x * menuBackground.getWidth() / game.mapWidth;
                    py = game.markedNode.y * menuBackground.getHeight() / game.mapHeight;
                } else if (game.mapId == 130) {
                    show = true;
                    px = (game.player.motion.x >> 8) * menuBackground.getWidth() / game.mapWidth;
                    py = (game.player.motion.y >> 8) * menuBackground.getHeight() / game.mapHeight;
                }
                if (show) {
                    cloudSprite.draw(g, 180 - (menuBackground.getWidth() >> 1) + px,
                            180 - (menuBackground.getHeight() >> 1) + py, cloudSprite.frame, 0, 0x21);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                int count = 0;
                // Row counts: tabs 1 and 3 use the stored counts, tab 4 counts active quests that
                // have a text, and tab 2 counts discovered places with an icon that are not done.
                if (pageKind == 1) {
                    count = countA;
                } else if (pageKind == 3) {
                    count = countB;
                } else if (pageKind == 4) {
                    for (int k = 0; k < game.questIds.size(); k++) {
                        int questId = ((Integer) game.questIds.elementAt(k)).intValue();
                        if (game.quests[questId].textId > -1 && game.quests[questId].active) {
                            count++;
                        }
                    }
                } else if (pageKind == 2) {
                    for (int k = 0; k < game.places.length; k++) {
                        if (!game.places[k].done && game.places[k].discovered && Places.icons[k] >= 0) {
                            count++;
                        }
                    }
                }
                itemCount = count;
                int listHeight = count * 42;
                // Rows are 42 high, start at y 40, and shift up by 42 per scroll step.
                int lineY = 40 - 42 * scrollIndex;
                int rowY = lineY + 20 + 2;
                int viewHeight = panelHeight - 40;
                int hidden;
                // The track is split into hidden + 1 equal steps, and the remainder is shared
                // above and below. Example: a 200 pixel track with 4 hidden rows gives steps of 40
                // and no remainder, so the thumb is 40 high at barTop + 40 * scrollIndex.
                if ((hidden = itemCount - visibleCount) > 0) {
                    // Scroll bar
                    int track = viewHeight - 4 - (scrollThumb.height << 1);
                    int step = track / (hidden + 1);
                    int rest = track - step * (hidden + 1);
                    int barLength = track - rest;
                    int barTop = 42 + scrollThumb.height + (rest >> 1);
                    g.setColor(0xAAAAAA);
                    g.fillRect(218 + (scrollThumb.width >> 1) - 1, barTop, 2, barLength);
                    g.setColor(0xEDF506);
                    g.fillRect(218 + (scrollThumb.width >> 1) - 4, barTop + step * scrollIndex, 8, step);
                    g.setColor(0);
                    g.drawRect(218 + (scrollThumb.width >> 1) - 4, barTop + step * scrollIndex, 7, step - 1);
                    if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 2) {
                        scrollThumb.draw(g, 218, barTop, 0, 1, 0x24);
                    } else {
                        scrollThumb.draw(g, 218, barTop, 0, 0, 0x24);
                    }
                    if (arrowDeadline > System.currentTimeMillis() && arrowDirection == 4) {
                        scrollThumb.draw(g, 218, barTop + barLength, 1, 1, 0x14);
                    } else {
                        scrollThumb.draw(g, 218, barTop + barLength, 1, 0, 0x14);
                    }
                }
                g.clipRect(10, 40, 206, viewHeight);
                g.setClip(10, 40, 206, viewHeight);
                int drawn = 0;
                int k = 0;
                // k walks the source entries while drawn counts rows actually shown, so skipped
                // entries take no row. The loop ends after count rows.
                while (drawn < count) {
                    g.setColor(0xFFA5A5);
                    g.drawLine(89, lineY, 89, lineY + listHeight);
                    g.setColor(0x94DEFF);
                    g.drawLine(77, rowY + 20, 283, rowY + 20);
                    if (pageKind == 1) {
                        // Inventory entries from 12 on are items, with item = k - 12. Item 11
                        // shows the name of item 50 with its amount taken from itemSlots.
                        if (k < game.inventory.length && game.inventory[k] > 0 && k >= 12) {
                            int item = k - 12;
                            int amount = game.inventory[k];
                            if (Items.icons[item] != -1) {
                                if (item == 11) {
                                    item = 50;
                                    amount = game.itemSlots[11][0][1];
                                }
                                int iconX = 240 - (game.inventorySprite.width >> 1);
                                int nameWidth = iconX + game.inventorySprite.frameInfo[5][Items.icons[k - 12]] - 97 - 2;
                                game.smallText.draw(g, game.smallText.wrap(game.texts[game.itemNameIds[item]], nameWidth), 97,
                                        rowY, 6);
                                game.inventorySprite.draw(g, iconX, rowY, Items.icons[k - 12], 0, 6);
                                game.smallText.draw(g,
                                        " x" + amount,
                                        216, rowY, 10);
                                rowY += 42;
                                drawn++;
                            }
                        }
                    } else if (pageKind == 2) {
                        if (!game.places[k].done && game.places[k].discovered && Places.icons[k] >= 0) {
                            game.smallText.draw(g, game.texts[game.places[k].nameId], 97, rowY, 6);
                            lineIcon.draw(g, 135, rowY, Places.icons[k], 0, 6);
                            int barX = 216 - levelBar.width;
                            levelBar.draw(g, barX, rowY, 0, 0, 6);
                            // Progress from 0 to 3 fills that fraction of the bar by clipping the
                            // full frame. Example: progress 2 on a 60 pixel bar shows 40 pixels.
                            int filled = game.places[k].progress * levelBar.frameInfo[2][levelBar.frameCount - 1] / 3;
                            g.clipRect(barX + levelBar.frameInfo[5][levelBar.frameCount - 1], rowY - (levelBar.height >> 1),
                                    filled, levelBar.height);
                            levelBar.draw(g, barX, rowY, 1, 0, 6);
                            g.clipRect(10, 40, 206, panelHeight - 40);
                            g.setClip(10, 40, 206, panelHeight - 40);
                            rowY += 42;
                            drawn++;
                        }
                    } else if (pageKind == 4) {
                        int questId = ((Integer) game.questIds.elementAt(k)).intValue();
                        if (game.quests[questId].textId > -1 && game.quests[questId].active) {
                            game.smallText.draw(g, game.text.wrap(game.texts[game.quests[questId].textId], 119), 97, rowY, 6);
                            drawn++;
                            rowY += 42;
                        }
                    } else {
                        // Tab 3 rows show text 79 + k. A game with stars shows its medal, star
                        // count and text 93; otherwise the last medal frame is drawn.
                        game.smallText.draw(g, game.smallText.wrap(game.texts[k + 79], 90), 97, rowY, 6);
                        if (game.prefs.stars[k][0] > 0) {
                            game.medalSprite.draw(g, 135, rowY, k, 0, 6);
                            game.smallText.draw(g,
                                    "x" + game.prefs.stars[k][1], 216, rowY, 40);
                            game.smallText.draw(g,
                                    game.prefs.stars[k][0] + game.texts[93], 216, rowY, 24);
                        } else {
                            game.medalSprite.draw(g, 135, rowY, game.medalSprite.frameCount - 1, 0, 6);
                        }
                        drawn++;
                        rowY += 42;
                    }
                    k++;
                }
                break;
            }
            default:
                break;
        }
        if (overlayIndex >= 0) {
            g.clipRect(0, 0, 360, 360);
            g.setClip(0, 0, 360, 360);
            // The message is wrapped to 292 pixels and boxed just above the soft key bar.
            char[] lines = game.text.wrap(game.texts[overlayIndex], 292);
            int boxHeight = game.text.measure(lines) + 10 + 4;
            drawPanel(g, 22, 360 - game.softKeys.height - boxHeight, 315, boxHeight);
            game.text.draw(g, lines, 180, 360 - game.softKeys.height - (boxHeight >> 1), 3);
        }
    }

    /**
     * Copies every editable field of cursorMenu for restoreCursor to write back.
     */
    final void saveCursor() {
        savedCursorA = cursorMenu.bodyColor;
        savedCursorB = cursorMenu.topColor;
        savedCursorC = cursorMenu.bottomColor;
        savedCursorD = cursorMenu.hairColor;
        savedCursorE = cursorMenu.extraColor;
        savedCursorF = cursorMenu.hairStyle;
        savedCursorG = cursorMenu.extraStyle;
        savedCursorH = cursorMenu.topShape;
        savedCursorI = cursorMenu.bottomShape;
        savedHelpFlag = cursorMenu.compact;
        savedTitle = cursorMenu.label;
    }

    private void restoreCursor() {
        cursorMenu.bodyColor = savedCursorA;
        cursorMenu.topColor = savedCursorB;
        cursorMenu.bottomColor = savedCursorC;
        cursorMenu.hairColor = savedCursorD;
        cursorMenu.extraColor = savedCursorE;
        cursorMenu.hairStyle = savedCursorF;
        cursorMenu.extraStyle = savedCursorG;
        cursorMenu.topShape = savedCursorH;
        cursorMenu.bottomShape = savedCursorI;
        cursorMenu.compact = savedHelpFlag;
        cursorMenu.label = savedTitle;
    }

    /**
     * selected draws the current animated frame, highlighted draws frame 1, and otherwise frame 0
     * is drawn.
     */
    private void drawKeyButton(Graphics g, int x, int y, boolean highlighted, boolean selected) {
        if (selected) {
            panelSpriteAlt.draw(g, x, y, panelSpriteAlt.frame, 0, 3);
            return;
        }
        if (highlighted) {
            panelSpriteAlt.draw(g, x, y, 1, 0, 3);
            return;
        }
        panelSpriteAlt.draw(g, x, y, 0, 0, 3);
    }
}
