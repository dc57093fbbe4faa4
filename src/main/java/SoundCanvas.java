/*
 * Base canvas that owns one media Player at a time and plays numbered resources named "/<n>.mid"
 * or "/<n>.wav". currentSound is -1 when idle. playMidi always stops the previous player first,
 * while playWav starts only when nothing is marked playing. pauseSound saves a looping track in
 * queuedSound so that resumeQueued can restart it; sound 261 stays queued and is replayed without
 * looping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

abstract class SoundCanvas extends Canvas implements Drawable {

	SoundCanvas()
	{
		setFullScreenMode(true);
		currentSound = -1;
		listener = new PlaybackListener(this);
	}
	final void playMidi(int sound, boolean loop)
	{
		stopSound();
		if(sound == -1)
			return;
		if(!soundOn)
			return;
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + sound + ".mid"), "audio/midi");
			// A loop count of -1 repeats the clip until it is stopped.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			currentSound = sound;
			looping = loop;
			player.addPlayerListener(listener);
			if(sound == 261)
				queuedSound = sound;
			else
				queuedSound = -1;
		}
		catch(Exception ex) { }
	}

	final void playWav(int sound)
	{
		if(currentSound == -1)
		{
			stopSound();
			try
			{
				player = Manager.createPlayer(getClass().getResourceAsStream("/" + sound + ".wav"), "audio/x-wav");
				player.setLoopCount(1);
				player.start();
				currentSound = sound;
				player.addPlayerListener(listener);
			}
			catch(Exception ex) { }
		}
	}

	final void stopSound()
	{
		try
		{
			// Calling vibrate(0) turns off any running vibration.
			MySims.display.vibrate(0);
			currentSound = -1;
			looping = false;
			// When player is null this call throws, and the catch skips the rest.
			player.stop();
			player.removePlayerListener(listener);
			player.close();
			player = null;
			Thread.sleep(20L);
		}
		catch(Exception ex) { }
	}

	final void pauseSound()
	{
		if(queuedSound == -1)
		{
			// Only a looping track is remembered for resumeQueued; a one-shot sound is dropped.
			queuedSound = looping ? currentSound : -1;
			stopSound();
		}
		else
		{
			try
			{
				player.stop();
				player.removePlayerListener(listener);
				player.close();
				player = null;
				currentSound = -1;
				looping = false;
			}
			catch(Exception ex) { }
		}
	}

	final void resumeQueued() {

		if(queuedSound != -1)
		{
			playMidi(queuedSound, queuedSound != 261);
		}
	}

	static void vibrate(int duration)
	{
		MySims.display.vibrate(duration);
	}

	private Player player;
	public static boolean soundOn = false;
	boolean pendingStop;
	private PlaybackListener listener;
	int currentSound;
	int queuedSound;
	boolean looping;
}
