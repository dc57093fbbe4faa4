import javax.microedition.lcdui.Image;

/**
 * A character layer: a Sprite that plays one animation (its pose) at a time and stands at the
 * top left corner of its box at motion.
 */
final class Hero extends Sprite {

	Hero(int imageId, int dataId)
	{
		super(imageId, dataId);
	}

	Hero(int imageId, int dataId, int[] palette)
	{
		super(imageId, dataId, palette);
	}

	private Hero(Image image, int dataId)
	{
		super(image, dataId);
	}

	/** Starts animation p at its first frame; the play state and loop count are left as set. */
	final void setPose(int p)
	{
		pose = p;
		frame = 0;
		done = false;
		expireTime = -1L;
	}

	/** A new layer with these frames and animations, drawn from another image. */
	final Hero withFrames(Image img)
	{
		return new Hero(img, dataId);
	}

	/** Whether the box x, y, w, h (1/256 pixels) meets this hero's box. */
	final boolean collides(int x, int y, int w, int h, int box, int flip)
	{
		return x <= motion.x + (width << 8) && x + w >= motion.x && y <= motion.y + (height << 8) && y + h >= motion.y;
	}
}
