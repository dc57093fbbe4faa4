import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas: a frame about every 40 ms updates the current screen and repaints it. screen 4
 * is Panels (menus), 2 the world, 6..11 the mini-games. It also loads every resource: images
 * /<id>.png, palettes /<id>.pal, frame data /<id>.frames, font metrics /<id>.font, maps
 * /<id>.map and the string tables /<language>.txt.
 */
final class Game extends SoundCanvas implements Runnable {
	static final String[] LANGUAGES = { "en", "fr", "it", "de", "es" };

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
	boolean showMarkers, autoMove, travelling;

	// the mini-game on screen, and the screen the last frame ran
	private Object scene;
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
			screen = 4;
		}
		else if(screen == 6)
			((GameView) scene).update(key, now);
		else if(screen == 8)
			((GameScene) scene).update(key, keysDown, now);
		else if(screen == 10)
			((WheelGame) scene).update(key, keysDown, now);
		if(screen != shownScreen)
			enterScreen();
	}

	/** Builds what the new screen needs: a new mini-game, or the world. */
	private void enterScreen()
	{
		int from = shownScreen;
		shownScreen = screen;
		if(screen >= 6 && from == 4 && scene != null && panels.mode == 9)
		{
			// back from the pause: the game's clock restarts without the time spent there
			onSceneReset();
			return;
		}
		if(screen >= 6)
		{
			softLeft = -1;
			softRight = 6;
		}
		switch(screen)
		{
		case 6:
			GameView view = new GameView(this, 0);
			scene = view;
			break;
		case 8:
			GameScene run = new GameScene(this, 0);
			scene = run;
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
		switch(shownScreen)
		{
		case 4: panels.paint(g); break;
		case 6: ((GameView) scene).render(g); break;
		case 8: ((GameScene) scene).paint(g); break;
		case 10: ((WheelGame) scene).render(g); break;
		default:
			g.setColor(0);
			g.fillRect(0, 0, 360, 360);
		}
		g.setClip(0, 0, 360, 360);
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

	protected void keyPressed(int code)
	{
		rawKey = code;
		int key = code;
		int bit = 0;
		if(code != -6 && code != -7 && code != -8)
		{
			int action = 0;
			try
			{
				action = getGameAction(code);
			}
			catch(Exception e) { }
			if(action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE)
				key = action;
			bit = key == UP ? 0x02 : key == DOWN ? 0x04 : key == LEFT ? 0x08 : key == RIGHT ? 0x10 : key == FIRE ? 0x20 : 0;
			if(code >= KEY_NUM0 && code <= KEY_NUM9)
				bit |= 1 << (code - KEY_NUM0 + 7);
		}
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
		int bit = 0x3E | 0x3FF << 7;
		if(code >= KEY_NUM0 && code <= KEY_NUM9)
			bit = 1 << (code - KEY_NUM0 + 7);
		else
		{
			int action = 0;
			try
			{
				action = getGameAction(code);
			}
			catch(Exception e) { }
			bit = action == UP ? 0x02 : action == DOWN ? 0x04 : action == LEFT ? 0x08 : action == RIGHT ? 0x10 : action == FIRE ? 0x20 : 0;
		}
		// a bit that no frame has seen yet is cleared after the next frame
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
	final void select(short i)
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
	final void setScreen(int sound, boolean loop)
	{
		if(prefs.version != 0)
			playMidi(sound, loop);
	}

	/** Restarts the tune of mini-game screen s after the music option changed in its pause. */
	final void applyItem(int s)
	{
		setScreen(inGame ? 264 : 261, inGame);
	}

	/** Vibrates for ms milliseconds while vibration is on. */
	final void shake(int ms)
	{
		if(prefs.sfxEnabled)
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
	final void showEffect(int s)
	{
		scene = null;
		shownScreen = -1;
	}

	/** Wipes the world's progress. */
	final void resetBoard()
	{
		places = new Places[16];
		for(int k = 0; k < 16; k++)
		{
			places[k] = new Places();
			places[k].nameId = 63 + k;
		}
		quests = new Quest[0];
		questIds = new Vector();
		inventory = new int[24];
		itemSlots = new int[12][1][2];
		itemNameIds = new int[51];
		visited.removeAllElements();
		bonusUnlocked = false;
	}

	/** Zeroes the statistics counters. */
	final void resetScore()
	{
		itemsFound = 0;
		areasFound = 0;
		secretsFound = 0;
		gamesFound = 0;
	}

	// ---- the world

	final void loadMap(int id, int dataId, int imageId, int markerId, Object unused, int a, int b)
	{
		mapId = id;
	}

	final MapNode findNode(int placeId)
	{
		return null;
	}

	final void refreshMap()
	{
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
