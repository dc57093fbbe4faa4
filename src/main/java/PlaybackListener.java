/*
 * Resets the owning SoundCanvas's sound state when a clip ends. For sound 261 it also clears the
 * queued resume, and for a non-looping sound it marks nothing as playing.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlaybackListener implements Drawable, PlayerListener {


	PlaybackListener(SoundCanvas owner)
	{
		canvas = owner;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if(event == PlayerListener.END_OF_MEDIA)
		{
			if(canvas.currentSound == 261)
			{
				canvas.currentSound = -1;
				canvas.queuedSound = -1;
			}
			if(!canvas.looping)
				canvas.currentSound = -1;
		}
	}

	private SoundCanvas canvas;
}
