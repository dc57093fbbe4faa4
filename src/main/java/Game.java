import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas: a frame about every 40 ms updates the current screen and repaints it. screen 4
 * is Panels (menus), 2 the world, 6..11 the mini-games. It also loads every resource: images
 * /<id>.png, palettes /<id>.pal, frame data /<id>.frames, font metrics /<id>.font, maps
 * /<id>.map and the string tables /<language>.txt.
 */
final class Game extends SoundCanvas implements Runnable {
	static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };
	/** The screen of each mini-game, by result slot. */
	static final int[] GAME_SCREENS = { 7, 9, 6, 8, 10, 11 };

	String[] texts;
	TextRenderer font, text, smallText, highlightFont;
	Sprite softKeys;
	Panels panels;
	MySims platform;
	Preferences prefs;
	SaveSlot player;
	Random random = new Random();

	int screen = 4, transition, softLeft = -1, softRight = -1, tutorial, previousScreen;
	int sessionState, nextLevel, stepCount, lastKey, rawKey, keysDown;
	boolean running = true, playing, inGame, reloadFlag, hasFullAccess, isTrial, bonusUnlocked;
	int bodyHeight, bodyWidth;

	// the more-games grid, read from the MIDlet's properties
	int itemCount;
	String[][] rows;

	Hero hero;
	Sprite cursor, inventorySprite, medalSprite;

	// the world and its journal
	int itemsFound, itemsTotal, areasFound, secretsFound, gamesFound;
	int[] inventory;
	int[][][] itemSlots;
	int[] itemNameIds;
	Places[] places;
	Quest[] quests;
	Vector questIds;
	int mapId, mapWidth, mapHeight, cameraX, cameraY, maxCameraX, maxCameraY;
	Motion cameraMotion = new Motion();
	Vector nodes = new Vector(), markers = new Vector(), visited = new Vector(), pendingEvents = new Vector();
	MapNode markedNode, targetNode;
	boolean showMarkers = true, autoMove, travelling;
	private int[] placeNodes;
	private MapNode here;
	private int gamesMask;
	private int placeInPlay = -1;
	private Image mapImage, placeImage;

	// the mini-game on screen, and the screen the last frame ran
	private Object scene;
	private int pausedScreen = -1;
	private int shownScreen = -1;
	private Vector pressed = new Vector();
	private int seenKeys;
	private int releasedKeys;

	Game(MySims midlet)
	{
		platform = midlet;
		rows = new String[0][];
		String count = midlet.getAppProperty("More-Games");
		if(count != null)
		{
			itemCount = Integer.parseInt(count.trim());
			rows = new String[itemCount][];
			for(int k = 0; k < itemCount; k++)
			{
				// link 0, link 1, game code, separated by '|'; an empty link is none
				String row = midlet.getAppProperty("More-Games-" + (k + 1));
				rows[k] = new String[3];
				for(int c = 0; c < 3; c++)
				{
					int end = c < 2 ? row.indexOf('|') : row.length();
					String part = row.substring(0, end).trim();
					rows[k][c] = part.length() > 0 ? part : null;
					row = row.substring(Math.min(end + 1, row.length()));
				}
			}
		}
		hasFullAccess = "true".equals(midlet.getAppProperty("Full-Access"));
		isTrial = !"false".equals(midlet.getAppProperty("Trial"));
	}

	public void run()
	{
		prefs = new Preferences(this);
		prefs.load();
		setLanguage(prefs.language);
		String latin = "";
		for(char c = ' '; c <= 255; c++)
			latin += c;
		font = new TextRenderer(218, 199, latin, 0);
		highlightFont = new TextRenderer(219, 199, latin, 0);
		text = new TextRenderer(220, 200, latin, 0);
		smallText = new TextRenderer(221, 201, latin, 0);
		softKeys = new Sprite(222, 222);
		inventorySprite = new Sprite(223, 223);
		medalSprite = new Sprite(239, 239);
		Panels menus = new Panels(this);
		menus.font = font;
		menus.initMenuSprites();
		if(!prefs.loaded)
		{
			// first run: the language list, then the intro
			menus.enterMode(26, 5, 1, 17);
			softRight = -1;
		}
		else
		{
			softLeft = -1;
			softRight = -1;
			menus.state = 8;
			menus.introStage = 0;
			menus.banner.animState = 1;
		}
		panels = menus;
		while(running)
		{
			long now = System.currentTimeMillis();
			int key = 0;
			synchronized(pressed)
			{
				if(pressed.size() > 0)
				{
					key = ((Integer) pressed.elementAt(0)).intValue();
					pressed.removeElementAt(0);
				}
			}
			update(key, now);
			seenKeys = keysDown;
			keysDown &= ~releasedKeys;
			releasedKeys = 0;
			repaint();
			serviceRepaints();
			long wait = 40 - (System.currentTimeMillis() - now);
			try
			{
				Thread.sleep(Math.max(wait, 5));
			}
			catch(InterruptedException e) { }
		}
		stopSound();
		platform.notifyDestroyed();
	}

	private void update(int key, long now)
	{
		if(screen == 4)
			panels.handleKey(key, now);
		else if(key == -7 && screen >= 6)
		{
			// the mini-game pause; its history frame goes with it
			panels.setBackdrop(164);
			panels.enterMode(9, 5, 0, 20);
			pausedScreen = screen;
			screen = 4;
		}
		else if(screen == 2)
			updateWorld(key, now);
		else if(screen == 6)
			((GameView) scene).update(key, now);
		else if(screen == 7)
			((MemoryScreen) scene).update(key, now);
		else if(screen == 8)
			((GameScene) scene).update(key, keysDown, now);
		else if(screen == 9)
			((RoundScreen) scene).update(key, now);
		else if(screen == 10)
			((WheelGame) scene).update(key, keysDown, now);
		else if(screen == 11)
			((PlayScene) scene).play(key, now);
		if(screen != shownScreen)
			enterScreen();
	}

	/** Builds what the new screen needs: a new mini-game, or the world. */
	private void enterScreen()
	{
		int from = shownScreen;
		shownScreen = screen;
		// the first frame: the menus keep the soft keys run() set
		if(from < 0)
			return;
		if(from == 2)
			saveWorld();
		if(screen == 2)
		{
			// back from a mini-game, by its result or its pause, the world goes on
			enterWorld(from >= 6 || reloadFlag ? 3 : transition);
			return;
		}
		if(screen < 6)
		{
			// back on the menus from the world or a mini-game: the soft keys their screen settled on
			softLeft = panels.savedState;
			softRight = panels.savedSubState;
			return;
		}
		softLeft = -1;
		softRight = 6;
		int paused = pausedScreen;
		pausedScreen = -1;
		if(screen == paused && scene != null)
		{
			// back from the pause: the game's clock restarts without the time spent there
			onSceneReset();
			return;
		}
		TextRenderer hud = new TextRenderer(217, 198, "abcdefghijklmnopqrstuvwxyz1234567890/=:.", 1);
		switch(screen)
		{
		case 6:
			GameView view = new GameView(this, 0);
			view.leadSprite = new Hero(313, 313);
			view.trailSprite = new Hero(314, 314);
			view.frontSprite = new Hero(315, 315);
			view.backSprite = new Hero(316, 316);
			view.leadSprite.motion = new Motion(180 << 8, 320 << 8);
			view.setPose(11, -1);
			view.ball = new Motion();
			view.obstacles = new Vector();
			view.spriteSheet = new Sprite(317, 317);
			view.spacing = view.spriteSheet.width;
			view.pieceHeight = view.spriteSheet.height;
			view.random = new Random();
			view.textRenderer = hud;
			view.titleImage = loadImage(303);
			view.backgroundImage = loadImage(318);
			view.groundImage = loadImage(319);
			view.trackTile = loadImage(325);
			view.overlayImage = loadImage(247);
			view.timerPanel = loadImage(246);
			scene = view;
			break;
		case 7:
			MemoryScreen memory = new MemoryScreen(this);
			memory.dialogImage = loadImage(305);
			memory.baseImage = loadImage(326);
			memory.highlightImage = loadImage(330);
			for(int k = 0; k < 4; k++)
			{
				memory.tiles[k] = loadImage(334 + k);
				memory.selectedTiles[k] = loadImage(338 + k);
				memory.rowImages[k] = loadImage(342 + k);
			}
			for(int k = 0; k < 3; k++)
			{
				memory.bottomImages[k] = loadImage(327 + k);
				memory.effects[k] = new Sprite(349 + k, 349 + k);
			}
			memory.counter = new Sprite(346, 346);
			memory.marker = new Sprite(347, 347);
			memory.selector = new Sprite(348, 348);
			memory.scroll = new Motion(-64 << 8, 0);
			memory.cellScroll = new Motion(180 << 8, 0);
			scene = memory;
			break;
		case 9:
			RoundScreen belt = new RoundScreen(this);
			belt.dialogImage = loadImage(306);
			belt.header = loadImage(352);
			belt.bottomBand = loadImage(353);
			belt.ground = loadImage(354);
			belt.progressBg = loadImage(355);
			belt.marker = loadImage(356);
			belt.centerImage = loadImage(357);
			belt.panel = loadImage(358);
			belt.levelIcon = loadImage(359);
			belt.progressFill = loadImage(360);
			belt.warning = new Sprite(361, 361);
			belt.pieceSprite = new Sprite(362, 362);
			belt.cursorSprite = new Sprite(363, 363);
			belt.backLayer = new Hero(313, 313);
			belt.midLayer = new Hero(314, 314);
			belt.frontLayer = new Hero(315, 315);
			belt.shadowLayer = new Hero(316, 316);
			belt.label = font;
			belt.spacing = belt.pieceSprite.width + 20;
			belt.timeLimit = 200L;
			belt.playerMotion = new Motion(240, 0);
			belt.groundMotion = new Motion();
			belt.progressMotion = new Motion(0, (belt.header.getHeight() - 10) << 8);
			belt.init();
			belt.phase = 0;
			scene = belt;
			break;
		case 8:
			GameScene run = new GameScene(this, 0);
			run.playerCar = new Hero(231, 210);
			run.playerCar.motion = new Motion(240 << 8, 180 << 8);
			run.playerCar.setPose(0);
			run.alarm = new Sprite(274, 250);
			run.opponent = new Motion(0, 240 << 8);
			run.farBackground = new Motion();
			run.nearBackground = new Motion();
			run.clouds = new Vector();
			for(int k = 0; k < 4; k++)
			{
				Motion cloud = new Motion();
				cloud.kind = k;
				run.clouds.addElement(cloud);
			}
			run.sprites = new Vector();
			run.random = new Random();
			run.screenHeight = 480;
			run.speed = 5000;
			run.boostUntil = -1L;
			run.brakeStep = 1;
			run.throttleStep = 1;
			run.spareLives = 3;
			run.hudText = hud;
			run.resultImage = loadImage(302);
			run.coinImage = loadImage(240);
			run.hazardImage = loadImage(241);
			run.explosionImage = loadImage(243);
			run.obstacleImage = loadImage(252);
			run.specialObstacleImage = loadImage(253);
			run.scoreIcon = loadImage(247);
			run.hudFrame = loadImage(246);
			run.hudOverlay = loadImage(248);
			run.groundTile = loadImage(237);
			run.vehicleImage = loadImage(245);
			run.vehicleImages = new Image[4];
			for(int k = 0; k < 4; k++)
				run.vehicleImages[k] = loadImage(233 + k);
			run.bonusImages = new Image[] { loadImage(232), loadImage(232, getFrame(106)), loadImage(232, getFrame(107)) };
			scene = run;
			break;
		case 11:
			PlayScene fishing = new PlayScene(this, 0, 0);
			fishing.loadResources();
			fishing.resetGame();
			scene = fishing;
			break;
		case 10:
			WheelGame wheel = new WheelGame(this);
			wheel.loadResources();
			wheel.reset();
			scene = wheel;
			break;
		default:
			scene = null;
		}
	}

	protected void paint(Graphics g)
	{
		if(panels == null)
			return;
		long start = System.currentTimeMillis();
		switch(shownScreen)
		{
		case 2: paintWorld(g); break;
		case 4: panels.paint(g); break;
		case 6: ((GameView) scene).render(g); break;
		case 7: ((MemoryScreen) scene).paint(g); break;
		case 8: ((GameScene) scene).paint(g); break;
		case 9: ((RoundScreen) scene).paint(g); break;
		case 10: ((WheelGame) scene).render(g); break;
		case 11: ((PlayScene) scene).paint(g); break;
		default:
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
		}
		g.setClip(0, 0, 360, 360);
		if(shownScreen >= 6 && text.scrollTime >= start)
		{
			// the help caption a mini-game sets while it waits to start, sweeping when too wide
			int h = text.lineHeight + 10;
			int y = 360 - softKeys.height - h;
			Panels.drawPanel(g, 4, y, 352, h);
			if(text.scrolling && (text.scrollBack ? --text.scrollPos < -(text.scrollOffset + 1 >> 1) : ++text.scrollPos > text.scrollOffset + 1 >> 1))
				text.reset();
			g.setClip(9, y, 342, h);
			text.draw(g, text.lastText, 180 + text.scrollPos, y + 5, Graphics.TOP | Graphics.HCENTER);
			g.setClip(0, 0, 360, 360);
		}
		if(softLeft >= 0)
		{
			softKeys.draw(g, 0, 360, 0, 0, Graphics.BOTTOM | Graphics.LEFT);
			smallText.draw(g, texts[56 + softLeft], softKeys.width >> 1, 360 - (softKeys.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		if(softRight >= 0)
		{
			softKeys.draw(g, 360, 360, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
			smallText.draw(g, texts[56 + softRight], 360 - (softKeys.width >> 1), 360 - (softKeys.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/** The soft keys and CLEAR as they are; directions and FIRE, keypad 2/4/6/8/5 too, as game actions. */
	private int action(int code)
	{
		if(code == -6 || code == -7 || code == -8)
			return code;
		int a = code == KEY_NUM2 ? UP : code == KEY_NUM8 ? DOWN : code == KEY_NUM4 ? LEFT : code == KEY_NUM6 ? RIGHT : code == KEY_NUM5 ? FIRE : 0;
		if(a == 0)
			a = getGameAction(code);
		return a == UP || a == DOWN || a == LEFT || a == RIGHT || a == FIRE ? a : code;
	}

	/** The keysDown bits of a key: UP 0x02, DOWN 0x04, LEFT 0x08, RIGHT 0x10, FIRE 0x20, digit d 1 << (d + 7). */
	private static int bits(int key, int code)
	{
		int bit = key == UP ? 0x02 : key == DOWN ? 0x04 : key == LEFT ? 0x08 : key == RIGHT ? 0x10 : key == FIRE ? 0x20 : 0;
		if(code >= KEY_NUM0 && code <= KEY_NUM9)
			bit |= 1 << (code - KEY_NUM0 + 7);
		return bit;
	}

	protected void keyPressed(int code)
	{
		rawKey = code;
		int key = action(code);
		int bit = bits(key, code);
		lastKey = key;
		keysDown |= bit;
		releasedKeys &= ~bit;
		synchronized(pressed)
		{
			pressed.addElement(new Integer(key));
		}
	}

	protected void keyReleased(int code)
	{
		// a bit that no frame has seen yet is cleared after the next frame
		int bit = bits(action(code), code);
		releasedKeys |= bit & ~seenKeys;
		keysDown &= ~(bit & seenKeys);
	}

	// ---- resources

	static Image loadImage(int id)
	{
		try
		{
			return Image.createImage("/" + id + ".png");
		}
		catch(Exception e)
		{
			throw new RuntimeException("image " + id + ": " + e);
		}
	}

	/** Loads an image with each from-colour of the palette's pairs replaced by its to-colour. */
	static Image loadImage(int id, int[] palette)
	{
		Image img = loadImage(id);
		if(palette == null || palette.length == 0)
			return img;
		int w = img.getWidth();
		int h = img.getHeight();
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		for(int i = 0; i < rgb.length; i++)
			for(int p = 0; p + 1 < palette.length; p += 2)
				if((rgb[i] & 0xFFFFFF) == palette[p])
				{
					rgb[i] = rgb[i] & 0xFF000000 | palette[p + 1];
					break;
				}
		return Image.createRGBImage(rgb, w, h, true);
	}

	/** The palette /<id>.pal: from-colour and to-colour pairs. */
	final int[] getFrame(int id)
	{
		int[][] lines = readNumbers("/" + id + ".pal");
		int[] palette = new int[lines.length * 2];
		for(int i = 0; i < lines.length; i++)
		{
			palette[i * 2] = lines[i][0];
			palette[i * 2 + 1] = lines[i][1];
		}
		return palette;
	}

	/** Reads a resource of text lines into numbers; 0x marks a hexadecimal number. */
	static int[][] readNumbers(String path)
	{
		String[] lines = readLines(path);
		int[][] rows = new int[lines.length][];
		for(int i = 0; i < lines.length; i++)
		{
			Vector v = new Vector();
			String line = lines[i].trim() + " ";
			int start = -1;
			for(int c = 0; c < line.length(); c++)
			{
				boolean space = line.charAt(c) <= ' ';
				if(!space && start < 0)
					start = c;
				else if(space && start >= 0)
				{
					String t = line.substring(start, c);
					v.addElement(new Integer(t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t)));
					start = -1;
				}
			}
			rows[i] = new int[v.size()];
			for(int k = 0; k < rows[i].length; k++)
				rows[i][k] = ((Integer) v.elementAt(k)).intValue();
		}
		return rows;
	}

	/** The lines of a UTF-8 text resource; '|' in a line stands for a line break. */
	static String[] readLines(String path)
	{
		Vector v = new Vector();
		try
		{
			InputStream in = Game.class.getResourceAsStream(path);
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer b = new StringBuffer();
			for(int c = r.read(); c >= 0; c = r.read())
			{
				if(c == '\n')
				{
					v.addElement(b.toString());
					b.setLength(0);
				}
				else if(c != '\r')
					b.append((char) c);
			}
			if(b.length() > 0)
				v.addElement(b.toString());
			r.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException(path + ": " + e);
		}
		String[] lines = new String[v.size()];
		for(int i = 0; i < lines.length; i++)
			lines[i] = ((String) v.elementAt(i)).replace('|', '\n');
		return lines;
	}

	final void setLanguage(String code)
	{
		texts = readLines("/" + code + ".txt");
	}

	/** The first-run language list: entry i is LANGUAGES[i]. */
	final void selectLanguage(short i)
	{
		prefs.language = LANGUAGES[i];
		setLanguage(prefs.language);
	}

	/** Whether the main menu offers the more-games grid. */
	final boolean hasFullSet()
	{
		return itemCount > 0;
	}

	/** Lets the device answer between loads; nothing is painted. */
	final void pump()
	{
		Thread.yield();
	}

	// ---- sound

	/** Plays a tune while the music option is on. */
	final void playMusic(int sound, boolean loop)
	{
		if(prefs.music != 0)
			playMidi(sound, loop);
	}

	/** Restarts the tune of mini-game screen s after the music option changed in its pause. */
	final void restartMusic(int s)
	{
		playMusic(inGame ? 264 : 261, inGame);
	}

	/** Vibrates for ms milliseconds while vibration is on. */
	final void shake(int ms)
	{
		if(prefs.vibration)
			vibrate(ms);
	}

	// ---- characters and the session

	final SaveSlot newCharacter()
	{
		return new SaveSlot();
	}

	final void restoreScreen(int s)
	{
		screen = s;
	}

	/** Drops the mini-game of screen s, which was left for good. */
	final void dropScene(int s)
	{
		scene = null;
	}

	/** Wipes the world's progress. */
	final void resetWorld()
	{
		places = new Places[16];
		quests = new Quest[16];
		questIds = new Vector();
		for(int k = 0; k < 16; k++)
		{
			places[k] = new Places();
			places[k].nameId = 63 + k;
			// the quest of a place is its game
			quests[k] = new Quest();
			quests[k].textId = 31 + k % 6;
			questIds.addElement(new Integer(k));
		}
		inventory = new int[12 + Items.icons.length];
		itemSlots = new int[12][1][2];
		itemNameIds = new int[51];
		for(int k = 0; k < 10; k++)
			itemNameIds[k] = k < 8 ? 101 + k : 118 + k;
		visited.removeAllElements();
		gamesMask = 0;
		bonusUnlocked = false;
	}

	/** Zeroes the statistics counters; the wiped world replaces the saved one. */
	final void resetStatistics()
	{
		itemsFound = 0;
		areasFound = 0;
		secretsFound = 0;
		gamesFound = 0;
		here = null;
		saveWorld();
	}

	// ---- the world

	/** Enters the world: 0 a new game, 1 the saved one, 2 back from editing, 3 a resume. */
	private void enterWorld(int how)
	{
		inGame = false;
		reloadFlag = false;
		placeInPlay = -1;
		softLeft = 5;
		softRight = 6;
		if(how <= 1)
		{
			resetWorld();
			loadMap(130, 130, 133, 132, null, 2, 0);
			here = findNode(1);
			if(how == 1)
				loadWorld();
			player.motion = new Motion(here.x << 8, here.y << 8);
			prefs.lastName = player.label;
			prefs.save();
			playing = true;
			playMusic(261, false);
		}
		if(how == 2 || !player.ready)
		{
			player.release();
			player.createSprites(this);
			player.setPose(21, -1);
		}
		sessionState = 1;
		arrive(here);
	}

	private void updateWorld(int key, long now)
	{
		player.tick(now);
		if(travelling && !player.motion.moving)
		{
			travelling = false;
			walkedTo(targetNode);
		}
		if(!player.motion.moving && player.body.pose != 21)
		{
			player.setPose(21, -1);
			walkedTo(here);
		}
		if(key == -6)
			openJournal();
		else if(key == -7)
		{
			panels.setBackdrop(164);
			panels.enterMode(8, 6, 0, 20);
			screen = 4;
		}
		else if(key == FIRE && !player.motion.moving)
		{
			int place = placeAt(here);
			if(here.kind == 3)
			{
				// the wardrobe: change clothes while playing
				Panels p = panels;
				p.cursorMenu = player;
				p.saveCursor();
				p.loadAllSprites();
				p.setCursorPosition(0, false);
				p.state = 6;
				screen = 4;
			}
			else if(place >= 0 && !places[place].done)
			{
				placeInPlay = place;
				screen = GAME_SCREENS[place % 6];
			}
		}
		else if(key != 0 && !player.motion.moving)
		{
			for(int i = 0; i < here.links.size(); i++)
			{
				short[] link = (short[]) here.links.elementAt(i);
				if(link[0] == key)
				{
					here = (MapNode) nodes.elementAt(Math.abs(link[2]) - 1);
					player.motion.moveTo(here.x, here.y, 0, 1024);
					player.setPose(key == LEFT ? 7 : 5, -1);
					break;
				}
			}
		}
		cameraX = Math.min(Math.max((player.motion.x >> 8) - 180, 0), maxCameraX);
		cameraY = Math.min(Math.max((player.motion.y >> 8) - 240, 0), maxCameraY);
		cameraMotion.x = cameraX << 8;
		cameraMotion.y = cameraY << 8;
	}

	/** Opens map and journal on the map tab, at the first place that can be travelled to. */
	private void openJournal()
	{
		Panels p = panels;
		p.initHeaderImages();
		p.state = 10;
		p.pageKind = 0;
		p.exitPending = false;
		p.overlayIndex = -1;
		p.listIndex = -1;
		for(int k = Places.ids.length - 1; k >= 0; k--)
			if(places[Places.ids[k] - 1].discovered && !places[Places.ids[k] - 1].done)
				p.listIndex = k;
		p.countA = 0;
		for(int k = 12; k < inventory.length; k++)
			if(inventory[k] > 0 && Items.icons[k - 12] != -1)
				p.countA++;
		p.countB = prefs.stars.length;
		previousScreen = 2;
		screen = 4;
	}

	/** Arrives at n; a place seen for the first time shows its name on the map until FIRE or back. */
	private void walkedTo(MapNode n)
	{
		int place = placeAt(n);
		boolean known = place < 0 || places[place].discovered;
		arrive(n);
		if(!known && screen == 2)
		{
			openJournal();
			panels.overlayIndex = places[place].nameId;
			panels.exitPending = true;
		}
	}

	/** The player stands on node n: a place is discovered, a marker is collected once. */
	private void arrive(MapNode n)
	{
		here = n;
		int place = placeAt(n);
		if(place >= 0)
			places[place].discovered = true;
		if(n.kind == 1 || n.kind == 2)
		{
			for(int v = 0; v < visited.size(); v++)
			{
				int[] entry = (int[]) visited.elementAt(v);
				if(entry[0] == mapId && entry[1] == n.x && entry[2] == n.y)
					return;
			}
			visited.addElement(new int[] { mapId, n.x, n.y });
			if(n.kind == 1)
				inventory[12 + n.value]++;
		}
		refreshMap();
	}

	private int placeAt(MapNode n)
	{
		for(int k = 0; k < placeNodes.length; k++)
			if(nodes.elementAt(placeNodes[k] - 1) == n)
				return k;
		return -1;
	}

	private void paintWorld(Graphics g)
	{
		g.drawImage(mapImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xD8C890);
		for(int i = 0; i < nodes.size(); i++)
		{
			MapNode n = (MapNode) nodes.elementAt(i);
			for(int l = 0; l < n.links.size(); l++)
			{
				MapNode m = (MapNode) nodes.elementAt(Math.abs(((short[]) n.links.elementAt(l))[2]) - 1);
				g.drawLine(n.x - cameraX, n.y - cameraY, m.x - cameraX, m.y - cameraY);
			}
			if(n.kind == 1 && inventory[12 + n.value] == 0)
				inventorySprite.draw(g, n.x - cameraX, n.y - cameraY, Items.icons[n.value], 0, Graphics.HCENTER | Graphics.VCENTER);
			else if(n.kind == 3)
				g.fillRect(n.x - cameraX - 8, n.y - cameraY - 8, 16, 16);
		}
		for(int k = 0; k < placeNodes.length; k++)
		{
			MapNode n = (MapNode) nodes.elementAt(placeNodes[k] - 1);
			if(!places[k].done)
				g.drawImage(placeImage, n.x - cameraX, n.y - cameraY, Graphics.HCENTER | Graphics.VCENTER);
		}
		player.draw(g, (player.motion.x >> 8) - cameraX, (player.motion.y >> 8) - cameraY, Graphics.BOTTOM | Graphics.HCENTER);
		int place = placeAt(here);
		if(place >= 0 && !player.motion.moving)
			font.draw(g, texts[places[place].nameId] + " " + places[place].progress + "/3", 180, 4, Graphics.HCENTER | Graphics.TOP);
	}

	/** Loads map id from /<dataId>.map: its size, the nodes of the places, then one node a line. */
	final void loadMap(int id, int dataId, int imageId, int placeImageId, Object unused, int a, int b)
	{
		int[][] rows = readNumbers("/" + dataId + ".map");
		mapId = id;
		mapWidth = rows[0][0];
		mapHeight = rows[0][1];
		maxCameraX = mapWidth - 360;
		maxCameraY = mapHeight - 360;
		placeNodes = rows[1];
		nodes.removeAllElements();
		markers.removeAllElements();
		itemsTotal = 0;
		for(int i = 2; i < rows.length; i++)
		{
			// x y kind value, then direction and node of each link
			MapNode n = new MapNode();
			n.x = rows[i][0];
			n.y = rows[i][1];
			n.kind = rows[i][2];
			n.value = rows[i][3];
			for(int l = 4; l + 1 < rows[i].length; l += 2)
				n.links.addElement(new short[] { (short) rows[i][l], 0, (short) rows[i][l + 1] });
			nodes.addElement(n);
			if(n.kind == 1 || n.kind == 2)
				markers.addElement(n);
			if(n.kind == 1)
				itemsTotal++;
		}
		mapImage = loadImage(imageId);
		placeImage = loadImage(placeImageId);
	}

	final MapNode findNode(int placeId)
	{
		return (MapNode) nodes.elementAt(placeNodes[placeId - 1] - 1);
	}

	/** Recounts the statistics and the quests from the world's state. */
	final void refreshMap()
	{
		areasFound = 0;
		itemsFound = 0;
		secretsFound = 0;
		gamesFound = 0;
		boolean all = true;
		for(int k = 0; k < places.length; k++)
		{
			if(places[k].discovered)
				areasFound++;
			all &= places[k].done;
			quests[k].active = places[k].discovered && !places[k].done;
			bonusUnlocked |= quests[k].active;
		}
		for(int v = 0; v < visited.size(); v++)
		{
			MapNode n = nodeAt((int[]) visited.elementAt(v));
			if(n != null && n.kind == 1)
				itemsFound++;
			else if(n != null)
				secretsFound++;
		}
		for(int k = 0; k < 6; k++)
			if((gamesMask & 1 << k) != 0)
				gamesFound++;
		if(all && screen == 2)
		{
			// every place is done: the statistics, from which FIRE returns to the main menu
			playing = false;
			panels.cursorMenu = player;
			panels.openInfo(0);
			screen = 4;
		}
	}

	private MapNode nodeAt(int[] entry)
	{
		for(int i = 0; i < markers.size(); i++)
		{
			MapNode n = (MapNode) markers.elementAt(i);
			if(n.x == entry[1] && n.y == entry[2])
				return n;
		}
		return null;
	}

	/** Keeps the world's progress in the record store "world". */
	private void saveWorld()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(nodes.indexOf(here));
			for(int k = 0; k < places.length; k++)
			{
				out.writeBoolean(places[k].discovered);
				out.writeInt(places[k].progress);
			}
			out.writeInt(visited.size());
			for(int v = 0; v < visited.size(); v++)
			{
				int[] entry = (int[]) visited.elementAt(v);
				out.writeInt(entry[1]);
				out.writeInt(entry[2]);
			}
			for(int k = 0; k < inventory.length; k++)
				out.writeInt(inventory[k]);
			out.writeInt(gamesMask);
			out.writeBoolean(bonusUnlocked);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("world", true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch(Exception e) { }
	}

	private void loadWorld()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("world", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			here = (MapNode) nodes.elementAt(in.readInt());
			for(int k = 0; k < places.length; k++)
			{
				places[k].discovered = in.readBoolean();
				places[k].progress = in.readInt();
				places[k].done = places[k].progress >= 3;
			}
			for(int v = in.readInt(); v > 0; v--)
				visited.addElement(new int[] { mapId, in.readInt(), in.readInt() });
			for(int k = 0; k < inventory.length; k++)
				inventory[k] = in.readInt();
			gamesMask = in.readInt();
			bonusUnlocked = in.readBoolean();
		}
		catch(Exception e) { }
	}

	// ---- the mini-games' shared overlays

	/** Restarts the frame clock of the mini-game on screen, so no time passes while it waited. */
	final void onSceneReset()
	{
		if(scene instanceof GameView)
			((GameView) scene).lastTime = 0;
		else if(scene instanceof GameScene)
			((GameScene) scene).lastFrameTime = 0;
		else if(scene instanceof WheelGame)
			((WheelGame) scene).lastFrameTime = -1;
		else if(scene instanceof MemoryScreen)
			((MemoryScreen) scene).lastFrameTime = 0;
		else if(scene instanceof RoundScreen)
			((RoundScreen) scene).lastFrameTime = 0;
		else if(scene instanceof PlayScene)
			((PlayScene) scene).lastFrameTime = 0;
	}

	/** The countdown before play: states 1, 2 and 3 show 3, 2 and 1; state 0 shows nothing. */
	final void drawCountdown(Graphics g, int state)
	{
		if(state < 1 || state > 3)
			return;
		Panels.drawPanel(g, 140, 150, 80, 60);
		font.draw(g, Integer.toString(4 - state), 180, 180, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The result of mini-game k: its name, the score and the best score. */
	final void drawResult(Graphics g, int k, int score)
	{
		Panels.drawPanel(g, 40, 110, 280, 140);
		font.draw(g, texts[31 + k], 180, 125, Graphics.HCENTER | Graphics.TOP);
		text.draw(g, texts[25] + scoreText(score), 180, 170, Graphics.HCENTER | Graphics.TOP);
		text.draw(g, texts[26] + scoreText(prefs.bestScores[k]), 180, 200, Graphics.HCENTER | Graphics.TOP);
	}

	/** Reports the result of mini-game k once: the best score is kept and saved. */
	final void saveScore(int k, int score)
	{
		prefs.bestScores[k] = Math.max(prefs.bestScores[k], score);
		prefs.save();
		if(!inGame && placeInPlay >= 0)
		{
			// played from the world: the place gets one step nearer done
			Places place = places[placeInPlay];
			place.progress = Math.min(place.progress + 1, 3);
			place.done = place.progress == 3;
			gamesMask |= 1 << k;
			placeInPlay = -1;
		}
	}

	static String scoreText(int score)
	{
		return Integer.toString(score);
	}

	/** A vertical gradient from c1 at the top to c2 at the bottom. */
	static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2)
	{
		for(int i = Math.max(0, -y); i < h && y + i < 360; i++)
		{
			int r = (c1 >> 16 & 255) + ((c2 >> 16 & 255) - (c1 >> 16 & 255)) * i / h;
			int gr = (c1 >> 8 & 255) + ((c2 >> 8 & 255) - (c1 >> 8 & 255)) * i / h;
			int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / h;
			g.setColor(r, gr, b);
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}
}
