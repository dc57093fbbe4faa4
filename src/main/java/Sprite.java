import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, grouped into animations by the frame data /<id>.frames: a line
 * "width height frames", one line "x y w h offsetX offsetY" per frame, then one line of frame
 * numbers per animation. Animation 0 lists every frame in order.
 * animState: 0 stopped on the last frame, 1 play once, 2 play loopCount cycles (for ever while
 * loopCount is 0 or less). A new sprite loops for ever.
 */
class Sprite implements Drawable {
	private static Hashtable loaded = new Hashtable();

	int width, height;
	int frame;
	int frameCount;
	int count;
	int[][] frameInfo;
	int offsetY;
	int duration = 150;
	int animState = 2;
	int loopCount = -1;
	long expireTime = -1L;
	boolean done;
	int pose;
	int kind, state, direction;
	long nextTime;
	Motion motion;
	Image image;
	int[][] anims;
	int dataId;
	private int first;
	private int last = -1;

	Sprite(int imageId, int dataId)
	{
		this(Game.loadImage(imageId), dataId);
	}

	Sprite(int imageId, int dataId, int[] palette)
	{
		this(Game.loadImage(imageId, palette), dataId);
	}

	Sprite(Image image, int dataId)
	{
		this.image = image;
		this.dataId = dataId;
		Object[] data = (Object[]) loaded.get(new Integer(dataId));
		if(data == null)
		{
			data = read(dataId);
			loaded.put(new Integer(dataId), data);
		}
		int[] size = (int[]) data[0];
		width = size[0];
		height = size[1];
		offsetY = height >> 1;
		frameInfo = (int[][]) data[1];
		anims = (int[][]) data[2];
		count = anims.length;
		frameCount = anims[0].length;
	}

	private static Object[] read(int id)
	{
		int[][] rows = Game.readNumbers("/" + id + ".frames");
		int frames = rows[0][2];
		int[][] info = new int[7][frames];
		for(int f = 0; f < frames; f++)
		{
			int[] r = rows[1 + f];
			info[0][f] = r[0];
			info[1][f] = r[1];
			info[2][f] = r[2];
			info[3][f] = r[3];
			info[5][f] = r[4];
			info[6][f] = r[5];
		}
		int[][] anims = new int[rows.length - 1 - frames][];
		System.arraycopy(rows, 1 + frames, anims, 0, anims.length);
		return new Object[] { rows[0], info, anims };
	}

	/** A new sprite on the same image and frames, with its own state. */
	final Sprite copy()
	{
		return new Sprite(image, dataId);
	}

	/** Limits the animation to frames a..b of the current animation. */
	final void setPose(int a, int b)
	{
		first = a;
		last = b;
		frame = a;
	}

	final void update(long time)
	{
		if(animState == 0)
			return;
		if(expireTime < 0 || expireTime - time > duration)
			expireTime = time + duration;
		if(time < expireTime)
			return;
		expireTime = time + duration;
		int end = last >= 0 ? last : anims[pose].length - 1;
		if(++frame <= end)
			return;
		done = true;
		if(animState == 1 || loopCount > 0 && --loopCount == 0)
		{
			frame = end;
			animState = 0;
			loopCount = 0;
			return;
		}
		frame = first;
	}

	final void draw(Graphics g, int x, int y, int f, int anim, int anchor)
	{
		int fi = anims[anim][f];
		if((anchor & Graphics.HCENTER) != 0)
			x -= width >> 1;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		g.drawRegion(image, frameInfo[0][fi], frameInfo[1][fi], frameInfo[2][fi], frameInfo[3][fi], 0, x + frameInfo[5][fi], y + frameInfo[6][fi], Graphics.TOP | Graphics.LEFT);
	}
}
