/**
 * A position in 1/256 pixel units, with a straight move toward a target given in whole pixels.
 * moving stays true while a move runs. dx and dy hold the target of a move; objects that move by
 * hand use them as their velocity instead and never call step.
 */
final class Motion implements Drawable {
	int x, y, z;
	int dx, dy, dz;
	int speed, baseSpeed;
	int kind;
	int startX, startY;
	boolean moving;
	private int mode;
	private int stepsLeft;

	Motion() { }

	Motion(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Mode 0 moves speed units a step along the line; mode 2 arrives in n steps, at once when n
	 * is 0 or less.
	 */
	final void moveTo(int tx, int ty, int mode, int n)
	{
		dx = tx << 8;
		dy = ty << 8;
		this.mode = mode;
		speed = baseSpeed = n;
		stepsLeft = n;
		moving = true;
		if(mode == 2 && n <= 0)
			step();
	}

	final void step()
	{
		if(!moving)
			return;
		long ox = dx - x;
		long oy = dy - y;
		long major = Math.max(Math.abs(ox), Math.abs(oy));
		long len = mode == 2 ? (stepsLeft > 1 ? major / stepsLeft : major) : speed;
		stepsLeft--;
		if(major <= len)
		{
			x = dx;
			y = dy;
			moving = false;
			return;
		}
		x += (int) (ox * len / major);
		y += (int) (oy * len / major);
	}
}
