import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet in MicroEmulator inside the test's JVM, as its Headless runner does,
 * and drives the Game canvas with key presses. The record store lives in memory and can be
 * handed to the next start, which then finds what the last run saved.
 */
final class Emulator implements EmulatorContext {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();
	private static Emulator last;
	Common common;
	private Thread loop;
	Game game;
	String requested;
	boolean refuseRequests;

	public DisplayComponent getDisplayComponent() { return displayComponent; }
	public InputMethod getDeviceInputMethod() { return inputMethod; }
	public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
	public FontManager getDeviceFontManager() { return fontManager; }
	public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }

	public boolean platformRequest(String url)
	{
		if(refuseRequests)
			throw new RuntimeException("refused");
		requested = url;
		return false;
	}

	/** Starts the game with the shipped jad, or with these jad lines, and a new or a kept record store. */
	static Emulator start(String[] jadLines, RecordStoreManager store) throws Exception
	{
		String jad = "game.jad";
		if(jadLines != null)
		{
			File f = File.createTempFile("test", ".jad");
			f.deleteOnExit();
			FileWriter w = new FileWriter(f);
			w.write("MIDlet-1: Island, , MySims\nMIDlet-Name: Island\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
			for(String line : jadLines)
				w.write(line + "\n");
			w.close();
			jad = f.getPath();
		}
		if(last != null)
			last.stop();
		Emulator e = new Emulator();
		last = e;
		e.common = new Common(e);
		List<String> args = new ArrayList<String>();
		String[] a = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "MySims" };
		for(String s : a)
			args.add(s);
		MySims.display = null;
		e.common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if(store != null)
			e.common.setRecordStoreManager(store);
		e.common.initMIDlet(true);
		waitFor(() -> MySims.display != null && MySims.display.getCurrent() instanceof Game && ((Game) MySims.display.getCurrent()).panels != null, 10000);
		e.game = (Game) MySims.display.getCurrent();
		for(Thread t : Thread.getAllStackTraces().keySet())
			for(StackTraceElement f : t.getStackTrace())
				if(t.isAlive() && f.getClassName().equals("Game") && f.getMethodName().equals("run"))
					e.loop = t;
		return e;
	}

	/** Starts with the shipped jad and goes through the language list, intro and title to the main menu. */
	static Emulator toMainMenu(RecordStoreManager store) throws Exception
	{
		return toMainMenu(null, store);
	}

	static Emulator toMainMenu(String[] jadLines, RecordStoreManager store) throws Exception
	{
		Emulator e = start(jadLines, store);
		if(e.game.panels.mode == 26)
			e.press(FIRE);
		waitFor(() -> e.game.panels.state == 2 && e.game.softLeft == 0, 15000);
		e.press(SOFT_RIGHT);
		waitFor(() -> e.game.panels.state == 0 && e.game.panels.mode == 0, 5000);
		return e;
	}

	RecordStoreManager store()
	{
		return common.getRecordStoreManager();
	}

	/** One press and release, then the frames that deliver it. */
	void press(int code) throws Exception
	{
		game.keyPressed(code);
		game.keyReleased(code);
		java.lang.reflect.Field f = Game.class.getDeclaredField("pressed");
		f.setAccessible(true);
		java.util.Vector queue = (java.util.Vector) f.get(game);
		waitFor(() -> queue.isEmpty(), 5000);
		settle();
		frames(2);
	}

	/** Waits until the frame that is running has ended: the loop sleeps before the next one. */
	void settle() throws Exception
	{
		waitFor(() -> {
			StackTraceElement[] st = loop.getStackTrace();
			int i = 0;
			while(i < st.length && st[i].getClassName().equals("java.lang.Thread"))
				i++;
			return i > 0 && i < st.length && st[i].getClassName().equals("Game") && st[i].getMethodName().equals("run");
		}, 5000);
	}

	/** Moves down to entry index of the list on screen and picks it. */
	void pick(int index) throws Exception
	{
		for(int i = 0; i < index; i++)
			press(DOWN);
		press(FIRE);
	}

	void frames(int n) throws Exception
	{
		Thread.sleep(n * 45L);
	}

	void stop() throws Exception
	{
		game.running = false;
		loop.join(5000);
	}

	static void waitFor(BooleanSupplier condition, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
